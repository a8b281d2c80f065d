// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (Google's push servers cannot be
// had here). The token is made on the device once, kept in a private preferences file, and routed to
// this process so that a push to it reaches the app's FirebaseMessagingService.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		try {
			Context ctx = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			SharedPreferences pref = ctx.getSharedPreferences("firebase_iid_standin", Context.MODE_PRIVATE);
			String token = pref.getString("token", "");
			if (token.length() == 0) {
				byte[] rnd = new byte[32];
				new SecureRandom().nextBytes(rnd);
				StringBuilder sb = new StringBuilder();
				for (byte b : rnd)
					sb.append(String.format("%02x", b & 0xff));
				token = sb.toString();
				pref.edit().putString("token", token).commit();
			}
			FirebaseMessagingService.AddRoute(token, ctx);
			return new Task<InstanceIdResult>(new InstanceIdResult(token), null);
		} catch (Exception e) {
			return new Task<InstanceIdResult>(null, e);
		}
	}
}
