/*
 * Displays remote panel diagnosis data in an expandable list whose adapter wraps the shared
 * GlobalApplication.panelDiagnosisInfo. The static resultHandler reacts to CThreadPanelDiagnosis
 * messages: a connect failure shows an alert that closes the screen, a get success refreshes the
 * list, and a connect success rebuilds the adapter. On resume it resets
 * CThreadComm.curViewActivity to 0 and tells a running diagnosis thread to switch its current view
 * to 1. Back asks before interrupting ActivityMain.commThread and finishing.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;

public class ActivityPanelStatus extends ExpandableListActivity{

	private String tag = "ActivitySelfDiagnosisStat";
	ExpandableListAdapter listAdapter;
	private String openFrom;
	private boolean openFromHmiFlag;
	private String rsdAddress;
	private int rsdPort;
	private ProgressDialog waitProgress;
	public static ThreadResultHandler resultHandler;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        resultHandler = new ThreadResultHandler();
		// Creates an empty info object only when neither the thread nor the info exists, so data
		// kept by a running thread is not replaced.
		if(GlobalApplication.threadPanelDiagnosis == null && GlobalApplication.panelDiagnosisInfo == null){
			GlobalApplication.panelDiagnosisInfo = new CRemoteDiagnosis().new DiagnosisInfo();
		}
		SetListView();
    }

	@Override
	public void onResume() {
		super.onResume();
		CThreadComm.curViewActivity = 0;
		if(GlobalApplication.threadPanelDiagnosis != null){
			GlobalApplication.threadPanelDiagnosis.ChangeCurrentView(1);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		Log.d(tag, "onBackPressed()");
	    // The dialog uses the parent activity as its context rather than this one.
	    new AlertDialog.Builder(getParent())
			.setTitle(R.string.dialog_confirm)
			.setIcon(android.R.drawable.ic_dialog_info)
		    .setMessage(R.string.dialog_disconnect)
		    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
		        public void onClick(
		                DialogInterface dialog, int whichButton) {
		            try{
		            	ActivityMain.commThread.interrupt();
		            	ActivityPanelStatus.this.finish();
		            }catch(Exception e){ e.printStackTrace(); }
		        }
		    })
		    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
		        public void onClick(
		                DialogInterface dialog, int whichButton) {
		            // leave
		        }
		    })
		    .show();
	}
	
    public class ThreadResultHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case CThreadPanelDiagnosis.CONNECT_FAIL:
				ShowAlertDialog(R.string.msg_diagnosis_error);
				break;
			case CThreadPanelDiagnosis.GET_SUCCESS:
				((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
				break;
			case CThreadPanelDiagnosis.CONNECT_SUCCESS:
				SetListView();
				break;
			}
		}
    }
	
	public void SetListView(){
		// Each call builds a fresh adapter around whatever info object is current, so the list
		// shows data replaced after a connect.
		listAdapter = new CRemoteDiagnosis().new DiagnosisExpandableListAdapter(this, GlobalApplication.panelDiagnosisInfo);
		setListAdapter(listAdapter);
	}
	
	private void ShowAlertDialog(int event) {
		String msg = getString(event);		
		// Not cancelable, so the only way out is Close, which finishes this screen.
		new AlertDialog.Builder(getParent())
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(msg)
	    .setCancelable(false)
	    .setTitle(R.string.dialog_caution)
	    .setPositiveButton(R.string.dialog_clo,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
	    .show();
	}
}
