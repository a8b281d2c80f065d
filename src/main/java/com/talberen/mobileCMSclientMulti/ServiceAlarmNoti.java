/*
 * A started, sticky service that listens for push registration and delivery broadcasts and turns
 * each delivered alarm into three outputs: an alarm screen, a status bar notification and a row in
 * a per-day SQLite table. The receiver is registered in onCreate and unregistered in onDestroy.
 * Registration results set ActivityMain.newC2DMID and signal the preference screen's result
 * handler. An alarm's title holds a code and a time separated by a space. The code chooses the
 * clear or happen wording and whether the body is split into maker, model and note, and a repeat
 * of the last time is dropped.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.google.android.gcm.GCMBroadcastReceiver;

import java.util.Locale;

public class  ServiceAlarmNoti extends Service {   
	
	/**
	 * Static, so other classes can reach them; notiManager is set in onCreate, and noti is rebuilt
	 * on every ShowNotificationBar call.
	 */
	public static Notification noti;
    public static NotificationManager notiManager;
    /**
     * Captured once in onCreate, so SaveReceiveAlarm formats times for the locale that was current
     * when the service was created.
     */
    private  Locale locale;
	/**
	 * Time token of the last alarm handled; it starts at 0, so a first alarm whose time is 0 is
	 * dropped as a repeat.
	 */
	private long lastAlarmTime;
    
    private GCMBroadcastReceiver receiver = new GCMBroadcastReceiver() {    	
    };
    
    public IntentFilter filter;
    
	@Override
	 public void onCreate() {
		//모바일 phone 설정된 국가코드
		locale = Locale.getDefault();

		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Only intents carrying one of these actions and this category match, and the permission
        // argument limits delivery to senders holding the send permission.
        filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.REGISTRATION");        
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        filter.addCategory("com.talberen.mobileCMSclientMulti");
		registerReceiver(alarmReceiver, filter, "com.google.android.c2dm.permission.SEND", null);
	 }
	
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would leak when the
        // service is destroyed.
        unregisterReceiver(alarmReceiver);
        super.onDestroy();
    }
    
	@Override
	public IBinder onBind(Intent intent) { 
	 // Binding is not supported; the service is only started.
	 return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed, which runs onCreate again
		// and re-registers the receiver.
		return START_STICKY;
	 }
	
	
    private  BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, final Intent intent) 
        {
            // Any exception from a malformed intent is printed and swallowed, so one bad broadcast
            // does not stop later ones.
            try {
                if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                    handleRegistration(context,intent);
                } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                    handleMessage(context, intent);
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
                
            }

        }

        private void handleRegistration(Context context, Intent intent) {
            // Google sets exactly one of these extras in a registration reply.
            String registrationID = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");

            // Error is checked first, so an intent carrying both an error and an ID reports
            // failure. Both success branches send C2DM_READY, and failure sends C2DM_FAIL.
            if (error != null) {
                // 구글로부터 등록오류가 발생했을 경우의 처리루틴작성                
                ActivityPreferance.MyPreferenceFragment.resultHandler.sendEmptyMessage(ActivityPreferance.C2DM_FAIL);
            }
            else if (unregistered != null) {
                // Unregistration Complete
            	ActivityMain.newC2DMID = "";
                try {
                	// A failure to reach the preference screen's handler is printed and ignored;
                	// newC2DMID has already been updated.
                	ActivityPreferance.MyPreferenceFragment.resultHandler.sendEmptyMessage(ActivityPreferance.C2DM_READY);
                } catch (Exception e) {
					e.printStackTrace();
				}
            }
            else if (registrationID != null) {
                // Registration Complete
            	ActivityMain.newC2DMID = registrationID;
				try {
					ActivityPreferance.MyPreferenceFragment.resultHandler.sendEmptyMessage(ActivityPreferance.C2DM_READY);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }

        private void handleMessage(Context context, Intent intent) {
        	// The title is expected to look like "1 1000": a code, then a time in milliseconds.
        	final String title = intent.getStringExtra("title");
        	final String msg = intent.getStringExtra("msg");
            
            String[] arStr = title.split(" ");
            
            // With push alarms off (the default), the message is dropped before lastAlarmTime
            // changes.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alarm_push_enable", false) == false)
            	return;
            
            String alarm = null;
        	// Codes 0 and 2 mean cleared; every other code is worded as happened.
        	if(arStr[0].equals("0") || arStr[0].equals("2")) // 알람 해제
            {
        		alarm = "Alarm " + getString(R.string.text_alarm_clear);
            }
        	else
        	{        		
        		alarm = "Alarm " + getString(R.string.text_alarm_happen);
            }

    		// Only the time is compared, so "0 1000" following "1 1000" is also dropped.
    		long time = Long.parseLong(arStr[1]);
    		if(time == lastAlarmTime)
    			return;
    		else
    			lastAlarmTime = time;
    		    		
    		Bundle bundle = new Bundle();
    		bundle.putString("state", alarm);
    		bundle.putLong("date", time);
    		    		    		    		
    		// Codes 0 and 1 carry plain text (kind 0); all other codes try the bracketed form
    		// below.
    		if(arStr[0].equals("0") || arStr[0].equals("1"))
    		{
    			bundle.putString("msg", msg);
    			bundle.putInt("kind", 0);
    		} 
        	else
        	{
        		// "[" 기준으로 분리 (\[ 는 escape)
            	String[] vtr = msg.split("\\[");
            	
            	// For example "Door open[ABC]" + "[M10][ok]." splits into "Door open", "ABC]",
            	// "M10]" and "ok]."; maker and model drop one trailing character and note drops
            	// two, giving ABC, M10 and ok.
            	if(vtr.length == 4) //diplmsg성격인가?
            	{
	        		bundle.putInt("kind", 1);
	        		bundle.putString("msg", vtr[0]);
	        		bundle.putString("maker", vtr[1].substring(0,vtr[1].length()-1));
	        		bundle.putString("model", vtr[2].substring(0,vtr[2].length()-1));
	        		bundle.putString("note", vtr[3].substring(0,vtr[3].length()-2));	        		
            	} 
            	else
            	{
            		bundle.putInt("kind", 0);
            		bundle.putString("msg", msg);            		
            	}
        	}

    		// NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses an
    		// alarm screen already on top.
    		Intent intentNoti = new Intent(ServiceAlarmNoti.this, com.talberen.mobileCMSclientMulti.ActivityAlarmNoti.class);    		
			intentNoti.putExtras(bundle);
			intentNoti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(intentNoti);
    		ShowNotificationBar(alarm, msg, time);
    		// The wording passed here is matched again in SaveReceiveAlarm to recover the numeric
    		// state.
    		SaveReceiveAlarm(alarm.toString(), msg, time);
        }
    };
    
    
    void ShowNotificationBar(String title, String msg, long time)
    {        	        
	 	// Notification 오브젝트 생성 및 설정
        PendingIntent pendingIntent;
        Context context = getApplicationContext();

        final Intent notificationIntent = new Intent(ServiceAlarmNoti.this, ActivityAlarmListView.class); 
        // Tapping the notification opens the alarm list, using request code 0 and no flags.
        pendingIntent = PendingIntent.getActivity(ServiceAlarmNoti.this, 0, notificationIntent, 0);
        
        Notification.Builder builder = new Notification.Builder(context)  
        							 .setContentIntent(pendingIntent)  
                                     .setSmallIcon(R.mipmap.ic_launcher)
                                     .setContentTitle(title)  
                                     .setContentText(msg);
        
        // On older releases the legacy constructor is used, showing the msg_recvalarm text, and
        // the builder's title and text are not applied.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	noti = builder.build();
        }
        else
        {
        	noti = new Notification(R.mipmap.ic_launcher, getString(R.string.msg_recvalarm), System.currentTimeMillis());
        }
         
        SharedPreferences defaultPf = PreferenceManager.getDefaultSharedPreferences(context); 
        
        // Sound and vibration are set or cleared as separate bits in defaults, and both are off
        // unless enabled.
        if(defaultPf.getBoolean("alarm_sound_enable", false) == true)
        	 noti.defaults |= Notification.DEFAULT_SOUND;
        else
        	noti.defaults &= ~Notification.DEFAULT_SOUND;

        if(defaultPf.getBoolean("alarm_vibration_enable", false) == true)
       	 	noti.defaults |= Notification.DEFAULT_VIBRATE;
       	else
       		noti.defaults &= ~Notification.DEFAULT_VIBRATE;

        noti.flags|= Notification.FLAG_AUTO_CANCEL;
        // The notification shows the alarm's own time rather than the time it arrived.
        noti.when = time;

        // The fixed id 0 makes each new alarm replace the previous notification.
        notiManager.notify(0, noti);                         
    }
    
    /**
     * Stores one alarm in a table named after its day ("_yyyy_MM_dd"); dateList records which day
     * tables exist, so a day table is created and listed on its first alarm.
     */
    void SaveReceiveAlarm(String alarmTitle, String alarmMsg, long alarmTime)
    {    	    	
    	String sql;
    	Cursor c;
    	// Stays -1 when the title contains neither the happen text nor the clear text.
    	int alarmState = -1; //Monitor State
    	
		final String tableName =  DateFormat.format("_yyyy_MM_dd", alarmTime).toString();
		final String fnd = "SELECT * FROM dateList WHERE dates = '" + tableName + "'";
		SQLiteDatabase myDB= SQLiteDatabase.openOrCreateDatabase(GlobalApplication.AlarmDatabaseFile(), null);   
		myDB.execSQL("CREATE TABLE IF NOT EXISTS dateList(" +
					 "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					 "dates TEXT)"); 
		
		c = myDB.rawQuery(fnd, null);
		
		// No dateList row means the day table does not exist yet; if listing it fails, the alarm
		// is not stored and the database is closed before returning.
		if(c.moveToNext() == false)
		{    			    			
			sql = "CREATE TABLE "+tableName+"("+ 
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"state INTEGER," +
					"message TEXT," +
					"date TEXT);";
			
            myDB.execSQL(sql);        	                       	
            
            // date table에 해당 날짜 추가
            ContentValues dateAddRowData = new ContentValues();
            dateAddRowData.put("dates", tableName);
            if(myDB.insert("dateList", null, dateAddRowData) < 0)
            {
            	c.close();
            	myDB.close();
            	return;
            }
		}
		c.close();
		
		// The happen text is checked first, giving state 1; the clear text gives 0.
		if(alarmTitle.contains(getString(R.string.text_alarm_happen)))
		{
			alarmState = 1;
		}
		else
		{
			if(alarmTitle.contains(getString(R.string.text_alarm_clear)))
			{
				alarmState = 0;
			}
		}
		
		ContentValues InsertRowData = new ContentValues();            	                                               		
		InsertRowData.put("state", alarmState);
		InsertRowData.put("message", alarmMsg);
 
		// Korean devices get a Korean-pattern time that begins with the AM/PM marker; others get,
		// for example, "3:05:09 PM".
		if(locale.getCountry().compareTo("KR")==0){
			InsertRowData.put("date",DateFormat.format("a hh\uc2dc mm\ubd84 ss\ucd08", alarmTime).toString()); 
		}else{
			InsertRowData.put("date",DateFormat.format("h:mm:ss aa", alarmTime).toString()); 
		}
		myDB.insert(tableName, null, InsertRowData);	            		 
		myDB.close();     	    	                                           
    }    
}
