/*
 * Whenever a broadcast arrives, opens the network state screen and copies the incoming "state"
 * string extra into it. The launch goes through a one-shot PendingIntent that is sent at once; if
 * the system reports it cancelled, the exception is only printed.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiverNetworkStateChange extends BroadcastReceiver {
	
	final static String TAG = "ReceiverNetworkError";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d(TAG, "onReceive");
		
        Intent activity_intent = new Intent(context, ActivityNetworkState.class);
        activity_intent.putExtra("state", intent.getStringExtra("state"));
        
        PendingIntent pending = PendingIntent.getActivity( context,0,activity_intent,PendingIntent.FLAG_ONE_SHOT );
        
        try { 
            pending.send(); 
        } catch ( PendingIntent.CanceledException ce ) { 
            ce.printStackTrace(); 
        } 
        
	}
}
