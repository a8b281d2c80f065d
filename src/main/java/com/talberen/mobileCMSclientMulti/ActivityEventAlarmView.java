/*
 * Shows stored alarm records as a list, newest first. Each time the screen resumes, a new
 * AlarmListAdapter reads every row of TableAlarm from the SQLite file named by
 * GlobalApplication.LogFile() and turns each row into an AlarmData holding ready-to-show date,
 * description and action text. getView fills log_item rows from that array and colors the action.
 * Back asks for confirmation in a dialog on the parent activity; confirming interrupts
 * ActivityMain.commThread and finishes this activity.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityEventAlarmView extends ListActivity {
	public class AlarmData {
		private long lDate;
		private String strDate;
		private String strDes;
		private String strAction;
		
		/**
		 * All text is computed once here. The action comes from matching act against two fixed
		 * strings, and anything else gives text_alarm_wrong; getString resolves through the
		 * enclosing activity.
		 */
		public AlarmData(int t, String des, String act){
			// data settings
			lDate = ((long)t) * 1000;
			// t is in seconds and is widened to long before the multiply, so t = 2,000,000,000
			// gives 2,000,000,000,000 ms instead of an int overflow. Only locale country KR gets
			// the Korean pattern.
			if(ActivityEventAlarmView.this.getResources().getConfiguration().locale.getCountry().compareTo("KR") == 0)
				strDate = DateFormat.format("yyyy년 MM월 dd일 aa h시 mm분", lDate).toString();
			else
				strDate = DateFormat.format("MM dd yyyy, h:mm aa", lDate).toString();
		
			// des settings
			String[] delim = null;
			// The argument is a regex, so the bracket is escaped; only a split into exactly four
			// pieces is reformatted, and any other count keeps des as it is.
			delim = des.split("\\[");
			if(delim == null) strDes = des;
			else if(delim.length == 4) {
				// "Tag[Mk][Md][Note]" splits into "Tag", "Mk]", "Md]" and "Note]"; the first piece
				// is kept and the closing brackets are stripped from the others.
				String strTag = delim[0];
				String strMaker = delim[1].replace("]", "");
				String strModel = delim[2].replace("]", "");
				String strMemo = delim[3].replace("]", "");
				
				strDes = strTag;
				// A part is added on its own line only when it is longer than one character, so
				// empty or one-character parts are dropped.
				if(strMaker.length() > 1) strDes += "\nMaker : " + strMaker;
				if(strModel.length() > 1) strDes += "\nModel : " + strModel;
				if(strMemo.length() > 1) strDes += "\nMemo : " + strMemo;
			}
			else strDes = des;
				
			// action settings
			if(act.equals("발생"))
				strAction = getString(R.string.text_alarm_happen);
			else if(act.equals("해제"))
				strAction = getString(R.string.text_alarm_clear);
			else
				strAction = getString(R.string.text_alarm_wrong);
		}

		public	String GetDate(){ return strDate; };
		public	String GetDescription(){ return strDes; };
		public	String GetAction(){ return strAction; };
	};
	////////////////////////////////////////////////////////////////////////////////////
	public class AlarmListAdapter extends BaseAdapter {
		AlarmData[] alarmDatas;
		private LayoutInflater inflater;
		
		/**
		 * Reads the whole table on the calling thread. Columns are taken by position (0 = save
		 * time in seconds, 1 = description, 2 = action), so the query depends on the table's
		 * column order. Exceptions are only printed.
		 */
		public AlarmListAdapter(Activity ctx) {
			try {
				String command = null;
				// make list data
				SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(GlobalApplication.LogFile(), null);
				command = "SELECT * FROM TableAlarm ORDER BY saveDate DESC";
				Cursor cursor = sqlDB.rawQuery(command, null);
				int count = cursor.getCount();
				cursor.moveToFirst();
				
				alarmDatas = new AlarmData[count];
				for(int iCount = 0; iCount < count; iCount++){
					int getSaveDate = cursor.getInt(0);
					String getDes = cursor.getString(1);
					String getAct = cursor.getString(2);
						
					alarmDatas[iCount] = new AlarmData(getSaveDate, getDes, getAct);
					cursor.moveToNext();
				}
				
				// set inflater
				inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				cursor.close();
				sqlDB.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			} 
		}
		
		public int getCount() {
			// alarmDatas is null when the constructor threw before allocating it.
			if(alarmDatas == null) 	return 0;
			else					return alarmDatas.length;
		}
		public Object getItem(int position) { return alarmDatas[position]; }
		public long getItemId(int position) { return position; }
		
		/**
		 * Inflates log_item only when no recycled view is passed in, then overwrites all three
		 * fields, so a reused row keeps nothing from its old position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// 재사용할 뷰를 만들 때
			if (v == null)
				v = inflater.inflate(R.layout.log_item, parent, false);
			
			// get id
			EditText et_date = (EditText) v.findViewById(R.id.et_date);
			TextView tv_info = (TextView) v.findViewById(R.id.tv_deviceInfo);
			TextView tv_act = (TextView) v.findViewById(R.id.tv_action);
			
			et_date.setText(alarmDatas[position].GetDate());
			tv_info.setText(alarmDatas[position].GetDescription());
			String str = alarmDatas[position].GetAction();
			// The color is chosen by comparing against the happen text: a match is red, and every
			// other action, including unrecognised ones, is green.
			if(str.equals(getString(R.string.text_alarm_happen))) 
				tv_act.setTextColor(Color.parseColor("#ff0000"));
			else
				tv_act.setTextColor(Color.parseColor("#00ff00"));
			tv_act.setText(str);
			
			return v;
		}
	};
	////////////////////////////////////////////////////////////////////////////////////
	
	public static AlarmListAdapter listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_list);
	}
	
	@Override
	public void onBackPressed() {
		// Built on getParent(), the activity hosting this one as tab content.
		new AlertDialog.Builder(this.getParent())
		.setTitle(R.string.dialog_confirm)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.dialog_disconnect)
		.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//using try / catch block to close session
				try {
					// The comm thread is interrupted before finish; an exception from either is
					// only printed.
					ActivityMain.commThread.interrupt(); //thread interrupt
					finish(); //activity end
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			})
			.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog,int which) {
	           }
			})
			.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// set list adapter
		listAdapter = new AlarmListAdapter(this);
		// The adapter is also stored in the static listAdapter and is rebuilt on every resume, so
		// TableAlarm is reread each time.
		setListAdapter(listAdapter);
	}
}
