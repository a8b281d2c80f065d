package com.talberen.mobileCMSclientMulti;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.RsdStandIn;

import static com.talberen.mobileCMSclientMulti.SelfDiagnosisTest.Await;
import static com.talberen.mobileCMSclientMulti.SelfDiagnosisTest.Embed;
import static com.talberen.mobileCMSclientMulti.SelfDiagnosisTest.Press;
import static com.talberen.mobileCMSclientMulti.SelfDiagnosisTest.Row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The panel status and video tabs of a device with self-diagnosis, its RSD stand-in on port + 1. */
@RunWith(RobolectricTestRunner.class)
public class PanelDiagnosisTest
{
	RsdStandIn rsd;
	ActivityController<ActivitySiteListTab> site;

	@After
	public void tearDown()
	{
		if (site != null) site.pause().stop().destroy();
		rsd.Stop();
		CThreadComm.selfDiagnosisFlag = false;
		CThreadComm.connectedDevice = 0;
	}

	@Test
	public void panelTabsShowTheModuleAndSendItsCommands() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		rsd = new RsdStandIn(0, true);
		rsd.Start();
		ActivityMain.topInfo = HmiViewTest.LoadSample();
		CThreadComm.selfDiagnosisFlag = true;
		CThreadComm.connectedDevice = 4;
		CThreadComm.siteip = AppHost.LOCAL_IP;
		CThreadComm.connectPort = rsd.port - 1;
		site = Robolectric.buildActivity(ActivitySiteListTab.class,
				new Intent(app, ActivitySiteListTab.class).putExtra("titleName", "Plant")).setup();
		TabHost.TabSpec tab = shadowOf(site.get().getTabHost()).getSpecByTag("PANEL_STATUS");
		assertEquals(app.getString(R.string.text_panel_status), shadowOf(tab).getIndicatorLabel());
		assertEquals(ActivityPanelVideo.class.getName(), shadowOf(shadowOf(site.get().getTabHost())
				.getSpecByTag("PANEL_VIDEO")).getContentAsIntent().getComponent().getClassName());

		ActivityPanelStatus status = Embed(ActivityPanelStatus.class, site.get()).setup().get();
		Await(() -> Row(status, 3, R.id.tv_area_status).equals(app.getString(R.string.status_trouble)));
		assertEquals("Main breaker", Row(status, 0, R.id.tv_area_name));

		// The video tab turns the light on and shows the PNG frames.
		ActivityController<ActivityPanelVideo> video = Embed(ActivityPanelVideo.class, site.get()).setup();
		Await(() -> rsd.light && video.get().originalImage != null);
		assertEquals(RsdStandIn.HALF_WIDTH, video.get().originalImage.getWidth());

		video.get().btTilterUp.performClick();
		Await(() -> rsd.tilt == 1);
		shadowOf(site.get()).clickMenuItem(40);
		Press(DialogInterface.BUTTON_NEGATIVE);
		Await(() -> rsd.recalibrations == 1 && !rsd.light);

		// Auto light is on until the first tap of its menu item turns it off.
		shadowOf(site.get()).clickMenuItem(39);
		assertEquals(false, app.getSharedPreferences("RSD", 0).getBoolean("rsd_auto_light_on", true));

		video.pause();
		site.pause().stop().destroy();
		site = null;
		assertNull(GlobalApplication.threadPanelDiagnosis);
	}
}
