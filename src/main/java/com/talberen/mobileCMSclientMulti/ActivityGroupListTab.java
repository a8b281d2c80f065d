/*
 * Builds a tab host whose tabs depend on the Siteid extra. A value of 0 or more gives one tab per
 * tag group name of that site, each showing ActivityRootTagList for its group index, or a single
 * ActivityEmpty tab when the site has no groups. A value of -2 gives the LOG and ALARM event tabs,
 * and any other value adds no tabs. Each resume writes the site id to CThreadComm.curViewSiteid.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class ActivityGroupListTab extends TabActivity {
	private String tag = "ActivityGroupListTab";
	String strzTagGroupName[];
	int siteid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrollable_tabs);
		
		Intent currIntent = getIntent();
		// The default is -100 when the extra is missing, which matches neither branch below.
		siteid = currIntent.getIntExtra("Siteid", -100);
		
		if(siteid >= 0)			SetTagTabHost();
		else if(siteid == -2) 	SetEventTabHost();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		CThreadComm.curViewSiteid = siteid;
	}
	
	public void SetTagTabHost() {
		strzTagGroupName = ActivityMain.topInfo.GetTagGroupName(siteid);

		TabHost tabHost = this.getTabHost();		
		if(strzTagGroupName == null || strzTagGroupName.length == 0) {
			Intent i = new Intent(this, ActivityEmpty.class);
			tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.text_nonetag))
					.setIndicator(this.getString(R.string.text_nonetag))
					.setContent(i));
			CThreadComm.curViewActivity = 0;
		}
		else {
			// add tab for Tag List
			for(int i=0;i<strzTagGroupName.length;i++){
				Intent intent = new Intent(this, ActivityRootTagList.class);
			    intent.putExtra("Siteid", siteid);
			    // Groupid is the group's index in strzTagGroupName.
			    intent.putExtra("Groupid", i);
			    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				tabHost.addTab(tabHost.newTabSpec(strzTagGroupName[i])
						.setIndicator(strzTagGroupName[i])
						.setContent(intent) );
			}
		}	    			    
	}
	
	public void SetEventTabHost() {
	    TabHost tabHost = this.getTabHost();

	    Intent logIntent = new Intent(this, ActivityEventLogView.class);
	    tabHost.addTab(tabHost.newTabSpec("LOG")
				.setIndicator("LOG")				
				.setContent(logIntent) );
	    
	    Intent alarmIntent = new Intent(this, ActivityEventAlarmView.class);
	    tabHost.addTab(tabHost.newTabSpec("ALARM")
				.setIndicator("ALARM")				
				.setContent(alarmIntent) );
	    
	}
}
