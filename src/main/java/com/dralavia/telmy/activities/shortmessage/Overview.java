/*
 * Lists stored short messages as one row per phone number, newest first, and lets the user start a
 * message or delete a whole conversation. Each resume queries the content provider through
 * getCursor, which closes the previous cursor, and makeCursor builds a fresh adapter and list
 * binding around the new one. Composing goes through two activities in turn: the phonebook picker
 * returns a number, which is passed to Compose, and an OK result from Compose requeries the list.
 * The cursor field is shared by getCursor, the adapter and onStop, which closes it when the screen
 * is hidden.
 */
package com.dralavia.telmy.activities.shortmessage;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

import com.dralavia.telmy.R;
import com.dralavia.telmy.activities.telephonie.Phonebook;
import com.dralavia.telmy.adapter.ShortmessagesOverviewAdapter;
import com.dralavia.telmy.db.tables.ContentDescriptor;
import com.dralavia.telmy.elements.TelmyActivityNavigation;

public class Overview extends TelmyActivityNavigation {
	
	/**
	 * Static handle to the instance set in onCreate, used by the result handler and the
	 * context-menu handler to requery.
	 */
	public static Overview SELF = null;
	public static final String NAME = "com.dralavia.telmy.activities.ShortMessages.Overview.NAME";
	public static final String NUMBER = "com.dralavia.telmy.activities.ShortMessages.Overview.NUMBER";
	public static final String PHONETYPE = "com.dralavia.telmy.activities.ShortMessages.Overview.PHONETYPE";
	/**
	 * Request codes that tell onActivityResult which child activity has returned.
	 */
	public static final int COMPOSE_SMS_REQUEST = 3012;
	public static final int PHONEBOOK_CONTACT_SMS_REQUEST = 3013;
	
	protected static String TAG = "Shortmessages.Overview";
	
	protected ListView lView;
	protected Cursor cursor;
	protected ShortmessagesOverviewAdapter adapater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SELF = Overview.this;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortmessages_overview);
		
		this.setTitle(getString(R.string.sms_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.sms);

		createNavigationDrawer();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.makeCursor();
	}
	
	/**
	 * Closing the previous cursor first means each call replaces the one the adapter holds, so
	 * callers hand the new cursor to the adapter straight away.
	 */
	@SuppressWarnings("deprecation")
	protected Cursor getCursor() {
		Uri uri = ContentDescriptor.Shortmessages.CONTENT_URI;
		ContentResolver cResolver = getContentResolver();
		
		if (cursor != null) {
			cursor.close();
		}

		// The selection closes the WHERE clause early to group the messages by number
		cursor  = cResolver.query(uri, null, "1=1) GROUP BY (shortmessage_number", null, 
										"shortmessage_date DESC");
		
		return cursor;
	}
	
	protected void makeCursor() {
		
		Cursor cur = getCursor();
		// No columns are mapped here, so the cell contents are left to the adapter.
		String[] from = {};
		int[] to = {};
		final TextView noEntires = (TextView)findViewById(R.id.no_entries);
		
		adapater = new ShortmessagesOverviewAdapter(this, R.layout.shortmessages_overview_cell, cur, from, to);
		
		lView = (ListView)findViewById(R.id.overview);
		lView.setAdapter(adapater);
		
		// The no-entries label is rechecked each time list rows are added or removed, so it is
		// visible when the adapter count is zero and gone otherwise.
		lView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			
			protected void changedDataSet() {
				if (adapater.getCount() > 0) {
					noEntires.setVisibility(View.GONE);
				} else {
					noEntires.setVisibility(View.VISIBLE);
				}	
			}
			
			@Override
			public void onChildViewRemoved(View arg0, View arg1) {
				changedDataSet();
			}
			
			@Override
			public void onChildViewAdded(View arg0, View arg1) {
				changedDataSet();
			}
		});
		
		// A long press on a row opens the delete menu built in onCreateContextMenu.
		registerForContextMenu(lView);
	}

	
	@Override
	public void onStop() {
		super.onStop();
		
		if (cursor != null) {
			cursor.close();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.shortmessages, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		if(itemId==R.id.menu_shortmessages_compose) {
			composeShortmessage();
			return true;
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the phonebook in SMS mode, and the chosen contact comes back in onActivityResult under
	 * PHONEBOOK_CONTACT_SMS_REQUEST.
	 */
	public void composeShortmessage() {
		
		Intent i = new Intent(this.getBaseContext(), Phonebook.class);
		i.putExtra(Phonebook.TYPE, Phonebook.SMS);
		startActivityForResult(i, PHONEBOOK_CONTACT_SMS_REQUEST);
		
	}
	
	/**
	 * Takes a view inside a list row and uses its position to pick the adapter row whose number is
	 * prefilled in Compose.
	 */
	public void composeForRecipient(View v) {
		ListView lv = this.lView;
		int position = lv.getPositionForView(v);
		
		@SuppressWarnings("deprecation")
		Cursor c = (Cursor)adapater.getItem(position);
		
		String number = c.getString(c.getColumnIndex("shortmessage_number"));
		Intent i = new Intent(this.getBaseContext(), Compose.class);
		i.putExtra(Compose.NUMBER, number);
		startActivityForResult(i, COMPOSE_SMS_REQUEST);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		Log.i(TAG, ""+requestCode+" "+resultCode);
		
		switch (requestCode) {
			case COMPOSE_SMS_REQUEST:
				if (resultCode == RESULT_OK) {
					// A sent message can change the grouping and the order, so the list is
					// requeried.
					adapater.changeCursor(SELF.getCursor());
					adapater.notifyDataSetChanged();
				}
				break;
				
			case PHONEBOOK_CONTACT_SMS_REQUEST:
				if (resultCode == RESULT_OK) {
					try {
						// The phonebook returns the picked number under this class's NUMBER key,
						// and any exception here is only logged, which leaves the screen as it
						// was.
						String name = returnedIntent.getStringExtra(this.NUMBER);
						
						Log.i(TAG, "compose for number -> " + name);
						Intent i = new Intent(this.getBaseContext(), Compose.class);
						i.putExtra(Compose.NUMBER, name);
						startActivityForResult(i, COMPOSE_SMS_REQUEST);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
	
	
	/**
	 * Deletes every stored message with the row's number, so the whole conversation row disappears
	 * after the requery.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		
		@SuppressWarnings("deprecation")
		Cursor c = (Cursor)adapater.getItem(position);
		
		String phonenumber = c.getString(c.getColumnIndex("shortmessage_number"));
		
		
		ContentResolver cResolver = this.getContentResolver();
		
		String selection = "shortmessage_number= ?";
		String[] selArgs = {phonenumber};
		
		Log.i("Shortmessages", "remove number:" + phonenumber);
		cResolver.delete(ContentDescriptor.Shortmessages.CONTENT_URI, selection, selArgs);
		
		adapater.changeCursor(SELF.getCursor());
		adapater.notifyDataSetChanged();
		
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.delete_menu, menu);
	}
	
	
    /**
     * Requeries each time a context menu closes, whether or not an item was chosen.
     */
    @Override
    public void onContextMenuClosed (Menu menu) {
    	adapater.changeCursor(getCursor());
		adapater.notifyDataSetChanged();
    }
}
