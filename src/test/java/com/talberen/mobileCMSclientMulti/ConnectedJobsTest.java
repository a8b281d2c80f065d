package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Outputs, trend with CSV export, event log and alarm history, password change. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedJobsTest
{
	/**
	 * JUnit builds a new instance for each test, so every test gets its own session, started in
	 * setUp and stopped in tearDown.
	 */
	SiteSession session = new SiteSession();
	ActivitySiteListTab tab;
	ActivityRootTagList roots;

	@Before
	public void setUp() throws Exception
	{
		// Start comes first because AddSite and Connect both work on the running session.
		session.Start();
		session.AddSite("Plant", CSiteManager.IP_KIND_STATIC, "127.0.0.1");
		tab = session.Connect("Plant");
		// Each StartTab opens the named tab of the screen it is given, so this goes from the site
		// tab to "Pump Station" and then to "Pumps".
		roots = SiteSession.StartTab(SiteSession.StartTab(tab, "Pump Station"), "Pumps");
	}

	@After
	public void tearDown()
	{
		session.Stop();
	}

	@Test
	public void analogOutputOfALeafIsWrittenAndShownAndARefusedOutputFails() throws Exception
	{
		roots.getListView().performItemClick(null, 5, 5);
		// The leaf list is built from the intent the root list fired on the click, since
		// Robolectric does not start it on its own.
		ActivityLeafTagList leaves = Robolectric.buildActivity(ActivityLeafTagList.class, shadowOf(roots).getNextStartedActivity()).setup().get();
		// Leaf 2 of root 5 is polled until its first reading of 1000.00 arrives, so the output
		// screen opens on a known value.
		CTag speed = roots.rootTags[5].GetLeafTags()[2];
		assertTrue(SiteSession.RunUntil(() -> speed.GetStringValue().equals("1000.00"), 5000));

		leaves.getListView().performItemClick(null, 3, 3);
		ActivityOutput output = Robolectric.buildActivity(ActivityOutput.class, shadowOf(leaves).getNextStartedActivity()).setup().get();
		((EditText) output.findViewById(R.id.et_analog_out_val)).setText("1500");
		output.findViewById(R.id.bt_analog_out).performClick();
		// Yes confirms the write in the dialog that the send button raises.
		Yes();
		assertTrue(SiteSession.RunUntil(output::isFinishing, 5000));
		assertEquals(3000, Tag("Pump 2 Speed").ad, 0);
		assertTrue(SiteSession.RunUntil(() -> speed.GetStringValue().equals("1500.00"), 5000));
		TextView rate = leaves.getListAdapter().getView(3, null, leaves.getListView()).findViewById(R.id.tv_analog_rate_value);
		// The rate comes from a freshly built row view: 1500 shows as 75% here and 1000 as 50% in
		// the next test, which fits a full scale of 2000.
		assertEquals("75%", rate.getText().toString());

		Tag("Pump 1").out = false;
		roots.getListView().performItemClick(null, 0, 0);
		output = Robolectric.buildActivity(ActivityOutput.class, shadowOf(roots).getNextStartedActivity()).setup().get();
		output.findViewById(R.id.iv_latch_output).performClick();
		// Idle runs the work the click posted, so the confirm dialog exists before Yes presses it.
		SiteSession.Idle();
		Yes();
		String fail = output.getString(R.string.msg_fail);
		// A refusal shows as a toast that starts with msg_fail, and the screen stays open, unlike
		// after a successful write.
		assertTrue(SiteSession.RunUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(fail), 5000));
		assertFalse(output.isFinishing());
		assertEquals(1, CThreadComm.curViewActivity);
	}

	@Test
	@Config(qualifiers = "de")
	public void analogValuesOfAPhoneSetToGermanReadBackAndAnEmptyValueIsRefused() throws Exception
	{
		// The long-click goes through the list's own trend listener to open ActivityShowTrend for
		// root row 2.
		roots.showTrendClickListener.onItemLongClick(roots.getListView(), null, 2, 2);
		ActivityShowTrend trend = Robolectric.buildActivity(ActivityShowTrend.class, shadowOf(roots).getNextStartedActivity()).setup().get();
		LinearLayout chart = trend.findViewById(R.id.ll_trend_view);
		// The chart is added to ll_trend_view only once trend data has come in, so the wait is for
		// its single child.
		assertTrue(SiteSession.RunUntil(() -> chart.getChildCount() == 1, 5000));

		roots.getListView().performItemClick(null, 5, 5);
		ActivityLeafTagList leaves = Robolectric.buildActivity(ActivityLeafTagList.class, shadowOf(roots).getNextStartedActivity()).setup().get();
		CTag speed = roots.rootTags[5].GetLeafTags()[2];
		assertTrue(SiteSession.RunUntil(() -> speed.GetStringValue().equals("1000.00"), 5000));
		TextView rate = leaves.getListAdapter().getView(3, null, leaves.getListView()).findViewById(R.id.tv_analog_rate_value);
		assertEquals("50%", rate.getText().toString());

		leaves.getListView().performItemClick(null, 3, 3);
		ActivityOutput output = Robolectric.buildActivity(ActivityOutput.class, shadowOf(leaves).getNextStartedActivity()).setup().get();
		EditText value = output.findViewById(R.id.et_analog_out_val);
		// With the field empty, the send button raises the msg_outrangeover dialog instead of a
		// confirm.
		value.setText("");
		output.findViewById(R.id.bt_analog_out).performClick();
		assertTrue(SiteSession.IsLatestDialog(R.string.msg_outrangeover));
		SeekBar slider = output.findViewById(R.id.sb_analog_output);
		// Slider progress 75 fills the field with 1500.00, with a dot even under the de qualifier;
		// sending it writes raw 3000, as in the first test.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 75, true);
		assertEquals("1500.00", value.getText().toString());
		output.findViewById(R.id.bt_analog_out).performClick();
		Yes();
		assertTrue(SiteSession.RunUntil(output::isFinishing, 5000));
		assertEquals(3000, Tag("Pump 2 Speed").ad, 0);
	}

	@Test
	public void trendIsDrawnAndExportedAsOneTimeAndOneValuePerLine() throws Exception
	{
		roots.showTrendClickListener.onItemLongClick(roots.getListView(), null, 2, 2);
		ActivityShowTrend trend = Robolectric.buildActivity(ActivityShowTrend.class, shadowOf(roots).getNextStartedActivity()).setup().get();
		LinearLayout chart = trend.findViewById(R.id.ll_trend_view);
		assertTrue(SiteSession.RunUntil(() -> chart.getChildCount() == 1, 5000));
		// trendDatas holds two entries per sample, so half its length is the sample count, and at
		// least 60 samples must be present before export.
		int samples = ActivityShowTrend.trendDatas.length / 2;
		assertTrue(samples >= 60);

		// Menu item 1 writes "Flow Total.csv" into SharePath and then fires a share chooser.
		trend.ItemCallback(new RoboMenuItem(1));
		List<String> lines = Files.readAllLines(new File(GlobalApplication.SharePath(), "Flow Total.csv").toPath());
		assertEquals(samples, lines.size());
		// Each line is one sample: a date and a time to the minute, a comma, and a value with
		// exactly three decimals; the line itself is the failure message.
		for (String line : lines)
			assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d,\\d+\\.\\d{3}"));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(trend).getNextStartedActivity().getAction());
	}

	@Test
	public void eventLogAndAlarmHistoryComeFromTheDevice() throws Exception
	{
		ActivityGroupListTab events = SiteSession.StartTab(tab, "EVENT");
		ActivityEventLogView log = SiteSession.StartTab(events, "LOG");
		// The log screen sets its adapter only after the device answers, so the wait is on the
		// adapter.
		assertTrue(SiteSession.RunUntil(() -> log.getListAdapter() != null, 5000));
		ListAdapter rows = log.getListAdapter();
		assertEquals(session.device.log.size(), rows.getCount());
		List<String> actions = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			actions.add(((TextView) rows.getView(i, null, null).findViewById(R.id.tv_action)).getText().toString());
		// The connect-success, new-database and disconnect entries must all appear, in any order;
		// on failure the collected actions are printed.
		assertTrue(actions.toString(), actions.containsAll(Arrays.asList(log.getString(R.string.log_connsucc),
				log.getString(R.string.log_newdb), log.getString(R.string.log_disconnect))));

		ActivityEventAlarmView alarms = SiteSession.StartTab(events, "ALARM");
		assertTrue(alarms.getListAdapter().getCount() > 0);
		assertTrue(alarms.getListAdapter().getCount() <= session.device.alarms.size());
	}

	@Test
	public void changedPasswordIsNeededForTheNextConnect() throws Exception
	{
		// the tag list has been polled once, so the thread knows the mode to go back to
		CTag speed = roots.rootTags[5].GetLeafTags()[2];
		assertTrue(SiteSession.RunUntil(() -> speed.GetStringValue().equals("1000.00"), 5000));
		// Menu item 1 of the site tab opens the password dialog; both fields are given the same
		// new value.
		tab.onOptionsItemSelected(new RoboMenuItem(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_new_pw)).setText("5678");
		((EditText) dialog.findViewById(R.id.et_new_pw_repeat)).setText("5678");
		dialog.findViewById(R.id.bt_connect).performClick();
		assertTrue(SiteSession.RunUntil(() -> tab.getString(R.string.msg_succ).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// curViewActivity is 1 again once the change has succeeded.
		assertEquals(1, CThreadComm.curViewActivity);

		// Interrupting commThread ends the link, and waiting for the thread to die ensures the
		// next Tap opens a new one.
		ActivityMain.commThread.interrupt();
		assertTrue(SiteSession.RunUntil(() -> !ActivityMain.commThread.isAlive(), 5000));
		session.Tap("Plant", SiteSession.PASSWORD);
		// Tapping with the old SiteSession.PASSWORD now gets the wrong-password dialog, which
		// shows the device kept 5678.
		assertTrue(SiteSession.RunUntil(() -> SiteSession.IsLatestDialog(R.string.msg_connect_wrongpw), 5000));
	}

	private void Yes()
	{
		// Presses the positive button of the dialog shown last; Idle then lets the click's posted
		// work run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SiteSession.Idle();
	}

	private DeviceStandIn.Tag Tag(String name)
	{
		for (DeviceStandIn.Tag t : session.device.tags)
			if (t.name.equals(name)) return t;
		throw new AssertionError(name);
	}
}
