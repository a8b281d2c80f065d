package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: what the phone and the user do around the app's own code.
 * Points the server preferences at this machine, lets the splash run, grants the permissions
 * when the app asks for them and opens the activity the splash starts.
 */
public class AppHost
{
	public static final String LOCAL_IP = "127.0.0.1";

	public static void PointServersAtLocalhost(Application app)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ddns_ip", LOCAL_IP)
				.putString("relay_ip", LOCAL_IP)
				.commit();
	}

	/** Runs the launcher activity as a user would and returns the ActivityMain it opens. */
	public static ActivityMain LaunchToMain(Application app) throws Exception
	{
		PointServersAtLocalhost(app);
		// A new app process: FileProvider's cached roots are the folders of an earlier test's app.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityLogo logo = Robolectric.buildActivity(ActivityLogo.class, launcher).setup().get();

		// The three splash animation steps, 700 ms each, then the permission dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			String[] asked = shadowOf(logo).getLastRequestedPermission().requestedPermissions;
			shadowOf(app).grantPermissions(asked);
			int[] results = new int[asked.length];
			logo.onRequestPermissionsResult(shadowOf(logo).getLastRequestedPermission().requestCode, asked, results);
		}

		// The splash waits 1.5 s on a worker thread, then opens ActivityMain; the permission request comes first.
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started; next == null && (started = shadowOf(app).getNextStartedActivity()) != null; )
				if (started.getComponent() != null && ActivityMain.class.getName().equals(started.getComponent().getClassName()))
					next = started;
		}
		if (next == null)
			throw new AssertionError("the splash did not open ActivityMain");
		return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
	}
}
