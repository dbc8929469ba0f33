/*
 * Lists call-history entries, newest first by callhistory_date, from the CallHistory content
 * provider through a cursor adapter. onResume builds a fresh adapter and cursor, onStop closes the
 * cursor, and the static SELF lets refresh swap in a new cursor from outside. A long-press menu
 * deletes the chosen row by _id, and a call control in each row dials that row's number through
 * Main.
 */
package com.dralavia.telmy.activities.telephonie;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dralavia.telmy.R;
import com.dralavia.telmy.adapter.CallHistoryCursorAdapter;
import com.dralavia.telmy.db.tables.ContentDescriptor;

public class MainTabCallHistory extends AppCompatActivity {

	protected ListView lView;
	protected Cursor historyCursor;

	protected CallHistoryCursorAdapter historyAdapater;

	/**
	 * Most recently created instance; refresh dereferences it, so refresh only works after
	 * onCreate has run.
	 */
	public static MainTabCallHistory SELF;

	@Override
	public void onCreate(Bundle data) {

		SELF = this;

		super.onCreate(data);
		setContentView(R.layout.call_history);
		setTitle(getString(R.string.callhistory_title));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// hide action bar if pre-honeycomb
			getSupportActionBar().hide();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		

		makeCursor();

	}

	/**
	 * Closes any previous cursor before querying again, so each call leaves only the new cursor
	 * open in historyCursor.
	 */
	protected Cursor getCursor() {

		Uri contentProvider = ContentDescriptor.CallHistory.CONTENT_URI;
		ContentResolver content = getContentResolver();

		if (historyCursor != null) {
			historyCursor.close();	
		}
		
		historyCursor = content.query(contentProvider, null, null, null,
				"callhistory_date DESC");

		return historyCursor;
		
	}

	protected void makeCursor() {

		String[] from = new String[] {};
		int[] to = new int[] {};

		final TextView noEntires = (TextView) findViewById(R.id.no_entries);

		historyAdapater = new CallHistoryCursorAdapter(this,
				R.layout.call_history_cell, getCursor(), from, to);

		lView = (ListView) findViewById(R.id.call_history);
		lView.setAdapter(historyAdapater);
		// The empty-state text is updated whenever the list adds or removes a child view, and it
		// is shown only when the adapter has no rows.
		lView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

			protected void changedDataSet() {
				if (historyAdapater.getCount() > 0) {
					noEntires.setVisibility(View.GONE);
				} else {
					noEntires.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				changedDataSet();
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				changedDataSet();
			}
		});

		registerForContextMenu(lView);
		
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (historyCursor != null) {
			historyCursor.close();
		}
		
	}

	/**
	 * Re-queries whenever the context menu closes, whether or not an entry was deleted.
	 */
	@Override
	public void onContextMenuClosed(Menu menu) {
		refresh();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The menu position indexes the adapter, whose item is its cursor moved to that row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Read cursors informations
		Cursor cursor = (Cursor) historyAdapater.getItem(info.position);
		String customerid = cursor.getString(cursor
				.getColumnIndex("_id"));

		// Delete selected entry from database
		ContentResolver cr = getContentResolver();
		String selection = "_id= ?";
		String[] selectionArgs = { customerid };
		Log.i("TabCallHistory", "remove id:" + customerid);
		cr.delete(ContentDescriptor.CallHistory.CONTENT_URI, selection,
				selectionArgs);

		refresh();

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is inflated through the parent activity, which is the hosting Main when this
		// runs as a tab.
		MenuInflater inflater = getParent().getMenuInflater();
		inflater.inflate(R.menu.delete_menu, menu);
	}

	public void callFromHistory(View v) {
		// The row position is worked out from the tapped view, so this also works for a button
		// inside a list cell.
		int position = lView.getPositionForView(v);

		Cursor cursor = (Cursor) historyAdapater.getItem(position);

		String number = cursor
				.getString(cursor
						.getColumnIndex("callhistory_number"));
		Main.callNumber(number);
	}
	
	/**
	 * getCursor closes the old cursor and queries again, then changeCursor gives the new cursor to
	 * the adapter.
	 */
	public static void refresh() {
		SELF.historyAdapater.changeCursor(SELF.getCursor());
		SELF.historyAdapater.notifyDataSetChanged();
	}

}
