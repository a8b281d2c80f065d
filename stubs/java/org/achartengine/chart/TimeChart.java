// Stand-in for org.achartengine.chart.TimeChart (AChartEngine, not served by any registry): draws
// each series as a line over time, on axes scaled by the renderer's Y range (else the data's) and
// the data's time range, with grid, labels, Y title and legend.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TimeChart extends AbstractChart {
	private static final long serialVersionUID = 1L;
	/**
	 * Fixed at four steps, so five labels per axis; AChartEngine instead takes the label counts
	 * from the renderer.
	 */
	private static final int GRID_STEPS = 4;

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private String mDateFormat;

	// plot area and ranges, set by layout()
	private float mLeft, mTop, mRight, mBottom;
	private double mMinX, mMaxX, mMinY, mMaxY;

	public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	/** format: SimpleDateFormat pattern of the time labels; null picks one by the time span. */
	public void setDateFormat(String format) {
		mDateFormat = format;
	}

	/**
	 * The X range always comes from the data here; AChartEngine uses the renderer's X axis minimum
	 * and maximum when they are set, which this stub does only for Y.
	 */
	private void computeRanges() {
		mMinX = Double.MAX_VALUE;
		mMaxX = -Double.MAX_VALUE;
		mMinY = Double.MAX_VALUE;
		mMaxY = -Double.MAX_VALUE;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				mMinX = Math.min(mMinX, series.getX(i));
				mMaxX = Math.max(mMaxX, series.getX(i));
				mMinY = Math.min(mMinY, series.getY(i));
				mMaxY = Math.max(mMaxY, series.getY(i));
			}
		}
		if (!Double.isNaN(mRenderer.getYAxisMin())) {
			mMinY = mRenderer.getYAxisMin();
		}
		if (!Double.isNaN(mRenderer.getYAxisMax())) {
			mMaxY = mRenderer.getYAxisMax();
		}
		if (mMinX > mMaxX) {
			mMinX = 0;
			mMaxX = 1;
		}
		if (mMinY > mMaxY) {
			mMinY = 0;
			mMaxY = 1;
		}
		if (mMinX == mMaxX) {
			mMinX -= 60000;
			mMaxX += 60000;
		}
		if (mMinY == mMaxY) {
			mMinY -= 1;
			mMaxY += 1;
		}
	}

	private float toScreenX(double x) {
		return (float) (mLeft + (x - mMinX) * (mRight - mLeft) / (mMaxX - mMinX));
	}

	private float toScreenY(double y) {
		return (float) (mBottom - (y - mMinY) * (mBottom - mTop) / (mMaxY - mMinY));
	}

	/** Sets the plot area and ranges; false when the area is empty. */
	private boolean layout(int x, int y, int width, int height) {
		int[] margins = mRenderer.getMargins();
		float labelSize = mRenderer.getLabelsTextSize();

		computeRanges();
		mLeft = x + margins[1] + labelSize * 3;
		mTop = y + margins[0];
		mRight = x + width - margins[3];
		mBottom = y + height - margins[2] - labelSize * 2 - mRenderer.getLegendTextSize() * 2;
		return mRight > mLeft && mBottom > mTop;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		int[] margins = mRenderer.getMargins();
		float labelSize = mRenderer.getLabelsTextSize();
		float legendSize = mRenderer.getLegendTextSize();

		if (!layout(x, y, width, height)) {
			return;
		}

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setTextSize(labelSize);
		// With no format, this stub uses the fixed patterns MM/dd or HH:mm; AChartEngine instead
		// picks locale date, time or date-time formats from DateFormat by the span.
		SimpleDateFormat dateFormat = new SimpleDateFormat(mDateFormat != null ? mDateFormat
				: (mMaxX - mMinX > 24 * 3600 * 1000.0 ? "MM/dd" : "HH:mm"));

		for (int i = 0; i <= GRID_STEPS; i++) {
			double xValue = mMinX + (mMaxX - mMinX) * i / GRID_STEPS;
			double yValue = mMinY + (mMaxY - mMinY) * i / GRID_STEPS;
			float sx = toScreenX(xValue);
			float sy = toScreenY(yValue);

			paint.setColor(mRenderer.getAxesColor());
			paint.setStyle(Paint.Style.STROKE);
			if (mRenderer.isShowGrid()) {
				canvas.drawLine(sx, mTop, sx, mBottom, paint);
				canvas.drawLine(mLeft, sy, mRight, sy, paint);
			}
			paint.setColor(mRenderer.getLabelsColor());
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(dateFormat.format(new Date((long) xValue)), sx, mBottom + labelSize * 1.5f, paint);
			paint.setTextAlign(mRenderer.getYLabelsAlign());
			canvas.drawText(String.format("%.1f", yValue), mLeft - 4, sy + labelSize / 3, paint);
		}
		paint.setColor(mRenderer.getAxesColor());
		canvas.drawLine(mLeft, mTop, mLeft, mBottom, paint);
		canvas.drawLine(mLeft, mBottom, mRight, mBottom, paint);

		String yTitle = mRenderer.getYTitle();
		if (yTitle != null && yTitle.length() > 0) {
			paint.setColor(mRenderer.getLabelsColor());
			paint.setTextSize(mRenderer.getAxisTitleTextSize());
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.save();
			canvas.rotate(-90, x + margins[1] / 2f + 4, (mTop + mBottom) / 2);
			canvas.drawText(yTitle, x + margins[1] / 2f + 4, (mTop + mBottom) / 2, paint);
			canvas.restore();
		}

		paint.setTextAlign(Paint.Align.LEFT);
		float legendX = mLeft;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(Math.min(s, mRenderer.getSeriesRendererCount() - 1));
			Path path = new Path();
			paint.setColor(seriesRenderer.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			for (int i = 0; i < series.getItemCount(); i++) {
				float sx = toScreenX(series.getX(i));
				float sy = toScreenY(series.getY(i));
				if (i == 0) {
					path.moveTo(sx, sy);
				} else {
					path.lineTo(sx, sy);
				}
			}
			canvas.drawPath(path, paint);
			if (seriesRenderer.getPointStyle() == PointStyle.POINT) {
				paint.setStrokeWidth(mRenderer.getPointSize() * 2);
				for (int i = 0; i < series.getItemCount(); i++) {
					canvas.drawPoint(toScreenX(series.getX(i)), toScreenY(series.getY(i)), paint);
				}
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(legendSize);
			canvas.drawText(series.getTitle(), legendX, y + height - margins[2] - legendSize / 2, paint);
			legendX += paint.measureText(series.getTitle()) + legendSize * 2;
		}
	}

	@Override
	public SeriesSelection getSeriesAndPoint(float touchX, float touchY, int x, int y, int width, int height) {
		if (!mRenderer.isClickEnabled() || !layout(x, y, width, height)) {
			return null;
		}
		SeriesSelection nearest = null;
		double best = mRenderer.getSelectableBuffer();
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double distance = Math.hypot(toScreenX(series.getX(i)) - touchX, toScreenY(series.getY(i)) - touchY);
				if (distance <= best) {
					best = distance;
					nearest = new SeriesSelection(series.getX(i), series.getY(i));
				}
			}
		}
		return nearest;
	}
}
