package com.talberen.mobileCMSclientMulti;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.RsdStandIn;

import static com.talberen.mobileCMSclientMulti.SelfDiagnosisTest.Await;
import static com.talberen.mobileCMSclientMulti.SelfDiagnosisTest.Embed;
import static com.talberen.mobileCMSclientMulti.SelfDiagnosisTest.Press;
import static com.talberen.mobileCMSclientMulti.SelfDiagnosisTest.Row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A device with graphic HMI and panel self-diagnosis (its RSD module on port + 1), connected as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HmiSiteTest
{
	SiteSession session = new SiteSession();
	Application app;
	ActivitySiteListTab site;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		session.device.graphicHMI = true;
		session.device.selfDiagnosis = true;
		session.Start();
		session.AddSite("Plant", CSiteManager.IP_KIND_STATIC, AppHost.LOCAL_IP);
		site = session.Connect("Plant");
	}

	@After
	public void tearDown()
	{
		if (site != null) site.finish();
		session.Stop();
	}

	@Test
	public void hmiTabShowsTheDeviceValuesAsTheyMove() throws Exception
	{
		ActivityController<ActivityHmiView> tab = Embed(ActivityHmiView.class, site).setup();
		final ActivityHmiView hmi = tab.get();
		final CHmiObject.CText level = (CHmiObject.CText) hmi.hmiView.hmiPage.GetObjects().get(3);
		final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Await(() -> { hmi.hmiView.draw(new Canvas(screen)); return !level.GetTextString().isEmpty(); });
		final String first = level.GetTextString();
		Await(() -> { hmi.hmiView.draw(new Canvas(screen)); return !level.GetTextString().equals(first); });
		assertEquals(String.format("%,.2f m", ActivityMain.topInfo.FindTag("Plant.Tank.Level").GetValueData()),
				level.GetTextString());
		tab.pause();
	}

	@Test
	public void panelTabsShowTheModuleAndSendItsCommands() throws Exception
	{
		RsdStandIn rsd = session.device.rsd;
		TabHost.TabSpec tab = shadowOf(site.getTabHost()).getSpecByTag("PANEL_STATUS");
		assertEquals(app.getString(R.string.text_panel_status), shadowOf(tab).getIndicatorLabel());

		ActivityPanelStatus status = SiteSession.StartTab(site, "PANEL_STATUS");
		Await(() -> Row(status, 3, R.id.tv_area_status).equals(app.getString(R.string.status_trouble)));
		assertEquals("Main breaker", Row(status, 0, R.id.tv_area_name));

		// The video tab turns the light on and shows the PNG frames.
		ActivityController<ActivityPanelVideo> video = Embed(ActivityPanelVideo.class, site).setup();
		// A zoom picked from the menu before the first frame is shown changes nothing yet.
		shadowOf(site).clickMenuItem(34);
		SiteSession.Idle();
		// (a frame decoded while the next one overwrites the shared buffer can come out garbled)
		Await(() -> rsd.light && video.get().originalImage != null
				&& video.get().originalImage.getWidth() == RsdStandIn.HALF_WIDTH);

		// High definition rebuilds the layout: the emergency buttons (pump 1, gate open, gate closed, level HH) come back.
		LinearLayout emergency = video.get().findViewById(R.id.ll_emergency_button_base);
		shadowOf(site).clickMenuItem(38);
		SiteSession.Idle();
		assertEquals(4, emergency.getChildCount());

		video.get().btTilterUp.performClick();
		Await(() -> rsd.tilt == 1);
		shadowOf(site).clickMenuItem(40);
		Press(DialogInterface.BUTTON_NEGATIVE);
		Await(() -> rsd.recalibrations == 1 && !rsd.light);

		// Auto light is on until the first tap of its menu item turns it off.
		shadowOf(site).clickMenuItem(39);
		assertEquals(false, app.getSharedPreferences("RSD", 0).getBoolean("rsd_auto_light_on", true));

		video.pause();
		site.onDestroy();
		site = null;
		assertNull(GlobalApplication.threadPanelDiagnosis);
	}
}
