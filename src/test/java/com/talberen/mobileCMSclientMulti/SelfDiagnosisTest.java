/*
 * Exercises the RSD self-diagnosis tabs as the HMI opens them, against an RsdStandIn module
 * started on a local port for each test. Open builds ActivitySelfDiagnosisTab with the HMI extras
 * and starts its status tab by hand through Embed. The camera tab is embedded the same way when a
 * test needs it. Results arrive on worker threads and reach the screens through the main looper,
 * so each check waits with Await, which fails after 5000 ms. setUp sets the static state the
 * screens read, and tearDown pauses every embedded tab before the parent and then stops the
 * module.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.RsdStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RSD self-diagnosis opened from the HMI (status and camera tabs) against standin.RsdStandIn. */
@RunWith(RobolectricTestRunner.class)
public class SelfDiagnosisTest
{
	Application app;
	RsdStandIn rsd;
	ActivityController<ActivitySelfDiagnosisTab> tab;
	/**
	 * The status tab is at index 0 and the camera tab at index 1; tearDown pauses every one of
	 * them.
	 */
	final List<ActivityController<?>> tabs = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The module is started fresh for each test. Tests read its port and its light, di,
		// recalibrations and emergencyOutputs fields.
		rsd = new RsdStandIn(0, false);
		rsd.Start();
		// These statics outlive any single activity, so each test sets them before opening
		// anything.
		ActivityMain.DDNS_IP = AppHost.LOCAL_IP;
		CThreadComm.connectedDevice = 4;
		CThreadDiagnosis.curView = 0;
	}

	@After
	public void tearDown()
	{
		// Embedded tabs are paused before the parent is torn down. tab is always set, because
		// every test calls Open.
		for (ActivityController<?> c : tabs) c.pause();
		tab.pause().stop().destroy();
		rsd.Stop();
		CThreadComm.connectedDevice = 0;
	}

	static void Await(BooleanSupplier done)
	{
		assertTrue(SiteSession.RunUntil(done, 5000));
	}

	/** The tab screen as the HMI's ConnectRSD touch opens it, with its status tab. */
	ActivitySelfDiagnosisStat Open(String address, int port)
	{
		// The RSD address and port travel as extras, and Title becomes the tab screen's title, as
		// statusTabShowsTheAreasAndTheirStatus checks.
		Intent i = new Intent(app, ActivitySelfDiagnosisTab.class).putExtra("From", "HMI").putExtra("Siteid", -1)
				.putExtra("RsdAddress", address).putExtra("RsdPort", port).putExtra("Title", "RSD camera");
		tab = Robolectric.buildActivity(ActivitySelfDiagnosisTab.class, i).create();
		// The status tab is created after the parent's create and before the parent starts. It is
		// started only after the parent is visible.
		tabs.add(Embed(ActivitySelfDiagnosisStat.class, tab.get()).create());
		tab.start().postCreate(null).resume().visible();
		tabs.get(0).start().resume().visible();
		return (ActivitySelfDiagnosisStat) tabs.get(0).get();
	}

	/** Tab content: Robolectric's TabHost does not start it, so it is started here with its parent. */
	static <T extends Activity> ActivityController<T> Embed(Class<T> c, Activity parent)
	{
		// From is passed as the boolean true here, unlike the string From the parent gets.
		ActivityController<T> content = Robolectric.buildActivity(c, new Intent(parent, c).putExtra("From", true));
		// Setting the parent makes getParent() in the tab return the tab screen.
		shadowOf(content.get()).setParent(parent);
		return content;
	}

	static String Row(ExpandableListActivity stat, int area, int view)
	{
		ExpandableListAdapter a = stat.getExpandableListAdapter();
		// Returns an empty string while the adapter is missing or has too few areas, so Await can
		// poll before data arrives without throwing.
		if (a == null || a.getGroupCount() <= area) return "";
		// Builds a new group row view on each call, with no convertView, and reads the TextView
		// with the given id.
		ViewGroup row = (ViewGroup) a.getGroupView(area, false, null, stat.getExpandableListView());
		return ((TextView) row.findViewById(view)).getText().toString();
	}

	/** Presses a button of the alert on screen; its listener runs from the main looper. */
	static void Press(int which)
	{
		// With no alert showing, Alert() is null and this call throws.
		Alert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alert on screen, not the connecting spinner. */
	static AlertDialog Alert()
	{
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is excluded explicitly. A dismissed alert also
		// gives null, which lets Await wait for the next one.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	@Test
	public void statusTabShowsTheAreasAndTheirStatus() throws Exception
	{
		final ActivitySelfDiagnosisStat stat = Open("127.0.0.1", rsd.port);
		assertEquals("RSD camera", tab.get().getTitle().toString());
		// Waits for area 3 to show trouble, then reads the other rows without waiting.
		Await(() -> Row(stat, 3, R.id.tv_area_status).equals(app.getString(R.string.status_trouble)));
		assertEquals(4, stat.getExpandableListAdapter().getGroupCount());
		assertEquals("Main breaker", Row(stat, 0, R.id.tv_area_name));
		assertEquals(app.getString(R.string.status_normal), Row(stat, 0, R.id.tv_area_status));
		// The second child of area 0 is the plain string MB-100.
		assertEquals("MB-100", stat.getExpandableListAdapter().getChild(0, 1));
	}

	@Test
	public void moduleWithPngImagesIsMarked() throws Exception
	{
		rsd.png = true;	// the highest bit of the greeting's info word
		Open("127.0.0.1", rsd.port);
		// UsePNGImage is read only after UseCameraTilter turns true.
		Await(() -> ActivitySelfDiagnosisStat.diagnosisInfo.UseCameraTilter);
		assertTrue(ActivitySelfDiagnosisStat.diagnosisInfo.UsePNGImage);
	}

	@Test
	public void cameraTabShowsTheImageAndSendsCommands() throws Exception
	{
		final ActivitySelfDiagnosisStat stat = Open("127.1", rsd.port);	// a dotted name goes to the DNS
		Await(() -> ActivitySelfDiagnosisStat.diagnosisInfo.UseLightDo);
		// The camera tab is built and fully set up only after UseLightDo turns true.
		tabs.add(Embed(ActivitySelfDiagnosisCam.class, tab.get()).setup());
		final ActivitySelfDiagnosisCam cam = (ActivitySelfDiagnosisCam) tabs.get(1).get();
		Await(() -> cam.originalImage != null);
		assertEquals(160, cam.originalImage.getWidth());
		// At row 60 of the 160-wide frame, pixel 20 is green and pixel 140 is red.
		assertEquals(Color.rgb(0x20, 0xC0, 0x20), cam.originalImage.getPixel(20, 60));
		assertEquals(Color.rgb(0xE0, 0x20, 0x20), cam.originalImage.getPixel(140, 60));

		cam.btLightControl.performClick();
		// Clicking the light button must turn the module's light on.
		Await(() -> rsd.light);

		shadowOf(tab.get()).clickMenuItem(ActivitySelfDiagnosisTab.RSD_RESET_STATUS);
		// The negative button of the reset alert is the one that leads to a single recalibration
		// on the module.
		Press(DialogInterface.BUTTON_NEGATIVE);
		Await(() -> rsd.recalibrations == 1);

		// The pump 1 button drives emergency output 0 while the PLC is down ...
		cam.llEmergencyButtonBase.getChildAt(0).performClick();
		Press(DialogInterface.BUTTON_NEGATIVE);
		// After the pump alert's negative button, the module sets input 1, the screen reflects it,
		// and output 0 holds 1.
		Await(() -> rsd.di[1] && ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[1].CurrentStatus);
		assertEquals(1, rsd.emergencyOutputs[0]);

		// ... and is refused while the PLC runs.
		rsd.di[0] = true;
		Await(() -> ActivitySelfDiagnosisStat.diagnosisInfo.EmergencyDI[0].CurrentStatus);
		cam.llEmergencyButtonBase.getChildAt(0).performClick();
		// The refusal is exactly one toast and no alert.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(null, Alert());
	}

	@Test
	public void zoomAndDefinitionMenuKeepTheCameraTabWorking() throws Exception
	{
		Open("127.0.0.1", rsd.port);
		Await(() -> ActivitySelfDiagnosisStat.diagnosisInfo.UseLightDo);
		// The tab is created but not started, so the zoom menu item below is handled before the
		// camera tab draws any frame.
		tabs.add(Embed(ActivitySelfDiagnosisCam.class, tab.get()).create());
		// A zoom picked before the first frame (sent here before the tab shows, so no frame comes first).
		shadowOf(tab.get()).clickMenuItem(ActivitySelfDiagnosisTab.RSD_SCAL_X2);
		tabs.get(1).start().postCreate(null).resume().visible();
		final ActivitySelfDiagnosisCam cam = (ActivitySelfDiagnosisCam) tabs.get(1).get();
		Await(() -> cam.originalImage != null);
		int buttons = cam.llEmergencyButtonBase.getChildCount();

		// The camera tab is set up again for full-size frames ...
		shadowOf(tab.get()).clickMenuItem(ActivitySelfDiagnosisTab.HIGH_DEFINITION_MODE);
		// High definition switches to 320-wide frames, and the emergency buttons are rebuilt to
		// the same count of four.
		Await(() -> cam.originalImage.getWidth() == 320);
		assertEquals(4, buttons);
		assertEquals(buttons, cam.llEmergencyButtonBase.getChildCount());

		// ... and a full-size frame still queued when the mode goes back is zoomed within its size
		// (on surfaces that give a canvas, which Robolectric's do not).
		shadowOf(Looper.getMainLooper()).idle();
		final Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		// The proxy's lockCanvas returns a real 640 by 480 canvas, and every other call gets null.
		cam.shTotal = cam.shPart = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (p, m, a) -> m.getName().equals("lockCanvas") ? canvas : null);
		shadowOf(tab.get()).clickMenuItem(ActivitySelfDiagnosisTab.HIGH_DEFINITION_MODE);
		Thread.sleep(1000);	// full-size frames queue up behind the toggle
		Bitmap frame = cam.originalImage, zoomed = cam.expandImage;
		while (cam.originalImage == frame) shadowOf(Looper.getMainLooper()).runOneTask();
		assertNotSame(zoomed, cam.expandImage);
	}

	@Test
	public void unreachableModuleEndsTheStatusTab() throws Exception
	{
		int port = rsd.port;
		// The module is stopped before opening, so the tab aims at a port with nothing listening.
		rsd.Stop();
		final ActivitySelfDiagnosisStat stat = Open("127.0.0.1", port);
		Await(() -> Alert() != null);
		Press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the error alert finishes the status tab.
		assertTrue(stat.isFinishing());
	}

	@Test
	public void lostLinkOffersReconnection() throws Exception
	{
		final ActivitySelfDiagnosisStat stat = Open("127.0.0.1", rsd.port);
		Await(() -> Row(stat, 0, R.id.tv_area_status).length() > 0);
		// The first thread is kept to show that reconnecting starts a new diagnosis thread.
		CThreadDiagnosis first = ActivitySelfDiagnosisTab.diagnosisThread;
		rsd.Stop();
		Await(() -> Alert() != null);
		// The message is the receive-error text and the reconnection prompt, joined by CR LF.
		assertEquals(app.getString(R.string.msg_datarecverror) + "\r\n" + app.getString(R.string.msg_reconnection),
				shadowOf(Alert()).getMessage().toString());
		Press(DialogInterface.BUTTON_POSITIVE);
		assertNotSame(first, ActivitySelfDiagnosisTab.diagnosisThread);
	}
}
