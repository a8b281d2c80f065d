// Stand-in for org.achartengine.model.TimeSeries (AChartEngine, not served by any registry): a
// titled list of (time in ms, value) points.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class TimeSeries implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mTitle;
	private final ArrayList<double[]> mPoints = new ArrayList<double[]>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public synchronized void add(Date x, double y) {
		mPoints.add(new double[] { x.getTime(), y });
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}
}
