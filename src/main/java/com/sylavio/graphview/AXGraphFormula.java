package com.sylavio.graphview;

/**
 * A formula that returns one number for a specific input.
 * Its input is shifted by transformX and scaled by transformScaleX, its result
 * scaled by transformScaleY and shifted by transformY (shift 0 and scale 1 by default).
 */
public abstract class AXGraphFormula {

    protected float transformX = 0;
    protected float transformY = 0;
    protected float transformScaleX = 1;
    protected float transformScaleY = 1;

    /**
     * @param x an independent value
     * @return the dependent value
     */
    public abstract float function(float x);

}
