/*
 * Builds a list of phone numbers from the device contacts and shows it in a ListView, behind the
 * READ_CONTACTS and WRITE_CONTACTS runtime permissions. onResume asks for permissions. It then
 * queries the contacts phone table sorted by name and number, copies each row whose number has not
 * been seen yet into a MatrixCursor, and binds that cursor through a PhonebookCursorAdapter.
 * listContacts repeats the same build when onRequestPermissionsResult reports a WRITE_CONTACTS
 * grant. A hierarchy listener shows or hides the empty-list text as row views come and go. The
 * static SELF field and searchListener let a search box outside the activity filter the adapter of
 * the most recently created instance.
 */
package com.dralavia.telmy.activities.telephonie;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;

import com.dralavia.telmy.R;
import com.dralavia.telmy.adapter.PhonebookCursorAdapter;
import com.dralavia.telmy.adapter.PhonebookFavoritesCursorAdapter;

import java.util.SortedMap;
import java.util.TreeMap;

public class MainTabPhonebook extends Activity {

    private static String TAG = "MainTabPhonebook";
	/**
	 * Set in onCreate and dereferenced by searchListener, so a query before any instance exists
	 * would hit a null here.
	 */
	public static MainTabPhonebook SELF = null;
	
	/**
	 * Deduplicated copy of the contact rows that backs phonebookAdapter; built anew on each
	 * onResume and listContacts.
	 */
	protected MatrixCursor phonebookCursor;
	protected Cursor tmpCursor,favoritesCursor;
	protected PhonebookCursorAdapter phonebookAdapter;
	protected ListView lView;
	protected ListView favView;
	protected PhonebookFavoritesCursorAdapter favoriteAdapater;
	
	 /**
	  * One code serves both permissions, so onRequestPermissionsResult tells READ from WRITE by
	  * permissions[0], not by this value.
	  */
	 private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.phonebook);
		setTitle(getString(R.string.contacts_title));
		
		View v = findViewById(R.id.mainLayout);
		v.requestFocus();
		
		SELF = this;
		setTitle(getString(R.string.contacts_title));
	}


	/**
	 * Returns true when READ_CONTACTS is already held; otherwise it starts the system request and
	 * returns false at once, and the answer comes later to onRequestPermissionsResult.
	 */
	private boolean checkPermission() {
		int result = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
		if (result == PackageManager.PERMISSION_GRANTED) {
                  return true;

		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE);
			return false;
		}
	}




    /**
     * Requests READ_CONTACTS without first checking whether it is held.
     */
    private void requestPermission() {

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE);

    }

	/**
	 * Same pattern as checkPermission, for WRITE_CONTACTS.
	 */
	private boolean checkWritePermission() {
		int result = checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;

		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, PERMISSION_REQUEST_CODE);
			return false;
		}
	}




	private void requestWritePermission() {

		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, PERMISSION_REQUEST_CODE);

	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array falls through to the denied branch.
            case PERMISSION_REQUEST_CODE:

                    // Checking the first element of the grant results
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                        Log.e("value", "Permission Granted, Now you can use SIP .");

			// Only the first entry of the result is read. A granted READ_CONTACTS goes on to check
			// WRITE_CONTACTS, and a granted WRITE_CONTACTS rebuilds the list through listContacts.
			if(permissions[0].equals(Manifest.permission.READ_CONTACTS)){
				Log.i(TAG,"granted");
				checkWritePermission();
			}
			else if(permissions[0].equals(Manifest.permission.WRITE_CONTACTS)){
				listContacts();
			}
                    }
                    else {

                        Log.e("value", "Permission Denied.");

                    }
                break;

        }
    }
    /**
     * WRITE_CONTACTS is checked first, and READ_CONTACTS only when write is already held. When
     * write is missing, only write is requested, and its grant leads to listContacts rather than
     * to a READ_CONTACTS request.
     */
    public void checkPermissions(){
        if(checkWritePermission()) {
            checkPermission();
        }
    }
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Permission requests return at once; until READ_CONTACTS is granted the list stays empty,
		// and a later grant rebuilds it through listContacts.
		checkPermissions();

		ContentResolver cr = getContentResolver();
		String[] from = new String[] { };
		int[] to = new int[] { };

		lView = (ListView) findViewById(R.id.phonebook);
		// Without READ_CONTACTS the query is skipped and an empty MatrixCursor is used, so the
		// loop adds nothing. Rows come sorted by name, then number, so when Alice and Bob share
		// 555-1234 only Alice's row is kept.
		tmpCursor = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ? new MatrixCursor(new String[0])
				: cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,
				null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");

		// Used as a set of numbers already added; keys compare as exact strings, so "+1 555" and
		// "1555" count as two numbers.
		SortedMap<String, String> usedNumbers = new TreeMap<String, String>();
		// Column order here must match the addRow arrays below: name, label, type, number, contact
		// id, row id, with label before type.
		phonebookCursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.LABEL,
				ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Data._ID });

		if (tmpCursor.getCount() > 0) {
			while (tmpCursor.moveToNext()) {

				// The query passes a null projection, so it returns all columns; positions are
				// therefore looked up by name rather than fixed.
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
				// CONTACT_ID is shared by all phone rows of one person; _ID identifies this single
				// phone row.
				int contactId = tmpCursor.getInt(contactIdIndex);
				int id = tmpCursor.getInt(rowIdIndex);

				// each number is listed only once
				if (!usedNumbers.containsKey(phoneNumber)) {
					usedNumbers.put(phoneNumber, phoneNumber);
					phonebookCursor.addRow(new Object[] { name, phoneLabel, phoneType, phoneNumber, contactId, id });
				}
			}
		}
		// Closed once copied; from here on the adapter reads only phonebookCursor.
		tmpCursor.close();

		phonebookAdapter = new PhonebookCursorAdapter(this, R.layout.phonebook_cell, phonebookCursor, from, to);
		// Row callbacks go to Main.phonebookListener, not to a listener in this class.
		phonebookAdapter.addListener(Main.phonebookListener);
		phonebookAdapter.setUseForCalling();

		final TextView noEntires = (TextView) findViewById(R.id.no_entries);
		lView.setAdapter(phonebookAdapter);

		// Visibility follows child views being attached or detached, not the data itself. With
		// zero rows no child is ever added, so the text keeps the visibility it has in the layout.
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

	}


	/**
	 * Repeats the list build of onResume, but always queries the contacts provider with no
	 * permission check of its own.
	 */
	public void listContacts() {
		ContentResolver cr = getContentResolver();
		String[] from = new String[] { };
		int[] to = new int[] { };

		lView = (ListView) findViewById(R.id.phonebook);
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
		tmpCursor.close();

		phonebookAdapter = new PhonebookCursorAdapter(this, R.layout.phonebook_cell, phonebookCursor, from, to);
		phonebookAdapter.addListener(Main.phonebookListener);
		phonebookAdapter.setUseForCalling();

		final TextView noEntires = (TextView) findViewById(R.id.no_entries);
		lView.setAdapter(phonebookAdapter);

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

	}
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// A caller that started this activity for a result gets RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Static so a SearchView owned elsewhere can attach it. Typing and submitting both filter
	 * SELF's adapter, and returning false keeps the SearchView's default handling.
	 */
	public static SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {
			SELF.phonebookAdapter.getFilter().filter(newText);
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			SELF.phonebookAdapter.getFilter().filter(query);
			return false;
		}
	};




}
