// Stand-in for the legacy GCM client's com.google.android.gcm.GCMBroadcastReceiver. The app only
// subclasses it and never registers it, so it receives nothing and does nothing.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
