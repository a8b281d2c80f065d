/*
 * Shows stored alarms as an expandable list grouped by date. On resume or on a new intent,
 * GetGroupData opens the alarm database and reads the dateList table, highest id first. Each row
 * becomes a group whose display name is built from the parts of its underscore-separated table
 * name, and whose children are the rows of the table of that name. The adapter reads the shared
 * listViewGroups array directly, so the array is filled before the adapter is set. Both entry
 * points also clear every notification on ServiceAlarmNoti's static manager.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityAlarmListView extends ExpandableListActivity {

	/**
	 * Written only by GetGroupData and read by the adapter on every call; stays null until a read
	 * finds at least one date row.
	 */
	public AlarmListViewGroup[] listViewGroups;
	public SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is replaced only when at least one date row was read. With zero rows or a
		// failed read, any earlier adapter and listViewGroups stay as they were.
		if (GetGroupData() > 0) {
			setListAdapter(new MyExpandableListAdapter(ActivityAlarmListView.this));
		}

		// The static manager is checked for null before its notifications are cleared.
		if (ServiceAlarmNoti.notiManager != null) {
			ServiceAlarmNoti.notiManager.cancelAll();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Same reload as in onResume, for an intent delivered to an instance that already exists.
		if (GetGroupData() > 0) {
			setListAdapter(new MyExpandableListAdapter(ActivityAlarmListView.this));
		}

		if (ServiceAlarmNoti.notiManager != null) {
			ServiceAlarmNoti.notiManager.cancelAll();
		}
	}

	int GetGroupData() {
		int count = 0; // 리스트에 보여줄 항목들의 개수.
		Cursor c1 = null;
		SQLiteDatabase db = null;
		// Keeps the array now on screen so the catch block can put it back.
		AlarmListViewGroup[] shownGroups = listViewGroups;

		try {
			// 날짜 정보 가져오기
			db = SQLiteDatabase.openOrCreateDatabase(
					GlobalApplication.AlarmDatabaseFile(), null);
			// Group 0 is the date row with the highest id.
			c1 = db.rawQuery("SELECT * FROM dateList ORDER BY id DESC", null);
			count = c1.getCount();
			if (count > 0) {
				// 읽어올 항목 개수가 정해졌으니 listViewGroups 할당.
				listViewGroups = new AlarmListViewGroup[count];

				for (int i = 0; i < count; i++) {
					listViewGroups[i] = new AlarmListViewGroup();
					// If the cursor runs out early, this group keeps empty names and null
					// children.
					if (c1.moveToNext()) {
						String tmpTableName = c1.getString(c1
								.getColumnIndex("dates"));
						// A name such as "x_a_b_c" gives the group name "a" + text_year + " b" +
						// text_month + " c" + text_day. A name with fewer than four parts throws,
						// and the catch below drops the whole read.
						String[] spTableName = tmpTableName.split("_");
						listViewGroups[i].SetTableName(tmpTableName);
						listViewGroups[i].SetGroupName(spTableName[1]
								+ getString(R.string.text_year) + " "
								+ spTableName[2] + getString(R.string.text_month)
								+ " " + spTableName[3] + getString(R.string.text_day));

						// 데이터 가져오기
						String[][] cData = GetChildData(db, tmpTableName);
						listViewGroups[i].SetChildData(cData);
					}
				}
			}
			c1.close();
			db.close();
		} catch (Exception e) {
			// A half-read list is dropped: the earlier groups stay and no adapter is set over it.
			listViewGroups = shownGroups;
			// A zero result makes both callers skip setListAdapter.
			count = 0;
			if (c1 != null) {
				c1.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return count;
	}

	/**
	 * Reads the named table, highest id first, into rows of {state, message, date}. Returns null
	 * for an empty table, which getChildrenCount turns into 0. Query errors are not caught here
	 * and reach the catch in GetGroupData. The table name is concatenated into the SQL because
	 * table names cannot be bound as parameters.
	 */
	String[][] GetChildData(SQLiteDatabase db, String tableName) {
		String query;
		String[][] child;
		Cursor c2;
		int count = 0;

		query = "SELECT * FROM " + tableName + " ORDER BY id DESC";
		c2 = db.rawQuery(query, null);
		count = c2.getCount();

		if (count < 1) {
			c2.close();
			return null;
		}

		child = new String[count][3];
		for (int i = 0; i < count; i++) {
			if (c2.moveToNext()) {
				// The integer state is stored as text and parsed back by GetStat.
				child[i][0] = String.valueOf(c2.getInt(c2.getColumnIndex("state")));
				child[i][1] = c2.getString(c2.getColumnIndex("message"));
				child[i][2] = c2.getString(c2.getColumnIndex("date"));
			}
		}
		c2.close();
		return child;
	}

	class MyExpandableListAdapter extends BaseExpandableListAdapter {
		Context context;

		public MyExpandableListAdapter(Context context) {
			this.context = context;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return listViewGroups[groupPosition].GetChildData(childPosition);
		}

		/**
		 * Ids are plain positions; hasStableIds reports them as stable.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			String[][] children = listViewGroups[groupPosition].GetAllChildData();
			// 자식 테이블이 비어 있으면 null
			return children == null ? 0 : children.length;
		}

		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A recycled row view is reused; one is inflated only when none is given.
			convertView = getConvertView(convertView, R.layout.alarm_list_child);

			ImageView iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			TextView tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);

			int color;
			String stateText;
			// State 0 is shown as cleared (blue, OK icon), 1 as raised (red, warning icon), and
			// any other value as wrong, in black.
			switch (listViewGroups[groupPosition].GetStat(childPosition)) {
				case 0:
					color = Color.BLUE;
					iv_icon.setImageResource(R.mipmap.ok);
					stateText = getString(R.string.text_alarm_clear);
					break;
				case 1:
					color = Color.RED;
					iv_icon.setImageResource(R.mipmap.messagebox_warning);
					stateText = getString(R.string.text_alarm_happen);
					break;
				default:
					color = Color.BLACK;
					stateText = getString(R.string.text_alarm_wrong);
					break;
			}

			tv_msg.setTextColor(color);
			// For message "M" and state 1 the text is "M " followed by text_alarm_happen.
			tv_msg.setText(listViewGroups[groupPosition]
					.GetMessage(childPosition)
					+ " "
					+ stateText);

			tv_time.setText(listViewGroups[groupPosition]
					.GetTime(childPosition));

			return convertView;
		}

		public Object getGroup(int groupPosition) {
			return listViewGroups[groupPosition];
		}

		public int getGroupCount() {
			// Never null here, because an adapter is only created after a read that found rows.
			return listViewGroups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			convertView = getConvertView(convertView, R.layout.alarm_list_group);

			TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			tvDate.setText(listViewGroups[groupPosition].GetGroupName());

			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * View객체 생성
		 *
		 * @param convertView
		 *            : getGroupView or getChildView
		 * @param resourceId
		 *            : Group 또는 Child의 리소스
		 * @return Inflate된 View
		 */
		public View getConvertView(View convertView, int resourceId) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the layout's root parameters are not applied against
				// the list.
				convertView = inflater.inflate(resourceId, null);
			}
			return convertView;
		}

	}

	/**
	 * Holds one date group: the source table name, the display name and the child rows. childData
	 * is null when the table was empty or never read.
	 */
	class AlarmListViewGroup {
		private String tableName;
		private String groupName;
		private String[][] childData;

		public AlarmListViewGroup() {
			tableName = "";
			groupName = "";
			childData = null;
		}

		public void SetTableName(String name) {
			this.tableName = name;
		}

		public void SetGroupName(String name) {
			this.groupName = name;
		}

		public void SetChildData(String[][] data) {
			childData = data;
		}

		public String GetTableName() {
			return tableName;
		}

		public String GetGroupName() {
			return groupName;
		}

		/**
		 * Every indexed getter needs non-null childData and idx below its length.
		 */
		public int GetStat(int idx) {
			return Integer.parseInt(childData[idx][0]);
		}

		public String GetMessage(int idx) {
			return childData[idx][1];
		}

		public String GetTime(int idx) {
			return childData[idx][2];
		}

		public String[] GetChildData(int idx) {
			return childData[idx];
		}

		public String[][] GetAllChildData() {
			return childData;
		}

	}

}
