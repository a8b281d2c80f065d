// Stand-in for org.achartengine.model.XYMultipleSeriesDataset (AChartEngine, not served by any
// registry): the series of one chart. Serializable, as ActivityShowTrend keeps it in a Bundle.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

public class XYMultipleSeriesDataset implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<TimeSeries> mSeries = new ArrayList<TimeSeries>();

	public synchronized void addSeries(TimeSeries series) {
		mSeries.add(series);
	}

	public synchronized TimeSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}
}
