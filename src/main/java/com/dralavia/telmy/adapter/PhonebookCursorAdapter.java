/*
 * Lists phone numbers from the device contacts, grouping consecutive numbers of the same contact
 * under one name and photo, and shows a per-row action icon chosen by the mode the setUseFor
 * methods set. runQueryOnBackgroundThread queries the contacts phone table, optionally filtered by
 * a name prefix and sorted by name, and copies it into a MatrixCursor with one row per distinct
 * number. configureView reads that cursor and peeks at the previous row to decide the grouping.
 * Taps report the number, the mode and an action flag to the listener set by addListener.
 */
package com.dralavia.telmy.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.db.UserImage;
import com.dralavia.telmy.db.tables.ContentDescriptor;
import com.dralavia.telmy.interfaces.PhonebookListenerInterface;

import java.util.SortedMap;
import java.util.TreeMap;

public class PhonebookCursorAdapter extends SimpleCursorAdapter implements
        Filterable {

    /**
     * Mode values, also passed to the listener; the widget mode shows no action icon because
     * configureView has no branch for it.
     */
    public static int VIEW_TYPE_CALLING = 1;
    public static int VIEW_TYPE_FAVORITES = 2;
    public static int VIEW_TYPE_WIDGET = 3;
    public static int VIEW_TYPE_SMS = 4;

    /**
     * Current mode, shared by every row; a change shows up in a row only when that row is next
     * bound.
     */
    protected int VIEW_TYPE = VIEW_TYPE_CALLING;
    protected Cursor items;
    protected Context context;
    private int mListItemLayoutResId;

    protected PhonebookListenerInterface listener;

    public PhonebookCursorAdapter(Context context, int listItemLayoutResourceId, Cursor cursor, String[] from, int[] to) {
        super(context, listItemLayoutResourceId, cursor, from, to);
        this.context = context;
        mListItemLayoutResId = listItemLayoutResourceId;
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    public void addListener(PhonebookListenerInterface listener) {
        this.listener = listener;
    }

    public void setUseForSms() {
        VIEW_TYPE = VIEW_TYPE_SMS;
    }

    public void setUseForFavorites() {
        VIEW_TYPE = VIEW_TYPE_FAVORITES;
    }

    public void setUseForCalling() {
        VIEW_TYPE = VIEW_TYPE_CALLING;
    }

    public void setUseForWidget() {
        VIEW_TYPE = VIEW_TYPE_WIDGET;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(mListItemLayoutResId, parent, false);
        return configureView(v, context, getCursor());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        configureView(view, context, cursor);
    }

    /**
     * Expects the cursor to be positioned on a row with the columns runQueryOnBackgroundThread
     * produces.
     */
    protected View configureView(View view, Context context, Cursor cursor) {
        int nameIndex = cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME);
        int labelIndex = cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.LABEL);
        int typeIndex = cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.TYPE);
        int valueIndex = cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int contactIdIndex = cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.CONTACT_ID);

        // Name of the previous row, used to group consecutive numbers of the same contact
        String lastContactName = "";
        // Steps back one row to read the previous name, then forward again so the cursor is left
        // on the row being drawn; on the first row the previous name stays empty.
        if (!cursor.isFirst()) {
            cursor.moveToPrevious();
            lastContactName = cursor.getString(nameIndex);
            cursor.moveToNext();
        }

        String currentContactName = cursor.getString(nameIndex);
        String contact_id = cursor.getString(contactIdIndex);

        String number = cursor.getString(valueIndex);

        View container;
        TextView title_txt;
        TextView subtitle_txt;
        TextView subtitle2_txt;
        ImageView contactImage;
        ImageView saveToFavorite;
        ImageView removeFromFavorite;
        ImageView callFromFavorite;
        ImageView textFromFavorite;

        LinearLayout divider;

        container = view;
        container.setVisibility(View.VISIBLE);
        title_txt = (TextView) view.findViewById(R.id.title);
        subtitle_txt = (TextView) view.findViewById(R.id.subtitle);
        subtitle2_txt = (TextView) view.findViewById(R.id.subtitle2);
        contactImage = (ImageView) view.findViewById(R.id.contactImage);
        divider = (LinearLayout) view.findViewById(R.id.divider);

        saveToFavorite = (ImageView) view.findViewById(R.id.saveToFavorite);
        removeFromFavorite = (ImageView) view.findViewById(R.id.removeFromFavorite);
        callFromFavorite = (ImageView) view.findViewById(R.id.callFromPhonebook);
        textFromFavorite = (ImageView) view.findViewById(R.id.smsFromPhonebook);
        // All four action icons are hidden first so a recycled view keeps none from its earlier
        // mode; the mode checks below then show at most one.
        saveToFavorite.setVisibility(View.GONE);
        callFromFavorite.setVisibility(View.GONE);
        textFromFavorite.setVisibility(View.GONE);
        removeFromFavorite.setVisibility(View.GONE);

        // The default tap reports the number with flag 1; in favorites mode the listener is
        // replaced with flag 0 when the number is already a favorite, so tapping a saved number
        // there calls success(number, 2, 0).
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.success(number, VIEW_TYPE, 1);
            }
        };

        if (VIEW_TYPE == VIEW_TYPE_CALLING) {
            callFromFavorite.setVisibility(View.VISIBLE);
        } else if (VIEW_TYPE == VIEW_TYPE_SMS) {
            textFromFavorite.setVisibility(View.VISIBLE);
        } else if (VIEW_TYPE == VIEW_TYPE_FAVORITES) {
            ContentResolver resolver = context.getContentResolver();

            // Looks the number up in the favorites table on every bind to choose between the add
            // and remove icons; only the row count is needed, so the cursor is closed right after.
            Cursor favoritesCursor = resolver.query(ContentDescriptor.Favorites.CONTENT_URI, null,
                    "favorite_number=? ", new String[]{number}, null);

            boolean numberPresentedInFavorite = favoritesCursor != null && favoritesCursor.getCount() > 0;

            if (!numberPresentedInFavorite) {
                saveToFavorite.setVisibility(View.VISIBLE);
            } else {
                removeFromFavorite.setVisibility(View.VISIBLE);

                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.success(number, VIEW_TYPE, 0);
                    }
                };
            }

            if (favoritesCursor != null) {
                favoritesCursor.close();
            }
        }

        container.setOnClickListener(onClickListener);
        container.setClickable(true);

        // A case-insensitive name match with the previous row hides the title and photo and
        // whitens the divider, so the row reads as another number of the same contact.
        if (lastContactName.equalsIgnoreCase(currentContactName)) {
            title_txt.setVisibility(View.GONE);
            contactImage.setVisibility(View.GONE);
            divider.setBackgroundResource(R.color.white);
        } else {
            divider.setBackgroundResource(R.color.gray_40);
            title_txt.setVisibility(View.VISIBLE);
            contactImage.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);

            // The contact id is parsed to an int for the image lookup, so it must be numeric.
            Bitmap img = UserImage.imageForUser(Integer.parseInt(contact_id));
            contactImage.setImageBitmap(img);
        }

        if (title_txt != null) {
            title_txt.setText(currentContactName);
        }

        int type = cursor.getInt(typeIndex);
        String label = cursor.getString(labelIndex);
        // getTypeLabel turns the numeric phone type into its localized label, using the row's own
        // label text for the custom type.
        String type_label = (String) ContactsContract.CommonDataKinds.Phone
                .getTypeLabel(Telmy.getContext().getResources(),
                        type, label);

        subtitle_txt.setText(cursor.getString(valueIndex));
        subtitle2_txt.setText(type_label);

        if (title_txt != null) {
            title_txt.setText(currentContactName);
        }

        return view;
    }

    /**
     * Called by the adapter's filter off the UI thread; when a FilterQueryProvider is set, it
     * handles the query entirely.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        String where = null;
        StringBuilder sb = null;
        String[] selectionArgs = null;

        // A non-empty constraint becomes a case-insensitive prefix match on the display name:
        // typing jo binds JO* to UPPER(display_name) GLOB ?, which matches names starting with jo
        // in any case.
        if (constraint != null && constraint.toString().length() > 0) {
            sb = new StringBuilder();
            sb.append("UPPER(");
            sb.append(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME);
            sb.append(") GLOB ?");
            selectionArgs = new String[]{constraint.toString()
                    .toUpperCase() + "*"};
        }

        // Sorting by name keeps rows with the same name next to each other, which the grouping in
        // configureView depends on.
        String order = ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME
                + " COLLATE LOCALIZED ASC";

        ContentResolver resolver = context.getContentResolver();

        Cursor cur = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                sb != null ? sb.toString() : where, selectionArgs, order);

        // Copy the phone rows, keeping only the first row for each number
        SortedMap<String, String> all = new TreeMap<String, String>();
        // The columns match what configureView reads, plus _ID, which cursor adapters require.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Contactables.LABEL,
                ContactsContract.CommonDataKinds.Contactables.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Contactables.CONTACT_ID,
                ContactsContract.CommonDataKinds.Contactables._ID});
        // Rows are copied in query order, so when two contacts share a number, only the contact
        // sorted first keeps it.
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                int nameIndex = cur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME);
                int labelIndex = cur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.LABEL);
                int typeIndex = cur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.TYPE);
                int valueIndex = cur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int contactIdIndex = cur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.CONTACT_ID);
                int idIndex = cur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Contactables._ID);

                String name = cur.getString(nameIndex);
                String label = cur.getString(labelIndex);
                String type = cur.getString(typeIndex);
                String value = cur.getString(valueIndex);
                int contact_id = cur.getInt(contactIdIndex);
                int id = cur.getInt(idIndex);

                // The TreeMap serves only as a set of numbers already seen; keys are the exact
                // number strings, so the same digits formatted differently count as separate
                // numbers.
                if (!all.containsKey(value)) {
                    all.put(value, value);
                    matrixCursor.addRow(new Object[]{name, label, type, value,
                            contact_id, id});
                }
            }
        }
        // The source cursor is closed once its rows are copied; the returned MatrixCursor holds
        // its own copy of the data.
        cur.close();
        return matrixCursor;
    }
}
