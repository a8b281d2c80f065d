package com.sylavio.graphview;

/**
 * A formula that can return multiple numbers
 * based on a specific input
 */
public abstract class AXGraphMultiFormula extends AXGraphFormula {

    /**
     * A formula that can return multiple numbers
     * based on a specific input
     * @param x an independent value
     * @return array of dependent values
     */
    public abstract float[] multiFunction(float x);

    protected float[] applyMultiFunction(float x) {
        // Input is shifted before scaling, so transformX=1, transformScaleX=2 and x=3 evaluate
        // multiFunction(8).
        float[] y = multiFunction(transformScaleX * (x + transformX));
        // Each value is scaled then shifted in place, changing the array multiFunction returned.
        for (int i = 0; i < y.length; i++)
            y[i] = (transformScaleY * y[i]) + transformY;
        return y;
    }

    /**
     * It will return POSITIVE_INFINITY by default.
     * @param x an independent value
     * @return POSITIVE_INFINITY
     */
    @Override
    public float function(float x) {
        return Float.POSITIVE_INFINITY;
    }

}
