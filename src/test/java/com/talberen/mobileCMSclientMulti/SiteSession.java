package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.DdnsStandIn;
import standin.DeviceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a device stand-in (and, on demand, the DDNS stand-in) and a site in ActivityMain
 * that is connected as a user does it: tap the site button, type the password.
 * Usage: new SiteSession(), change session.device's settings, Start(), AddSite(...), Connect(...);
 * Stop() in an @After.
 */
public class SiteSession
{
	public static final String PASSWORD = "1234";

	public final DeviceStandIn device = new DeviceStandIn();
	public DdnsStandIn ddns;
	public ActivityMain main;

	/** Opens ActivityMain through the launcher, registers this phone at the device and starts it on a free port. */
	public ActivityMain Start() throws Exception
	{
		main = AppHost.LaunchToMain(RuntimeEnvironment.getApplication());
		device.phones.add(GlobalApplication.GetDeviceInfoHash());
		device.Start(0);
		return main;
	}

	/** The DDNS stand-in on 127.0.0.1:2780; waits while another test run holds the port. */
	public DdnsStandIn StartDdns() throws Exception
	{
		for (int i = 0; ; i++)
		{
			try
			{
				ddns = new DdnsStandIn();
				ddns.Start(DdnsStandIn.PORT);
				return ddns;
			}
			catch (java.net.BindException e)
			{
				if (i == 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	public void Stop()
	{
		if (ActivityMain.commThread != null) ActivityMain.commThread.interrupt();
		device.Stop();
		if (ddns != null) ddns.Stop();
	}

	/** A site of the given kind (CSiteManager.IP_KIND_*) at the device's port, shown in the list. */
	public void AddSite(String name, int kind, String ddnsName)
	{
		ActivityMain.siteManager.AddNewSite(name, ddnsName, kind, device.port, 0);
		main.refreshSiteList.sendEmptyMessage(0);
		Idle();
	}

	/** Taps the site's button and types the password into the dialog. */
	public void Tap(String name, String password)
	{
		ViewGroup list = main.findViewById(R.id.ll_site_list);
		Find(list, name).performClick();
		Idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_pw)).setText(password);
		dialog.findViewById(R.id.bt_connect).performClick();
		Idle();
	}

	/** Taps the site with the password and returns the ActivitySiteListTab it opens. */
	public ActivitySiteListTab Connect(String name) throws Exception
	{
		Intent next = ConnectWith(() -> Tap(name, PASSWORD));
		if (next == null) throw new AssertionError("no site list; last dialog: " + LatestMessage());
		return Robolectric.buildActivity(ActivitySiteListTab.class, next).setup().get();
	}

	public interface UserAction
	{
		void Run() throws Exception;
	}

	/**
	 * Does the user's connect action and returns the intent of the ActivitySiteListTab it opens, or
	 * null. A first connect downloads the DB (the success dialog is closed and the action done again).
	 */
	public Intent ConnectWith(UserAction connect) throws Exception
	{
		connect.Run();
		Intent next = WaitStarted(ActivitySiteListTab.class);
		if (next == null && IsLatestDialog(R.string.get_db_success))
		{
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			RunUntil(() -> !ActivityMain.commThread.isAlive(), 15000);
			connect.Run();
			next = WaitStarted(ActivitySiteListTab.class);
		}
		return next;
	}

	/**
	 * Starts the content of the host's tab with that tag, as the TabHost would (it does not under
	 * Robolectric), with the host as its parent.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T StartTab(TabActivity host, String tag) throws Exception
	{
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(tag);
		if (spec == null) throw new AssertionError("no tab " + tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		shadowOf(c.get()).setParent(host);
		return c.setup().get();
	}

	/** The intent of the next activity of that class that the app starts, within 15 s. */
	public Intent WaitStarted(Class<?> cls)
	{
		Intent[] found = new Intent[1];
		RunUntil(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			return found[0] != null || IsLatestDialog(R.string.get_db_success) || ErrorShown();
		}, 15000);
		return found[0];
	}

	/** Runs the main looper while the worker threads work, until the condition holds. */
	public static boolean RunUntil(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end)
		{
			Idle();
			if (condition.getAsBoolean()) return true;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return false;
	}

	public static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean IsLatestDialog(int stringId)
	{
		return RuntimeEnvironment.getApplication().getString(stringId).equals(LatestMessage());
	}

	/** The message of the latest alert dialog while it shows, else "". */
	public static String LatestMessage()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing() || shadowOf(d).getMessage() == null) return "";
		return shadowOf(d).getMessage().toString();
	}

	private static boolean ErrorShown()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.findViewById(R.id.et_pw) == null
				&& LatestMessage().length() > 0;
	}

	/** The view showing that text under the root. */
	public static View Find(View root, String text)
	{
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View v = Find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}
}
