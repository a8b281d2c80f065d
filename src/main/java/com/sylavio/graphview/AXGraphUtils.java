/*
 * Rounds a float to a given number of decimal places by scaling it by a power of ten, rounding to
 * the nearest whole number and scaling back.
 */
package com.sylavio.graphview;

class AXGraphUtils {

    public static float round(float decimal, int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        }
        float p = (long) Math.pow(10, precision);
        decimal = decimal * p;
        return ((float) Math.round(decimal)) / p;
    }
}
