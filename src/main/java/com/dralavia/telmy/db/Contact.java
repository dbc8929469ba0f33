/*
 * Resolves one phone number to the device's contact data through the contacts provider's phone
 * lookup. The query runs once per instance and stores the display name, contact id, the phone type
 * label and the matched number in fields that the getters return.
 */
package com.dralavia.telmy.db;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dralavia.telmy.Telmy;

public class Contact {

    protected String contactPhoneLabel;

    protected String searchNumber = null;

    protected String contactName = null;

    protected boolean contactDataLoaded = false;

    /**
     * Stays "0" when no lookup row matched.
     */
    protected String contactID = "0";

    protected String contactPhoneNumber = null;

    protected String numberLocation = null;

    public Contact( String contactNumber ){
        getContatData( contactNumber );
    }

    /**
     * The flag keeps the provider query to the first call, while searchNumber is replaced on every
     * call.
     */
    public void getContatData(String phoneNo) {
        searchNumber = phoneNo;
        if ( !contactDataLoaded ) {
            getContactDisplayNameByNumber( phoneNo );
            contactDataLoaded = true;
        }
    }

    public String getNumber() { return searchNumber;}

    public String getNumberLabel() {
        return contactPhoneLabel;
    }

    public String getName() {
        return contactName;
    }

    public String getContactId() {
        if ( contactID == "" ) {
            return "0";
        }
        return contactID;
    }

    public String getGeolocation() {
        return numberLocation;
    }

    private void getContactDisplayNameByNumber( String number ) {

        // The number is URI-encoded and appended to the filter URI, so characters like '+' or
        // spaces don't break the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor contactLookup = null;
        boolean foundRightContact = false;

        try {

            // The projection order matters: the loop below reads NUMBER, LABEL and TYPE by
            // position 2, 3 and 4.
            contactLookup = Telmy.getContext().getContentResolver().query( uri,
                    new String[]{ ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.TYPE },
                    null,
                    null,
                    null);

            if (contactLookup != null && contactLookup.getCount() > 0 ) {

                // take the exactly matching number, otherwise the last entry
                do {
                    // The cursor starts before the first row; the loop ends at an exact match or
                    // at the last row, and getCount() > 0 guarantees one of them is reached.
                    contactLookup.moveToNext();

                    // Comparison is textual: "030123" and "030 123" differ, so that case falls
                    // through to the last row.
                    String newNumber = contactLookup.getString( contactLookup.getColumnIndex( contactLookup.getColumnName( 2 ) ) );
                    if ( number.equalsIgnoreCase( newNumber ) || contactLookup.isLast() ) {

                        contactName    = contactLookup.getString( contactLookup.getColumnIndex( ContactsContract.PhoneLookup.DISPLAY_NAME ) );
                        contactID      = contactLookup.getString( contactLookup.getColumnIndex( ContactsContract.PhoneLookup._ID ) );
                        int typeID     = contactLookup.getInt( contactLookup.getColumnIndex( contactLookup.getColumnName( 4 ) ) );
                        String label   = contactLookup.getString( contactLookup.getColumnIndex( contactLookup.getColumnName( 3 ) ) );
                        // Turns the type code into a readable label, using the stored custom label
                        // when the type is custom.
                        String typeName = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel( Telmy.getContext().getResources(), typeID, label );

                        contactPhoneLabel = typeName;
                        contactPhoneNumber = newNumber;

                        foundRightContact = true;
                    }
                } while( !foundRightContact );
            }

        } finally {

            // Closing in finally releases the cursor even when reading a column throws.
            if (contactLookup != null) {
                contactLookup.close();
            }
        }
    }

}
