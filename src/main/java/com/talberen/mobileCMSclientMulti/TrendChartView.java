/*
 * Wraps an AChartEngine GraphicalView so a time chart can be placed as a TrendChartView.
 * GetChartView builds the TimeChart with the given date format for its time axis and wraps it.
 */
package com.talberen.mobileCMSclientMulti;

import android.content.Context;
import android.graphics.Canvas;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TrendChartView extends GraphicalView{

    public TrendChartView(Context context, AbstractChart chart) {
        super(context, chart);

    }

    /**
     * Builds the time chart as ChartFactory.getTimeChartView does, but in this view class.
     * dateformat formats the time-axis labels.
     */
    public static final TrendChartView
    GetChartView(Context context,XYMultipleSeriesDataset dataset,
                XYMultipleSeriesRenderer renderer,
                 String dateformat){
        // The dataset and renderer are passed to TimeChart as they are; this class adds no styling
        // of its own.
        TimeChart timeChart=new TimeChart(dataset,renderer);
        timeChart.setDateFormat(dateformat);
        return new TrendChartView(context,timeChart);
    }

    /**
     * Drawing is left entirely to GraphicalView.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

    }
}
