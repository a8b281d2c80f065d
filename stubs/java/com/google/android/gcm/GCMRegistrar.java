// Stand-in for the legacy GCM client's com.google.android.gcm.GCMRegistrar (Google's push servers
// cannot be had here). The registration id is made on the device and kept; register/unregister answer
// with the c2dm REGISTRATION broadcast, and Deliver() hands a push on as the c2dm RECEIVE broadcast.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class GCMRegistrar {
	private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final Map<String, Context> routes = new HashMap<String, Context>();

	// The stand-in delivers to any device the app runs on.
	public static void checkDevice(Context context) {
	}

	// Fails when the manifest does not declare the package's C2D_MESSAGE permission.
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (Exception e) {
			throw new IllegalStateException(permission + " is missing from the manifest");
		}
	}

	public static void register(Context context, String... senderIds) {
		SharedPreferences pref = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
		String regId = pref.getString("regId", "");
		if (regId.length() == 0) {
			byte[] rnd = new byte[32];
			new SecureRandom().nextBytes(rnd);
			StringBuilder sb = new StringBuilder();
			for (byte b : rnd)
				sb.append(String.format("%02x", b & 0xff));
			regId = sb.toString();
			pref.edit().putString("regId", regId).commit();
		}
		synchronized (routes) {
			routes.put(regId, context.getApplicationContext());
		}
		Send(context, "com.google.android.c2dm.intent.REGISTRATION", new Intent().putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		String regId = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE).getString("regId", "");
		synchronized (routes) {
			routes.remove(regId);
		}
		Send(context, "com.google.android.c2dm.intent.REGISTRATION", new Intent().putExtra("unregistered", context.getPackageName()));
	}

	// Returns false when no app process holds the registration id.
	public static boolean Deliver(String regId, Map<String, String> data) {
		Context ctx;
		synchronized (routes) {
			ctx = routes.get(regId);
		}
		if (ctx == null)
			return false;
		Intent intent = new Intent();
		for (Map.Entry<String, String> e : data.entrySet())
			intent.putExtra(e.getKey(), e.getValue());
		Send(ctx, "com.google.android.c2dm.intent.RECEIVE", intent);
		return true;
	}

	// Sent as Google's side would, under the c2dm SEND permission the app's receivers ask for.
	private static void Send(Context context, String action, Intent intent) {
		intent.setAction(action).addCategory(context.getPackageName()).setPackage(context.getPackageName());
		context.sendBroadcast(intent, PERMISSION_SEND);
	}
}
