/*
 * Lets the user reorder the site names passed in the "sites" extra by dragging rows in a
 * DragSortListView, remove rows, or sort them by name from the options menu. The drop and remove
 * listeners change the ArrayAdapter directly, and onPause writes the resulting order back by
 * giving each remaining site a fresh id through ActivityMain.siteManager.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserSortSite extends ListActivity {
	private ArrayAdapter<String> adapter;
	private ArrayList<String> list;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_site_sort);
        
        
        final DragSortListView lv = (DragSortListView)getListView();
        
        lv.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// from and to are adapter positions; removing first and then inserting at to
				// leaves the item at its final index.
				String item = adapter.getItem(from);
				
				adapter.remove(item);
				adapter.insert(item, to);
				adapter.notifyDataSetChanged();
			}
		});
        
        lv.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				// Removal only drops the name from this list; onPause renumbers just the names
				// left, so a removed site keeps its old id.
				adapter.remove(adapter.getItem(which));
				
			}
        	
        });
        
        lv.setDragScrollProfile(new DragSortListView.DragScrollProfile() {
			@Override
			public float getSpeed(float w, long t) {
				// Near the edge (w above 0.8) the speed grows with the item count, so 20 items
				// give 2000; elsewhere it scales with w, so 0.5 gives 5.
				if (w > 0.8f) {
					return adapter.getCount() / 0.01f;
				} else {
					return 10.0f * w;
				}
			}
        });
        
        lv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				lv.setDragEnabled(true);
				return false;
			}
        });
        
        Bundle extras = getIntent().getExtras();
		String[] array = extras.getStringArray("sites");

		list = new ArrayList<String>(Arrays.asList(array));
		adapter = new ArrayAdapter<String>(this, R.layout.list_item_handle_right, R.id.text, list);
	
		setListAdapter(adapter);
	        
	}

	@Override
	protected void onPause() {
		super.onPause();

		/* 관리 목록 업데이트 처리 */
		int seedId = ActivityMain.siteManager.GetLargestId();
		seedId++;
		
		
		for(int i=0;i<adapter.getCount();i++)
		{
			String siteName = adapter.getItem(i);
			ActivityMain.siteManager.ChangeId(siteName, i+seedId);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens and holds only the sort item with id 2, which
		// ItemCallback handles.
		menu.clear();
		menu.add(0,2,0,R.string.menu_sortname);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return(ItemCallback(item) ? true : super.onOptionsItemSelected(item));
	}
	
	public boolean ItemCallback(MenuItem menuItem) {
		int id = menuItem.getItemId();
		switch(id) {
			case 2: {
				adapter.sort(String.CASE_INSENSITIVE_ORDER);
				adapter.notifyDataSetChanged();

				return true;
			}
			default:
				break;
		}
		return false;
	}
}
