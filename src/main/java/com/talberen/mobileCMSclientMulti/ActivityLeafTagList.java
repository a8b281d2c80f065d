/*
 * Lists a root tag followed by its leaf tags and repaints the list every two seconds while the
 * activity is resumed. Tapping an output tag opens the output screen, but only when control is
 * allowed.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityLeafTagList extends ListActivity {
		
 	CTag rootTag;
	
	CTag[] leafTags;
	CTag[] listTags;
	
	private CTagListAdapter adapter;
	private RefreshHandler refreshHandler;
	
	private Timer refreshTimer;
	
	int rootTagid;
	
	int siteid;
	int groupid;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tag_list);
		
	 	this.refreshHandler = new RefreshHandler(); 
		
	 	Intent intent = getIntent();
	 	siteid = intent.getIntExtra("Siteid",-1);
	 	groupid = intent.getIntExtra("Groupid",-1);
	 	rootTagid= intent.getIntExtra("RootTagid",-1);
     	
     	 
     	this.setTitle(ActivityMain.topInfo.GetSiteList()[siteid].GetSiteName()+" > " + 	
      	ActivityMain.topInfo.GetSiteList()[siteid].GetGroupLists()[groupid].GetGroupName());
     	rootTag = ActivityMain.topInfo.GetRootTag(siteid, groupid)[rootTagid];
     	leafTags = rootTag.GetLeafTags();
     	
     	// Index 0 holds the root tag and leaf i sits at i+1, so a list position maps back to leaf
     	// index position-1.
     	listTags = new CTag[leafTags.length+1];
     	
     	listTags[0] = rootTag;
     	for (int i=0; i< leafTags.length; i++){
     		listTags[i+1]=leafTags[i];
      	}
     
		
		adapter = new CTagListAdapter(this,listTags, siteid, groupid, rootTagid);
		this.setListAdapter(adapter);
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CThreadComm.curViewActivity = 1;
		refreshTimer = new Timer();
		// The timer thread posts message 0, and the Handler refreshes the adapter on the main
		// thread.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshHandler.sendEmptyMessage(0);
			}
		}, 0, 2000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		refreshTimer.cancel();
	}
	
	public class RefreshHandler extends Handler{
		public void handleMessage(Message msg){
		switch(msg.what){
		case 0:
 			adapter.notifyDataSetChanged();
 			break;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		
		if(listTags[position].GetOutFlag()==false) // not output tag
			return ;
		
		if(CThreadComm.controlableFlag == false) // control is not able on this site
			return ;
			
		
		Intent intent = new Intent(ActivityLeafTagList.this, ActivityOutput.class);
		intent.putExtra("Siteid", siteid);
		intent.putExtra("Groupid", groupid);
		intent.putExtra("RootTagid", rootTagid);
		// Tapping the root row sends LeafTagid -1, which marks the root tag itself.
		intent.putExtra("LeafTagid", position-1);
		startActivity(intent);
	}
	
}
