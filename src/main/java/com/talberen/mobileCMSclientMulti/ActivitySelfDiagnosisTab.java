/*
 * Hosts a two-tab screen, status and camera, and runs a CThreadDiagnosis connection to the device
 * whose address and port come from the launching intent. Each resume builds and starts a new
 * thread behind a modal "connecting" dialog. Each pause interrupts the running thread and waits up
 * to 1.5 s. The thread and its result handler are kept in public static fields.
 * ThreadResultHandler receives the thread's connection results on the main thread. The options
 * menu follows CThreadDiagnosis.curView and forwards each choice as an empty message to
 * ActivitySelfDiagnosisCam.magHandler.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import java.io.Serializable;

public class ActivitySelfDiagnosisTab extends TabActivity implements Serializable{
	private 	String									tag					= "ActivitySelfDiagnosisTab";
	
	private String openFrom;
	private String rsdAddress;
	private int rsdPort;
	
	public static ThreadResultHandler resultHandler = null;
	public static CThreadDiagnosis diagnosisThread = null;
	private ProgressDialog					waitProgress;

	public void onCreate(Bundle savedInstanceState) {
		Log.d(this.tag, "onCreate");
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.scrollable_tabs);
		
		Intent intent = getIntent();
		openFrom = intent.getStringExtra("From");
		rsdAddress = intent.getStringExtra("RsdAddress");
		// Port is -1 when the extra is absent; it is passed unchecked to the thread.
		rsdPort = intent.getIntExtra("RsdPort", -1);
		
		String moduleName = intent.getStringExtra("Title");
		// The "From" extra must be present or equals throws; the title is replaced only for "HMI",
		// and then "Title" must also be non-null.
		if((openFrom.equals("HMI")) && (moduleName.length() > 0)){
			this.setTitle(moduleName);
		}
		
		// Created here on the UI thread, so the no-argument Handler binds to the main looper and
		// thread results run there; it must exist before onResume hands it to the thread.
		this.resultHandler = new ThreadResultHandler();
		SetSelfDiagnosisTabHost();
	}
	
	public void onCreate(){
		
	}
	
	public void onResume() {
		super.onResume();
		
		// Marks this screen as view 0 in CThreadComm's shared state before the new thread starts.
		CThreadComm.curViewActivity = 0;
		StartDiagnosisComm();
	
	}

	public void onPause() {
		super.onPause();
		
		// Interrupting and joining for at most 1500 ms gives the old thread time to end before
		// onResume creates a replacement; if it is still alive after the timeout, the pause simply
		// continues.
		if(this.diagnosisThread != null){
			if(this.diagnosisThread.isAlive()){
				this.diagnosisThread.interrupt();
				try {
					this.diagnosisThread.join(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.clear();

		
		// The menu is rebuilt on every open from the thread's current view, so the camera items
		// appear only while images are being fetched.
		if(CThreadDiagnosis.curView == CThreadDiagnosis.GET_IMAGE){  // RSD_CAM VIEW
			SharedPreferences settings= getSharedPreferences("RSD", MODE_PRIVATE);
			menu.add(0, RSD_SCAL_X2, 0, "X 2");
			menu.add(0, RSD_SCAL_X4, 0, "X 4");
			menu.add(0, RSD_SCAL_X6, 0, "X 6");
			menu.add(0, RSD_SCAL_X8, 0, "X 8");
			menu.add(0, RSD_SEG_VIEW_SELECT, 0, R.string.menu_changeviewmode).setCheckable(true).setChecked(settings.getBoolean("rsd_view_mode", false));
			menu.add(0, HIGH_DEFINITION_MODE, 0, R.string.menu_highdefinitionview).setCheckable(true).setChecked(settings.getBoolean("rsd_high_definition_mode", false));
			menu.add(0, RSD_RESET_STATUS, 0, R.string.menu_rsdResetStatus);
		}
		else{
			menu.add(0, SELFDIAG_NONE_SELECT, 0, "NONE");
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Menu item ids; ItemCallback turns each into a message code for the camera handler.
	 */
	final static int SELFDIAG_NONE_SELECT		=	101;
	final static int RSD_SCAL_X2							=	3;
	final static int RSD_SCAL_X4		=	4;
	final static int RSD_SCAL_X6		=	5;
	final static int RSD_SCAL_X8		=	6;
	final static int RSD_SEG_VIEW_SELECT	=	7;
	final static int HIGH_DEFINITION_MODE = 8;
	final static int LIVE_LOGGING_MODE = 9;
	final static int RSD_RESET_STATUS = 10;
	
	public boolean onOptionsItemSelected(MenuItem item){
		// Ids that ItemCallback does not handle fall back to the framework.
		return ItemCallback(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Maps a menu id to an empty message on ActivitySelfDiagnosisCam.magHandler, e.g. RSD_SCAL_X6
	 * sends what=6 and HIGH_DEFINITION_MODE sends 11; unknown ids, including SELFDIAG_NONE_SELECT,
	 * return false.
	 */
	public boolean ItemCallback(MenuItem item){
		boolean	bResult = true;
		
		switch(item.getItemId()){
				case RSD_SCAL_X2:
					ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(2);
					break;
				case RSD_SCAL_X4:
					ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(4);
					break;
				case RSD_SCAL_X6:
					ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(6);
					break;
				case RSD_SCAL_X8:
					ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(8);
					break;
				case RSD_SEG_VIEW_SELECT:
					ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(10);
					break;
				case HIGH_DEFINITION_MODE :
					ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(11);
					break;
				case LIVE_LOGGING_MODE :
					if(item.isChecked()) { // state on
						ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(13);	
					}else { // state off.
						ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(14);
					}					
					
					break;
				// Reset needs confirmation: only the negative button, labelled OK, sends code 15;
				// the positive one just closes.
				case RSD_RESET_STATUS :					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivitySelfDiagnosisTab.this);
					// AlertDialog 셋팅
					alertDialogBuilder
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.msg_rsd_recalibration)
						.setCancelable(false)
						.setTitle(R.string.dialog_caution)
						.setPositiveButton(R.string.dialog_clo, null)
						.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(15); 				
							}
							});

					// 다이얼로그 생성
					AlertDialog alertDialog = alertDialogBuilder.create();
					// 다이얼로그 보여주기
					alertDialog.show();					
					break;
				default:
				bResult = false;
		}
		
		return bResult;
	}

	/**
	 * STATUS is added first, so it is the current tab at start; the tags "STATUS" and "CAM" are
	 * matched again in StartDiagnosisComm. Each tab gets the boolean "From" extra only when opened
	 * from "HMI".
	 */
	public void SetSelfDiagnosisTabHost() {
 		TabHost	tabHost = getTabHost();
		
 		Intent intentStat = new Intent(this, ActivitySelfDiagnosisStat.class);	
 		if(openFrom.equals("HMI")){
 			intentStat.putExtra("From", true);	
 		}
 		tabHost.addTab(tabHost.newTabSpec("STATUS").setIndicator(getString(R.string.text_selfdiagnosis_stat)).setContent(intentStat));
 		
 		Intent intentCam = new Intent(this, ActivitySelfDiagnosisCam.class);
		if(openFrom.equals("HMI")){
			intentCam.putExtra("From", true);	
 		}
		tabHost.addTab(tabHost.newTabSpec("CAM").setIndicator(getString(R.string.text_selfdiagnosis_cam)).setContent(intentCam));
	}
	
	/**
	 * Each call replaces the static thread with a new one. It shows a non-cancelable progress
	 * dialog that ThreadResultHandler closes. View and definition modes are read from the same
	 * "RSD" preferences the menu shows.
	 */
	public void StartDiagnosisComm() {
		waitProgress = ProgressDialog.show(this, 
				getString(R.string.dialog_connecting), 
				getString(R.string.dialog_wait), 
				true, false);
		this.diagnosisThread = new CThreadDiagnosis(this.rsdAddress, this.rsdPort);
		// Must be set before start() so the thread has somewhere to post its results.
		this.diagnosisThread.tabResulthandler = this.resultHandler;
		SharedPreferences settings= getSharedPreferences("RSD", MODE_PRIVATE);
		this.diagnosisThread.SetComposeViewModeStatus(settings.getBoolean("rsd_view_mode", false));
		this.diagnosisThread.SetDefinitionModeStatus(settings.getBoolean("rsd_high_definition_mode", false));
		// The first fetch follows the visible tab; a tag other than the two known ones leaves the
		// thread's own default view.
		String curTag = getTabHost().getCurrentTabTag();
		if(curTag.equals("STATUS")){
			this.diagnosisThread.ChangeCurrentView(CThreadDiagnosis.GET_STATUS);
		}
		else if(curTag.equals("CAM")){
			this.diagnosisThread.ChangeCurrentView(CThreadDiagnosis.GET_IMAGE);
		}
		
		this.diagnosisThread.start();
	}

	private void ShowAlertDialog(int resId){
		String alertMsg = getString(resId);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(ActivitySelfDiagnosisTab.this);

		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(alertMsg)
				.setCancelable(false)
				.setTitle(R.string.dialog_caution)
				.setPositiveButton(R.string.dialog_clo,
					new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	        		}
				}).show();		
	}
	
	/**
	 * Both connection outcomes only close the progress dialog; GET_FAIL shows an alert whose close
	 * button calls StartDiagnosisComm, which builds a new thread and a new progress dialog.
	 */
	public class ThreadResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CThreadDiagnosis.CONNECT_FAIL:
				if( waitProgress != null ) {
					waitProgress.dismiss();
					// Cleared so a later connection message does not dismiss the same dialog
					// again.
					waitProgress = null;
				}
				break;
			case CThreadDiagnosis.CONNECT_SUCCESS:
				if( waitProgress != null ) {
					waitProgress.dismiss();
					waitProgress = null;
				}
				break;
			case CThreadDiagnosis.GET_FAIL:
				new AlertDialog.Builder(ActivitySelfDiagnosisTab.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.msg_datarecverror) + "\r\n" + getString(R.string.msg_reconnection))
						.setCancelable(false)
						.setTitle(R.string.dialog_caution)
						.setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								StartDiagnosisComm();
							}
						}).show();
				break;
			}
		}
	}

}
