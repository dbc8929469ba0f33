/*
 * Renders call-history rows from a cursor into list item views. Each row's number, date and _id
 * columns become a Call object, and its contact supplies the name, number label, geolocation and
 * photo shown in the row. newView inflates the configured layout and bindView refills a reused
 * view, and both hand the view to configureView. Long-pressing a row highlights it and asks its
 * parent to open a context menu for it.
 */
package com.dralavia.telmy.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.db.Call;
import com.dralavia.telmy.db.UserImage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallHistoryCursorAdapter extends SimpleCursorAdapter implements
        Filterable {
    protected static String TAG = "CallHistoryCursorAdapter";

    protected Context context;
    protected Cursor items;

    /**
     * Layout inflated for every new row; kept here because newView does the inflating itself.
     */
    private int mListItemLayoutResId;

    public CallHistoryCursorAdapter(Context context, int listItemLayoutResourceId, Cursor cursor, String[] from, int[] to) {
        super(context, listItemLayoutResourceId, cursor, from, to);
        this.context = context;
        mListItemLayoutResId = listItemLayoutResourceId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(mListItemLayoutResId, parent, false);
        // Fills the new view from getCursor(), the adapter's own cursor, rather than the cursor
        // argument; CursorAdapter's getView then binds the same view again through bindView.
        return configureView(v, context, getCursor());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        configureView(view, context, cursor);
    }

    @Override
    public void changeCursorAndColumns(Cursor cursor, String[] from, int[] to) {
        super.changeCursorAndColumns(cursor, from, to);
        Log.i(TAG, "changeCursorAndColumns");
    }

    /**
     * Reads the row the cursor is currently on, so the cursor must already be positioned and must
     * carry callhistory_date, callhistory_number and _id columns.
     */
    protected View configureView(View view, Context context, Cursor cursor) {
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // Starts as the current time, so a date string that does not match the yyyy-MM-dd HH:mm:ss
        // pattern still leaves the Call with a date.
        Date d = new Date();
        String dateString = cursor.getString(cursor
                .getColumnIndex("callhistory_date"));
        try {
            d = formatter.parse(dateString);
        } catch (Exception e) {

        }

        String number = cursor.getString(cursor
                .getColumnIndex("callhistory_number"));
        Call call = new Call(number);
        // _id is read as text and parsed, so a value such as 42 becomes id 42 and a non-numeric
        // value throws.
        call.setId(Integer.parseInt(cursor.getString(cursor
                .getColumnIndex("_id"))));
        call.setDateCalled(d);

        String name = call.getContact().getName();
        String numberLabel = call.getContact().getNumberLabel();

        View container;
        TextView title_txt;
        TextView line1_txt;
        TextView line2_txt;
        TextView line3_txt;
        ImageView contactImage;

        container = view;
        title_txt = (TextView) view.findViewById(R.id.title);
        line1_txt = (TextView) view.findViewById(R.id.subtitle);
        line2_txt = (TextView) view.findViewById(R.id.subtitle2);
        line3_txt = (TextView) view.findViewById(R.id.subtitle3);
        contactImage = (ImageView) view.findViewById(R.id.contactImage);

        // A known name means the number matched a contact: the title shows the name, the first
        // line the number and the second its label, blanked when absent so a reused view shows no
        // earlier label.
        if (name != null) {
            title_txt.setText(name);

            Log.i(TAG, call.getContact().getNumber());
            line1_txt.setText(call.getContact().getNumber());
            if (numberLabel != null) {
                line2_txt.setText(numberLabel);
            } else {
                line2_txt.setText("");
            }
        } else {
            // With no contact name, the number becomes the title and the geolocation fills the
            // line below it.
            title_txt.setText(call.getContact().getNumber());
            line1_txt.setText(call.getContact().getGeolocation());
            line2_txt.setText("");
        }

        line3_txt.setText(call.getDateString());

        // Set on every bind; the listener swaps in the focused background before the context menu
        // opens, and the white background set below restores the row the next time it is bound.
        container.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                v.setBackgroundResource(R.drawable.list_cell_selectable_focused);
                v.getParent().showContextMenuForChild(v);
                return true;
            }
        });

        // The contact id is parsed to an int for the image lookup, so it must be numeric.
        contactImage.setImageBitmap(UserImage.imageForUser(Integer.parseInt(call.getContact().getContactId())));
        container.setBackgroundResource(R.color.white);
        return view;
    }
}
