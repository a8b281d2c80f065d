/*
 * Checks that starting the app through AppHost.LaunchToMain ends on ActivityMain, and that the
 * add-site button there is present and visible.
 */
package com.talberen.mobileCMSclientMulti;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LogoStartTest
{
	@Test
	public void launcherEndsInMainWithAddSiteButton() throws Exception
	{
		ActivityMain main = AppHost.LaunchToMain(RuntimeEnvironment.getApplication());
		View add = main.findViewById(R.id.bt_add_site);
		assertNotNull(add);
		assertEquals(View.VISIBLE, add.getVisibility());
	}
}
