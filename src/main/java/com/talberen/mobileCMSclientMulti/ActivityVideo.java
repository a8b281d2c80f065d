/*
 * Shows the live RTSP streams of one camera group as four stacked views and sends camera-control
 * commands for the view the user enlarges. onCreate picks the group from the intent. Each resume
 * resolves the server address through DDNS on a worker thread, which reports to a fresh
 * ResultHandler. On success, VideoInfoCheck builds the four stream URLs and views, starts
 * streaming once the layout is sized, and starts the PTZ sender and a refresh thread. A wait
 * dialog stays up until every channel has started, failed or been skipped; onPause stops the
 * streams and threads and clears lookupHandler so late results are dropped.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class ActivityVideo extends Activity {
	private final String tag = "ActivityVideo";
	CDdnsClient ddns;

	/**
	 * Message codes handled by ResultHandler; the DDNS worker sends IP_QUERY_FAIL, CONNECT_FAIL
	 * and CONNECT_SUCC, and the refresh thread sends PROGRESS_DISMISS.
	 */
	public static final int IP_QUERY_FAIL = -1;
	
	public static final int CONNECT_START = 0;
	public static final int CONNECT_SUCC = 1;
	public static final int CONNECT_FAIL = 2;
	public static final int HARDWARE_FAIL = 3;
	public static final int VIDEO_START_SINGLE = 4;
	public static final int VIDEO_START_MULTI = 5;
	public static final int PROGRESS_DISMISS = 6;
	public static final int PTZ_AUTH_ERROR = 7;
	
	/**
	 * Message codes handled by viewHandler for the resize dialog and the PTZ panel.
	 */
	public static final int DIALOG_DISMISS = 0;
	public static final int DIALOG_SHOW = 1;
	public static final int PTZ_DISMISS = 2;
	public static final int PTZ_SHOW = 3;
	public static final int SHOW_WAIT_PRO = 10;

	public static final int TIME_OUT = 3000;
	private ProgressDialog waitProgress;
	private String ipAddress;
	private String userName;
	private String password;
	
	/**
	 * Static so the PTZ sender and the refresh thread can post to it; StartDisplayVideo replaces
	 * it with a new handler on each call.
	 */
	public static ResultHandler rHandler;
	/** The handler of the address lookup this screen waits for; null while paused. */
	private ResultHandler lookupHandler;
	/**
	 * Set from the group's server kind in StartDisplayVideo; any other kind leaves the previous
	 * value (null on the first run), and VideoInfoCheck then shows the unsupported-video message.
	 */
	EHardwareName connHW;
	private Thread refreshThread;
	
	private FrameLayout singleMainView = null;
	private FrameLayout multiMainView = null;
	private LinearLayout ptzMainView = null;
	private ArrayList<String> videoPaths = null;
	private ArrayList<SurfaceViewStreamVideo> multiVideoViews;
	private static SurfaceViewStreamVideo oneStreamView;
	/**
	 * One flag per channel, set once that channel has started, failed or been skipped; the refresh
	 * thread dismisses the wait dialog only when all four are set.
	 */
	private boolean [] getResultFlag = new boolean [4];
	/**
	 * Index of the enlarged view, -1 until one is enlarged; every PTZ command is sent for this
	 * channel.
	 */
	int selVideoCH = -1;
	private CThreadPTZSend ptzThread;
	public static boolean showFPSFlag;
	
	private CCameraInfomation cameraInfo;
	private int groupIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The camera group to show is passed in the intent.
		groupIndex = getIntent().getIntExtra("groupid", -1);
			
		// With no valid group, cameraInfo stays null and StartDisplayVideo returns before showing
		// the wait dialog.
		if(groupIndex < 0){
			return;
		}
		
		cameraInfo = ActivityMain.topInfo.GetCameraGroup(groupIndex);
	}
	@Override
	public void onResume() {
		super.onResume();

		// Reset the per-channel "stream result received" flags.
		for(int i=0; i<4; i++)
			getResultFlag[i] = false;
		 
		StartDisplayVideo();
	}	
	@Override
	public void onPause() {
		super.onPause();
		
		WaitProgressCheck();
		// Cleared right after the dialog is dismissed, so a DDNS result that arrives after pause
		// fails the identity check in ResultHandler and builds no views on a paused screen.
		lookupHandler = null;
		// Only the multi-view kinds own views and a PTZ sender; removing the views lets the next
		// resume rebuild them from scratch.
		if (connHW == EHardwareName.ICS_V400 || connHW == EHardwareName.VNC_4000 || connHW == EHardwareName.SAMSUNG_NET_CAM ){
			if(multiVideoViews != null){
				for(SurfaceViewStreamVideo thisView : multiVideoViews){
					thisView.StopVideoStreaming();
				}
				multiMainView.removeAllViews();
			}
			if(ptzThread != null){
				ptzThread.Stop();
			}
		}
		else if (connHW == EHardwareName.ICS_100 || connHW == EHardwareName.ICS_200 ){
			if(oneStreamView != null){
				oneStreamView.StopVideoStreaming();
				singleMainView.removeAllViews();
			}
		}
		// Interrupting ends the refresh loop at its condition check or through the
		// InterruptedException thrown by its sleep.
		if(refreshThread != null) {
			refreshThread.interrupt();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The dialog is built on getParent(), so this screen expects to run embedded in a parent
		// activity; every dialog here does the same.
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		alert.setTitle(R.string.dialog_confirm)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.dialog_disconnect)
		.setPositiveButton(R.string.dialog_yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				try	{
					// Yes interrupts the shared communication thread and then closes the screen;
					// an exception from either call is only printed.
					ActivityMain.commThread.interrupt();
					finish();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
				{	
			public void onClick(DialogInterface dialog, int which) {} 
		}).show();   
	}	

	/****************************************************************
	 * Handles results of the connection and PTZ threads
	 ****************************************************************/
	public class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A lookup answered after onPause, or one from an earlier resume, sets nothing up.
			if (this != lookupHandler) return;
			switch (msg.what) {
			case CONNECT_SUCC: VideoInfoCheck(); break;
			case CONNECT_FAIL: WaitProgressCheck(); ShowAlertDialog(R.string.msg_datarecverror); break;
			case HARDWARE_FAIL: WaitProgressCheck(); ShowAlertDialog(R.string.msg_notsupportserver); break;
			case IP_QUERY_FAIL: WaitProgressCheck(); ShowAlertDialog(R.string.site_connect_error); break;
			case PROGRESS_DISMISS: WaitProgressCheck(); break;
			// The PTZ sender reports authentication failures here, and the detail it puts under
			// the "ptz_result" key is appended to the toast.
			case PTZ_AUTH_ERROR: Toast.makeText(ActivityVideo.this.getApplicationContext(), getString(R.string.msg_connect_wrongpw) + " " + msg.getData().get("ptz_result"), Toast.LENGTH_SHORT).show(); break;
			}
		}
		
	}
	
	private void StartDisplayVideo() {
		// A new handler per call becomes both the static rHandler and the current lookup, so
		// messages still coming from any earlier handler are dropped by handleMessage.
		rHandler = lookupHandler = new ResultHandler();
		if (cameraInfo == null) return;

		int serverKind = cameraInfo.GetServerKind();
		
        // Not cancelable by the user; it closes through WaitProgressCheck on failure, on pause, or
        // when all channels have reported.
        waitProgress = ProgressDialog.show(getParent(), getString(R.string.dialog_checkvideo), getString(R.string.dialog_wait), true, false);
        
        if(serverKind == ActivityCameraGroup.CCTV_DEVICE_ICS_V400) {
        	connHW = EHardwareName.ICS_V400;
        }
        else if(serverKind == ActivityCameraGroup.CCTV_DEVICE_VNC_4000) {
        	connHW = EHardwareName.VNC_4000;
        }
        else if(serverKind == ActivityCameraGroup.CCTV_DEVICE_SAMSUNG_NET_CAM) {
        	connHW = EHardwareName.SAMSUNG_NET_CAM;
        }
        password = cameraInfo.GetPasswd();
        
        // Resolve the server address through DDNS on a worker thread.
        final ResultHandler handler = rHandler;
        Runnable runable = new Runnable(){
	
        	@Override
			public void run() {
        		
        		try 
			    {
			    	CDdnsClient client = new CDdnsClient(null, ActivityMain.DDNS_IP);
					ipAddress = client.DdnsQuery(cameraInfo.GetIpAddress(), cameraInfo.GetIpKind());
			    }
			    catch (Exception e)
			    {
			    	handler.sendEmptyMessage(CONNECT_FAIL);
			    	return;
			    }

			    // An empty address is reported as IP_QUERY_FAIL, kept apart from an exception
			    // during the query, which is reported as CONNECT_FAIL.
			    if(ipAddress.equals("")) {
			    	handler.sendEmptyMessage(IP_QUERY_FAIL);
			    	return;
			    }
			    
			    handler.sendEmptyMessage(CONNECT_SUCC);
	        }
		};
		Thread t = new Thread(runable);
		t.start();
	}
	
	private void VideoInfoCheck() {
		if (connHW == EHardwareName.ICS_V400 || connHW == EHardwareName.VNC_4000 || connHW == EHardwareName.SAMSUNG_NET_CAM ){
			int i;
			// Requires a resolved ipAddress, because it is only reached through CONNECT_SUCC.
			setContentView(R.layout.video_view_4ch_p);
			multiMainView = (FrameLayout) findViewById(R.id.layout_video_main);
			ptzMainView = (LinearLayout) findViewById(R.id.layout_ptz_main);
			
			// Build the stream URLs.
			int iVideoCH_Max = 4;
			if ( connHW == EHardwareName.ICS_V400){
				
				videoPaths = new ArrayList<String>();
				String searchPwd = DataConverter.GetMD5Hash(cameraInfo.GetPasswd());
				for (i=0; i < iVideoCH_Max; i++){
					videoPaths.add("rtsp://" + ipAddress + ":" + cameraInfo.GetVideoPortNum(i)
							+ "/" + searchPwd + "_ch" + cameraInfo.GetViewCh(i));
				}			
			}
			else if( connHW == EHardwareName.VNC_4000 ){
				videoPaths = new ArrayList<String>();
				for (i=0; i < iVideoCH_Max; i++){
					videoPaths.add("rtsp://" + ipAddress + ":" + cameraInfo.GetVideoPortNum(i)
							+ "/video" + cameraInfo.GetViewCh(i));
				}
			}
			else if(connHW == EHardwareName.SAMSUNG_NET_CAM){
				videoPaths = new ArrayList<String>();
				for (i=0; i < iVideoCH_Max; i++){
					// All four Samsung slots use the same fixed path and differ only by port.
					videoPaths.add("rtsp://" + ipAddress + ":" + cameraInfo.GetVideoPortNum(i) + "/profile2/media.smp");
				}
			}
			
			// Create the video views.
			multiVideoViews = new ArrayList<SurfaceViewStreamVideo>();
			SurfaceViewStreamVideo thisView;
			for (i=0; i < 4; i++){
				thisView = new SurfaceViewStreamVideo(this, videoPaths.get(i), i);
				multiVideoViews.add(thisView);
			}
				
			// Views go into the FrameLayout in reverse order, 3 down to 0, so slot 0 is the last
			// child and is drawn on top.
			for(i=4; i>0; i--) SetViewEventListener(multiVideoViews.get(i-1));
			
			// Size the views once the layout is measured, then start streaming.
			multiMainView.post(new Runnable() {
	            public void run() {
	            	int frameWidth = multiMainView.getWidth();
	            	int frameHeight = multiMainView.getHeight(); 
	           	
	            	for (SurfaceViewStreamVideo svsv : multiVideoViews){
	            		svsv.SetOutLineSize( frameWidth , frameHeight);
	            	}	
	            
					for(int i=0; i<4; i++){
						// Only slots with a view channel above 0 stream; the others were already
						// marked as reported.
						if(cameraInfo.GetViewCh(i) > 0){
							multiVideoViews.get(i).StartVideoStreaming();
						}
					}           
	            }
	        });
			
			PTZButtonSetup(connHW);
			
			// Every 30 ms the loop asks for the wait dialog to close once all four flags are set,
			// repeating until WaitProgressCheck clears waitProgress, and calls Notify on each
			// playing, visible view.
			refreshThread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	                while (!Thread.currentThread().isInterrupted()) {
	                    if(waitProgress != null){
	                    	int i;
		                    // The empty loop stops at the first channel still waiting, so i
		                    // reaches 4 only when every flag is set.
		                    for(i=0; i<4 && getResultFlag[i]; i++);
		                    if(i==4) rHandler.sendEmptyMessage(PROGRESS_DISMISS);
	                    }
	                    for (int i=0; i<4; i++) {
	                    	if (multiVideoViews.get(i).IsPlaying() && multiVideoViews.get(i).getVisibility()==View.VISIBLE){
		                        multiVideoViews.get(i).Notify();
	                    	}
	                    }
	                    
                        try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							return;
						}
	                }
	            }
	        });
			refreshThread.start();
		}
		else{
			ShowAlertDialog(R.string.msg_disablevideoset);
		}
	}
	
	void SetViewEventListener (final SurfaceViewStreamVideo thisView) {
		// The slot comes from the view's position in the list, so the view must already be in
		// multiVideoViews.
		final int index = multiVideoViews.indexOf(thisView);
		multiMainView.addView(thisView);
		if(cameraInfo.GetViewCh(index) > 0){
			thisView.SetOnStartStreamListener(new SurfaceViewStreamVideo.OnStartStreamListener() {
				@Override
				public void OnStartStream() {
					getResultFlag[index] = true;
					thisView.SetViewDefaultSize();
				}
			});
	
			thisView.SetOnErrorListener(new SurfaceViewStreamVideo.OnErrorListener() {
				@Override
				public void OnError(int errorCode) {
					// A failed channel also counts as reported, so it cannot hold the wait dialog
					// open.
					getResultFlag[index] = true;
				}
			});

			thisView.SetOnShortTouchListener(new SurfaceViewStreamVideo.OnShortTouchListener() {
				
				@Override
				public void OnShortTouch() {
					// A transparent dialog covers the resize and is dismissed after the other
					// views are toggled.
					viewHandler.sendEmptyMessage(DIALOG_SHOW);
					synchronized (this) {
						if (thisView.GetViewDefaultSizeFlag()){
							thisView.SetViewBigSize();
							selVideoCH = index;
							// Enlarging always selects the channel, but the PTZ panel appears only
							// if that channel has a PTZ port above 0.
							if(cameraInfo.GetPtzPort(index) > 0){
								ptzThread.SetPtzPort(cameraInfo.GetPtzPort(index));
								viewHandler.sendEmptyMessage(PTZ_SHOW);
							}
						} else {
							thisView.SetViewDefaultSize();
							// Shrinking sets the sender's port to 0 and hides the panel.
							ptzThread.SetPtzPort(0);
							viewHandler.sendEmptyMessage(PTZ_DISMISS);
						}
						// Toggle the other three views.
						int i = index;
						for (int j=0; j<3; j++) {
							multiVideoViews.get(++i%4).ChangeVisibleState();
						}
					}
					viewHandler.sendEmptyMessage(DIALOG_DISMISS);
				}
			});
	
			thisView.SetOnLongTouchListener(new SurfaceViewStreamVideo.OnLongTouchListener() {
				@Override
				public void OnLongTouch() {
					String viewStatus;
					if(thisView.IsPlaying()){
						viewStatus = "CH" + (index + 1) +" " + getString((R.string.msg_stopvideoch));
					}
					else{
						viewStatus = "CH" + (index + 1) +" " + getString((R.string.msg_playvideoch));
					}
					new AlertDialog.Builder(getParent())
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(viewStatus)
					.setCancelable(true)
					.setTitle(R.string.dialog_confirm)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked again at click time, so the action matches the state when
							// the user answers.
							if(thisView.IsPlaying()) thisView.StopVideoStreaming();
							else thisView.StartVideoStreaming();
						}
					})
					.setNegativeButton(R.string.dialog_no,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						} 
					}).show();
				}
			});
		}
		else{
			// A slot with view channel 0 or less gets no listeners and is marked reported at once,
			// so it never blocks the wait dialog.
			getResultFlag[index] = true;
		}
		
	}	
	
	/**
	 * Shared by all twelve PTZ buttons: press sends the command for the button, release sends
	 * command 0 with 0.
	 */
	View.OnTouchListener ptzButtonTouchListener = new View.OnTouchListener() {	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			byte cmd = 0x00;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN ) {
				// A press is ignored while the sender is busy, but the release still sends 0.
				if (ptzThread.working) return false;
					
				switch(v.getId()) {
				case R.id.bt_ptz_up: 			 cmd = 0x30; break;
				case R.id.bt_ptz_down: 			 cmd = 0x34; break;
				case R.id.bt_ptz_left:			 cmd = 0x36; break;
				case R.id.bt_ptz_right: 		 cmd = 0x32; break;
				case R.id.bt_light_on: 			 cmd = 0x50; break;
				case R.id.bt_light_off: 		 cmd = 0x51; break;
				case R.id.bt_zoom_in: 			 cmd = 0x16; break;
				case R.id.bt_zoom_out: 			 cmd = 0x17; break;
				case R.id.bt_focus_near: 		 cmd = 0x14; break;
				case R.id.bt_focus_far: 		 cmd = 0x15; break;
				case R.id.bt_iris_open: 		 cmd = 0x13; break;
				case R.id.bt_iris_close: 		 cmd = 0x12; break;
				}
				ptzThread.SendCommand(selVideoCH, cmd, 50);
				
			} else if(event.getAction() == MotionEvent.ACTION_UP ){
				// Button released: stop the PTZ movement.
				ptzThread.SendCommand(selVideoCH, (byte) 0, 0);
			}
			// Returning false leaves the event unconsumed, so the button still runs its own touch
			// handling.
			return false;
		}
	};
	
	/**
	 * Built when the activity is constructed, so the touch listeners change the dialog and PTZ
	 * panel through this handler.
	 */
	Handler viewHandler = new Handler() {
		   public void handleMessage(Message msg) {   
			   switch(msg.what) {
			   case DIALOG_SHOW :
					// Each show replaces sizeDialog, and DIALOG_DISMISS closes the latest one.
					sizeDialog = TransProgressDialog.show( getParent(), "", "", true, true, null);
					break;
				case DIALOG_DISMISS :
					if(sizeDialog != null)
						sizeDialog.dismiss();
					break;
				case PTZ_SHOW :
					ptzMainView.setVisibility(View.VISIBLE);
					break;
				case PTZ_DISMISS :
					ptzMainView.setVisibility(View.INVISIBLE);
					break;
			   }
		   }
		};

		
	private TransProgressDialog sizeDialog = null;
	
	public void PTZButtonSetup(EHardwareName hardwareKind){
		// Attach the PTZ button handlers.
		findViewById(R.id.bt_ptz_up).setOnTouchListener(ptzButtonTouchListener);
		findViewById(R.id.bt_ptz_down).setOnTouchListener(ptzButtonTouchListener);
   		findViewById(R.id.bt_ptz_left).setOnTouchListener(ptzButtonTouchListener);
       	findViewById(R.id.bt_ptz_right).setOnTouchListener(ptzButtonTouchListener);
            
       	findViewById(R.id.bt_light_on).setOnTouchListener(ptzButtonTouchListener);
       	findViewById(R.id.bt_light_off).setOnTouchListener(ptzButtonTouchListener);
       	findViewById(R.id.bt_zoom_in).setOnTouchListener(ptzButtonTouchListener);
       	findViewById(R.id.bt_zoom_out).setOnTouchListener(ptzButtonTouchListener);
       	findViewById(R.id.bt_focus_near).setOnTouchListener(ptzButtonTouchListener);
       	findViewById(R.id.bt_focus_far).setOnTouchListener(ptzButtonTouchListener);
       	findViewById(R.id.bt_iris_open).setOnTouchListener(ptzButtonTouchListener);
       	findViewById(R.id.bt_iris_close).setOnTouchListener(ptzButtonTouchListener);

		// Must run after setContentView and after the DDNS lookup, since it finds buttons in the
		// four-channel layout and passes the resolved ipAddress; the sender reports to rHandler.
		ptzThread = new CThreadPTZSend(hardwareKind, ipAddress, userName, password);
		ptzThread.ptzResult = rHandler;
		ptzThread.Start();
	}
	
	
	/****************************************************************
	 * Dialogs
	 ****************************************************************/
	// Dismiss the wait progress dialog.
	private void WaitProgressCheck() {
		// Nulling the field makes repeated calls do nothing and stops the refresh thread's dismiss
		// requests.
		if( waitProgress != null ) {
			waitProgress.dismiss();
			waitProgress = null;
		}			
	}
	// Message box
	private void ShowAlertDialog(String errMsg) {
		// The wait dialog closes before any error box, so the two never show together.
		WaitProgressCheck();
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		// Not cancelable, so only the close button dismisses it, and the screen stays open.
		alert.setIcon(android.R.drawable.ic_dialog_alert)
			  .setMessage(errMsg)
			  .setCancelable(false)
			  .setTitle(R.string.dialog_caution)
			  .setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			}).show();   		
	}
	private void ShowAlertDialog(int stringId) {
		// Resolves the string resource and shows it through the String overload.
		ShowAlertDialog(getString(stringId));
	}

	
}
