package com.talberen.mobileCMSclientMulti;

import android.content.Context;
import android.graphics.Canvas;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TrendChartView extends GraphicalView{

    public TrendChartView(Context context, AbstractChart chart) {
        super(context, chart);

    }

    /**
     * The cast succeeds only if the factory returns a TrendChartView; otherwise it throws
     * ClassCastException. dateformat formats the time-axis labels.
     */
    public static final TrendChartView
    GetChartView(Context context,XYMultipleSeriesDataset dataset,
                XYMultipleSeriesRenderer renderer,
                 String dateformat){
        TrendChartView trendChartView;
        trendChartView=(TrendChartView) ChartFactory.getTimeChartView(context,dataset,renderer,dateformat);
        return trendChartView;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

    }
}
