// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (Google's push
// servers cannot be had here). Keeps the route token -> app process. Deliver() finds the app's
// service for action MESSAGING_EVENT, as FCM does, and calls its onMessageReceived on a background
// thread, returning once it is done.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {
	private static final Map<String, Context> routes = new HashMap<String, Context>();

	public static synchronized void AddRoute(String token, Context ctx) {
		routes.put(token, ctx.getApplicationContext());
	}

	// Returns false when no app process holds the token or the app has no messaging service.
	public static boolean Deliver(String token, final Map<String, String> data) throws Exception {
		final Context ctx;
		synchronized (FirebaseMessagingService.class) {
			ctx = routes.get(token);
		}
		if (ctx == null)
			return false;
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(ctx.getPackageName());
		List<ResolveInfo> found = ctx.getPackageManager().queryIntentServices(intent, 0);
		if (found == null || found.isEmpty())
			return false;
		final FirebaseMessagingService service = (FirebaseMessagingService) ctx.getClassLoader().loadClass(found.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
		service.attachBaseContext(ctx);
		Thread worker = new Thread(new Runnable() {
			public void run() {
				service.onCreate();
				service.onMessageReceived(new RemoteMessage(data));
				service.onDestroy();
			}
		});
		worker.start();
		worker.join();
		return true;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
