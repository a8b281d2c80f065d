/*
 * Application subclass whose onCreate stores the application context in a static field that every
 * static helper here reads, so none of them may run before onCreate. The helpers build paths under
 * the app's internal files folder, start and stop one shared panel diagnosis thread, and derive a
 * device identifier and its MD5 hash. They also send framed messages over a client socket to the
 * server named by the "ddns_ip" preference. Each network call runs on its own new thread, writes a
 * header, length-prefixed fields and a tail, then disconnects.
 */
package com.talberen.mobileCMSclientMulti;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class GlobalApplication extends Application {
	
	public final static String SHARE_FOLDER = "shares";
	public final static String DATABASE_FOLDER = "siteDatabases";
	public final static String ALARM_LIST_FOLDER = "alarmList";
	

	static String TAG = "[[GlobalApplication]]";
	
	private static Context appContext;
	
	/**
	 * Shared between Start and Stop. When it is null or its thread has finished, a new diagnosis
	 * thread may be started.
	 */
	public static CThreadPanelDiagnosis threadPanelDiagnosis;
	/**
	 * Replaced with a fresh instance each time a new diagnosis thread starts, and cleared when
	 * that thread is stopped.
	 */
	public static CRemoteDiagnosis.DiagnosisInfo panelDiagnosisInfo;
	
	/**
	 * Framing bytes for the alarm site list message, which starts with pCheckSiteHeader and ends
	 * with pPushTail.
	 */
	public final static byte pCheckSiteHeader[] = { (byte) 0xAF , 0x06 , 0x13 , 0x17 };
	public final static byte pPushTail[] = { 0x00 , 0x02 , 0x01 , (byte) 0xCE };
	
	@Override
	public void onCreate(){
		super.onCreate();
		appContext = getApplicationContext();
	}
	
	
	/**
	 * Uses mkdir, which creates only one level, so the files folder is checked first and the two
	 * subfolders inside it afterwards.
	 */
	public static void CheckDirectoryOrCreate() {
		File di;
		
		di = appContext.getFilesDir();
		if (!di.isDirectory()) di.mkdir();
		
		String path = DatabasePath();
		di = new File(path);
		if (!di.isDirectory()) di.mkdir();
		
		path = AlarmListPath();
		di = new File(path);
		if (!di.isDirectory()) di.mkdir();
	}
	
	
	public static String AppRootPath() {
		return appContext.getFilesDir().getAbsolutePath();
	}
	
	
	public static String DatabasePath() {
		return AppRootPath() + File.separator + DATABASE_FOLDER;
	}
	
	
	/**
	 * Creates the "mobileCMSclient" folder in the app's external files directory on each call if
	 * it is absent, so callers get a path that exists.
	 */
	public static String SharePath() {
		String path = appContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + "mobileCMSclient";
		
		//check directory and make
		File fi = new File(path);
		if (!fi.isDirectory()) fi.mkdir();
		
		return path;
	}


	public static String AlarmListPath() {
		return AppRootPath() + File.separator + ALARM_LIST_FOLDER;
	}


	public static String AlarmDatabaseFile() {
		return AlarmListPath() + File.separator + "alarmReceiveList.db";
	}
	
	
	public static String LogFile() {
		return AppRootPath() + File.separator + "sitelog.db";
	}
	
	
	public static void StartShowPanelDiagnosisThread(String ip, int port){
		// Only one diagnosis thread runs at a time. A call while one is alive does nothing, even
		// if it passes a different ip or port.
		if (threadPanelDiagnosis == null || !threadPanelDiagnosis.isAlive()) {
			// DiagnosisInfo is an inner class, so it needs an enclosing CRemoteDiagnosis instance
			// to be created.
			panelDiagnosisInfo = new CRemoteDiagnosis().new DiagnosisInfo();
			threadPanelDiagnosis = new CThreadPanelDiagnosis(ip, port);
			SharedPreferences preferences = appContext.getSharedPreferences("RSD", Context.MODE_PRIVATE);
			// Both modes come from the private "RSD" preferences, defaulting to false. They are
			// set before start so the thread has them from its first pass.
			threadPanelDiagnosis.SetComposeViewModeStatus(preferences.getBoolean("rsd_view_mode", false));
			threadPanelDiagnosis.SetDefinitionModeStatus(preferences.getBoolean("rsd_high_definition_mode", false));
			threadPanelDiagnosis.start();	
		}
		
	}
	
	public static void StopShowPanelDiagnosisThread() {
		if (threadPanelDiagnosis != null && threadPanelDiagnosis.isAlive()) {
			// Interrupts the thread and waits at most 1.5 seconds. Both fields are cleared after
			// that wait even if the thread is still finishing, so the next Start can create a new
			// one. If the wait itself is interrupted, the fields stay as they are.
			threadPanelDiagnosis.interrupt();
			try {
				threadPanelDiagnosis.join(1500);
				
				threadPanelDiagnosis = null;
				panelDiagnosisInfo = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns "" when the needed permission is denied (READ_PHONE_NUMBERS from API 30,
	 * READ_PHONE_STATE below that) or when no telephony service exists, without falling back to
	 * the Android ID.
	 */
	public static String GetDeviceInfo() {
		
		if(Build.VERSION.SDK_INT >= 30) {
			if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_NUMBERS)==PackageManager.PERMISSION_DENIED)
				return "";
		} else {
			if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_DENIED) 
				return "";
		}
		TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager == null) return "";
		String deviceID = telephonyManager.getLine1Number();
		if(deviceID !=null && deviceID.length() != 0) {
			// keep the last 10 digits with a leading 0
			if(deviceID.length() > 11) {
				deviceID = "0" + deviceID.substring(deviceID.length() - 10, deviceID.length());
			}
			return deviceID;
		}
		// When no phone number is available, the Android ID is used, uppercased. If that is also
		// empty, a fixed error text is returned.
		deviceID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(deviceID != null && deviceID.length() != 0) {
			return deviceID.toUpperCase();
		}
		return "DEVICE ERROR!!";
		
	}
	
	/**
	 * A returned hash is 32 uppercase hex characters, so the one-byte length prefix sent before it
	 * is 32.
	 */
	public static String GetDeviceInfoHash(){
		String deviceID = GetDeviceInfo();
		return DataConverter.GetMD5Hash(deviceID);
	}
	
	/**
	 * From a new thread, writes pNewDeviceHeader, a 0x03 byte, the length-prefixed device hash,
	 * the length-prefixed token and ActivityPreferance's pPushTail. Reaching the end without an
	 * exception stores alarm_push_enable as true and shows a success toast. Any exception
	 * disconnects, shows a failure toast and stores false.
	 */
	public static void RegisterFCMTokenToServer(String fcmToken) {
		final String token = fcmToken;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		new Thread(new Runnable() {
			
			@Override
			public void run(){
				
				Log.d(TAG, " RegisterTokenToServerThread");
				String ddnsIP = preferences.getString("ddns_ip", "203.0.113.10");
				
				byte pByte[] = new byte[1];
				
				String deviceID = GetDeviceInfoHash();
				
				CClientSocket socket = null;
				try {
					socket = new CClientSocket(null);
					socket.Connection(ddnsIP, 2782);
					
					socket.WriteData(ActivityPreferance.pNewDeviceHeader);
					
					pByte[0] = 0x03;
					socket.WriteData(pByte);
					
					// Each length prefix is one byte, cast from the string's character count.
					pByte[0] = (byte)deviceID.length();
					socket.WriteData(pByte);
					socket.WriteData(deviceID.getBytes());
					
					pByte[0] = (byte)token.length();
					socket.WriteData(pByte);
					socket.WriteData(token.getBytes());

					socket.WriteData(ActivityPreferance.pPushTail);
					
					socket.DisConnect();
					
					//토큰 등록 성공!
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("alarm_push_enable", true);
					// commit writes synchronously and blocks until done; this runs on the worker
					// thread, not the UI thread.
					editor.commit();
					
					// Toasts must be shown from a thread with a Looper, so the result is posted to
					// the main thread.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new RegisterTokenResultRunnable(0));
					
				} catch(Exception e) {
					if (socket != null) socket.DisConnect();
					
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new RegisterTokenResultRunnable(-1));
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("alarm_push_enable", false);
					editor.commit();
					
					e.printStackTrace();
				}
			}
		}).start();

	}
	
	
	/**
	 * Shows the registration outcome on the main thread: a negative result shows the failure and
	 * try-again texts, and any other value shows the registration message.
	 */
	private static class RegisterTokenResultRunnable implements Runnable {

        private int result = 0;

        public RegisterTokenResultRunnable(int result) {
            this.result = result;
        }
		@Override
		public void run() {
			if (result < 0) { 
			    Toast.makeText(appContext, appContext.getApplicationContext().getString(R.string.msg_fail) + " " + appContext.getApplicationContext().getString(R.string.msg_tryagain), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(appContext.getApplicationContext(), R.string.msg_fcm_reg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	/**
	 * Sends pRemDeviceHeader, the length-prefixed device hash and pPushTail, with no command byte,
	 * unlike registration. Only success sets alarm_push_enable to false; a failure leaves the
	 * preference unchanged and shows no toast.
	 */
	public static void UnregisterFCMToken() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "UnregisterTokenFromServerThread");
				String ddnsIP = preferences.getString("ddns_ip", "203.0.113.10");
				byte pByte[] = new byte[1];
				
				String deviceID = GetDeviceInfoHash();
				
				
				CClientSocket socket = null;
				try {
					socket = new CClientSocket(null);
					socket.Connection(ddnsIP, 2782);
					
					socket.WriteData(ActivityPreferance.pRemDeviceHeader);
					
					pByte[0] = (byte)deviceID.length();
					socket.WriteData(pByte);
					socket.WriteData(deviceID.getBytes());

					socket.WriteData(ActivityPreferance.pPushTail);
					
					socket.DisConnect();
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("alarm_push_enable", false);
					editor.commit();
					
				} catch(Exception e) {
					if (socket != null) socket.DisConnect();
					e.printStackTrace();
					
				}
				
			}
		}).start();
	}
	
	

	/**
	 * Only sites with an alarm flag above zero are sent. A DDNS site contributes its DDNS name,
	 * and a static site contributes its VPN address only when the VPN is enabled and uses DDNS.
	 * The tail written is this class's pPushTail.
	 */
	public static void SendAlarmSiteList() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String ddnsIP = preferences.getString("ddns_ip", "203.0.113.10");
				CSiteManager siteManager = new CSiteManager(AppRootPath());
				String siteList[] = siteManager.GetAllSiteName();
				ArrayList<String> alarmSiteList = new ArrayList<String>();
				String deviceID = GetDeviceInfoHash();
				
				byte pByte[] = new byte[1];
				
				// No socket has been opened yet, so returning early here leaves nothing to close.
				if (siteList == null) return;
				if (siteList.length < 1) return;
				
				for(String strSite : siteList) {
					if (siteManager.GetAlarmFlag(strSite) > 0) {
						int kind = siteManager.GetDdnsKind(strSite);
						if (kind == CSiteManager.IP_KIND_DDNS) {
							 Log.d(TAG, "Alarm Site : " + strSite);
							 alarmSiteList.add(siteManager.GetDdnsName(strSite));
						} else if (kind == CSiteManager.IP_KIND_STATIC) {
							CVpnConnectionInfo vpnInfo = siteManager.GetVpnConnectionInfo(strSite);
							if (vpnInfo.Enable > 0) {
								if (vpnInfo.UseDdns()) alarmSiteList.add(vpnInfo.Address);
							}
						}
					}
				}
				
				
				CClientSocket socket = null;
				try {
					socket = new CClientSocket(null);
					socket.Connection(ddnsIP, 2782);
					
					//pack
					socket.WriteData(pCheckSiteHeader);
					
					//Send Phone Hash
					pByte[0] = (byte)deviceID.length();
					socket.WriteData(pByte);
					socket.WriteData(deviceID.getBytes());
					
					
					//Send Site Hash
					pByte[0] = (byte)alarmSiteList.size();
					socket.WriteData(pByte);
					
					for(int i = 0; i < alarmSiteList.size(); i ++) {
						String strHashName = alarmSiteList.get(i);
						pByte[0] = (byte)strHashName.length();
						socket.WriteData(pByte);
						socket.WriteData(strHashName.getBytes());
						
					}
					
					socket.WriteData(pPushTail);
					socket.DisConnect();
					
				} catch (Exception e) {
					if (socket != null) socket.DisConnect();
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * Sends the same message as SendAlarmSiteList, but only DDNS sites with an alarm flag qualify,
	 * and static VPN sites are skipped. A small spinner is centered in the given layout while
	 * sending; when there are no sites, it returns before showing the spinner.
	 */
	public static class SendAlarmSiteListRunnable implements Runnable {

		RelativeLayout layout;
		SendAlarmSiteListRunnable(RelativeLayout layout){
			this.layout = layout;
		}
		
		@Override
		public void run() {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			String ddnsIP = preferences.getString("ddns_ip", "203.0.113.10");
			CSiteManager siteManager = new CSiteManager(AppRootPath());
			String siteList[] = siteManager.GetAllSiteName();
			ArrayList<String> alarmSiteList = new ArrayList<String>();
			String deviceID = GetDeviceInfoHash();
			
			byte pByte[] = new byte[1];
			
			if (siteList == null) return;
			if (siteList.length < 1) return;
			
			final ProgressBar pBar = new ProgressBar(appContext, null, android.R.attr.progressBarStyleSmall);
			
			
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Sending needs a worker thread, so the spinner is added and hidden on the layout's own thread.
			layout.post(new Runnable() {
				@Override
				public void run() {
					layout.addView(pBar, params);
					
					pBar.setVisibility(View.VISIBLE);
				}
			});
			// Posted after the add on the same view's queue, so the spinner is added before it is
			// hidden. The spinner is only hidden, not removed from the layout.
			Runnable hideBar = new Runnable() {
				@Override
				public void run() {
					pBar.setVisibility(View.GONE);
				}
			};
			
			for(String strSite : siteList) {
				// The DDNS kind is tested first, so GetAlarmFlag is called only for DDNS sites.
				if (siteManager.GetDdnsKind(strSite) == CSiteManager.IP_KIND_DDNS
						&& siteManager.GetAlarmFlag(strSite) > 0) {
					
					Log.d(TAG, "Alarm Site : " + strSite);
					alarmSiteList.add(siteManager.GetDdnsName(strSite));
					
				}
			}
			
			CClientSocket socket = null;
			try {
				socket = new CClientSocket(null);
				socket.Connection(ddnsIP, 2782);
				
				//pack
				socket.WriteData(pCheckSiteHeader);
				
				//Send Phone Hash
				pByte[0] = (byte)deviceID.length();
				socket.WriteData(pByte);
				socket.WriteData(deviceID.getBytes());
				
				
				//Send Site Hash
				pByte[0] = (byte)alarmSiteList.size();
				socket.WriteData(pByte);
				
				for(int i = 0; i < alarmSiteList.size(); i ++) {
					String strHashName = alarmSiteList.get(i);
					pByte[0] = (byte)strHashName.length();
					socket.WriteData(pByte);
					socket.WriteData(strHashName.getBytes());
					
				}
				
				socket.WriteData(pPushTail);
				socket.DisConnect();
				
				layout.post(hideBar);
				
			} catch (Exception e) {
				if (socket != null) socket.DisConnect();
				e.printStackTrace();
				// The spinner is hidden on failure as well as on success.
				layout.post(hideBar);
			}
		}
		
	}


	
}
