/*
 * A contact picker that lists each device phone number once and behaves by the type string in its
 * starting intent: calling, SMS recipient choice, favorites editing or widget. onResume reads that
 * type and sets the title and action bar. It then rebuilds the deduplicated MatrixCursor from the
 * contacts provider and binds it through a PhonebookCursorAdapter switched into the matching mode.
 * Row actions come back through the static phonebookListener, which acts on the instance in SELF.
 * An SMS pick returns the number to the caller and finishes, and a favorites toggle inserts or
 * deletes a row in the app's Favorites table. The action-bar search filters the same adapter.
 */
package com.dralavia.telmy.activities.telephonie;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.activities.shortmessage.Overview;
import com.dralavia.telmy.adapter.PhonebookCursorAdapter;
import com.dralavia.telmy.adapter.PhonebookFavoritesCursorAdapter;
import com.dralavia.telmy.db.tables.ContentDescriptor;
import com.dralavia.telmy.elements.ActionBarSearchView;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.interfaces.PhonebookListenerInterface;

import java.util.SortedMap;
import java.util.TreeMap;

public class Phonebook extends TelmyActivityNavigation {

    private static String TAG = "Phonebook";

	/**
	 * Last created instance; the static phonebookListener calls its methods.
	 */
	public static Phonebook SELF = null;
	/**
	 * Holds the TYPE extra of the current intent; reset on each onResume, and null when the intent
	 * carries no such extra.
	 */
	public static String currentType = Phonebook.CALL;

	/**
	 * Intent extra key whose value is one of the type strings below; values are compared ignoring
	 * case.
	 */
	public static final String TYPE = "com.dralavia.telmy.Phonebook.PHONEBOOK_TYPE";
	public static final String NONE = "com.dralavia.telmy.Phonebook.PHONEBOOK_NONE";
	public static final String SMS = "com.dralavia.telmy.Phonebook.PHONEBOOK_SMS";
	public static final String CALL = "com.dralavia.telmy.Phonebook.PHONEBOOK_CALL";
	public static final String FAVORITES = "com.dralavia.telmy.Phonebook.PHONEBOOK_FAVORITES";
	public static final String WIDGET = "com.dralavia.telmy.Phonebook.PHONEBOOK_WIDGET";
	
