/*
 * Tests the site list on ActivityMain under Robolectric: adding a site through the name dialog,
 * editing it in ActivitySiteModify, refusing a rename to a name already in use, deleting a site,
 * and leaving the app with two presses of back. The tests seed sites through a fresh CSiteManager
 * before starting ActivityMain, and afterwards read the changes back through that same instance,
 * so the site storage is shared rather than per instance. Robolectric does not launch started
 * activities, so each test takes the recorded intent and builds the next screen from it. After
 * each click, the main looper is idled so that posted work has run.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import standin.AlarmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add, modify, delete a site from ActivityMain, and leave the app. */
@RunWith(RobolectricTestRunner.class)
public class SiteListTest
{
	private AlarmServer alarmServer;

	@After
	public void StopServer() throws Exception
	{
		// Stays null in every test that never starts the alarm server.
		if (alarmServer != null)
			alarmServer.Stop();
	}

	/**
	 * Resolves a string resource against the Robolectric application, so assertions compare with
	 * exactly the text the app shows.
	 */
	private static String Text(int res)
	{
		return RuntimeEnvironment.getApplication().getString(res);
	}

	/**
	 * Typing alone saves nothing; the OK click goes through SitesHost.Click, which idles the
	 * looper, so the toast or the dismissal has already happened when this returns.
	 */
	private static void TypeSiteName(AlertDialog dialog, String name)
	{
		((EditText) dialog.findViewById(R.id.et_name)).setText(name);
		SitesHost.Click(dialog.findViewById(R.id.bt_ok));
	}

	@Test
	public void addSiteRefusesEmptyAndTakenNamesThenOpensItsSettings()
	{
		// ActivityMain starts here with no sites.
		ActivityMain main = SitesHost.StartMain().get();

		SitesHost.Click(main.findViewById(R.id.bt_add_site));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// An empty name is refused with the msg_inputname toast, and the dialog stays open for
		// another try.
		TypeSiteName(dialog, "");
		assertEquals(Text(R.string.msg_inputname), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// A valid name closes the dialog and adds exactly one row holding one button, then opens
		// ActivitySiteModify with forAddNew set to true.
		TypeSiteName(dialog, "Plant 1");
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList(Collections.singletonList("Plant 1")), SitesHost.Rows(main));
		Intent modify = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivitySiteModify.class.getName(), modify.getComponent().getClassName());
		assertEquals("Plant 1", modify.getStringExtra("siteName"));
		assertTrue(modify.getBooleanExtra("forAddNew", false));

		// Reusing a name shows msg_samename and leaves the list at one row.
		SitesHost.Click(main.findViewById(R.id.bt_add_site));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TypeSiteName(dialog, "Plant 1");
		assertEquals(Text(R.string.msg_samename), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(1, SitesHost.Rows(main).size());
	}

