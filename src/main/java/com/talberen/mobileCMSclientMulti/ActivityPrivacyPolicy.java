/*
 * Displays the privacy policy by inflating the privacy_policy layout, with no further behaviour.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.os.Bundle;

public class ActivityPrivacyPolicy extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);
	}

}
