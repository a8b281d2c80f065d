package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connect to a site's device and browse its live tags. */
@RunWith(RobolectricTestRunner.class)
public class CommSessionTest
{
	/**
	 * JUnit creates a new test instance per test method, so each test gets its own session.
	 */
	SiteSession session = new SiteSession();

	@After
	public void tearDown()
	{
		session.Stop();
	}

	@Test
	public void firstConnectDownloadsDbThenTagValuesMoveInRootAndLeafLists() throws Exception
	{
		session.Start();
		session.AddSite("Plant", CSiteManager.IP_KIND_STATIC, "127.0.0.1");
		ActivitySiteListTab tab = session.Connect("Plant");

		// The first connect downloads the site database into the folder named dbFileName.
		assertTrue(new File(GlobalApplication.DatabasePath(), ActivityMain.dbFileName + "/pj_configure.cdb-enc").isFile());
		assertNotNull(SiteSession.StartTab(tab, "Reservoir"));
		ActivityGroupListTab groups = SiteSession.StartTab(tab, "Pump Station");
		ActivityRootTagList roots = SiteSession.StartTab(groups, "Pumps");

		CTag level = roots.rootTags[1];
		// The tag starts as "0.0"; waiting for two changes in a row shows that polling repeats
		// rather than running once.
		assertTrue(SiteSession.RunUntil(() -> !level.GetStringValue().equals("0.0"), 5000));
		String first = level.GetStringValue();
		assertTrue(SiteSession.RunUntil(() -> !level.GetStringValue().equals(first), 5000));
		TextView shown = roots.getListAdapter().getView(1, null, roots.getListView()).findViewById(R.id.tv_analog_tag_value);
		// The list row shows the value followed by the tag's unit " m".
		assertEquals(level.GetStringValue() + " m", shown.getText().toString());

		// Tapping root 5 opens its leaf list, and the second leaf must also receive values.
		roots.getListView().performItemClick(null, 5, 5);
		Intent leafIntent = shadowOf(roots).getNextStartedActivity();
		assertEquals(ActivityLeafTagList.class.getName(), leafIntent.getComponent().getClassName());
		org.robolectric.Robolectric.buildActivity(ActivityLeafTagList.class, leafIntent).setup();
		CTag current = roots.rootTags[5].GetLeafTags()[1];
		assertTrue(SiteSession.RunUntil(() -> !current.GetStringValue().equals("0.0"), 5000));

		roots.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Going back and confirming ends the session, so the thread dies and the device reports no
		// open sessions.
		assertTrue(SiteSession.RunUntil(() -> !ActivityMain.commThread.isAlive() && session.device.Sessions() == 0, 5000));
	}

	@Test
	public void ddnsNameIsResolvedUnknownNameRefusedAndRecentIpUsedWhenDdnsIsDown() throws Exception
	{
		session.Start();
		session.StartDdns().names.put("plant1", "127.0.0.1");
		session.AddSite("Plant", CSiteManager.IP_KIND_DDNS, "plant1");
		session.AddSite("Ghost", CSiteManager.IP_KIND_DDNS, "ghost");
		session.Connect("Plant").finish();
		// Interrupting ends the first session, so the next tap starts a new one.
		ActivityMain.commThread.interrupt();
		SiteSession.RunUntil(() -> !ActivityMain.commThread.isAlive(), 5000);

		session.Tap("Ghost", SiteSession.PASSWORD);
		assertTrue(SiteSession.RunUntil(() -> SiteSession.IsLatestDialog(R.string.site_connect_error), 5000));

		// With DDNS down, connecting to Plant must still work through the address resolved
		// earlier.
		session.ddns.Stop();
		assertNotNull(session.Connect("Plant"));
	}

	@Test
	public void refusedLoginsAndDeviceDownShowTheirMessages() throws Exception
	{
		session.Start();
		session.AddSite("Plant", CSiteManager.IP_KIND_STATIC, "127.0.0.1");

		// A wrong password, a connection limit of 0, an unregistered phone and a stopped device
		// must each bring up their own message.
		Refused("9999", R.string.msg_connect_wrongpw);
		session.device.limit = 0;
		Refused(SiteSession.PASSWORD, R.string.msg_connect_max);
		session.device.phones.clear();
		Refused(SiteSession.PASSWORD, R.string.msg_connect_notreg);
		session.device.Stop();
		Refused(SiteSession.PASSWORD, R.string.connect_error);
		// No login got as far as a download, so no database folder exists.
		assertFalse(new File(GlobalApplication.DatabasePath(), ActivityMain.dbFileName).exists());
	}

	private void Refused(String password, int message)
	{
		session.Tap("Plant", password);
		assertTrue(RuntimeEnvironment.getApplication().getString(message),
				SiteSession.RunUntil(() -> SiteSession.IsLatestDialog(message) && !ActivityMain.commThread.isAlive(), 5000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void passwordOfKoreanLettersLogsIn() throws Exception
	{
		session.device.passwordHash = standin.DeviceStandIn.Md5("비밀번호");
		session.Start();
		session.AddSite("Plant", CSiteManager.IP_KIND_STATIC, "127.0.0.1");
		// The latest message is used as the failure text, to show why the login failed.
		assertNotNull(SiteSession.LatestMessage(), session.ConnectWith(() -> session.Tap("Plant", "비밀번호")));
	}

	@Test
	public void loginWithoutControlOpensNoOutput() throws Exception
	{
		session.device.controllable = false;
		session.Start();
		session.AddSite("Plant", CSiteManager.IP_KIND_STATIC, "127.0.0.1");
		ActivityRootTagList roots = SiteSession.StartTab(SiteSession.StartTab(session.Connect("Plant"), "Pump Station"), "Pumps");

		roots.getListView().performItemClick(null, 0, 0);
		// With control switched off, tapping a tag starts no output screen.
		assertNull(shadowOf(roots).getNextStartedActivity());
	}

	@Test
	public void deviceDroppingTheLinkBringsUpTheNetworkErrorNotice() throws Exception
	{
		session.Start();
		session.AddSite("Plant", CSiteManager.IP_KIND_STATIC, "127.0.0.1");
		ActivitySiteListTab tab = session.Connect("Plant");
		ActivityGroupListTab groups = SiteSession.StartTab(tab, "Pump Station");
		SiteSession.StartTab(groups, "Pumps");

		// Dropping the link during polling must open ActivityNetworkState with the network error
		// text and end the session thread.
		session.device.DropClients();
		Intent notice = session.WaitStarted(ActivityNetworkState.class);
		assertNotNull(notice);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), notice.getStringExtra("state"));
		assertNotEquals(null, ActivityMain.commThread);
		assertFalse(ActivityMain.commThread.isAlive());
	}
}
