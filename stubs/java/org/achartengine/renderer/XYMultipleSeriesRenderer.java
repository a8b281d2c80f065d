// Stand-in for org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine, not served by any
// registry): the chart settings ActivityShowTrend sets. Serializable, as it goes through a Bundle.
// This stand-in neither zooms nor pans: those settings are taken and ignored.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps each chart setting in a field that its getter returns. AChartEngine's renderer stores
 * every setting it is given, but here the zoom, pan, scroll and chart-title setters discard their
 * arguments.
 */
public class XYMultipleSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private boolean mShowGrid = false;
	private int[] mMargins = { 20, 30, 10, 20 };	// top, left, bottom, right
	private String mYTitle = "";
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private int mAxesColor = 0xFFCCCCCC;
	private int mLabelsColor = 0xFFCCCCCC;
	private float mAxisTitleTextSize = 12;
	private float mLabelsTextSize = 10;
	private float mLegendTextSize = 12;
	private float mPointSize = 3;
	private boolean mClickEnabled = false;
	private int mSelectableBuffer = 15;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public void setShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
	}

	public boolean isShowGrid() {
		return mShowGrid;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
	}

	public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public String getYTitle() {
		return mYTitle;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public float getAxisTitleTextSize() {
		return mAxisTitleTextSize;
	}

	/** The chart has no title. */
	public void setChartTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLegendTextSize(float size) {
		mLegendTextSize = size;
	}

	public float getLegendTextSize() {
		return mLegendTextSize;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public float getPointSize() {
		return mPointSize;
	}

	/**
	 * AChartEngine keeps this flag and returns it from isInScroll. This stub drops it and has no
	 * such getter.
	 */
	public void setInScroll(boolean inScroll) {
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public boolean isClickEnabled() {
		return mClickEnabled;
	}

	public void setSelectableBuffer(int buffer) {
		mSelectableBuffer = buffer;
	}

	public int getSelectableBuffer() {
		return mSelectableBuffer;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}
}
