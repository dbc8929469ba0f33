/*
 * Renders favorite entries from a cursor. Each row's favorite_number, _id and favorite_position
 * columns build a Favorite, and its contact gives the name, number, label and photo shown. newView
 * inflates the layout and fills it from the adapter's current cursor, bindView refills a reused
 * view, and both delegate to configureView. A long press highlights the row and asks its parent to
 * show a context menu for it.
 */
package com.dralavia.telmy.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.db.Favorite;
import com.dralavia.telmy.db.UserImage;

public class FavoritesCursorAdapter extends SimpleCursorAdapter implements
        Filterable {
    protected Context context;
    protected Cursor items;
    private int mListItemLayoutResId;

    public FavoritesCursorAdapter(Context context, int listItemLayoutResourceId, Cursor cursor, String[] from, int[] to) {
        super(context, listItemLayoutResourceId, cursor, from, to);
        this.context = context;
        mListItemLayoutResId = listItemLayoutResourceId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(mListItemLayoutResId, parent, false);
        // Fills the new view from getCursor() rather than the cursor argument; the framework then
        // binds the view again through bindView.
        return configureView(v, context, getCursor());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        configureView(view, context, cursor);
    }

    /**
     * The cursor must be positioned on a row that has favorite_number, _id and favorite_position
     * columns.
     */
    protected View configureView(View view, Context context, Cursor cursor) {
        String number = cursor.getString(cursor
                .getColumnIndex("favorite_number"));
        Favorite favorite = new Favorite(number);
        favorite.setId(Integer.parseInt(cursor.getString(cursor
                .getColumnIndex("_id"))));
        // _id and favorite_position are read as text and parsed, so a favorite_position of 3 sets
        // position 3, and a non-numeric value throws NumberFormatException.
        favorite.setPosition(Integer.parseInt(cursor.getString(cursor.getColumnIndex("favorite_position"))));

        String name = favorite.getContact().getName();
        String numberLabel = favorite.getContact().getNumberLabel();

        View container;
        TextView title_txt;
        TextView line1_txt;
        TextView line2_txt;
        ImageView contactImage;

        container = view;
        title_txt = (TextView) view.findViewById(R.id.title);
        line1_txt = (TextView) view.findViewById(R.id.subtitle);
        line2_txt = (TextView) view.findViewById(R.id.subtitle2);
        contactImage = (ImageView) view.findViewById(R.id.contactImage);

        // A named contact shows the name as the title, the number on the first line and the label
        // on the second, with the label blanked when missing so a recycled view keeps none.
        if (name != null) {
            title_txt.setText(name);

            if (numberLabel != null) {
                line2_txt.setText(numberLabel);
            } else {
                line2_txt.setText("");
            }

            line1_txt.setText(favorite.getContact().getNumber());
        } else {
            // Without a name the number itself becomes the title and both lines are cleared.
            title_txt.setText(favorite.getContact().getNumber());
            line1_txt.setText("");
            line2_txt.setText("");
        }

        // The contact id is parsed to an int for the image lookup, so it must be numeric.
        contactImage.setImageBitmap(UserImage.imageForUser(Integer.parseInt(favorite.getContact().getContactId())));
        // The listener applies the focused background before the context menu opens; the white
        // background set below resets it when the view is next bound.
        container.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                v.setBackgroundResource(R.drawable.list_cell_selectable_focused);
                v.getParent().showContextMenuForChild(v);
                return true;
            }
        });

        container.setBackgroundResource(R.color.white);
        return view;
    }
}
