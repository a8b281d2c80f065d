/*
 * Starts the alarm notification service whenever this receiver gets any broadcast, but only below
 * Jelly Bean; on newer versions it does nothing.
 */
package com.talberen.mobileCMSclientMulti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ReceiverAutoStartService extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			context.startService(new Intent(context, ServiceAlarmNoti.class));
		}
	}
}
