package com.talberen.mobileCMSclientMulti;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * List activity whose creation only calls the superclass; it sets no layout or adapter.
 */
public class ActivityConnStatList extends ListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
