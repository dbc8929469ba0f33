/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Phone rows live in an in-memory SQLite table whose columns carry the names of
 * ContactsContract's Phone columns, so a query's projection, selection, arguments and sort order
 * run as given. PhoneLookup matches numbers as the phone does (PhoneNumberUtils.compare).
 */
package com.dralavia.telmy.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Phone.CONTACT_ID + " INTEGER, "
                + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER, " + Phone.LABEL + " TEXT)");
        return true;
    }

    /** Phone rows only: display_name, data1 (number), data2 (type), data3 (label), contact_id. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(Phone.CONTENT_URI)) {
            return null;
        }
        long id = db.insert("phones", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // as the phone's provider, it answers only apps that hold READ_CONTACTS
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
        }
        if (uri.equals(Phone.CONTENT_URI)) {
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString() + "/")) {
            return lookup(uri.getLastPathSegment(), projection);
        }
        return null;
    }

    private Cursor lookup(String number, String[] projection) {
        if (projection == null) {
            projection = new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.LABEL, PhoneLookup.TYPE};
        }
        MatrixCursor result = new MatrixCursor(projection);
        try (Cursor c = db.query("phones", null, null, null, null, null, Phone._ID)) {
            while (c.moveToNext()) {
                String stored = c.getString(c.getColumnIndexOrThrow(Phone.NUMBER));
                if (!PhoneNumberUtils.compare(stored, number)) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = c.getString(c.getColumnIndexOrThrow(lookupColumn(projection[i])));
                }
                result.addRow(row);
            }
        }
        return result;
    }

    /** PhoneLookup's column names over the phone rows. */
    private static String lookupColumn(String column) {
        switch (column) {
            case PhoneLookup._ID:
                return Phone.CONTACT_ID;
            case PhoneLookup.NUMBER:
                return Phone.NUMBER;
            case PhoneLookup.TYPE:
                return Phone.TYPE;
            case PhoneLookup.LABEL:
                return Phone.LABEL;
            default:
                return column;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_TYPE : null;
    }

    /** Host side: adds a phone number of a contact, as the user does in the phone's contacts app. */
    public static void add(android.content.Context context, long contactId, String name, String number, int type, String label) {
        ContentValues v = new ContentValues();
        v.put(Phone.CONTACT_ID, contactId);
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, type);
        v.put(Phone.LABEL, label);
        context.getContentResolver().insert(Phone.CONTENT_URI, v);
    }
}
