package com.talberen.mobileCMSclientMulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

import standin.AlarmServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private Application app;
	private SharedPreferences sp;
	private AlarmServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		server = new AlarmServer();
		server.Start(AlarmServer.PORT);
	}

	@After
	public void tearDown() throws Exception {
		server.Stop();
	}

	// Starts the app and waits until its token stands at the alarm server; returns the phone hash.
	private String StartAndRegister() throws Exception {
		AppHost.LaunchToMain(app);
		String hash = GlobalApplication.GetDeviceInfoHash();
		// Waits up to 200 passes of 20 ms, idling the main looper each time so callbacks posted to
		// it run; a timeout is caught by the caller's assertions, not here.
		for (int i = 0; i < 200 && (server.GetToken(hash).isEmpty() || !sp.getBoolean("alarm_push_enable", false)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return hash;
	}

	// Pushes an alarm and opens the pop-up it starts.
	private AlertDialog PushAndShow(String hash, int code, String msg) throws Exception {
		assertTrue(server.Push(hash, code, msg));
		shadowOf(Looper.getMainLooper()).idle();
		Intent popup = shadowOf(app).getNextStartedActivity();
		// Skips the other activities the app started, such as ActivityMain, until it reaches the
		// pop-up.
		while (!popup.getComponent().getClassName().equals(ActivityAlarmNoti.class.getName()))
			popup = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(ActivityAlarmNoti.class, popup).setup();
		// The pop-up shows the alarm in an AlertDialog, and the tests read its views.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void startRegistersTokenWithAlarmServer() throws Exception {
		String hash = StartAndRegister();
		assertTrue(sp.getString("alarm_token", "").length() > 0);
		assertEquals(sp.getString("alarm_token", ""), server.GetToken(hash));
		assertTrue(sp.getBoolean("alarm_push_enable", false));
	}

	@Test
	public void laterStartsSendAlarmSitesAndUnregisterOnceNotificationsAreOff() throws Exception {
		String hash = StartAndRegister();
		new CSiteManager().AddNewSite("Plant", "plant", 0);
		// A second start sends the stored site list, and the server is expected to hold the single
		// entry "plant".
		AppHost.LaunchToMain(app);
		for (int i = 0; i < 200 && server.GetSites(hash).isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(Collections.singletonList("plant"), server.GetSites(hash));

		// With notifications turned off, a third start must clear the token at the server and set
		// alarm_push_enable to false.
		shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		AppHost.LaunchToMain(app);
		for (int i = 0; i < 200 && sp.getBoolean("alarm_push_enable", false); i++)
			Thread.sleep(20);
		assertFalse(sp.getBoolean("alarm_push_enable", false));
		assertEquals("", server.GetToken(hash));
	}

	@Test
	public void siteListRunnableSendsFromWorkerThreadWithSpinnerOnLayout() throws Exception {
		ActivityMain main = AppHost.LaunchToMain(app);
		new CSiteManager().AddNewSite("Plant", "plant", 0);
		// The runnable puts a spinner into this layout, and the test expects it to be hidden once
		// the list has been sent.
		RelativeLayout layout = new RelativeLayout(main);
		((ViewGroup) main.findViewById(android.R.id.content)).addView(layout);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The sender runs and is joined on its own thread; hiding the spinner goes through the
		// main looper, hence the idle before the check.
		Thread sender = new Thread(new GlobalApplication.SendAlarmSiteListRunnable(layout));
		sender.start();
		sender.join();
		String hash = GlobalApplication.GetDeviceInfoHash();
		for (int i = 0; i < 200 && server.GetSites(hash).isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(Collections.singletonList("plant"), server.GetSites(hash));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
	}

	@Test
	public void pushedAlarmShowsPopupThenStandsInAlarmList() throws Exception {
		AlertDialog dialog = PushAndShow(StartAndRegister(), 1, "Door open");
		assertEquals("Door open", ((TextView) dialog.findViewById(R.id.tv_alarm_normal_msg)).getText().toString());
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).size());

		dialog.findViewById(R.id.bt_ok).performClick();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityAlarmListView.class.getName(), list.getComponent().getClassName());
		ExpandableListAdapter adapter = Robolectric.buildActivity(ActivityAlarmListView.class, list).setup().get().getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		// A list row holds the alarm code as a string, followed by the message.
		String[] row = (String[]) adapter.getChild(0, 0);
		assertEquals("1", row[0]);
		assertEquals("Door open", row[1]);
	}

	@Test
	public void unreadableDayLeavesAlarmListAsItWas() throws Exception {
		PushAndShow(StartAndRegister(), 1, "Door open").findViewById(R.id.bt_ok).performClick();
		ActivityController<ActivityAlarmListView> list = Robolectric.buildActivity(ActivityAlarmListView.class, shadowOf(app).getNextStartedActivity()).setup();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(GlobalApplication.AlarmDatabaseFile(), null);
		// Adds a date row that the list cannot read; after pause and resume, the earlier day and
		// its alarm must still be shown.
		db.execSQL("INSERT INTO dateList(dates) VALUES('_2024')");
		db.close();

		list.pause().resume();
		ExpandableListAdapter adapter = list.get().getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals("Door open", ((String[]) adapter.getChild(0, 0))[1]);
		// A list activity started without the pop-up's intent is expected to have no adapter.
		assertNull(Robolectric.buildActivity(ActivityAlarmListView.class).setup().get().getExpandableListAdapter());
	}

	@Test
	public void rsdAlarmShowsMakerModelAndNote() throws Exception {
		// The text before the first bracket and each bracketed part go to the message, maker,
		// model and note views; the trailing "!" appears in none of them.
		AlertDialog dialog = PushAndShow(StartAndRegister(), 3, "Smoke[Acme][X-100][Room 2]!");
		assertEquals("Smoke", ((TextView) dialog.findViewById(R.id.tv_alarm_rsd_msg)).getText().toString());
		assertEquals("Acme", ((TextView) dialog.findViewById(R.id.tv_alarm_rsd_maker)).getText().toString());
		assertEquals("X-100", ((TextView) dialog.findViewById(R.id.tv_alarm_rsd_model)).getText().toString());
		assertEquals("Room 2", ((TextView) dialog.findViewById(R.id.tv_alarm_rsd_note)).getText().toString());
	}
}
