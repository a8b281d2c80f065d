// Stand-in for org.achartengine.chart.PointStyle (AChartEngine charting library, not served by any
// registry): only the style ActivityShowTrend uses.
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
