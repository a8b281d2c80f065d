/*
 * Checks that dragging rows on ActivityUserSortSite reorders the sites and that ActivityMain shows
 * the new order once it resumes. The test opens the sort screen from menu item 5, builds it from
 * the recorded intent, drags the first row onto the third with synthetic touch events, and then
 * pauses that screen.
 */
package com.talberen.mobileCMSclientMulti;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sort the sites by dragging them on ActivityUserSortSite (menu 5). */
@RunWith(RobolectricTestRunner.class)
public class SiteSortTest
{
	/**
	 * Each event gets the current uptime as both down and event time; it is recycled once
	 * dispatched.
	 */
	private static void Touch(ListView list, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void draggedOrderIsSavedAndShowsOnMain()
	{
		CSiteManager sites = new CSiteManager();
		for (String name : new String[] { "Alpha", "Bravo", "Charlie" })
			sites.AddNewSite(name, name.toLowerCase(), 0);
		ActivityController<ActivityMain> mainControl = SitesHost.StartMain();
		ActivityMain main = mainControl.get();

		// Robolectric records the started activity instead of launching it.
		shadowOf(main).clickMenuItem(5);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<ActivityUserSortSite> sortControl = Robolectric.buildActivity(ActivityUserSortSite.class, intent).setup();
		// Idling lets the list lay out its rows, so getChildAt and the row bounds are valid.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = sortControl.get().getListView();
		View first = list.getChildAt(0);
		View last = list.getChildAt(2);
		float x = first.getWidth() / 2f;
		float from = (first.getTop() + first.getBottom()) / 2f;
		float to = (last.getTop() + last.getBottom()) / 2f;
		Touch(list, MotionEvent.ACTION_DOWN, x, from);
		// The drag moves in quarter steps; with from 50 and to 250, the moves land at 100, 150,
		// 200 and 250.
		for (int step = 1; step <= 4; step++)
			Touch(list, MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 4);
		Touch(list, MotionEvent.ACTION_UP, x, to);
		// The test relies on pausing the sort screen to save the dragged order.
		sortControl.pause();

		// Alpha, dragged from first place onto the third row, now comes after Bravo and Charlie.
		mainControl.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(Collections.singletonList("Bravo"), Collections.singletonList("Charlie"),
				Collections.singletonList("Alpha")), SitesHost.Rows(main));
	}
}
