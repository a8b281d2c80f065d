/*
 * Drives the preferences screen the way a user would. OpenPreferences clicks menu item 11 on main
 * and builds ActivityPreferance from the intent that main started. Tap, Find and TypeAddress then
 * act on the rows of its PreferenceFragment. Each test checks what the screen stores or shows, or
 * what it changes elsewhere: main's site-button layout after a pause and resume, the saved server
 * addresses, and the screens or settings intent the information rows start. The main looper is
 * idled after each step so posted dialog and click handlers have run before any assertion.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preferences screen (menu 11) and the small screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private static ActivityPreferance OpenPreferences(ActivityMain main)
	{
		// The intent is taken from the shadow instead of being launched, so the activity is built
		// by hand from it.
		shadowOf(main).clickMenuItem(11);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityPreferance preferences = Robolectric.buildActivity(ActivityPreferance.class, intent).setup().get();
		// setup() returns once the activity is resumed, but the fragment's list fills through
		// posted work. Idling lets the rows exist before the helpers look them up.
		shadowOf(Looper.getMainLooper()).idle();
		return preferences;
	}

	private static PreferenceFragment Fragment(Activity preferences)
	{
		// The fragment sits in android.R.id.content, so it is looked up there on every call
		// instead of being kept.
		return (PreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static Preference Find(Activity preferences, String key)
	{
		return Fragment(preferences).findPreference(key);
	}

	/** Taps the preference's row in the list. */
	private static void Tap(Activity preferences, String key)
	{
		Preference preference = Find(preferences, key);
		ListView list = (ListView) Fragment(preferences).getView().findViewById(android.R.id.list);
		// Rows are matched by identity with the Preference object, not by key. If no row holds it,
		// nothing is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void TypeAddress(Activity preferences, String key, String address)
	{
		// Tapping opens the EditTextPreference's dialog. Its EditText is filled and the positive
		// button is clicked, so the value takes the same save path as a user's entry.
		Tap(preferences, key);
		((EditTextPreference) Find(preferences, key)).getEditText().setText(address);
		SitesHost.ClickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void siteButtonSizeChosenInPreferencesLaysOutMain()
	{
		// The three sites are added through a fresh CSiteManager before main starts, so main lists
		// them on its first layout. With the starting size, each site has its own row.
		CSiteManager sites = new CSiteManager();
		for (String name : new String[] { "Alpha", "Bravo", "Charlie" })
			sites.AddNewSite(name, name.toLowerCase(), 0);
		ActivityController<ActivityMain> mainControl = SitesHost.StartMain();
		ActivityMain main = mainControl.get();
		assertEquals(Arrays.asList(Collections.singletonList("Alpha"), Collections.singletonList("Bravo"),
				Collections.singletonList("Charlie")), SitesHost.Rows(main));

		ActivityPreferance preferences = OpenPreferences(main);
		// The list's entry values are read so the summary is compared with the value picked, not
		// with a fixed text.
		String[] sizes = preferences.getResources().getStringArray(R.array.entryvalues_sitebt);
		Tap(preferences, "sitebt_size");
		// After picking the second size and cycling main, the buttons lay out two per row: Alpha
		// and Bravo, then Charlie.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sizes[1], Find(preferences, "sitebt_size").getSummary());
		// Main is paused and resumed so it lays out its buttons again with the stored size.
		mainControl.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(Arrays.asList("Alpha", "Bravo"), Collections.singletonList("Charlie")), SitesHost.Rows(main));

		Tap(preferences, "sitebt_size");
		// The third size fits all three buttons on one row.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		mainControl.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(Arrays.asList("Alpha", "Bravo", "Charlie")), SitesHost.Rows(main));
	}

	@Test
	public void serverAddressesAreKeptOnlyAsFourNumbersUpTo255()
	{
		ActivityPreferance preferences = OpenPreferences(SitesHost.StartMain().get());
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(preferences);

		// These are three malformed entries: only three numbers, a number over 255, and a letter.
		// None of them replaces the stored value, so both keys still hold AppHost.LOCAL_IP.
		TypeAddress(preferences, "ddns_ip", "127.0.0");
		TypeAddress(preferences, "relay_ip", "127.0.0.256");
		TypeAddress(preferences, "ddns_ip", "127.0.x.1");
		assertEquals(AppHost.LOCAL_IP, stored.getString("ddns_ip", ""));
		assertEquals(AppHost.LOCAL_IP, stored.getString("relay_ip", ""));

		// Valid four-part addresses are stored as typed, and the ddns_ip row's summary shows the
		// stored value.
		TypeAddress(preferences, "ddns_ip", "127.0.0.2");
		TypeAddress(preferences, "relay_ip", "127.0.0.3");
		assertEquals("127.0.0.2", stored.getString("ddns_ip", ""));
		assertEquals("127.0.0.2", Find(preferences, "ddns_ip").getSummary());
		assertEquals("127.0.0.3", stored.getString("relay_ip", ""));
	}

	@Test
	public void informationEntriesOpenTheirScreens()
	{
		ActivityPreferance preferences = OpenPreferences(SitesHost.StartMain().get());
		// The device information row's summary is GetDeviceInfo().
		assertEquals(GlobalApplication.GetDeviceInfo(), Find(preferences, "device_info").getSummary());

		Tap(preferences, "privacy_policy");
		Intent privacy = shadowOf(preferences).getNextStartedActivity();
		assertEquals(ActivityPrivacyPolicy.class.getName(), privacy.getComponent().getClassName());
		// Building the privacy policy activity from the intent checks only that it sets up without
		// throwing.
		Robolectric.buildActivity(ActivityPrivacyPolicy.class, privacy).setup();

		Tap(preferences, "software_info");
		Intent software = shadowOf(preferences).getNextStartedActivity();
		Activity info = Robolectric.buildActivity(ActivitySoftwereInfo.class, software).setup().get();
		assertTrue(((TextView) info.findViewById(R.id.tv_copyright)).getText().toString().contains("\nVersion 9.0"));

		Tap(preferences, "fcm_enable");
		// Tapping fcm_enable starts the system application details settings screen, not an app
		// activity.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(preferences).getNextStartedActivity().getAction());
	}
}
