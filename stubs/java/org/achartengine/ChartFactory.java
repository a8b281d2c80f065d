// Stand-in for org.achartengine.ChartFactory (AChartEngine, not served by any registry): builds
// the time chart view ActivityShowTrend shows.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	/** format: SimpleDateFormat pattern of the time labels; null picks one by the time span. */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		TimeChart chart = new TimeChart(dataset, renderer);
		chart.setDateFormat(format);
		return new GraphicalView(context, chart);
	}
}
