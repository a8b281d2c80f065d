/*
 * Blank activity whose only behaviour is asking, on Back, whether to disconnect. Confirming
 * interrupts the shared communication thread and finishes, while declining does nothing.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class ActivityEmpty extends Activity {
    private String tag = "ActivityEmpty";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The superclass handler is never called, so Back alone does not close this activity. The
        // dialog uses the parent's context because this activity is hosted inside another.
        Log.d(tag, "onBackPressed()");
        new AlertDialog.Builder(this.getParent())
                .setTitle(R.string.dialog_confirm)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.dialog_disconnect)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // If the interrupt throws, finish is skipped and the stack
                                    // trace is printed, leaving the activity open.
                                    ActivityMain.commThread.interrupt();
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .show();
    }
}
