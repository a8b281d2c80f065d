/*
 * Broadcast receiver that accepts delivered intents and does nothing with any of them.
 */
package com.talberen.mobileCMSclientMulti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverC2DM extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