	/**
	 * On a long click, the negative button is the edit choice; the delete test uses the positive
	 * one. The forAddNew extra set to false is what tells the screen it is editing, not adding.
	 */
	private static ActivitySiteModify OpenModify(ActivityMain main, String site)
	{
		SitesHost.SiteButton(main, site).performLongClick();
		SitesHost.ClickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("forAddNew", true));
		return Robolectric.buildActivity(ActivitySiteModify.class, intent).setup().get();
	}

	@Test
	public void modifySiteKeepsFieldsAndMovesCamerasAndDbFileWithTheName() throws Exception
	{
		// Group 2, named Gate, is seeded so the test can check that the camera group follows the
		// site to its new camera table.
		CSiteManager sites = new CSiteManager();
		sites.AddNewSite("Plant", "plant", 0);
		CCameraInfomation gate = new CCameraInfomation();
		gate.SetIndex(2);
		gate.SetEnableFlag(true);
		gate.SetGroupName("Gate");
		sites.SetCameraGroupInfo(sites.GetCameraTableName("Plant"), gate);
		// Database files are named _<site>_cctv.db. After the rename to "Plant 2", the test
		// expects _Plant_2_cctv.db, with the space turned into an underscore.
		File dbFile = new File(GlobalApplication.AppRootPath(), "siteDatabases/_Plant_cctv.db");
		ActivityController<ActivityMain> mainControl = SitesHost.StartMain();
		ActivityMain main = mainControl.get();
		// The file is created only after StartMain because StartMain makes the app directories
		// through CheckDirectoryOrCreate.
		assertTrue(dbFile.createNewFile());

		ActivitySiteModify modify = OpenModify(main, "Plant");
		((EditText) modify.findViewById(R.id.et_site_name)).setText("Plant 2");
		((EditText) modify.findViewById(R.id.et_ddns_name)).setText("10.0.0.7");
		((EditText) modify.findViewById(R.id.et_port_num)).setText("4000");
		((Spinner) modify.findViewById(R.id.spin_ipkind)).setSelection(2);
		((CheckBox) modify.findViewById(R.id.cb_alarm_enable)).setChecked(false);
		((CheckBox) modify.findViewById(R.id.cb_cctv_enable)).setChecked(true);
		((Spinner) modify.findViewById(R.id.spin_vpnkind)).setSelection(1);
		((EditText) modify.findViewById(R.id.et_vpn_address)).setText("10.0.0.8");
		((EditText) modify.findViewById(R.id.et_vpn_id)).setText("operator");
		// OK saves every field and finishes the screen.
		SitesHost.Click(modify.findViewById(R.id.bt_ok));

		assertTrue(modify.isFinishing());
		// Spinner position 2 is stored as DDNS kind 2, the text "4000" as port 4000, and the
		// unchecked alarm box as flag 0.
		assertEquals("10.0.0.7", sites.GetDdnsName("Plant 2"));
		assertEquals(2, sites.GetDdnsKind("Plant 2"));
		assertEquals(4000, sites.GetDefaultPort("Plant 2"));
		assertEquals(0, sites.GetAlarmFlag("Plant 2"));
		assertTrue(sites.GetCCTVFlag("Plant 2"));
		CVpnConnectionInfo vpn = sites.GetVpnConnectionInfo("Plant 2");
		// VPN spinner position 1 is stored as Enable 1.
		assertEquals(1, vpn.Enable);
		assertEquals("10.0.0.8", vpn.Address);
		assertEquals("operator", vpn.ConnectId);
		// The group is looked up under the table of the new name.
		assertEquals("Gate", sites.GetCameraGroupInfo(sites.GetCameraTableName("Plant 2"), 2).GetGroupName());
		// The old database file must be gone.
		assertFalse(dbFile.exists());
		assertTrue(new File(GlobalApplication.AppRootPath(), "siteDatabases/_Plant_2_cctv.db").exists());

		// The list is rebuilt only on resume; idling runs the refresh that resume posts.
		mainControl.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(Collections.singletonList("Plant 2")), SitesHost.Rows(main));
	}

	@Test
	public void renameToTheNameOfTheSiteWithIdZeroIsRefused()
	{
		// The test relies on SortId leaving Plant with id 0.
		CSiteManager sites = new CSiteManager();
		sites.AddNewSite("Plant", "plant", 0);
		sites.AddNewSite("Well", "well", 0);
		sites.SortId();
		ActivityMain main = SitesHost.StartMain().get();

		ActivitySiteModify modify = OpenModify(main, "Well");
		((EditText) modify.findViewById(R.id.et_site_name)).setText("Plant");
		SitesHost.Click(modify.findViewById(R.id.bt_ok));

		// A refused rename keeps the screen open, shows "Plant " followed by msg_nameexist, and
		// changes neither name.
		assertFalse(modify.isFinishing());
		assertEquals("Plant " + Text(R.string.msg_nameexist),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(Arrays.asList("Plant", "Well"), Arrays.asList(sites.GetAllSiteName()));
	}

	@Test
	public void deleteSiteRemovesItsDbFileAndSendsTheAlarmSitesAgain() throws Exception
	{
		// The delete sends the remaining alarm sites to this server.
		alarmServer = new AlarmServer();
		alarmServer.Start(AlarmServer.PORT);
		CSiteManager sites = new CSiteManager();
		sites.AddNewSite("Plant", "plant", 0);
		sites.AddNewSite("Well", "well", 0);
		ActivityMain main = SitesHost.StartMain().get();
		File dbFile = new File(GlobalApplication.AppRootPath(), "siteDatabases/_Plant_cctv.db");
		assertTrue(dbFile.createNewFile());

		// The first positive click picks delete and the second confirms it.
		SitesHost.SiteButton(main, "Plant").performLongClick();
		SitesHost.ClickDialogButton(DialogInterface.BUTTON_POSITIVE);
		SitesHost.ClickDialogButton(DialogInterface.BUTTON_POSITIVE);

		// The deletion finishes on another thread, so the test polls for up to 5 s until one row
		// is left.
		assertTrue(SitesHost.WaitFor(() -> SitesHost.Rows(main).size() == 1));
		assertEquals(Arrays.asList(Collections.singletonList("Well")), SitesHost.Rows(main));
		assertFalse(sites.IsSite("Plant"));
		assertFalse(dbFile.exists());
		// The alarm server keys sites by this phone hash. The remaining entry is Well's second
		// AddNewSite argument, "well", not its display name.
		String phone = GlobalApplication.GetDeviceInfoHash();
		assertTrue(SitesHost.WaitFor(() -> alarmServer.GetSites(phone).equals(Collections.singletonList("well"))));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves()
	{
		ActivityMain main = SitesHost.StartMain().get();

		// The first back shows msg_exit without finishing; the second comes at once, well inside
		// the two-second window, so the activity finishes.
		main.onBackPressed();
		assertEquals(Text(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
