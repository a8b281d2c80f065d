/*
 * Shows an alarm as a non-cancelable dialog over the lock screen, built from the intent's extras.
 * "state" becomes the title and "msg" the message, while "kind" picks the normal or RSD section;
 * the RSD section is also filled from "maker", "model" and "note". A new intent replaces any open
 * dialog with one for the new alarm. OK closes the screen and opens the alarm list, and cancel
 * only closes it.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityAlarmNoti extends Activity {
    /**
     * Values of the "kind" extra. Any other value leaves both sections visible and their text
     * unset.
     */
    public static final int NORMAL_ALARM = 0;
    public static final int RSD_ALARM = 1;
    String TAG = "[[ActivityAlarmNoti]]";
    /**
     * The dialog now showing, kept so it can be dismissed when replaced or on destroy.
     */
    AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MakeNewDialog(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MakeNewDialog(intent);
    }

    @Override
    public void onDestroy() {
        // Finishing from a button or being destroyed with the alarm on screen closes its window.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    public void MakeNewDialog(Intent intent) {
        Bundle extras;
        // Requires an intent with extras; getExtras returns null otherwise and the next line would
        // throw.
        extras = intent.getExtras();
        final String title = extras.getString("state");
        final String message = extras.getString("msg");

        // Lets the window appear over the lock screen, dismiss the keyguard and turn the screen
        // on.
        getWindow().addFlags(0
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // Closes the previous alarm's dialog so only one is shown at a time.
        if (dialog != null) {
            dialog.dismiss();
        }

        LinearLayout linear = (LinearLayout) View.inflate(this,
                R.layout.alarm_view_dailog, null);

        Button bt_ok = (Button) linear.findViewById(R.id.bt_ok);
        Button bt_cancel = (Button) linear.findViewById(R.id.bt_cancel);

        View.OnClickListener btListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_ok:
                        // If the list activity is already on top, SINGLE_TOP delivers the intent
                        // to its onNewIntent, which reloads the list.
                        finish();
                        Intent intent = new Intent(ActivityAlarmNoti.this,
                                ActivityAlarmListView.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // 액티비티 중복실행 방지
                        startActivity(intent);
                        break;
                    case R.id.bt_cancel:
                        finish();
                }
            }
        };

        bt_ok.setOnClickListener(btListener);
        bt_cancel.setOnClickListener(btListener);

        if (extras.getInt("kind") == NORMAL_ALARM) {
            linear.findViewById(R.id.ll_alarm_rsd).setVisibility(View.GONE);
            ((TextView) linear.findViewById(R.id.tv_alarm_normal_msg))
                    .setText(message);
        } else if (extras.getInt("kind") == RSD_ALARM) {
            linear.findViewById(R.id.ll_alarm_normal).setVisibility(View.GONE);
            ((TextView) linear.findViewById(R.id.tv_alarm_rsd_msg))
                    .setText(message);
            ((TextView) linear.findViewById(R.id.tv_alarm_rsd_maker))
                    .setText(extras.getString("maker"));
            ((TextView) linear.findViewById(R.id.tv_alarm_rsd_model))
                    .setText(extras.getString("model"));
            ((TextView) linear.findViewById(R.id.tv_alarm_rsd_note))
                    .setText(extras.getString("note"));
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside touch does not close it; only the two buttons do.
        ad.setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(linear)
                .setCancelable(false);
        dialog = ad.create();

        // Copies the dialog's window attributes and widens them to full screen width, centred.
        // They are applied after show(), once the dialog window exists on screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }
}
