/*
 * Declares an activity with no members of its own, so it only inherits Activity's behaviour.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;

public class ActivityChartViewer extends Activity {
}
