package com.talberen.mobileCMSclientMulti;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ActivityRsdLiveViewerTab extends TabActivity implements Serializable{

	/**
	 * msg.what codes for the live viewer handlers.
	 */
	public static final int GET_NONE = 0;
	public static final int GET_AREA_SUCCESS = 1;
	public static final int GET_STATUS_SUCCESS = 2;
	public static final int GET_IMAGE_SUCCESS = 3;
	public static final int GET_IMAGE_REFRESH = 4;
	
	/**
	 * Powers of two, so commands can be combined as bits in one value. The camera tab sends 1 and
	 * 2 for its lamp buttons.
	 */
	public static final int RSD_VIEWER_MOBILE_LIGHT_ON = 1;
	public static final int RSD_VIEWER_MOBILE_LIGHT_OFF = 2;
	public static final int RSD_VIEWER_MOBILE_RECALIBRATION = 4;
	public static final int RSD_VIEWER_MOBILE_REFRESH = 8;
	
	public static final int RSD_VIEWER_MOBILE_DO0_ON = 16;
	public static final int RSD_VIEWER_MOBILE_DO0_OFF = 32;
	public static final int RSD_VIEWER_MOBILE_DO1_ON = 64;
	public static final int RSD_VIEWER_MOBILE_DO1_OFF = 128;
	public static final int RSD_VIEWER_MOBILE_DO2_ON = 256;
	public static final int RSD_VIEWER_MOBILE_DO2_OFF = 512;
	
	private String tag = "ActivityRsdLiveViewerTab";	  
	
	/**
	 * Shared by both tabs and indexed by the Siteid each of them receives.
	 */
	public static ArrayList<CRemoteDiagnosis.DiagnosisInfo> siteList;   
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		setContentView(R.layout.scrollable_tabs);
		getTabHost().getCurrentTabView();
	    
	    Intent intent = getIntent();
	    // -100 when the intent has no Siteid. It is passed unchanged to both tabs.
	    siteid = intent.getIntExtra("Siteid",-100); 
  
	    SetRsdLiveViewerTabHost();
	}
	
	int siteid;
	
	public void SetRsdLiveViewerTabHost(){
	
		TabHost tabHost = getTabHost();  // The activity TabHost
	    Intent intent;  // Reusable Intent for each tab
	    
	    // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent(this, ActivityRsdLiveViewerStat.class);
	    
	    // Both tabs get the same Siteid, so they show the same site.
	    intent.putExtra("Siteid", siteid);
	    // Initialize a TabSpec for each tab and add it to the TabHost 
	    tabHost.addTab(tabHost.newTabSpec("STATUS").setIndicator(getString(R.string.text_selfdiagnosis_stat))
	                  .setContent(intent));
	  
	    // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent(this, ActivityRsdLiveViewerCam.class);
	    intent.putExtra("Siteid", siteid);
	       
	    // Initialize a TabSpec for each tab and add it to the TabHost
	    tabHost.addTab(tabHost.newTabSpec("CAM").setIndicator(getString(R.string.text_selfdiagnosis_cam))
	                  .setContent(intent));
			
	}	

}
