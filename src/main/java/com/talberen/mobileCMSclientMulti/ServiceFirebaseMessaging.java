/*
 * Handles Firebase data messages the same way as the older push service: it checks and parses a
 * "code time" title, drops a repeat of the last time, shows a notification, opens the alarm screen
 * on the main thread and saves the alarm to a per-day SQLite table. When a new registration token
 * arrives, it is sent to the server and stored in preferences, but only if the phone-state
 * permission is granted.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

public class ServiceFirebaseMessaging extends FirebaseMessagingService 
{
	/**
	 * Per service instance; holds the last handled time so that a duplicate delivery is dropped.
	 */
	private long lastAlarmTime;
	String TAG="[[ServiceFirebaseMessaging]]";

	@Override
	  public void onMessageReceived(RemoteMessage remoteMessage) {

		try {
			// Only data payloads are handled; a message without data does nothing.
			if (remoteMessage.getData().size() > 0) {
				final String title = remoteMessage.getData().get("title");
				final String msg = remoteMessage.getData().get("msg");

				String[] arStr = title.split(" ");

				// A title that does not split into exactly two tokens, such as "1" or "1 2 3", is
				// ignored silently.
				if (arStr.length != 2) // 위에 얻는 정보로 상대 상태를 모르는 경우
				{
					return;
				}

				String alarm = null;
				if (arStr[0].equals("0") || arStr[0].equals("2")) // 알람 해제
				{
					alarm = "Alarm " + getString(R.string.text_alarm_clear);
				}
				else {
					alarm = "Alarm " + getString(R.string.text_alarm_happen);
				}
				// A non-numeric time throws, and the outer catch logs the exception.
				long newTime = Long.parseLong(arStr[1]);
				if (newTime == lastAlarmTime) return;
				else
					lastAlarmTime = newTime;

				Bundle bundle = new Bundle();

				bundle.putString("state", alarm);
				bundle.putLong("date", newTime);

				// Same split as the older service: codes 0 and 1 are plain, and other codes parse
				// "text[maker][model][note]" when it has four pieces.
				if (arStr[0].equals("0") || arStr[0].equals("1")) {

					bundle.putString("msg", msg);
					bundle.putInt("kind", 0);
				} else {
					String[] vtr = msg.split("\\["); // "[" 기준으로 분리 (\[ 는 escape character)
					if (vtr.length == 4) //diplmsg성격인가?
					{
						bundle.putInt("kind", 1);
						bundle.putString("msg", vtr[0]);
						bundle.putString("maker", vtr[1].substring(0, vtr[1].length() - 1));
						bundle.putString("model", vtr[2].substring(0, vtr[2].length() - 1));
						bundle.putString("note", vtr[3].substring(0, vtr[3].length() - 2));
					} else {
						bundle.putInt("kind", 0);
						bundle.putString("msg", msg);
					}
				}

				//노티바 표시
				Intent intent = new Intent(this, com.talberen.mobileCMSclientMulti.ActivityAlarmListView.class);
				// CLEAR_TASK makes the list view the only activity in its task when the
				// notification is tapped.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				//오레오 8.0부터 채널 별로 설정 가능  channel이 필요함
				NotificationCompat.Builder builder =  new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id) )
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(alarm)
						.setContentText(msg)
						.setPriority(NotificationCompat.PRIORITY_DEFAULT)
						.setAutoCancel(true);
				// The id is the time cast to int, so alarms with different times keep separate
				// notifications instead of replacing each other.
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
				// notificationId is a unique int for each notification that you must define
				notificationManager.notify((int) newTime, builder.build());

				// 알람 화면은 메인 스레드에서 띄움
				Handler h = new Handler(Looper.getMainLooper());
				// The alarm screen is started from a runnable posted to the main looper.
				h.post(new ShowDialogRunnable(bundle));

			// Only reached for data messages that passed the checks above.
			SaveReceiveAlarm(alarm,msg,newTime);
			}
		}
		catch(Exception ex){
			// Logs only the message of any exception raised while parsing, notifying or saving.
			Log.d(TAG, ex.getMessage() );
		}
	  }

	  /**
	   * Called if the FCM registration token is updated.
	   */
	  @Override
	  public void onNewToken(String token) {

		Log.d(TAG, "onNewToken Refreshed token: " + token);
		// Runs for every new token, before the permission check.
		GlobalApplication.CheckDirectoryOrCreate();

		// Without READ_PHONE_STATE, the token is neither sent to the server nor saved.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			GlobalApplication.RegisterFCMTokenToServer(token);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("alarm_token", token);
			// commit writes synchronously, so alarm_token is stored before this method returns.
			editor.commit();
		}

	  }

	/**
	 * Carries the prepared bundle to the main thread, where it starts ActivityAlarmNoti with
	 * NEW_TASK and SINGLE_TOP.
	 */
	private class ShowDialogRunnable implements Runnable {
		private String title;
		private String msg;
		private Bundle bundle;

		public ShowDialogRunnable(Bundle bundle) {
			this.bundle = bundle;
		}

		public void run() {
			Intent intent = new Intent(ServiceFirebaseMessaging.this.getApplicationContext(), com.talberen.mobileCMSclientMulti.ActivityAlarmNoti.class);    		
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

		//ServiceAlarmNoti와 동일 함수.
		void SaveReceiveAlarm(String alarmTitle, String alarmMsg, long alarmTime)
		{
			// Same storage rule as the older service: one table per day, listed in dateList, with
			// state 1 for happen, 0 for clear and -1 otherwise.
			String sql;
			Cursor c;
			int alarmState = -1; //Monitor State

			final String tableName =  DateFormat.format("_yyyy_MM_dd", alarmTime).toString();
			final String fnd = "SELECT * FROM dateList WHERE dates = '" + tableName + "'";
			SQLiteDatabase myDB= SQLiteDatabase.openOrCreateDatabase(GlobalApplication.AlarmDatabaseFile(), null);
			myDB.execSQL("CREATE TABLE IF NOT EXISTS dateList(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"dates TEXT)");

			c = myDB.rawQuery(fnd, null);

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
				// If the day cannot be listed, the alarm is not stored.
				if(myDB.insert("dateList", null, dateAddRowData) < 0)
				{
					c.close();
					myDB.close();
					return;
				}
			}
			c.close();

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

			// Reads the default locale at save time, so a locale change takes effect on the next
			// alarm.
			if(Locale.getDefault().getCountry().compareTo("KR")==0){
				InsertRowData.put("date",DateFormat.format("a hh\uc2dc mm\ubd84 ss\ucd08", alarmTime).toString());
			}else{
				InsertRowData.put("date",DateFormat.format("h:mm:ss aa", alarmTime).toString());
			}
			myDB.insert(tableName, null, InsertRowData);
			myDB.close();

		}
}
