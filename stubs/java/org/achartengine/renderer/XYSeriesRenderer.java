// Stand-in for org.achartengine.renderer.XYSeriesRenderer (AChartEngine, not served by any
// registry): how one series is drawn.
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private PointStyle mPointStyle = PointStyle.POINT;
	private int mColor = 0xFF0000FF;

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	/** Points are drawn as dots either way. */
	public void setFillPoints(boolean fill) {
	}
}
