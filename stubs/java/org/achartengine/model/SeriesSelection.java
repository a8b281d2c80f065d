// Stand-in for org.achartengine.model.SeriesSelection (AChartEngine, not served by any registry):
// the point of a series that a tap selected.
package org.achartengine.model;

public class SeriesSelection {
	private final double mXValue;
	private final double mValue;

	public SeriesSelection(double xValue, double value) {
		mXValue = xValue;
		mValue = value;
	}

	public double getXValue() {
		return mXValue;
	}

	public double getValue() {
		return mValue;
	}
}