	protected MatrixCursor phonebookCursor;
	protected Cursor tmpCursor,favoritesCursor;
	protected PhonebookCursorAdapter phonebookAdapter;
	protected ListView lView;
	protected ListView favView;
	protected PhonebookFavoritesCursorAdapter favoriteAdapater;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook);
		setTitle(getString(R.string.contacts_title));
		
		View v = findViewById(R.id.mainLayout);
		v.requestFocus();
		
		createNavigationDrawer();
		
		SELF = this;
	}

	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.phonebook_menu, menu);
		// Typing and submitting both apply the text as a filter on phonebookAdapter; returning
		// false keeps the SearchView's default handling.
		ActionBarSearchView.render(menu.findItem(R.id.menu_search),this.getComponentName(),Phonebook.this,new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextChange(String newText) {
				phonebookAdapter.getFilter().filter(newText);
				return false;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				phonebookAdapter.getFilter().filter(query);
				return false;
			}
		});
		return true;
	}


	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
	        
	        // Selecting the search item only logs and reports the event as handled.
	        case R.id.menu_search:
				Log.i(TAG, "show Search");
				return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent i = getIntent();
		currentType = CALL;
		try{
			// getStringExtra yields null when the extra is absent, so currentType can end up null
			// despite the CALL default set just above.
			currentType = i.getStringExtra(Phonebook.TYPE);
		}catch(Exception e){
			currentType = CALL;
		}
		if(currentType != null && currentType.equalsIgnoreCase(FAVORITES)){
			setTitle(getString(R.string.favorites_edit));
			getSupportActionBar().setIcon(R.drawable.favorites);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			// Below API 11 the action-bar title is also set directly.
			if(Build.VERSION.SDK_INT < 11){
				getSupportActionBar().setTitle(getString(R.string.favorites_edit));
			}
		}else if(currentType != null && currentType.equalsIgnoreCase(SMS)){
			setTitle(getString(R.string.sms_choose_recipient_hint));
			getSupportActionBar().setIcon(R.drawable.sms);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			if(Build.VERSION.SDK_INT < 11){
				getSupportActionBar().setTitle(getString(R.string.sms_choose_recipient_hint));
			}
		}else{
			// In the default branch below API 11, the action bar gets its title and is then
			// hidden.
			if(Build.VERSION.SDK_INT < 11){
				getSupportActionBar().setTitle(getString(R.string.contacts_title));
			getSupportActionBar().hide();}
			setTitle(getString(R.string.contacts_title));
		}

		ContentResolver cr = getContentResolver();
		String[] from = new String[] { };
		int[] to = new int[] { };

		lView = (ListView) findViewById(R.id.phonebook);
		// Sorted by name, then number, so for a number shared by two contacts only the row whose
		// name sorts first survives deduplication.
		tmpCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,
				null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");

		SortedMap<String, String> usedNumbers = new TreeMap<String, String>();
		phonebookCursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.LABEL,
				ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Data._ID });

		if (tmpCursor.getCount() > 0) {
			while (tmpCursor.moveToNext()) {

				int displayNameIndex = tmpCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int phoneTypeIndex = tmpCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
				int phoneLabelIndex = tmpCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
				int phoneNumberIndex = tmpCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int contactIdIndex = tmpCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
				int rowIdIndex = tmpCursor.getColumnIndex(ContactsContract.Data._ID);

				String name = tmpCursor.getString(displayNameIndex);
				String phoneType = tmpCursor.getString(phoneTypeIndex);
				String phoneLabel = tmpCursor.getString(phoneLabelIndex);
				String phoneNumber = tmpCursor.getString(phoneNumberIndex);
				int contactId = tmpCursor.getInt(contactIdIndex);
				int id = tmpCursor.getInt(rowIdIndex);

				// each number is listed only once
				if (!usedNumbers.containsKey(phoneNumber)) {
					usedNumbers.put(phoneNumber, phoneNumber);
					phonebookCursor.addRow(new Object[] { name, phoneLabel, phoneType, phoneNumber, contactId, id });
				}
			}
		}
		// Closed once copied; the adapter reads only phonebookCursor.
		tmpCursor.close();

		phonebookAdapter = new PhonebookCursorAdapter(this, R.layout.phonebook_cell, phonebookCursor, from, to);
		phonebookAdapter.setUseForCalling();

		final TextView noEntires = (TextView) findViewById(R.id.no_entries);
		lView.setAdapter(phonebookAdapter);

		// Here the adapter reports to this class's own static phonebookListener.
		phonebookAdapter.addListener(phonebookListener);
		// The empty-entries text changes only when row views are attached or detached, so an empty
		// list never fires it.
		lView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			protected void changedDataSet() {
				if (phonebookAdapter.getCount() > 0) {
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
		// The mode applied here replaces the one set by setUseForCalling; any other type keeps
		// calling mode. A null type makes equalsIgnoreCase throw, the catch swallows it, and
		// calling mode stays. FAVORITES also enables the home-as-up button.
		try{
			if(currentType.equalsIgnoreCase(FAVORITES)){
				phonebookAdapter.setUseForFavorites();
				 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				 getSupportActionBar().setHomeButtonEnabled(true);
			}else if(currentType.equalsIgnoreCase(WIDGET)){
				phonebookAdapter.setUseForWidget();
			}else if(currentType.equalsIgnoreCase(SMS)){
				phonebookAdapter.setUseForSms();
			}
		}catch(Exception e){}

	}
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}



	/**
	 * In favorites mode, favorite_state 1 adds the number and any other value removes it; in SMS
	 * mode the number goes back to the caller. Other view types do nothing.
	 */
	public static PhonebookListenerInterface phonebookListener = new PhonebookListenerInterface() {

		@Override
		public void success(String number,int view_type, int favorite_state) {
			if(view_type == PhonebookCursorAdapter.VIEW_TYPE_FAVORITES){
				if(favorite_state == 1){
					SELF.addtoFavorites(number);
				}else{
					SELF.removeFromFavorite(number);
				}
			}else if(view_type == PhonebookCursorAdapter.VIEW_TYPE_SMS){
				SELF.smsFromPhonebook(number);
			}
		}
	};
	
	/**
	 * Puts the chosen number under Overview.NUMBER in the result intent and finishes, so the
	 * starting activity receives it with RESULT_OK.
	 */
	public void smsFromPhonebook(String number){
		Intent i = new Intent();
		  i.putExtra(Overview.NUMBER, number);
		  setResult(RESULT_OK, i);
		  finish();
	}
	
	/**
	 * The new favorite goes after the current last one. The descending sort puts the highest
	 * favorite_position first, so with positions 1, 2 and 5 the new row gets 6; with no rows or a
	 * null cursor it gets 1. No check for an existing row with this number is made before the
	 * insert.
	 */
	public void addtoFavorites(String number){
		ContentResolver cres = this.getContentResolver();
		Cursor cursor = cres.query(ContentDescriptor.Favorites.CONTENT_URI, null, null, null, "favorite_position DESC");
		int position = 1;
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToNext();
			position = cursor.getInt(cursor.getColumnIndex("favorite_position")) + 1;
		}
		if(cursor != null){
			cursor.close();
		}
		
		ContentValues values = new ContentValues();
		values.put("favorite_number", number);
		values.put("favorite_position", position);
		cres.insert(ContentDescriptor.Favorites.CONTENT_URI, values);
		
		// Redraws the list after the insert.
		phonebookAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Deletes every Favorites row whose favorite_number equals the number exactly, binding it as a
	 * selection argument. The remaining rows keep their positions, so gaps can appear in
	 * favorite_position.
	 */
	public void removeFromFavorite(String number){
		ContentResolver cres = this.getContentResolver();
		String[] args = new String[]{number};
		cres.delete(ContentDescriptor.Favorites.CONTENT_URI, "favorite_number=?", args);
		phonebookAdapter.notifyDataSetChanged();
	}

}
