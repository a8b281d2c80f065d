package com.talberen.mobileCMSclientMulti;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The phone around ActivityMain for the site tests: permissions granted, servers on 127.0.0.1. */
class SitesHost
{
	static ActivityController<ActivityMain> StartMain()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_NUMBERS);
		AppHost.PointServersAtLocalhost(app);
		GlobalApplication.CheckDirectoryOrCreate();
		return Robolectric.buildActivity(ActivityMain.class).setup();
	}

	/** The site button texts of ActivityMain, one list per row. */
	static List<List<String>> Rows(Activity main)
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		LinearLayout list = (LinearLayout) main.findViewById(R.id.ll_site_list);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View child = list.getChildAt(i);
			List<String> row = new ArrayList<String>();
			if (child instanceof Button)
				row.add(((Button) child).getText().toString());
			else
				for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++)
					row.add(((Button) ((ViewGroup) child).getChildAt(j)).getText().toString());
			rows.add(row);
		}
		return rows;
	}

	static Button SiteButton(Activity main, String name)
	{
		ArrayList<View> found = new ArrayList<View>();
		main.findViewById(R.id.ll_site_list).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}

	static boolean HasText(View view, String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (HasText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Clicks a button of the latest dialog; the dialog runs its listener through the main looper. */
	static void ClickDialogButton(int which)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view and runs what it posts to the main looper. */
	static void Click(View view)
	{
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (worker threads post to it), at most 5 s. */
	static boolean WaitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
