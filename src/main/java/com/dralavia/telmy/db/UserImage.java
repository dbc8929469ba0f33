/*
 * Caches contact photos as Bitmaps in two static stores: rounded thumbnails and full-size display
 * photos, each a pair of parallel lists matched by index. A lookup returns a cached bitmap when
 * the contact id is present, otherwise it loads from the contacts provider. Id 0 and failed loads
 * get the placeholder drawable instead. That result is cached under the id as well, so the same id
 * is not retried while the lists live.
 */
package com.dralavia.telmy.db;

import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.others.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UserImage {

    protected static ArrayList<Bitmap> images = new ArrayList<>();

    protected static ArrayList<Integer> idToIndex = new ArrayList<>();

    protected static ArrayList<Bitmap> fullSizeImage = new ArrayList<>();

    protected static ArrayList<Integer> idFullSizeImageIndex = new ArrayList<>();

    /**
     * Does nothing; the caches are set up by their field initialisers.
     */
    public static void init() {
    }

    public static Bitmap fullSizeImageForUser( int contactId ) {

        // The int is boxed for indexOf, and Integer.equals compares by value, so equal ids match.
        Integer resultIndex = idFullSizeImageIndex.indexOf( contactId );
        if ( resultIndex != -1 ) {
            return fullSizeImage.get( resultIndex );
        }

        // Id 0 maps straight to the placeholder, without querying the provider.
        if (  contactId == 0 ) {
            Bitmap bitmap_orig = BitmapFactory.decodeResource( Telmy.getContext().getResources(), R.drawable.ic_contact_picture);
            fullSizeImage.add( bitmap_orig );
            idFullSizeImageIndex.add( contactId );
            resultIndex = idFullSizeImageIndex.indexOf( contactId );
        } else {
            // load fullsize-image
            Uri base = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contactId);
            // Appending DISPLAY_PHOTO addresses the contact's large photo, not the thumbnail.
            Uri result = Uri.withAppendedPath( base, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

            try {
                // A contact without a display photo makes this throw FileNotFoundException, an
                // IOException, which skips the caching below.
                AssetFileDescriptor fd = Telmy.getContext().getContentResolver().openAssetFileDescriptor( result, "r");

                Bitmap bitmap_orig = BitmapFactory.decodeStream( new BufferedInputStream(fd.createInputStream()));
                fd.close();

                fullSizeImage.add( bitmap_orig );
                idFullSizeImageIndex.add( contactId );
            } catch ( IOException e ) { }

            // fall back to the placeholder picture
            resultIndex = idFullSizeImageIndex.indexOf( contactId );
            // Reached when the load failed; the placeholder is stored under the id, so later calls
            // return it from the cache.
            if (  resultIndex == -1 ) {
                Bitmap bitmap_orig = BitmapFactory.decodeResource( Telmy.getContext().getResources(), R.drawable.ic_contact_picture);
                fullSizeImage.add( bitmap_orig );
                idFullSizeImageIndex.add( contactId );
                resultIndex = idFullSizeImageIndex.indexOf( contactId );
            }
        }

        return fullSizeImage.get( resultIndex );
    }

    /**
     * Works like fullSizeImageForUser but for thumbnails, which are rounded through Utility before
     * caching.
     */
    public static Bitmap imageForUser( int contactId ) {

        Integer resultIndex = idToIndex.indexOf( contactId );
        if ( resultIndex != -1 ) {
            return images.get( resultIndex );
        }

        if ( contactId == 0 ) {
            Bitmap bitmap_orig = BitmapFactory.decodeResource( Telmy.getContext().getResources(), R.drawable.ic_contact_picture);
            Bitmap rounded = Utility.getRoundedCornerBitmap( bitmap_orig, 100, 10 );
            images.add( rounded );
            idToIndex.add( contactId );
            resultIndex = idToIndex.indexOf( contactId );
        } else {

            Uri base = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contactId);

            try {
                // Returns the thumbnail stream, or null when the contact has no photo, which
                // leaves the id uncached here.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(Telmy.getContext().getContentResolver(), base );
                if ( inputStream != null ) {
                    Bitmap bitmap_orig = BitmapFactory.decodeStream( inputStream );
                    inputStream.close();
                    Bitmap rounded = Utility.getRoundedCornerBitmap( bitmap_orig, 100, 10 );
                    images.add( rounded );
                    idToIndex.add( contactId );
                }
            } catch ( Exception e) {}
            // fall back to the placeholder picture
            resultIndex = idToIndex.indexOf( contactId );
            // Covers both a null stream and an exception, so every non-zero id ends with exactly
            // one cached entry.
            if (  resultIndex == -1 ) {
                Bitmap bitmap_orig = BitmapFactory.decodeResource( Telmy.getContext().getResources(), R.drawable.ic_contact_picture);
                Bitmap rounded = Utility.getRoundedCornerBitmap( bitmap_orig, 100, 10 );
                images.add( rounded );
                idToIndex.add( contactId );
                resultIndex = idToIndex.indexOf( contactId );
            }
        }

        // resultIndex is never -1 here, since every branch above adds an entry for the id.
        return images.get( resultIndex );
    }

}
