/*
 * Shows the live RTSP feeds of the camera group chosen by the "groupid" extra, and gives
 * pan-tilt-zoom control of an enlarged feed. Each onResume installs a fresh ResultHandler and
 * resolves the device address through DDNS on a background thread. Only when that lookup reports
 * CONNECT_SUCC does the handler build the four video views and start the PTZ sender. onPause drops
 * the current handler so late answers are ignored, and stops the streams and PTZ thread it
 * started. Tapping a playing view enlarges it and may show the PTZ panel, whose button presses go
 * through CThreadPTZSend for the selected slot.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class ActivityVideoView extends Activity {
	private final String TAG = "[[[ActivityVideoView]]]";
	
	/**
	 * Message codes posted to ResultHandler; IP_QUERY_FAIL is the negative code the lookup thread
	 * sends when the DDNS answer is empty.
	 */
	static public final int CONNECT_START = 0;
	static public final int CONNECT_SUCC = 1;
	static public final int CONNECT_FAIL = 2;
	static public final int HARDWARE_FAIL = 3;
	
	static public final int VIDEO_START_SINGLE = 4;
	static public final int VIDEO_START_MULTI = 5;
	
	static public final int PROGRESS_DISMISS = 6;
	static public final int PTZ_AUTH_ERROR = 7;
	
	static public final int IP_QUERY_FAIL = -1;
	static public final int TIME_OUT = 3000;
	
	static public final int DIALOG_DISMISS = 0;
	static public final int DIALOG_SHOW = 1;
	static public final int PTZ_DISMISS = 2;
	static public final int PTZ_SHOW = 3;
	
	static public final int SHOW_WAIT_PRO = 10;
	private CCameraInfomation cameraInfo;
	private String ipAddress;
	private String userName;
	private String password;
	
	private FrameLayout singleMainView = null;
	private FrameLayout multiMainView = null;
	private LinearLayout ptzMainView = null;
	private ArrayList<ViewVideoView> multiVideoViews;
	private static SurfaceViewStreamVideo oneStreamView;
	private ArrayList<String> videoPaths = null;
	
	EHardwareName connHW;
	
	private CThreadPTZSend ptzThread;
	
	/**
	 * One entry per view slot, set true in SetViewEventListener for slots with no channel assigned
	 * and cleared on each resume.
	 */
	private boolean[] getResultFlag = new boolean[4];
	private int groupIndex;
	/**
	 * Slot index (0-3) of the enlarged view that PTZ commands target; -1 until a view is first
	 * enlarged.
	 */
	int selVideoCH = -1;
	/**
	 * Static and public so the PTZ thread can be given the current handler as its result target in
	 * PTZButtonSetup.
	 */
	public static ResultHandler rHandler;
	/** The handler of the address lookup this screen waits for; null while paused. */
	private ResultHandler lookupHandler;

	private TransProgressDialog sizeDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a valid group id cameraInfo stays null, and StartDisplayVideo then installs its
		// handler but starts no lookup.
		if ((groupIndex = this.getIntent().getIntExtra("groupid", -1)) < 0) return;
		cameraInfo = ActivityMain.topInfo.GetCameraGroup(groupIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		for (int ix = 0; ix < 4; ix++) getResultFlag[ix] = false;

		StartDisplayVideo();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing this makes ResultHandler ignore any lookup answer that arrives after the screen
		// is paused.
		lookupHandler = null;
		
		// Only the three multi-view hardware kinds built views and a PTZ thread in VideoInfoCheck,
		// so this branch stops them.
		if (connHW == EHardwareName.ICS_V400 || connHW == EHardwareName.VNC_4000 ||
				connHW == EHardwareName.SAMSUNG_NET_CAM) {
			if (multiVideoViews != null) {
				for (ViewVideoView itorView : multiVideoViews) itorView.StopVideoStreaming();
				
				multiMainView.removeAllViews();
			}
			
			if (ptzThread != null) {
				ptzThread.Stop();
			}
	
	
		} else if (connHW == EHardwareName.ICS_100 || connHW == EHardwareName.ICS_200) {
			if (oneStreamView != null) {
				oneStreamView.StopVideoStreaming();
				singleMainView.removeAllViews();
			}
		}
	}

	@Override
	public void onBackPressed() {		
		// Asks before leaving; yes interrupts the shared communication thread in ActivityMain and
		// finishes this screen, and no just closes the dialog.
		new AlertDialog.Builder(this.getParent())
		.setTitle(R.string.dialog_confirm)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.dialog_disconnect)
		.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				try {
					ActivityMain.commThread.interrupt();
					finish();
				} catch(Exception err) {
					err.printStackTrace();
				}
				
		}})
		.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
		}}).show();
	}

	private void StartDisplayVideo() {
		// A new handler per resume, so messages from any earlier lookup target an old instance and
		// fail the lookupHandler check.
		rHandler = lookupHandler = new ResultHandler();
		
		if (cameraInfo == null) return;
		
		// Server kinds 0, 1 and 2 map to the three multi-view hardware types; any other kind
		// leaves connHW null, and VideoInfoCheck then shows the disabled-video alert.
		int hwName = cameraInfo.GetServerKind();
		
		if (hwName == 0) connHW = EHardwareName.ICS_V400;
		else if (hwName == 1) connHW = EHardwareName.VNC_4000;
		else if (hwName == 2) connHW = EHardwareName.SAMSUNG_NET_CAM;
		password = cameraInfo.GetPasswd();
		
		// Resolve the device address through DDNS off the UI thread
		final ResultHandler handler = rHandler;
		new Thread(new Runnable() {
			public void run() {
				try {
					CDdnsClient queryClient = new CDdnsClient(null, ActivityMain.DDNS_IP);
					ipAddress = queryClient.DdnsQuery(cameraInfo.GetIpAddress(),
							cameraInfo.GetIpKind());
				} catch (Exception err) {
					// Any exception from the query is reported as CONNECT_FAIL and the thread
					// ends.
					handler.sendEmptyMessage(CONNECT_FAIL);
					return;
				}

				// An empty address means the lookup found nothing; otherwise CONNECT_SUCC makes
				// the handler build the views on its own thread.
				if (ipAddress.equals("")) handler.sendEmptyMessage(IP_QUERY_FAIL);
				else handler.sendEmptyMessage(CONNECT_SUCC);
			}
		}).start();
	}
	
	/**
	 * Runs from ResultHandler after a successful lookup, so ipAddress is already set; it replaces
	 * the content view, builds one RTSP URL and one view per slot, and starts the PTZ thread.
	 */
	private void VideoInfoCheck() {
		if (this.connHW == EHardwareName.ICS_V400 || this.connHW == EHardwareName.VNC_4000 ||
				this.connHW == EHardwareName.SAMSUNG_NET_CAM) {
			this.setContentView(R.layout.video_view_4ch_p);
			multiMainView = (FrameLayout)findViewById(R.id.layout_video_main);
			ptzMainView = (LinearLayout)findViewById(R.id.layout_ptz_main);
			
			videoPaths = new ArrayList<String>();
			multiVideoViews = new ArrayList<ViewVideoView>();

			if (this.connHW == EHardwareName.ICS_V400) {
				// ICS_V400 URLs put the MD5 hash of the password before the channel, so port 554
				// and channel 2 give a path of HASH_ch2 after ":554/".
				String certKey = DataConverter.GetMD5Hash(cameraInfo.GetPasswd());

				for (int ix = 0; ix < 4; ix++)
					videoPaths.add("rtsp://" + ipAddress + ":" + 
							String.valueOf(cameraInfo.GetVideoPortNum(ix)) + "/" + certKey +
							"_ch" + String.valueOf(cameraInfo.GetViewCh(ix)));
			} else if (this.connHW == EHardwareName.VNC_4000) {
				// VNC_4000 names the stream by channel, so port 554 and channel 2 give a path of
				// video2 after ":554/".
				for (int ix = 0; ix < 4; ix++)
					videoPaths.add("rtsp://" + ipAddress + ":" + 
							String.valueOf(cameraInfo.GetVideoPortNum(ix)) + "/" + 
							"video" + String.valueOf(cameraInfo.GetViewCh(ix)));
			} else if (this.connHW == EHardwareName.SAMSUNG_NET_CAM) {
				// This hardware uses a fixed stream path on each slot's port, and the slot's
				// channel number does not enter the URL.
				for (int ix = 0; ix < 4; ix++)
					videoPaths.add("rtsp://" + ipAddress + ":" + 
							String.valueOf(cameraInfo.GetVideoPortNum(ix)) + "/" + 
							"profile2/media.smp");
			}
			
			for (int ix = 0; ix < 4; ix++) {
				Log.d(TAG, "Video Path " + ix + ":" + videoPaths.get(ix));

				ViewVideoView videoView = new ViewVideoView(this.getApplicationContext());
				videoView.SetVideoData(videoPaths.get(ix), ix);
				multiVideoViews.add(videoView);
			}
			
			// Views are added in reverse, so slot 0 is added last and the FrameLayout draws it
			// above the others.
			for (int ix = 4; ix > 0; ix--) SetViewEventListener(multiVideoViews.get(ix-1));

			// Posting waits until the frame has been laid out, so getWidth and getHeight return
			// its real size and not 0.
			multiMainView.post(new Runnable() {
				public void run() {
					int width = multiMainView.getWidth();
					int height = multiMainView.getHeight();

					for (ViewVideoView itorView : multiVideoViews) itorView.SetOutLineSize(width, height);

					// Only slots with a channel above 0 start streaming; the rest stay as idle
					// views.
					for (int ix = 0; ix < 4; ix++) 
						if (cameraInfo.GetViewCh(ix) > 0) multiVideoViews.get(ix).StartVideoStreaming();
				}
			});
			
			// Called here and not in onResume because the PTZ thread needs the resolved ipAddress.
			PTZButtonSetup(connHW);
		} else {
			ShowAlertDialog(R.string.msg_disablevideoset);
		}
	}

	/**
	 * Adds the view to the frame and, for a slot with a channel assigned, wires tap-to-enlarge and
	 * long-press start/stop; an unassigned slot only gets its getResultFlag entry set. The view
	 * must already be in multiVideoViews, since its slot comes from indexOf.
	 */
	void SetViewEventListener(final ViewVideoView thisView) {
		final int index = multiVideoViews.indexOf(thisView);
		
		multiMainView.addView(thisView);
		if (cameraInfo.GetViewCh(index) > 0) {
			thisView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {				
					Log.d(TAG, "setOnClickListener CH:"+index);
					
					int ix;
					
					// Taps on a stopped view are ignored.
					if (!thisView.IsPlaying()) return;
					
					synchronized (this) {
						// Toggle the other three views around the clicked one
						for (ix = index + 1; ix < index + 4; ix++) {
							multiVideoViews.get(ix % 4).ChangeVisibleState();
						}
					
						// The first tap enlarges the view and aims PTZ at it; the panel is shown
						// only when the slot has a PTZ port above 0.
						if (thisView.GetViewDefaultSizeFlag()) {
							thisView.SetViewBigSize();
							selVideoCH = index;
							
							if (cameraInfo.GetPtzPort(index) > 0) {								
								ptzThread.SetPtzPort(cameraInfo.GetPtzPort(index));
								ptzMainView.setVisibility(View.VISIBLE);
							}
							
						} else {
							// A second tap restores the size, and PTZ port 0 with the hidden panel
							// ends PTZ control.
							thisView.SetViewDefaultSize();
	
							ptzThread.SetPtzPort(0);
							ptzMainView.setVisibility(View.INVISIBLE);
						}
					}
				}});

			thisView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					String msgString;
					
					// Channel labels are 1-based, so slot 0 reads "CH1".
					if (thisView.IsPlaying()) msgString = "CH" + (index + 1) + " " +
						getString(R.string.msg_stopvideoch);
					else msgString = "CH" + (index + 1) + " " + 
						getString(R.string.msg_playvideoch);
	
					new AlertDialog.Builder(ActivityVideoView.this.getParent())
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(msgString)
					.setCancelable(true)
					.setTitle(R.string.dialog_confirm)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (thisView.IsPlaying()) {
								thisView.StopVideoStreaming();
							} else {
								thisView.StartVideoStreaming();
							}
						}})
					.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}}).show();
					
					// Returning true consumes the long press, so the tap listener does not also
					// fire.
					return true;
				}});
			
		} else {
			getResultFlag[index] = true;
		}		
	}
	
	/**
	 * Shared by all twelve PTZ buttons: a press sends that button's command with argument 50 for
	 * selVideoCH, and a release sends PTZ_STOP with 0.
	 */
	View.OnTouchListener ptzButtonTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// While CThreadPTZSend.working is set, a new press is dropped.
				if (CThreadPTZSend.working)
					return false;
				
				// A button id missing from the switch sends command 0.
				int command = 0;

				switch (view.getId()) {
				case R.id.bt_ptz_up:
					command = CThreadPTZSend.PTZ_UP;
					break;
				case R.id.bt_ptz_down:
					command = CThreadPTZSend.PTZ_DOWN;
					break;
				case R.id.bt_ptz_left:
					command = CThreadPTZSend.PTZ_LEFT;
					break;
				case R.id.bt_ptz_right:
					command = CThreadPTZSend.PTZ_RIGHT;
					break;
				case R.id.bt_light_on:
					command = CThreadPTZSend.AUX_ON;
					break;
				case R.id.bt_light_off:
					command = CThreadPTZSend.AUX_OFF;
					break;
				case R.id.bt_zoom_in:
					command = CThreadPTZSend.ZOOM_IN;
					break;
				case R.id.bt_zoom_out:
					command = CThreadPTZSend.ZOOM_OUT;
					break;
				case R.id.bt_focus_near:
					command = CThreadPTZSend.FOCUS_NEAR;
					break;
				case R.id.bt_focus_far:
					command = CThreadPTZSend.FOCUS_FAR;
					break;
				case R.id.bt_iris_open:
					command = CThreadPTZSend.IRIS_OPEN;
					break;
				case R.id.bt_iris_close:
					command = CThreadPTZSend.IRIS_CLOSE;
					break;
				}
				
				ptzThread.SendCommand(selVideoCH, (byte)command, 50);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// The release sends PTZ_STOP even when the press was dropped.
				ptzThread.SendCommand(selVideoCH, CThreadPTZSend.PTZ_STOP, 0);
			}
			
			// Returning false leaves the event to the button's own touch handling as well.
			return false;
		}};
	
		/**
		 * Must run after the PTZ layout is set as content, since it finds the buttons by id, and
		 * after ipAddress is resolved.
		 */
		public void PTZButtonSetup(EHardwareName hardwareName) {
		((ImageButton)findViewById(R.id.bt_ptz_up)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_ptz_down)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_ptz_left)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_ptz_right)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_light_on)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_light_off)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_zoom_in)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_zoom_out)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_focus_near)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_focus_far)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_iris_open)).setOnTouchListener(ptzButtonTouchListener);
		((ImageButton)findViewById(R.id.bt_iris_close)).setOnTouchListener(ptzButtonTouchListener);
		
		ptzThread = new CThreadPTZSend(hardwareName, ipAddress, userName, password);
		// PTZ results such as an authentication error come back through the lookup's handler, so
		// they are dropped once a pause clears lookupHandler.
		ptzThread.ptzResult = rHandler;
		ptzThread.Start();
	}
	
	/**
	 * Shows msgStr in a caution dialog that can be closed only with its button.
	 */
	private void ShowAlertDialog(String msgStr) {
		new AlertDialog.Builder(this.getParent())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(msgStr)
		.setCancelable(false)
		.setTitle(R.string.dialog_caution)
		.setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		}}).show();
	}
	
	/**
	 * Same dialog as the String overload, with the text read from a string resource.
	 */
	private void ShowAlertDialog(int resValue) {
		String msgStr = getString(resValue);
		
		new AlertDialog.Builder(this.getParent())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(msgStr)
		.setCancelable(false)
		.setTitle(R.string.dialog_caution)
		.setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		}}).show();
	}
	
	/**
	 * Created on the UI thread in StartDisplayVideo, so its messages run there and may change the
	 * content view.
	 */
	public class ResultHandler extends Handler {
		public void handleMessage(Message msg) {
			// A lookup answered after onPause, or one from an earlier resume, sets nothing up.
			if (this != lookupHandler) return;
			switch (msg.what) {
			case CONNECT_SUCC:
				VideoInfoCheck();
				break;
				
			case CONNECT_FAIL:
				ShowAlertDialog(R.string.msg_datarecverror);
				break;
				
			case HARDWARE_FAIL:
				ShowAlertDialog(R.string.msg_notsupportserver);
				break;
				
			case IP_QUERY_FAIL:
				ShowAlertDialog(R.string.site_connect_error);
				break;
				
			case PTZ_AUTH_ERROR:
				Toast.makeText(ActivityVideoView.this.getParent(), 
						R.string.msg_connect_wrongpw, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}


}
