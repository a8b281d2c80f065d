/*
 * Lists one site's diagnosis status in an expandable list inside the live-viewer tabs. The static
 * handler builds the adapter for siteList entry siteid when the area arrives, and refreshes it
 * when status arrives. An area message must therefore come before any status message. onResume and
 * onPause install and clear the handler and mark this screen as the one showing.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;

public class ActivityRsdLiveViewerStat extends ExpandableListActivity{

    public class GetDataResultHandler extends Handler {
        public void handleMessage(Message msg) {
        	
        	switch(msg.what){
        		case ActivityRsdLiveViewerTab.GET_NONE:
        			break;
        		
				// Redraws the existing adapter with the new status; listAdapter is null until
				// SetListView has run.
				case ActivityRsdLiveViewerTab.GET_STATUS_SUCCESS:   
					((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
					break;
					
				case ActivityRsdLiveViewerTab.GET_AREA_SUCCESS:
					SetListView();
					break;
        	}	        	
        }
    }   
    
	ExpandableListAdapter listAdapter;	
	public static GetDataResultHandler handler;
	int siteid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        siteid = intent.getIntExtra("Siteid",-100);  
        Log.d("ActivityRsdLiveViewerStat","Siteid  "+siteid);
        
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ActivityRsdLiveViewerStat " +siteid, "onResume "+siteid);
        handler = new GetDataResultHandler();
        
        CThreadComm.curViewSiteid = siteid;
        // 10 marks this status tab as the one showing; the camera tab uses 12.
        CThreadComm.curViewActivity = 10;
        
    }
    
	@Override
    public void onPause() {
    	super.onPause();
    	// The static field would keep a paused or finished screen and its views; onResume sets a new one.
    	handler = null;
    }
	
	@Override
    public void onBackPressed() { 
    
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
    

	public void SetListView(){
		Log.d("ActivityRsdLiveViewerStat","SetListView  "+siteid);
		// A new adapter is made on each area message, reading siteList entry siteid, which must be
		// a valid index.
		listAdapter  = new CRemoteDiagnosis().new DiagnosisExpandableListAdapter(this, ActivityRsdLiveViewerTab.siteList.get(siteid));
        setListAdapter(listAdapter);
	}

}
