// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (Google's push
// servers cannot be had here). Keeps the route token -> app process; Deliver() hands a push to the
// app's service for action MESSAGING_EVENT, whose onStartCommand passes the data to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	private static final Map<String, Context> routes = new HashMap<String, Context>();

	public static synchronized void AddRoute(String token, Context ctx) {
		routes.put(token, ctx.getApplicationContext());
	}

	// Returns false when no app process holds the token.
	public static boolean Deliver(String token, Map<String, String> data) {
		Context ctx;
		synchronized (FirebaseMessagingService.class) {
			ctx = routes.get(token);
		}
		if (ctx == null)
			return false;
		Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(ctx.getPackageName());
		for (Map.Entry<String, String> e : data.entrySet())
			intent.putExtra(e.getKey(), e.getValue());
		return ctx.startService(intent) != null;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			Map<String, String> data = new HashMap<String, String>();
			Bundle extras = intent.getExtras();
			if (extras != null)
				for (String key : extras.keySet())
					data.put(key, extras.getString(key));
			onMessageReceived(new RemoteMessage(data));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
