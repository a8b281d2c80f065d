/*
 * Tests the CCTV settings screens. The first test goes from a site's settings to the list of 16
 * camera groups, edits group 3, and checks both the refreshed list and the CCameraInfomation
 * stored through the static site manager. The second test connects a CameraStandIn through
 * VideoHost, opens the CCTV tab and checks that a pause and resume while the caution dialog is
 * open leave a single caution.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraGroupTest
{
	@Test
	public void editedGroupIsStoredAndListed() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The activities read the static siteManager, so a fresh one is set before the site is
		// added.
		ActivityMain.siteManager = new CSiteManager();
		ActivityMain.siteManager.AddNewSite("Plant", "", 0);

		// The site's settings: CCTV ticked, then "CCTV modify" opens the list of the 16 groups.
		Intent edit = new Intent(app, ActivitySiteModify.class).putExtra("siteName", "Plant");
		ActivitySiteModify site = Robolectric.buildActivity(ActivitySiteModify.class, edit).setup().get();
		((CheckBox) site.findViewById(R.id.cb_cctv_enable)).setChecked(true);
		site.findViewById(R.id.bt_cctv_modify).performClick();
		ActivityController<ActivityCameraInfoMain> list = Robolectric.buildActivity(ActivityCameraInfoMain.class,
				shadowOf(site).getNextStartedActivity()).setup();
		ListView groups = list.get().getListView();
		// All 16 groups are listed, and groups not yet set up show as "Disuse".
		assertEquals(16, groups.getCount());
		assertEquals("Disuse", groups.getItemAtPosition(3));

		shadowOf(groups).performItemClick(3);
		ActivityCameraGroup group = Robolectric.buildActivity(ActivityCameraGroup.class,
				shadowOf(list.get()).getNextStartedActivity()).setup().get();
		((CheckBox) group.findViewById(R.id.cb_video_group_enable)).setChecked(true);
		((EditText) group.findViewById(R.id.et_camera_group_name)).setText("Gate");
		((Spinner) group.findViewById(R.id.spin_device_kind)).setSelection(1);
		((Spinner) group.findViewById(R.id.spin_ipkind)).setSelection(2);
		((EditText) group.findViewById(R.id.et_ddns_name)).setText("127.0.0.1");
		((EditText) group.findViewById(R.id.et_video_pw)).setText("gatepw");
		((Spinner) group.findViewById(R.id.spin_video2ch)).setSelection(0);
		((EditText) group.findViewById(R.id.et_video_ch1_port)).setText("8554");
		((CheckBox) group.findViewById(R.id.cb_video_ch3_ptz)).setChecked(false);
		group.findViewById(R.id.bt_ok).performClick();
		assertTrue(group.isFinishing());

		// Pause and resume make the list reload from storage; the same ListView is then checked
		// for the new name.
		list.pause().resume();
		assertEquals("Gate", groups.getAdapter().getItem(3));
		CCameraInfomation stored = ActivityMain.siteManager.GetCameraGroupInfo(ActivityMain.siteManager.GetCameraTableName("Plant"), 3);
		assertEquals(1, stored.GetEnableFlag());
		// Spinner index 1 for the device kind is stored as server kind 1, and index 2 for the IP
		// kind as IP kind 2.
		assertEquals(1, stored.GetServerKind());
		assertEquals(2, stored.GetIpKind());
		assertEquals("127.0.0.1", stored.GetIpAddress());
		assertEquals("gatepw", stored.GetPasswd());
		assertEquals(0, stored.GetViewCh(1));
		assertEquals(8554, stored.GetVideoPortNum(0));
		// Channel 1 keeps port 80, while channel 3, with PTZ unticked, stores 0.
		assertEquals(80, stored.GetPtzPort(0));
		assertEquals(0, stored.GetPtzPort(2));
	}

	@Test
	public void cautionOpenWhileTheScreenResumesIsNotShownTwice() throws Exception
	{
		CameraStandIn camera = new CameraStandIn(ActivityCameraGroup.CCTV_DEVICE_ICS_V400, "abcd");
		camera.Start(0, 0);
		try
		{
			VideoHost.ConnectedSite(ActivityCameraGroup.CCTV_DEVICE_ICS_V400, "abcd", camera);
			ActivityController<ActivityCameraGroupTab> cctv = VideoHost.StartTab(VideoHost.SiteScreen(), "CCTV", ActivityCameraGroupTab.class).setup();
			// The screen goes off and on while the caution is open: still one caution, so one OK adds the tabs.
			cctv.pause().resume();
			// Counts the showing dialogs that contain the never-ask checkbox, which marks the
			// caution.
			int cautions = 0;
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(R.id.cb_never_ask) != null) cautions++;
			assertEquals(1, cautions);
		}
		finally
		{
			camera.Stop();
		}
	}
}
