/*
 * Builds one tab per enabled camera group, each hosting ActivityVideo for that group. The tabs are
 * built only after the user accepts a caution dialog or has earlier ticked its never-ask box.
 * onResume resets the current site id, then either builds the tabs or shows the dialog.
 * SetGroupTabHost adds the tabs, starts the native player and sets setGroupTabFlag, so later
 * resumes skip both.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.Arrays;

public class ActivityCameraGroupTab extends TabActivity {
    SharedPreferences sp;
    boolean setGroupTabFlag = false;
    AlertDialog warningDialog;

    /**
     * Native call from the streamPlayer library, which the static block loads when the class is
     * first initialised, before any call can reach it.
     */
    public static native int InitBasicPlayer();

    static {
        System.loadLibrary("streamPlayer");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrollable_tabs);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        CThreadComm.curViewSiteid = 0;
        // Tabs are added once; the flag, and the warning while it is open, stop later resumes from
        // adding duplicates.
        if (setGroupTabFlag == false && (warningDialog == null || !warningDialog.isShowing())) {
            if (sp.getBoolean("cctv_warning_check", false) == true) {
                SetGroupTabHost();
            } else {
                // The dialog is built on the parent activity's context because this activity is
                // hosted inside another one.
                final LinearLayout linear = (LinearLayout) View.inflate(getParent(), R.layout.warning_dialog, null);
                final AlertDialog dialog = new AlertDialog.Builder(getParent())
                        .setTitle(R.string.dialog_caution)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(linear)
                        .create();

                Button btOK = (Button)linear.findViewById(R.id.bt_ok);
                btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ticking never-ask stores the preference, so later resumes go straight to
                        // SetGroupTabHost. Cancel only dismisses the dialog, leaving the flag
                        // clear so the next resume asks again.
                        if (((CheckBox)linear.findViewById(R.id.cb_never_ask)).isChecked()) {
                            SharedPreferences.Editor edit = sp.edit();

                            edit.putBoolean("cctv_warning_check", true);
                            edit.commit();
                        }
                        SetGroupTabHost();
                        dialog.dismiss();
                    }
                });

                Button btCancel = (Button)linear.findViewById(R.id.bt_cancel);
                btCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Kept so the resume check can tell the dialog is still open and avoid stacking a
                // second one.
                warningDialog = dialog;
            }
        }
    }

    public void SetGroupTabHost() {
        CCameraInfomation cameraGroups[] = ActivityMain.topInfo.GetCameraGroups();
        Intent intent;

        TabHost tabHost = getTabHost();
        int i;

        Log.d("CCTV", Arrays.toString(Build.SUPPORTED_64_BIT_ABIS) + System.getProperty("os.arch"));

        for (i = 0; i < cameraGroups.length; i++) {
            if (cameraGroups[i].GetEnableFlag() > 0) {
                intent = new Intent(this, ActivityVideo.class);
                // The group's own index, not the loop position, identifies it to ActivityVideo.
                // The group name is both the tab tag and its label.
                intent.putExtra("groupid", cameraGroups[i].GetIndex());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                tabHost.addTab(tabHost.newTabSpec(cameraGroups[i].GetGroupName())
                        .setIndicator(cameraGroups[i].GetGroupName())
                        .setContent(intent));
            }
        }
        InitBasicPlayer();
        setGroupTabFlag = true;
    }
}
