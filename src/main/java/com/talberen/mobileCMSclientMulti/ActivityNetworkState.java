/*
 * Shows a non-cancelable alert whose message is the launching intent's "state" extra. Its close
 * button finishes the site list tab activity through its static reference, when that is set, and
 * then finishes this activity.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class ActivityNetworkState extends Activity
{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        String state=intent.getStringExtra("state");
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(state)
            .setCancelable(false)
            .setTitle(R.string.dialog_confirm)
            .setPositiveButton(R.string.dialog_clo, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The static reference can be null when no site list tab instance is recorded,
                    // so it is checked before finish is called.
                    if(ActivitySiteListTab.activitySiteListTab != null)
                        ActivitySiteListTab.activitySiteListTab.finish();
                    ActivityNetworkState.this.finish();
                }
            })
            .show();
    }
}
