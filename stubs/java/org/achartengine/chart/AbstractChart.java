// Stand-in for org.achartengine.chart.AbstractChart (AChartEngine, not served by any registry):
// a chart that a GraphicalView draws and asks for the point under a tap.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

import org.achartengine.model.SeriesSelection;

public abstract class AbstractChart implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

	/**
	 * The point drawn nearest to (touchX, touchY) in a chart drawn at (x, y, width, height), or
	 * null if none lies within the selectable buffer or clicks are off.
	 */
	public abstract SeriesSelection getSeriesAndPoint(float touchX, float touchY, int x, int y, int width, int height);
}
