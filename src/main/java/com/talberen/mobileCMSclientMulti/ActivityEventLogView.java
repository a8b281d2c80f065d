/*
 * Shows the log stored in TableLogging, newest first, and counts successful connections for each
 * device info string. Loading does not start here: onResume puts up a progress dialog that cannot
 * be cancelled and sets CThreadComm.curViewActivity, and the list is built only when the static
 * ResultHandler created in onCreate receives a message. On RESULT_SUCCESS, a new LogListAdapter
 * resets the static connectStatistics and builds one LogData per row. Each LogData translates the
 * stored action text and records successful connections. Back asks for confirmation and then
 * passes the press on to the parent.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ActivityEventLogView extends ListActivity {
	/**
	 * count starts at 1 because an item is created on the first occurrence of its info.
	 */
	public class StatisticsItem {
		String number;
		int count;
		public StatisticsItem (String _number) {
			number = _number;
			count = 1;
		}
		
		public void Increment() {
			count = count + 1;
		}
		
	};
	/**
	 * infos.get(i) is the key of items.get(i); AddInfo appends to both lists at the same index,
	 * which keeps them aligned.
	 */
	public class ConnectStatistics {
		ArrayList<StatisticsItem> items;
		ArrayList<String> infos;
		public ConnectStatistics () {
			items = new ArrayList<StatisticsItem>();
			infos = new ArrayList<String>();
		}
		
		public void AddInfo(String _info) {
			// The lookup is a linear equals search. Adding "A", "B", "A" leaves infos as [A, B]
			// with counts [2, 1].
			int itemIndex = infos.indexOf(_info);
			if(itemIndex < 0) {
				int pos = infos.size();
				StatisticsItem item = new StatisticsItem(_info);
				infos.add(pos, _info);
				items.add(pos, item);
			}
			else {
				StatisticsItem item = items.get(itemIndex);
				item.Increment();
			}
		}
	};
	////////////////////////////////////////////////////////////////////////////////////////
	public class LogData {
		private long lDate;
		private String strDate;
		private String strInfo;
		private String strAction;
		
		/**
		 * Only a connect-success row uses connectStatistics, so that object must exist before any
		 * LogData is built; LogListAdapter creates it before its loop.
		 */
		public LogData(int t, String info, String act){
			// data settings
			lDate = ((long)t) * 1000;
			// Same conversion as the alarm list: seconds are widened to long milliseconds, and
			// only locale country KR gets the Korean pattern.
			if(ActivityEventLogView.this.getResources().getConfiguration().locale.getCountry().compareTo("KR") == 0)
				strDate = DateFormat.format("yyyy년 MM월 dd일 aa h시 mm분", lDate).toString();
			else
				strDate = DateFormat.format("MM dd yyyy, h:mm aa", lDate).toString();
		
			// info settings
			strInfo = info;
			
			// action settings
			if(act.equals("접속 성공")) {
				strAction	= getString(R.string.log_connsucc);
				connectStatistics.AddInfo(strInfo);
			}
			else if(act.equals("접속 종료"))
				strAction 	= getString(R.string.log_disconnect);
			else if(act.equals("틀린 비밀번호 입력"))
				strAction	= getString(R.string.log_wrongpw);
			else if(act.equals("미등록 단말기 접속 시도"))
				strAction 	= getString(R.string.log_unregdevice);
			else {
				// The tests run in this order: success, then the exact new-DB string, then
				// failure, then impossible. Text holding several phrases is classed by the first
				// test that matches. With no match, log_error is shown.
				int sucIndex = act.lastIndexOf("제어 성공");
				int failIndex = act.lastIndexOf("제어 실패");
				int impIndex = act.lastIndexOf("제어 불가");
				
				// cut positions are taken from the translated text, whose length may differ
				if(sucIndex > -1) {
					// The value label is translated, then the text before the last success phrase
					// is kept: P + "값:" + V + " " + phrase becomes P + log_textvalue + ":" + V + "
					// " + log_controlsucc.
					String strTemp = act.replace("값:", getString(R.string.log_textvalue) + ":");
					strAction = strTemp.substring(0, strTemp.lastIndexOf("제어 성공")) + getString(R.string.log_controlsucc);
				}
				else if(act.equals("새로운 DB 전송"))
					strAction = getString(R.string.log_newdb);
				else if(failIndex > -1) {
					// Same rewrite as for success, ending in log_controlfail.
					String strTemp = act.replace("값:", getString(R.string.log_textvalue) + ":");
					strAction = strTemp.substring(0, strTemp.lastIndexOf("제어 실패")) + getString(R.string.log_controlfail);
				}
				else if(impIndex > -1) {
					// Same rewrite again, ending in log_controlimp.
					String strTemp = act.replace("값:", getString(R.string.log_textvalue) + ":");
					strAction = strTemp.substring(0, strTemp.lastIndexOf("제어 불가")) + getString(R.string.log_controlimp);
				}
				else
					strAction	= getString(R.string.log_error);
			}
		}

		public	String GetDate(){ return strDate; };
		public	String GetInfo(){ return strInfo; };
		public	String GetAction(){ return strAction; };
	};
	
	////////////////////////////////////////////////////////////////////////////////////////
	public class LogListAdapter extends BaseAdapter {
		/**
		 * logDatas is null if the constructor failed before allocating it; getCount then reports
		 * 0.
		 */
		LogData[] logDatas;
		private LayoutInflater inflater;
		
		/**
		 * Reads every row on the thread that runs ResultHandler. Columns are taken by position: 0
		 * = time in seconds, 1 = info, 2 = action. Exceptions are only printed.
		 */
		public LogListAdapter(Activity ctx) {
			try {
				String command = null;
				// make list data
				SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(GlobalApplication.LogFile(), null);
				command = "SELECT * FROM TableLogging ORDER BY saveDate DESC";
				Cursor cursor = sqlDB.rawQuery(command, null);
				int count = cursor.getCount();
				cursor.moveToFirst();
				
				logDatas = new LogData[count];
				// The statistics object is replaced before the loop. The LogData constructors then
				// have an object to add to, and each reload counts from zero instead of adding to
				// earlier totals.
				connectStatistics = new ConnectStatistics();
				for(int iCount = 0; iCount < count; iCount++){
					String getInfo = cursor.getString(1);
					String getAct = cursor.getString(2);
					
					logDatas[iCount] = new LogData(cursor.getInt(0), getInfo, getAct);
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
			if(logDatas == null) 	return 0;
			else					return logDatas.length;
		}
		public Object getItem(int position) { return logDatas[position]; }
		public long getItemId(int position) { return position; }
		
		/**
		 * Unlike the alarm list, this sets no color, so the action text keeps the layout's color.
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
			
			et_date.setText(logDatas[position].GetDate());
			tv_info.setText(logDatas[position].GetInfo());
			tv_act.setText(logDatas[position].GetAction());
			
			return v;
		}
	};
	////////////////////////////////////////////////////////////////////////////////////////
	
	public static final int GET_DATA_START = 0;
	/**
	 * handleMessage acts only on RESULT_DATA_NONE and RESULT_SUCCESS; any other what value, such
	 * as RESULT_DATA_EXISTENCE, only closes the progress dialog.
	 */
	public static final int RESULT_DATA_NONE = 1;
	public static final int RESULT_DATA_EXISTENCE = 2;
	public static final int RESULT_SUCCESS = 3;

	private ProgressDialog waitProgress = null;
	/**
	 * Created in onCreate on the UI thread, so messages sent to it are handled on that thread; it
	 * is replaced whenever the activity is created again.
	 */
	public static ResultHandler rHandler;
	public static ConnectStatistics connectStatistics;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_list);
		rHandler = new ResultHandler();
	}
	
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this.getParent())
		.setTitle(R.string.dialog_confirm)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.dialog_disconnect)
		.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//using try / catch block to close session
				try {
					ActivityMain.commThread.interrupt(); //thread interrupt
					// Unlike the alarm list, which finishes itself, this hands the back press to
					// the parent after interrupting the thread.
					ActivityEventLogView.this.getParent().onBackPressed(); //activity end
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
		// Shown on the parent and not cancelable. It stays up until ResultHandler receives a
		// message; one left from an earlier resume that got no message is closed first.
		if(waitProgress != null) waitProgress.dismiss();
		waitProgress = ProgressDialog.show(this.getParent(), getString(R.string.dialog_refresh),
				getString(R.string.dialog_wait), true, false);
		CThreadComm.curViewActivity = 5;	// LOG VIEW
	}	
	
	public void onStop() {
		super.onStop();
	}
	public class ResultHandler extends Handler
	{	
		public void handleMessage(Message msg)
		{
			// Every message closes the wait dialog first, whatever its code.
			if(waitProgress != null) waitProgress.dismiss();
			
			switch(msg.what)
			{
			case RESULT_DATA_NONE:		// 데이터 없음
				// The toast uses the parent as context, as the dialogs do.
				Toast.makeText(ActivityEventLogView.this.getParent(), 
						getResources().getText(R.string.log_none_data), Toast.LENGTH_SHORT).show();
				break;
			case RESULT_SUCCESS:
				// set list adapter
				// Builds a new adapter each time, which rereads the whole TableLogging table.
				setListAdapter(new LogListAdapter(ActivityEventLogView.this));
				break;
			}
		}
	}
}
