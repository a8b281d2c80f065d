/*
 * Builds the main tab screen from the current connection state and routes its options menu to
 * other screens. In live-viewer mode (connectedDevice 100 with rsdLiveViewerFlag set) it adds one
 * tab per live-viewer site and an optional CCTV tab. Otherwise it adds, in order, HMI, one tab per
 * site, panel status and video, CCTV and EVENT tabs. The menu is rebuilt from the current tab's
 * tag each time it is shown. Chosen items become messages to other screens' static handlers or
 * command flags in CThreadComm. A password change stores a hash, sets curViewActivity to 6 and
 * waits behind a progress dialog until rHandler receives PW_CHANGE_SUCC or PW_CHANGE_FAIL.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

//메인 탭 
public class ActivitySiteListTab extends TabActivity {

	public static  SQLiteDatabase db=null;
	/**
	 * Points at the latest created instance; it is set at the start of onCreate.
	 */
	public static ActivitySiteListTab activitySiteListTab;
	
	private String tag = "ActivitySiteListTab";
	private String siteName;
	
	TabHost th;
	String [] strzSiteName;
	
	private ProgressDialog waitProgress = null;
	/**
	 * Created only in the non-live-viewer branch of onCreate, so in live-viewer mode it keeps
	 * whatever value it had before.
	 */
	public static ResultHandler rHandler;
	/**
	 * Values of msg.what that ResultHandler turns into a success or failure toast.
	 */
	public final static int PW_CHANGE_SUCC = 0;
	public final static int PW_CHANGE_FAIL = 1;
	
	/**
	 * Negative Siteid values, so they cannot clash with site indexes that start at 0; only
	 * SPECIAL_EVENT is passed in this class.
	 */
	public final static int SPECIAL_DIAGNOSIS = -1;
	public final static int SPECIAL_EVENT = -2;
	public final static int SPECIAL_HMI = -3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activitySiteListTab = this;
		
		// Keeps the display awake for as long as this window is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		Intent intent = getIntent();
		siteName = intent.getStringExtra("titleName");
		setTitle(siteName);
		setContentView(R.layout.scrollable_tabs);
        
        // the TabHost that will contain the Tabs
        th = getTabHost();
        
       
        // Both conditions must hold to choose the live-viewer tab set; anything else falls to the
        // regular site tabs.
        if( CThreadComm.connectedDevice == 100 && CThreadComm.rsdLiveViewerFlag == true )
        {
        	// site 리스트를 사이트별 탭 생성
        	if(ActivityRsdLiveViewerTab.siteList.size() > 0)	{	
        		 for(int i = 0; i< ActivityRsdLiveViewerTab.siteList.size(); i++){
        			TabSpec spec1;
					Intent intent1 = new Intent(ActivitySiteListTab.this, ActivityRsdLiveViewerTab.class);
					intent1.putExtra("Siteid", i);
					// The "RLV_" prefix goes only into the tag, not the visible label, so
					// onPrepareOptionsMenu can pick the live-viewer menu with startsWith.
					String siteName = "RLV_"+ ActivityRsdLiveViewerTab.siteList.get(i).GetSiteName();
					spec1 = th.newTabSpec(siteName).setIndicator(ActivityRsdLiveViewerTab.siteList.get(i).GetSiteName()).setContent(intent1);
					th.addTab(spec1);
     
        		 }
        	}
        	else
        	{
        		 //사이트가 없음
        		TabSpec spec1;
     			Intent intent2 = new Intent(ActivitySiteListTab.this, ActivityEmpty.class);
     			spec1 = th.newTabSpec(getString(R.string.text_nonetag)).setIndicator(getString(R.string.text_nonetag)).setContent(intent2);
     			th.addTab(spec1);
     			// Resets the shared view state when only the placeholder tab exists.
     			CThreadComm.curViewActivity = 0;
        	}
        	
			if(intent.getBooleanExtra("cctv_flag", false))
			{
				 CCameraInfomation[] camGroups = ActivityMain.topInfo.GetCameraGroups();
				 
				 // At most one CCTV tab is added: the loop stops at the first group whose enable
				 // flag is positive, and adds nothing when none is.
				 for(int i = 0 ; i < camGroups.length; i++){
					 if(camGroups[i].GetEnableFlag() > 0){
						 TabSpec spec1;
						 Intent intent1 = new Intent(ActivitySiteListTab.this, ActivityCameraGroupTab.class);
						 spec1 = th.newTabSpec("CCTV").setIndicator("CCTV").setContent(intent1);
						 th.addTab(spec1);
						 break;
					 }
				 }
			}
        }
        else{
        	rHandler = new ResultHandler();
        	// A null array means no sites and gives the placeholder tab; an empty array adds no
        	// site tab and no placeholder.
        	strzSiteName = ActivityMain.topInfo.GetSiteName();
        	
        	// Added before the site tabs, so HMI is the first tab whenever a main page exists.
        	if(ActivityMain.topInfo.GetHmiMainPage() != null)
        	{
        		
        		TabSpec spec1;
				Intent intent1 = new Intent(ActivitySiteListTab.this, ActivityHmiView.class);
				spec1 = th.newTabSpec("HMI").setIndicator("HMI").setContent(intent1);
				th.addTab(spec1);
        	}

        	if(strzSiteName == null){
        		 //사이트가 없음
        		TabSpec spec1;
     			Intent intent2 = new Intent(ActivitySiteListTab.this, ActivityEmpty.class);
     			spec1 = th.newTabSpec(getString(R.string.text_nonetag)).setIndicator(getString(R.string.text_nonetag)).setContent(intent2);
     			th.addTab(spec1);
     			CThreadComm.curViewActivity = 0;
        	}
        	else{
        		// site 리스트를 사이트별 탭 생성
        		for(int i = 0; i < strzSiteName.length; i++){
        			TabSpec spec1;
					Intent intent1 = new Intent(ActivitySiteListTab.this, ActivityGroupListTab.class);
					intent1.putExtra("Siteid", i);
					// The site name is both tag and label, and Siteid is the array index, e.g. the
					// third site gets Siteid 2.
					spec1 = th.newTabSpec(strzSiteName[i]).setIndicator(strzSiteName[i]).setContent(intent1);
					th.addTab(spec1);
        		}
        	}
        	
        	//패널 자기진단
        	if(CThreadComm.selfDiagnosisFlag)
			{
        		TabSpec spec1;
            	
            	Intent intent2 = new Intent(this, ActivityPanelStatus.class);
            	intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	spec1 = th.newTabSpec("PANEL_STATUS").setIndicator(getString(R.string.text_panel_status)).setContent(intent2);
            	th.addTab(spec1);
            	
            	Intent intent1 = new Intent(this, ActivityPanelVideo.class);
            	intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	spec1 = th.newTabSpec("PANEL_VIDEO").setIndicator(getString(R.string.text_panel_video)).setContent(intent1);
               	th.addTab(spec1);
               	
               	GlobalApplication.StartShowPanelDiagnosisThread(CThreadComm.siteip, CThreadComm.connectPort + 1);
			}
        	
        	if(intent.getBooleanExtra("cctv_flag", false))
			{
				 CCameraInfomation[] camGroups = ActivityMain.topInfo.GetCameraGroups();
				 
				 for(int i = 0 ; i < camGroups.length; i++){
					 if(camGroups[i].GetEnableFlag() > 0){
						 TabSpec spec1;
						 Intent intent1 = new Intent(ActivitySiteListTab.this, ActivityCameraGroupTab.class);
						 spec1 = th.newTabSpec("CCTV").setIndicator("CCTV").setContent(intent1);
						 th.addTab(spec1);
						 break;
					 }
				 }
			}
        	
        	// EVENT is always the last tab in this branch and reuses the group list screen with
        	// Siteid SPECIAL_EVENT (-2).
        	TabSpec spec1;
        	Intent intent1 = new Intent(ActivitySiteListTab.this, ActivityGroupListTab.class);
        	intent1.putExtra("Siteid", SPECIAL_EVENT);
        	spec1 = th.newTabSpec("EVENT").setIndicator("EVENT").setContent(intent1);
        	th.addTab(spec1);
        	
        }
    }
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The panel diagnosis link ends with the session's tab screen.
		GlobalApplication.StopShowPanelDiagnosisThread();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
	    Log.d(tag," ******   onPrepareOptionsMenu");
		// This runs every time the menu opens, so without clearing, items from earlier calls or
		// another tab would pile up.
		menu.clear(); // 기존의 메뉴를 초기화 해주자.
		
		// The current tab's tag alone decides which item set is built.
		String tagName = getTabHost().getCurrentTabTag();
		
		if( tagName.equals("CCTV")) 
		{
			// Id 101 has no case in ItemCallback, so choosing it returns false and falls through
			// to the superclass.
			menu.add(0, 101, 0, "NONE");
		}
		else if( tagName.equals("PANEL_VIDEO")) 
		{
			
			// Zoom and mode items appear only when the panel view is 2; any other view gets only
			// the "NONE" item.
			if(CThreadPanelDiagnosis.curView == 2)	{
				SharedPreferences pref = getSharedPreferences("RSD",MODE_PRIVATE);
				
				menu.add(0, 33, 0, "X 2");
				menu.add(0, 34, 0, "X 4");
				menu.add(0, 35, 0, "X 6");
				menu.add(0, 36, 0, "X 8");
				
				menu.add(0, 37, 0, R.string.menu_changeviewmode);
				menu.findItem(37).setCheckable(true);
				// Check marks come from the "RSD" preferences, default false; auto light defaults
				// to true, the same default case 39 reads.
				menu.findItem(37).setChecked(pref.getBoolean("rsd_view_mode",false));
				
				menu.add(0, 38, 0, R.string.menu_highdefinitionview);
				menu.findItem(38).setCheckable(true);
				menu.findItem(38).setChecked(pref.getBoolean("rsd_high_definition_mode",false));
				
				menu.add(0, 39, 0, R.string.menu_autolighton);
				menu.findItem(39).setCheckable(true);
				menu.findItem(39).setChecked(pref.getBoolean("rsd_auto_light_on",true));	
				
				menu.add(0, 40, 0, R.string.menu_rsdResetStatus);
			}
			else{
				menu.add(0, 101, 0, "NONE");
			}
			
			
		}
		else if( tagName.equals("DIAGNOSIS")) 
		{
			
			if(CThreadDiagnosis.curView == 2)	{
				SharedPreferences pref = getSharedPreferences("RSD",MODE_PRIVATE);
				
				// Ids 3 to 8 and 10 go to the self-diagnosis camera handler, mirroring ids 33 to
				// 38 and 40 on the panel video tab.
				menu.add(0, 3, 0, "X 2");
				menu.add(0, 4, 0, "X 4");
				menu.add(0, 5, 0, "X 6");
				menu.add(0, 6, 0, "X 8");
				
				menu.add(0, 7, 0, R.string.menu_changeviewmode);
				menu.findItem(7).setCheckable(true);
				menu.findItem(7).setChecked(pref.getBoolean("rsd_view_mode",false));
				
				menu.add(0, 8, 0, R.string.menu_highdefinitionview);
				menu.findItem(8).setCheckable(true);
				menu.findItem(8).setChecked(pref.getBoolean("rsd_high_definition_mode",false));
				menu.add(0, 10, 0, R.string.menu_rsdResetStatus);
			}
			else{
				menu.add(0, 101, 0, "NONE");
			}
		}
		else if( tagName.startsWith("RLV_"))
		{
			// Live-viewer tabs get ids 24 and 25, which only set a command flag in CThreadComm.
			menu.add(0, 24, 0, "현재상태 인식");
			menu.add(0, 25, 0, "이미지 새로 고침");
		}
		else 
		{
			// Every other tab, including site, HMI and EVENT tabs, offers only the password
			// change.
			menu.add(0, 1, 0, R.string.menu_changepw);
		}	
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The superclass runs only when ItemCallback returns false for an unknown id.
		return ItemCallback(item) || super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Maps menu ids to actions and returns true when an id was handled, false for any other id
	 * such as 101.
	 */
	public boolean ItemCallback(MenuItem item){
		
		switch(item.getItemId()){
		case 1: //패스워드 변경
			ShowPasswordChangeDialog();
			break;
		case 2:
			ActivityVideo.showFPSFlag = !ActivityVideo.showFPSFlag; 
			break;
		case 3:
			// Zoom ids send twice their offset from 2: id 3 gives 2, id 4 gives 4, id 5 gives 6,
			// id 6 gives 8.
			ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(2);
			break;
		case 4:
			ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(4);
			break;
		case 5:
			ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(6);
			break;
		case 6:
			ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(8);
			break;
		case 7:
			ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(10);
			break;
		case 8: //hd, sd
			ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(11);
			break;
		case 9: //auto light
			if(item.isChecked()){
				ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(13);
			}
			else{ 
				ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(14);
			}
			break;
		case 10:
			// Message 15 is sent only by the negative-position button; the positive one has no
			// listener and just closes the dialog.
			new AlertDialog.Builder(ActivitySiteListTab.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.msg_rsd_recalibration)
				.setCancelable(false)
				.setTitle(R.string.dialog_caution)
				.setPositiveButton(R.string.dialog_clo, null)
				.setNegativeButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								ActivitySelfDiagnosisCam.magHandler.sendEmptyMessage(15);
							}
				}).show();
			break;
		case 22:
			// Ids 22 to 25 only write a command value into CThreadComm; nothing is sent from this
			// method.
			CThreadComm.rsdLiveViewerCommandFlag = ActivityRsdLiveViewerTab.RSD_VIEWER_MOBILE_LIGHT_OFF;
			break;
		case 23:
			CThreadComm.rsdLiveViewerCommandFlag = ActivityRsdLiveViewerTab.RSD_VIEWER_MOBILE_LIGHT_ON;
			break;
			
		case 24:
			CThreadComm.rsdLiveViewerCommandFlag = ActivityRsdLiveViewerTab.RSD_VIEWER_MOBILE_RECALIBRATION;
			break;
		case 25:
			CThreadComm.rsdLiveViewerCommandFlag = ActivityRsdLiveViewerTab.RSD_VIEWER_MOBILE_REFRESH;
			break;
			
		// Same number pattern as ids 3 to 6, but aimed at the panel video handler: id 33 gives 2
		// and id 36 gives 8.
		case 33:
			ActivityPanelVideo.magHandler.sendEmptyMessage(2);
			break;
		case 34:
			ActivityPanelVideo.magHandler.sendEmptyMessage(4);
			break;
		case 35:
			ActivityPanelVideo.magHandler.sendEmptyMessage(6);
			break;
		case 36:
			ActivityPanelVideo.magHandler.sendEmptyMessage(8);
			break;
		case 37:
			ActivityPanelVideo.magHandler.sendEmptyMessage(10);
			break;
		case 38:
			ActivityPanelVideo.magHandler.sendEmptyMessage(11);
			break;
		case 39:
			
				// Flips the stored auto-light setting without sending any message; the next
				// onPrepareOptionsMenu shows the new check state.
				SharedPreferences pref = getSharedPreferences("RSD",MODE_PRIVATE);
				boolean isAutoLightOn = pref.getBoolean("rsd_auto_light_on",true);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("rsd_auto_light_on",!isAutoLightOn);
				editor.apply();
			
			break;
				
		case 40:
			// Same confirmation as case 10, but message 15 goes to the panel video handler.
			new AlertDialog.Builder(ActivitySiteListTab.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.msg_rsd_recalibration)
				.setCancelable(false)
				.setTitle(R.string.dialog_caution)
				.setPositiveButton(R.string.dialog_clo, null)
				.setNegativeButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								ActivityPanelVideo.magHandler.sendEmptyMessage(15);
							}
				}).show();
			break;
		default:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Shows a password dialog with only the new-password and repeat rows visible; valid input
	 * starts the change and ResultHandler reports the result.
	 */
	public void ShowPasswordChangeDialog(){
		
		final LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.passwd_input, null);

		//안쓰는 것은 다 치운다
		LinearLayout templl = (LinearLayout) linear.findViewById(R.id.ll_pw);
		templl.setVisibility(View.GONE);
		templl = (LinearLayout) linear.findViewById(R.id.ll_new_pw);
		templl.setVisibility(View.VISIBLE);
		templl = (LinearLayout) linear.findViewById(R.id.ll_new_pw_repeat);
		templl.setVisibility(View.VISIBLE);
		
		final Button btnOk = (Button)linear.findViewById(R.id.bt_connect);
		// The layout's connect button is reused as the confirm button, with its label changed.
		btnOk.setText(R.string.dialog_mod);
		final Button btnCancel = (Button)linear.findViewById(R.id.bt_cancel);
		
		// Not cancelable, so only the two buttons can close the dialog.
		final AlertDialog pwDialog = 
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_pw)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(linear)
			.setCancelable(false)
			.create();
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String newPasswdNotHash = ((EditText)linear.findViewById(R.id.et_new_pw)).getText().toString();
				String newPasswdReNotHash = ((EditText)linear.findViewById(R.id.et_new_pw_repeat)).getText().toString();

				// An empty or mismatched entry shows a toast and leaves the dialog open for
				// another try.
				if(newPasswdNotHash.length() == 0){
					Toast.makeText(ActivitySiteListTab.this, R.string.msg_inputnewpw, Toast.LENGTH_SHORT).show();
				}
				else if(!newPasswdNotHash.equals(newPasswdReNotHash)){
					Toast.makeText(ActivitySiteListTab.this, R.string.msg_diffnewpw, Toast.LENGTH_SHORT).show();
				}
				else{
					// Only the MD5 hash of the new password is kept, in a static field of
					// ActivityMain.
					ActivityMain.newPasswdHash = DataConverter.GetMD5Hash(newPasswdNotHash);
					
					CThreadComm.curViewActivity = 6;
					// Indeterminate and not cancelable, so it stays up until ResultHandler
					// dismisses it.
					waitProgress = ProgressDialog.show(ActivitySiteListTab.this, 
							getString(R.string.dialog_applying), 
							getString(R.string.dialog_wait), true, false);
					pwDialog.dismiss();
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwDialog.dismiss();
			}
		});
		
		pwDialog.show();
		
	}
	
	public class ResultHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// The progress dialog is dismissed for any message, even one whose what matches
			// neither case.
			if(waitProgress != null){
				waitProgress.dismiss();
			}

			switch (msg.what) {
			
			case PW_CHANGE_SUCC:
				Toast.makeText(ActivitySiteListTab.this, R.string.msg_succ, Toast.LENGTH_SHORT).show();
				break;
				
			case PW_CHANGE_FAIL:
				// The failure toast joins two string resources with a space.
				Toast.makeText(ActivitySiteListTab.this, getString(R.string.msg_fail) + " " + getString(R.string.msg_tryagain), Toast.LENGTH_SHORT).show();
				break;
			
			}
		}
	}
	
}
