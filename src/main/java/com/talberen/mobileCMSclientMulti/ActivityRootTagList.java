/*
 * Lists the root tags of one site group, taken from ActivityMain.topInfo using the Siteid and
 * Groupid extras. While the screen is visible, a timer posts LIST_REFRESH every two seconds, and
 * MessageHandler redraws the list from the same tag array; pausing cancels the timer. Taps open
 * the leaf-tag or output screen and long presses open a trend. Back asks before interrupting the
 * shared communication thread.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityRootTagList extends ListActivity {

    /**
     * Also given to the adapter; the list position is used directly as the index into this array
     * and passed on as RootTagid.
     */
    CTag[] rootTags;
    int siteid;
    int groupid;

    private CTagListAdapter adapter;
    private Timer refreshTimer;

    public static final int LIST_REFRESH = 0x00;

    public static MessageHandler msgHandler;

    public AdapterView.OnItemLongClickListener showTrendClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // A tag without the trend flag swallows the long press and does nothing; returning
            // true in both cases keeps a normal click from following.
            if (rootTags[position].GetTrendFlag() == false)
                return true;

            Intent intent = new Intent(ActivityRootTagList.this,
                    ActivityShowTrend.class);
            intent.putExtra("Siteid", siteid);
            intent.putExtra("Groupid", groupid);
            intent.putExtra("RootTagid", position);
            startActivity(intent);

            return true;
        }

    };

    public class MessageHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LIST_REFRESH:
                    adapter.notifyDataSetChanged();
                    break;
                // Code 37 raises a communication-error alert, built on getParent(), the activity
                // this one is embedded in.
                case 37:
                    new AlertDialog.Builder(getParent())
                            .setTitle("Error")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.plc_comm_error)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_list);

        Intent intent = getIntent();
        // Missing extras default to -1 for both ids.
        siteid = intent.getIntExtra("Siteid", -1);
        groupid = intent.getIntExtra("Groupid", -1);

        rootTags = ActivityMain.topInfo.GetRootTag(siteid, groupid);

        getListView().setOnItemLongClickListener(showTrendClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler and adapter are rebuilt on every resume; the timer task reaches the handler
        // through the static field, so it always posts to the newest one.
        msgHandler = new MessageHandler();
        adapter = new CTagListAdapter(this, rootTags, siteid, groupid);

        setListAdapter(adapter);

        CThreadComm.curViewActivity = 1;

        refreshTimer = new Timer();
        // First refresh runs at once, then every 2000 ms. The task runs on the Timer thread, so it
        // posts a message instead of touching the adapter directly.
        refreshTimer.schedule(new TimerTask() {
            public void run() {
                msgHandler.sendEmptyMessage(LIST_REFRESH);
            }
        }, 0, 2000);

    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled Timer cannot be rescheduled, which is why onResume creates a new one each
        // time.
        refreshTimer.cancel();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The leaf-tag flag is checked first. The output screen opens only when
        // CThreadComm.controlableFlag is set; otherwise the tap does nothing.
        if (rootTags[position].GetLeafTagFlag()) {
            Intent intent = new Intent(this, ActivityLeafTagList.class);
            intent.putExtra("Siteid", siteid);
            intent.putExtra("Groupid", groupid);
            intent.putExtra("RootTagid", position);
            startActivity(intent);
        } else if (rootTags[position].GetOutFlag()) {
            if(CThreadComm.controlableFlag)
            {
                Intent intent = new Intent(this, ActivityOutput.class);
                intent.putExtra("Siteid", siteid);
                intent.putExtra("Groupid", groupid);
                intent.putExtra("RootTagid", position);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never leaves without confirmation. Yes
        // interrupts ActivityMain.commThread and finishes; No keeps the screen open.
        new AlertDialog.Builder(getParent()).setTitle(R.string.dialog_confirm).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.dialog_disconnect)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ActivityMain.commThread.interrupt();
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

    }
}
