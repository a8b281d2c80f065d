package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivitySoftwereInfo extends Activity{ 

	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.logo_view); //Activity에서 이용할 xml을 정한다.
        
        ProgressBar pb =    (ProgressBar)findViewById(R.id.pb_logo);
        pb.setVisibility(View.GONE);
        
        String text  = ((TextView)findViewById(R.id.tv_copyright)).getText().toString();
        try {
			// If the package lookup fails, the version line is left out and the rest is still
			// shown.
			text += "\nVersion " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
        
        text += "\nThis application uses achartengine library(Apache 2.0 license) / ffmpeg library(LGPL v2.1) / DragSortListView library(Apache 2.0 license) / okhttp3(Apache 2.0 license).";
        
        ((TextView)findViewById(R.id.tv_copyright)).setText(text);
        ((TextView)findViewById(R.id.tv_copyright)).setTextSize(7.0f);
    }
	
}
