/*
 * Shows the password input layout under the password dialog title, with no further logic.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.os.Bundle;

public class ActivityPasswdInput extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        setContentView(R.layout.passwd_input);
        setTitle(R.string.dialog_pw);
	}
}
