// Stand-in for org.achartengine.GraphicalView (AChartEngine, not served by any registry): a View
// that draws its chart and reports the point nearest the last tap.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

public class GraphicalView extends View {
	private final AbstractChart mChart;
	private final Paint mPaint = new Paint();
	private float mTouchX = Float.NaN;
	private float mTouchY = Float.NaN;

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		mChart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom(), mPaint);
	}

	/**
	 * Taps are only recorded here; unlike AChartEngine, this stub offers no pan or zoom by touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
			mTouchX = event.getX();
			mTouchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	public void repaint() {
		postInvalidate();
	}

	public SeriesSelection getCurrentSeriesAndPoint() {
		if (Float.isNaN(mTouchX)) {
			return null;
		}
		return mChart.getSeriesAndPoint(mTouchX, mTouchY, getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
	}
}
