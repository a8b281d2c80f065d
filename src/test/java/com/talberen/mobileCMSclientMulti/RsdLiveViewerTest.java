/*
 * Walks one live-viewer site from start to finish. A SiteSession runs a device of
 * TYPE_LIVE_VIEWER, and the test adds and connects a site to it, then opens that site's STATUS and
 * CAM tabs. It checks that the device's areas and light state reach
 * CRemoteDiagnosis.DiagnosisInfo, and that an image buffer arrives in CThreadComm. It also checks
 * that the light and recalibration commands reach the device, and that a refresh keeps the zoom
 * box and buttons. The traffic runs on other threads, so most checks poll with
 * SiteSession.RunUntil for up to 5000 ms.
 */
package com.talberen.mobileCMSclientMulti;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device of type 100, the RSD live viewer. */
@RunWith(RobolectricTestRunner.class)
public class RsdLiveViewerTest
{
	SiteSession session = new SiteSession();

	@After
	public void tearDown()
	{
		session.Stop();
	}

	@Test
	public void sitesShowAreasStatusesAndImageAndLightCommandComesBackInStatus() throws Exception
	{
		// The type is set before Start so the device runs as a live viewer from the beginning.
		session.device.deviceType = DeviceStandIn.TYPE_LIVE_VIEWER;
		session.Start();
		session.AddSite("Viewer", CSiteManager.IP_KIND_STATIC, "127.0.0.1");
		ActivitySiteListTab tab = session.Connect("Viewer");
		// Each RSD site gets a tab tagged RLV_ plus its name, and the second site's tab exists
		// alongside the first.
		assertNotNull(shadowOf(tab.getTabHost()).getSpecByTag("RLV_Line B"));
		ActivityRsdLiveViewerTab site = SiteSession.StartTab(tab, "RLV_Line A");
		DeviceStandIn.RsdSite device = session.device.rsdSites.get(0);
		CRemoteDiagnosis.DiagnosisInfo info = ActivityRsdLiveViewerTab.siteList.get(0);

		ActivityRsdLiveViewerStat stat = SiteSession.StartTab(site, "STATUS");
		// The area list is read only after GetConnectedStatus() reaches 2.
		assertTrue(SiteSession.RunUntil(() -> info.GetConnectedStatus() == 2, 5000));
		ExpandableListAdapter areas = stat.getExpandableListAdapter();
		assertEquals(device.areas.length, areas.getGroupCount());
		assertEquals("Smoke", info.GetArea(1).GetDescription());
		// Before the light command, the info shows a light output in use but switched off.
		assertTrue(!info.LightTurnOn && info.UseLightDo);

		ActivityRsdLiveViewerCam cam = SiteSession.StartTab(site, "CAM");
		FrameLayout zoom = cam.findViewById(R.id.fl_rsd_zoom_layout);
		assertTrue(SiteSession.RunUntil(() -> zoom.getChildCount() >= 2, 5000));
		byte[] image = CThreadComm.rsdLiveViewerImageDataBuf;
		// The image is 160 by 120 pixels at three bytes each, which is 57600 bytes, and its first
		// byte is 255.
		assertEquals(160 * 120 * 3, image.length);
		assertEquals((byte) 255, image[0]);

		// Clicking the second-last child of the zoom layout must set the device's light flag.
		zoom.getChildAt(zoom.getChildCount() - 2).performClick();
		assertTrue(SiteSession.RunUntil(() -> device.light, 5000));
		// Item 24 must cause exactly one recalibration on the device.
		tab.onOptionsItemSelected(new RoboMenuItem(24));
		assertTrue(SiteSession.RunUntil(() -> device.recalibrations == 1, 5000));

		// The zoom box the user moved and the lamp buttons stay through a refresh of the image.
		cam.findViewById(R.id.sv_diagnosis_total).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The box is copied, so the later comparison is against the box as it was, not against a
		// live reference.
		Rect box = new Rect(cam.expandArea);
		int buttons = zoom.getChildCount();
		tab.onOptionsItemSelected(new RoboMenuItem(25));
		// The command flag returning to 0 shows that item 25 was handled, and the next new buffer
		// is the refreshed image.
		assertTrue(SiteSession.RunUntil(() -> CThreadComm.rsdLiveViewerCommandFlag == 0, 5000));
		byte[] taken = CThreadComm.rsdLiveViewerImageDataBuf;
		assertTrue(SiteSession.RunUntil(() -> CThreadComm.rsdLiveViewerImageDataBuf != taken, 5000));
		byte[] next = CThreadComm.rsdLiveViewerImageDataBuf;
		// A frame after the refreshed one: the refresh's layout message has been handled.
		assertTrue(SiteSession.RunUntil(() -> CThreadComm.rsdLiveViewerImageDataBuf != next, 5000));
		SiteSession.Idle();
		assertEquals(box, cam.expandArea);
		assertEquals(buttons, zoom.getChildCount());
		// Back on STATUS the light must show as on, so the command's effect came back through the
		// status data.
		SiteSession.StartTab(site, "STATUS");
		assertTrue(SiteSession.RunUntil(() -> info.LightTurnOn, 5000));
	}
}
