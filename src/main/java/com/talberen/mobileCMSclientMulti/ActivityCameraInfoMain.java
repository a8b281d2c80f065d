/*
 * Lists the camera group names of the table named by the intent and opens ActivityCameraGroup for
 * the tapped one, passing the list position as the group index.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ActivityCameraInfoMain extends ListActivity {
    String tableName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tableName = getIntent().getStringExtra("table");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume so that names edited in ActivityCameraGroup appear on return.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                ActivityMain.siteManager.GetAllCameraGroupNames(tableName));

        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, ActivityCameraGroup.class);
        intent.putExtra("table", tableName);
        intent.putExtra("index", position);
        startActivity(intent);
    }
}
