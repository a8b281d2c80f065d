/*
 * Declares the five named kinds of graph point as an enum.
 */
package com.sylavio.graphview;

public enum AXGraphPointType {
   CONTINUOUS, FILL, EMPTY, CUSTOM, SPECIAL
}
