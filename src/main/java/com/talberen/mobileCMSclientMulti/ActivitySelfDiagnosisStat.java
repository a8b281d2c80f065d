/*
 * Shows the self-diagnosis status list and reacts to results from the diagnosis thread. The static
 * resultHandler is created in onCreate. A connect success builds the list from the static
 * diagnosisInfo, a later data success refreshes it, and a connect failure shows a warning that
 * closes the screen. Each onCreate replaces diagnosisInfo with a new, empty object, and the list
 * reads from that object. Back leaves at once when the screen was opened with the From extra set;
 * otherwise it asks before disconnecting.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;

public class ActivitySelfDiagnosisStat extends ExpandableListActivity{

	private String tag = "ActivitySelfDiagnosisStat";
	public static ThreadResultHandler resultHandler;

	public class ThreadResultHandler extends Handler {
        public void handleMessage(Message msg) {
        	
        	switch(msg.what){
        		case CThreadDiagnosis.CONNECT_FAIL:	// diagnosis failed
					ShowAlertDialog(R.string.msg_diagnosis_error);
					break;					
				// Needs SetListView to have run first, since listAdapter is null until then.
				case CThreadDiagnosis.GET_SUCCESS:	// status received
					((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
					break;
					
				case CThreadDiagnosis.CONNECT_SUCCESS:	// area received
					SetListView();
					break;				
        	}	        	
        }
    }     
	
	public static int imageChannel;
	public static int streamImageHalfWidth;
	public static int streamImageHalfHeight;
	
	ExpandableListAdapter listAdapter;	
	public static CRemoteDiagnosis.DiagnosisInfo diagnosisInfo;
	
	private boolean openFromHmiFlag;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        setContentView(R.layout.list_layout);
        Intent intent = getIntent();
        // True only when the caller passed a From extra set to true; it decides how back behaves.
        openFromHmiFlag = intent.getBooleanExtra("From", false);
         
        resultHandler = new ThreadResultHandler(); 
        diagnosisInfo = new CRemoteDiagnosis().new DiagnosisInfo();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        
        if(ActivitySelfDiagnosisTab.diagnosisThread != null){
        	// Tells the thread, when one exists, that view 1 is now showing.
        	ActivitySelfDiagnosisTab.diagnosisThread.ChangeCurrentView(1);
        }
    }    
    
	@Override
    public void onPause() {
    	super.onPause();
    }
	
	@Override
    public void onBackPressed() { 
		if(openFromHmiFlag){
			super.onBackPressed(); 
		}
		else {
			new AlertDialog.Builder(this.getParent())
		    .setTitle(R.string.dialog_confirm)
		    .setIcon(android.R.drawable.ic_dialog_info)
		    .setMessage(R.string.dialog_disconnect)
		    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int which) { 
		        	try {
		        		ActivityMain.commThread.interrupt();
		        		finish();
					} catch (Exception e) {
						e.printStackTrace();
					}	            
		        } 
		    })
		    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int which) { 
		            
		        } 
		    })
		    .show();
		}
    }
    

	public void SetListView(){
		listAdapter  = new CRemoteDiagnosis().new DiagnosisExpandableListAdapter(this, diagnosisInfo);
        setListAdapter(listAdapter);
	}
	
	private void ShowAlertDialog(int strId){
		String msg = getString(strId);
		// The dialog can't be cancelled, so only the close button dismisses it, and that button
		// also finishes the screen.
		new AlertDialog.Builder(getParent())
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(msg)
		.setCancelable(false)
	    .setTitle(R.string.dialog_caution)
	    .setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton){
	            finish();   
	        }
	 }).show();       
	}

}
