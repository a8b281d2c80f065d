/*
 * Tests the graphic HMI page view of ActivityHmiView on the sample site copied from stubs/data/hmi
 * and set as ActivityMain.topInfo. Set writes raw tag values straight into the tags. Draw then
 * renders the page into an off-screen bitmap, which makes the page objects recompute their colour,
 * size, text and visibility. Touch turns page coordinates into view coordinates for both upright
 * and turned pages, and sends down and up events with a chosen hold time. The tests read the
 * intents the view fires from the application's shadow.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The graphic HMI tab on the sample site of stubs/data/hmi, its tag values set as the session sets them. */
@RunWith(RobolectricTestRunner.class)
public class HmiViewTest
{
	Application app;
	ActivityController<ActivityHmiView> controller;
	/**
	 * All draws and touch events go straight to this page view, not through the activity.
	 */
	ActivityHmiView.CHmiView view;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		ActivityMain.topInfo = LoadSample();
		// With controlableFlag set, output objects open ActivityOutput; one test clears it to show
		// that nothing opens then.
		CThreadComm.controlableFlag = true;
		controller = Robolectric.buildActivity(ActivityHmiView.class).setup();
		view = controller.get().hmiView;
		// Fits the page to the view, so pageMotion holds the rect that Touch maps through.
		view.ViewAdjustToDisplay();
	}

	/** The sample site as the session leaves it: its DB directory in place, graphic HMI on. */
	static CTopInfomation LoadSample() throws Exception
	{
		// REPLACE_EXISTING lets the copy overwrite files already left in the directory.
		File dir = new File(GlobalApplication.DatabasePath(), "hmi");
		dir.mkdirs();
		for (File f : new File("stubs/data/hmi").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// graphicHMIFlag is set before CTopInfomation is built from the "hmi" directory.
		CThreadComm.graphicHMIFlag = true;
		return new CTopInfomation("hmi", null);
	}

	@After
	public void tearDown()
	{
		// Takes the activity through its remaining lifecycle steps, so each test ends with it
		// destroyed.
		controller.pause().stop().destroy();
	}

	void Set(String tag, int raw)
	{
		// Writes the low 16 bits of raw as four little-endian bytes; for example, 3600 is 0x0E10
		// and gives the bytes 0x10, 0x0E, 0, 0.
		ActivityMain.topInfo.FindTag(tag).SetValue(new byte[] { (byte) raw, (byte) (raw >> 8), 0, 0 });
	}

	CHmiObject.CDrawObjcet Object(int i)
	{
		return view.hmiPage.GetObjects().get(i);
	}

	void Draw()
	{
		// The bitmap matches the view's size; drawing is what updates the objects the tests
		// inspect.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A touch at page point (x, y), mapped as GetRealTouchPoint maps back (turned pages too). */
	void Touch(int x, int y, long holdMs)
	{
		Rect r = view.pageMotion.GetRect();
		// zx and zy are the view pixels per page unit along the rect's width and height.
		float zx = (float) r.width() / view.hmiPage.GetWidth(), zy = (float) r.height() / view.hmiPage.GetHeight();
		// On a turned page, page x runs down the view and page y runs from right to left. With the
		// rect at the origin, unit zoom and height h, page point (120, 420) lands at view (h -
		// 420, 120).
		float vx = view.isVerticalPage ? r.left + x * zx : r.left + r.height() - y * zy;
		float vy = view.isVerticalPage ? r.top + y * zy : r.top + x * zx;
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
		// Idling the main looper for holdMs lets a long-press timer fire while the finger is still
		// down; a hold of 0 gives a plain tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		view.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, vx, vy, 0));
		// The extra 400 ms lets the work posted by the release run before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void actionsFollowTheTagValues()
	{
		assertEquals(9, CThreadComm.curViewActivity);
		assertEquals("MAIN", view.hmiPage.GetPageName());
		Set("Plant.Tank.Level", 3600);		// 9 m of 10: the bar is red and 90 % high
		Set("Plant.Tank.Level.Temperature", 800);	// 0 C on -20..80: a fifth of the bar
		Set("Plant.Tank.Alarm", 1);
		Draw();
		Rect bar = new Rect();
		Object(2).GetOutLineRect().round(bar);
		assertEquals(Color.rgb(0xE0, 0x20, 0x20), Object(2).GetInsidePaint().getColor());
		// 355 is about 90 % of the full bar; at raw 2000 (5 m) the height drops to 197, about
		// half.
		assertEquals(355, bar.height());
		assertEquals("9.00 m", ((CHmiObject.CText) Object(3)).GetTextString());
		assertEquals(48, Math.round(Object(6).GetOutLineRect().width()));
		// Object 4 is shown while Plant.Tank.Alarm is 1 and hidden again after it returns to 0.
		assertTrue(Object(4).IsVisibleState);

		Set("Plant.Tank.Level", 2000);
		Set("Plant.Tank.Alarm", 0);
		Draw();
		assertEquals(Color.rgb(0x20, 0x60, 0xE0), Object(2).GetInsidePaint().getColor());
		assertEquals(197, Math.round(Object(2).GetOutLineRect().height()));
		assertEquals("5.00 m", ((CHmiObject.CText) Object(3)).GetTextString());
		assertTrue(!Object(4).IsVisibleState);
	}

	@Test
	public void fourPartNameUnderARootWithoutLeavesIsNotFound()
	{
		// FindTag gives null for a four-part name whose three-part root, Plant.Tank.Alarm, has no
		// leaves.
		assertNull(ActivityMain.topInfo.FindTag("Plant.Tank.Alarm.High"));
	}

	@Test
	public void touchesChangePageOpenOutputAndRsd()
	{
		Draw();
		Touch(100, 590, 0);		// the pump picture: its output screen
		Intent out = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityOutput.class.getName(), out.getComponent().getClassName());
		// For a root tag the intent carries the root id and -1 as the leaf id; a default of -9
		// makes a missing extra show up.
		assertEquals(1, out.getIntExtra("RootTagid", -9));
		assertEquals(-1, out.getIntExtra("LeafTagid", -9));

		CThreadComm.controlableFlag = false;	// no control in this session: nothing opens
		Touch(100, 590, 0);
		// With control off, the same tap fires no intent at all.
		assertNull(shadowOf(app).getNextStartedActivity());

		Touch(340, 720, 0);		// inside a group in a group
		Intent rsd = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivitySelfDiagnosisTab.class.getName(), rsd.getComponent().getClassName());
		assertEquals("127.0.0.1", rsd.getStringExtra("RsdAddress"));
		// The address, port and title extras come from the RSD object on the sample page.
		assertEquals(3370, rsd.getIntExtra("RsdPort", 0));
		assertEquals("RSD camera", rsd.getStringExtra("Title"));

		Touch(130, 720, 0);		// the label over the page button lets the tap through
		assertEquals("P2", view.hmiPage.GetPageName());
		// The page is now P2, so the view is fitted again before Draw and before the next Touch
		// maps through the new page size.
		view.ViewAdjustToDisplay();
		Draw();
		Touch(120, 420, 0);		// back, on the turned page
		assertEquals("MAIN", view.hmiPage.GetPageName());
	}

	@Test
	public void longPressOnARootValueOpensItsTrend()
	{
		Draw();
		// A 1000 ms hold counts as a long press.
		Touch(340, 215, 1000);
		Intent trend = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityShowTrend.class.getName(), trend.getComponent().getClassName());
		assertEquals(0, trend.getIntExtra("RootTagid", -9));

		Touch(340, 295, 1000);		// a leaf tag's value: the trend screen has no leaves
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void dragPansAndPinchZooms()
	{
		// The rect is copied, so later gestures cannot alter the saved values.
		Rect start = new Rect(view.pageMotion.GetRect());
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = 100; c[0].y = 100; c[1].x = 150; c[1].y = 150;
		// The pointer index 1, shifted into the action, adds a second finger at (150, 150), 50
		// units from the first finger on each axis.
		view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		c[1].x = 250; c[1].y = 250;
		// Moving the second finger to (250, 250) triples the distance between the fingers, so the
		// page zooms in and its rect widens.
		view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		Rect zoomed = new Rect(view.pageMotion.GetRect());
		assertTrue(zoomed.width() > start.width());

		view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
		// The drag starts a full second later, clear of the pinch gesture.
		t = t + 1000;
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 170, 0));
		Rect moved = view.pageMotion.GetRect();
		// The drag from (200, 200) to (150, 170) shifts the rect by the same -50 and -30.
		assertEquals(zoomed.left - 50, moved.left);
		assertEquals(zoomed.top - 30, moved.top);
	}
}
