/*
 * Shows one tag's trend as a zoomable time chart and can export it as CSV. The tag comes from
 * ActivityMain.topInfo, looked up by the site, group and root index in the intent. Loading state
 * arrives as messages on the static rHandler and pHandler. On RESULT_SUCCESS, the static
 * trendDatas array is turned into a series, then a renderer and a chart view. The chart's dataset
 * and renderer are saved and restored across recreation through the instance state bundle.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ActivityShowTrend extends Activity {
	/**
	 * Message codes handled by ResultHandler.
	 */
	public static final int GET_DATA_START  = 0;
	public static final int RESULT_DATA_NONE = 1;
	public static final int RESULT_DATA_EXISTENCE = 2;
	public static final int RESULT_SUCCESS  = 3;
	public static final int RESULT_ERROR    = 4;
	
	public static int siteid;
	public static int groupid;
	public static int rootTagid;
	
	/**
	 * Flat pairs: even index is a time in seconds since the epoch, odd index is the raw AD value;
	 * length must be even and the array filled before RESULT_SUCCESS.
	 */
	public static int [] trendDatas;

	public static ResultHandler   rHandler;
	public static ProgressHandler pHandler;
	
	private 	GraphicalView   mChartView;
	private 	XYMultipleSeriesRenderer  mRenderer;
	private 	XYMultipleSeriesDataset   mDataSet;
	
	private 	CTag thisTag;
	private 	ProgressDialog waitProgress = null;
	private 	ProgressDialog dataRecvProgress = null;
	
	private 	Locale locale;

	String TAG = "[[[ActivityShowTrend]]]";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		locale = getResources().getConfiguration().locale;
		// Created on the UI thread, so messages posted to these static handlers run on the main
		// looper.
		rHandler = new ResultHandler();
		pHandler = new ProgressHandler();
		
		Intent intent = getIntent();
		this.siteid    = intent.getIntExtra("Siteid", -1);
		this.groupid   = intent.getIntExtra("Groupid", -1);
		this.rootTagid = intent.getIntExtra("RootTagid",-1);
		// The root index indexes the array directly; the -1 default throws.
		this.thisTag = ActivityMain.topInfo.GetRootTag(siteid, groupid)[this.rootTagid];
		
		this.setTitle(this.thisTag.GetTagName());
		
		// Both layouts must supply ll_trend_view, et_time and et_value, which later code looks up
		// by id.
		Boolean bIsLandscape = intent.getBooleanExtra("IsLandscape", false);
		if(bIsLandscape == true) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.trend_view_l);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.trend_view_p);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CThreadComm.curViewActivity = 4;
		
		// The chart view exists only after data has arrived; before that there is nothing to
		// repaint.
		if(this.mChartView == null)	{
			return;
		}
		this.mChartView.repaint();		
	}
	
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.clear();
		// Id 1 is the one id ItemCallback handles.
		menu.add(0, 1, 0, "Export");
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		return ItemCallback(item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Always returns true, so the framework never handles a selection here. The export path is the
	 * share folder plus the tag name plus ".csv", overwritten on each export.
	 */
	public boolean ItemCallback(MenuItem item){
		switch(item.getItemId()){
			case  1:
				String mFilePath = GlobalApplication.SharePath() + File.separator + this.thisTag.GetTagName() + ".csv";
				BufferedWriter mWriter = null;
				
				try{
					mWriter = new BufferedWriter(new FileWriter(mFilePath));
					
					// Only the first series is written, one "yyyy-MM-dd HH:mm,value" line per
					// point. The value has three decimals and no grouping, so 1234.5 becomes
					// 1234.500.
					TimeSeries series = (TimeSeries)this.mDataSet.getSeriesAt(0);
					
					for(int i = 0; i < series.getItemCount(); i++){
						mWriter.write(DateFormat.format("yyyy-MM-dd HH:mm", (long)series.getX(i)) + "," + String.format("%.3f", series.getY(i)));
						mWriter.newLine();
					}
					
					mWriter.flush();
					mWriter.close();
					
					File mFile = new File(mFilePath);
					Intent mIntent = new Intent(Intent.ACTION_SEND); 
					mIntent.setType("application/*");
					
					// The authority must match a FileProvider declared for this package with the
					// ".fileprovider" suffix, or getUriForFile throws and the failure toast is
					// shown.
					Uri fileUri = FileProvider.getUriForFile(
							getApplicationContext(),
							getApplicationContext().getPackageName() + ".fileprovider",
							mFile);

					mIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					startActivity(Intent.createChooser(mIntent, "Share"));
				}
				catch(Exception mError){
					// Also reached before the data arrived (no dataset yet); the file is closed
					// and the user told.
					try{ if(mWriter != null) mWriter.close(); }catch(Exception e){}
					Log.d(this.TAG, String.valueOf(mError.getMessage()));
					Toast.makeText(this, getString(R.string.msg_fail), Toast.LENGTH_SHORT).show();
				}
				break;
		}
		return true;
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// The dataset and renderer come back as serialized objects; mChartView is not restored and
		// stays null.
		this.mDataSet  = (XYMultipleSeriesDataset)state.getSerializable("dataset");		
		this.mRenderer = (XYMultipleSeriesRenderer)state.getSerializable("renderer");
		this.trendDatas = (int [])state.getSerializable("datas");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		state.putSerializable("dataset", this.mDataSet);
		state.putSerializable("renderer", this.mRenderer);
		state.putSerializable("datas", this.trendDatas);
		// The static array is dropped once it is in the bundle; it returns only through
		// onRestoreInstanceState.
		this.trendDatas = null;
	}
	
	/**
	 * Order matters: MakeChartEnv creates the renderer and dataset that AddSeriesData fills, and
	 * SetView needs both.
	 */
	public void MakeTrendChart(){
		this.MakeChartEnv();
		this.AddSeriesData();
		this.SetView();
	}
	
	public void SetView(){
		if(this.mChartView == null){
			LinearLayout chartLayout = (LinearLayout)this.findViewById(R.id.ll_trend_view);
			
			// A time chart formats the X axis as dates from the millisecond X values.
			this.mChartView = ChartFactory.getTimeChartView(this, this.mDataSet, this.mRenderer, null);
			this.mChartView.setNestedScrollingEnabled(true);
			
			this.mRenderer.setClickEnabled(true);
			// Taps within 100 pixels of a point count as selecting it.
			this.mRenderer.setSelectableBuffer(100);
			
			this.mChartView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){				
					// Null when the tap is not near any point, in which case the fields keep their
					// text.
					SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
			        if( seriesSelection != null ) {	 
			        	DisplayDateAndValue((long)seriesSelection.getXValue(),(Double)seriesSelection.getValue());
			        }				
				}
			});
			
			chartLayout.addView(this.mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else{
			this.mChartView.repaint();
		}
	}
	
	/**
	 * The Y range starts at the tag's view range, swapped if inverted, and widens to any sample
	 * outside it. For example, with view 0..100 and samples 40 and 120, the axis becomes 0..120.
	 */
	public void AddSeriesData(){
		int startIndex = 0;
		
		double dViewMax = this.thisTag.GetViewMax();
		double dViewMin = this.thisTag.GetViewMin();

		if(dViewMin > dViewMax){
			dViewMax = this.thisTag.GetViewMin();
			dViewMin = this.thisTag.GetViewMax();
		}
		
		TimeSeries timeSeries = new TimeSeries(this.thisTag.GetTagName() + " " + this.getString(R.string.text_chart));
		long timeValue = 0;
		int adValue    = 0;
		double curViewValue = 0;
		
		// Skip leading samples that are followed by a gap of more than 30 days
		for(int i = 0; i < trendDatas.length-2; i+=2){
			if(trendDatas[i+2] - trendDatas[i] > (60 * 60 * 24 * 30)){
				startIndex = i+2;
				break;
			}
		}
		
		for(int i = startIndex; i < trendDatas.length; i+=2){
			timeValue  = trendDatas[i];
			adValue    = trendDatas[i + 1];
			
			curViewValue = this.thisTag.GetViewValueFromAdValue(adValue);
			
			// Seconds are scaled to milliseconds in long arithmetic, so the product does not
			// overflow int.
			timeSeries.add(new Date(timeValue*1000), curViewValue);
			
			if(curViewValue < dViewMin){
				dViewMin = curViewValue;
			}
			else if(curViewValue > dViewMax){
				dViewMax = curViewValue;
			}
		}
		
		this.mRenderer.setYAxisMin(dViewMin);
		this.mRenderer.setYAxisMax(dViewMax);
		this.mDataSet.addSeries(timeSeries);
	}

	public void MakeChartEnv(){
		this.mRenderer  = new XYMultipleSeriesRenderer();
		this.mDataSet   = new XYMultipleSeriesDataset();
		
		this.mRenderer.setShowGrid(true);
		// AChartEngine margins run top, left, bottom, right.
		this.mRenderer.setMargins(new int[] {30, 30, 10, 0});
		
		// ZOOM ENABLE (IN, OUT, RESET)
		this.mRenderer.setZoomButtonsVisible(true);

		// ENABLE X ZOOM / PAN ONLY
		this.mRenderer.setZoomEnabled(true,false);
		this.mRenderer.setPanEnabled(true,false);

		this.mRenderer.setYTitle(this.thisTag.GetUnit());
		this.mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		this.mRenderer.setAxesColor(Color.LTGRAY);
		this.mRenderer.setLabelsColor(Color.LTGRAY);
		this.mRenderer.setAxisTitleTextSize(20);
		this.mRenderer.setChartTitleTextSize(20);
		this.mRenderer.setLabelsTextSize(20);
		this.mRenderer.setLegendTextSize(20);
		this.mRenderer.setPointSize(2);
		this.mRenderer.setInScroll(true);

		XYSeriesRenderer xySeries = new XYSeriesRenderer();
		xySeries.setPointStyle(PointStyle.POINT);
		xySeries.setColor(Color.GREEN);

		xySeries.setFillPoints(true);
		this.mRenderer.addSeriesRenderer(xySeries);
	}
	
	/**
	 * Every message first dismisses the "checking" dialog, though the field keeps the reference.
	 * Any exception in a case, such as a missing progress dialog, is caught and only printed.
	 */
	public class ResultHandler extends Handler{
		public void handleMessage(Message msg){
			Log.d(ActivityShowTrend.this.TAG, "ResultHandler what:" + msg.what);
			
			if(ActivityShowTrend.this.waitProgress != null){
				ActivityShowTrend.this.waitProgress.dismiss();
			}
			
			try{
				switch(msg.what){
					case ActivityShowTrend.GET_DATA_START:
						ActivityShowTrend.this.waitProgress = ProgressDialog.show(ActivityShowTrend.this, 
																		ActivityShowTrend.this.getString(R.string.dialog_checking), 
																		ActivityShowTrend.this.getString(R.string.dialog_wait), 
																		true, false);
						break;
					case ActivityShowTrend.RESULT_DATA_NONE:
						Toast.makeText(ActivityShowTrend.this, 
								ActivityShowTrend.this.getResources().getText(R.string.trend_none_data), 
								Toast.LENGTH_SHORT).show();

						break;
					case ActivityShowTrend.RESULT_DATA_EXISTENCE:						
						ActivityShowTrend.this.dataRecvProgress = new ProgressDialog(ActivityShowTrend.this);
						ActivityShowTrend.this.dataRecvProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						ActivityShowTrend.this.dataRecvProgress.setMessage(ActivityShowTrend.this.getString(R.string.dialog_downloading));
						ActivityShowTrend.this.dataRecvProgress.setCancelable(false);
						ActivityShowTrend.this.dataRecvProgress.show();
						
						break;
					case ActivityShowTrend.RESULT_ERROR:
						Toast.makeText(ActivityShowTrend.this, 
								ActivityShowTrend.this.getResources().getText(R.string.msg_tryagain), 
								Toast.LENGTH_SHORT).show();
						break;
					case ActivityShowTrend.RESULT_SUCCESS:
						// Resets the shared view id to 0 before the chart is built.
						CThreadComm.curViewActivity = 0;
						// Requires RESULT_DATA_EXISTENCE to have created the download dialog
						// first.
						ActivityShowTrend.this.dataRecvProgress.dismiss();
						ActivityShowTrend.this.MakeTrendChart();						
						break;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public class ProgressHandler extends Handler{
		public void handleMessage(Message msg){
			// msg.what is the progress value against the dialog's default maximum of 100; the
			// dialog must already exist.
			ActivityShowTrend.this.dataRecvProgress.setProgress(msg.what);
		}
	}
	
	private void DisplayDateAndValue(long milisec, Double value){
		EditText editTime  = (EditText)findViewById(R.id.et_time);
		
		// Korea gets its own date pattern; other countries get, for example, "Mar 05, 3:07 PM".
		if(this.locale.getCountry().compareTo("KR") == 0){
			editTime.setText(DateFormat.format("MM\uc6d4 dd\uc77c  aa h\uc2dc mm\ubd84", milisec));	
		}
		else{
			editTime.setText(DateFormat.format("MMM dd, h:mm aa", milisec));
		}
		
		EditText editValue = (EditText)findViewById(R.id.et_value);
		
		// Grouped with two decimals: 1234.5 shows as "1,234.50".
		editValue.setText(String.format("%,.2f", value));
	}
}
