/*
 * Renders each row of a short-message overview list from a cursor: the sender's contact name or
 * number, the message text, its date and the contact's picture. newView and bindView both go
 * through configureView, which builds a Call from the row's number and date and asks its contact
 * for the name, number and id. A long press switches the row to the focused background and opens
 * the parent's context menu, and each binding puts the unfocused background back.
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
import com.dralavia.telmy.db.Call;
import com.dralavia.telmy.db.UserImage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShortmessagesOverviewAdapter extends SimpleCursorAdapter implements Filterable {

	protected static String TAG = "ShortmessagesOverviewAdapter";
	protected Context context;
	private int mListItemLayoutResId;
	protected Cursor items;

	public ShortmessagesOverviewAdapter(Context context, int layoutResourceId, Cursor cursor, String[] from, int[] to) {
		super(context, layoutResourceId, cursor, from, to);
		this.context = context;
		this.mListItemLayoutResId = layoutResourceId;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(mListItemLayoutResId, parent, false);
	    return configureView(view, context, getCursor());
	    
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		configureView(view, context, cursor);
	}
	
	@Override
	public void changeCursorAndColumns(Cursor cursor, String[] from, int[] to) {
		super.changeCursorAndColumns(cursor, from, to);
	}
	
	protected View configureView(View view, Context context, Cursor cursor) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String strDate = cursor.getString(cursor.getColumnIndex("shortmessage_date"));
		try {
			// A null or unparsable date is swallowed, so the row shows the current time instead.
			date = sdf.parse(strDate);
		} catch (Exception e) {
		}
		String number = cursor.getString(cursor.getColumnIndex("shortmessage_number"));
		Call call = new Call(number);
		call.setDateCalled(date);
		String name = call.getContact().getName();
		String message = cursor.getString(cursor.getColumnIndex("shortmessage_message"));
		
		TextView txtName = (TextView) view.findViewById(R.id.name);
		TextView txtMsg = (TextView) view.findViewById(R.id.message);
		TextView txtDate = (TextView) view.findViewById(R.id.date);
		ImageView image = ((ImageView)view.findViewById(R.id.contactImage));
		
		// Without a contact name the contact's number is shown.
		if (name != null) {
			txtName.setText(name);
		} else {
			txtName.setText(call.getContact().getNumber());
		}
		txtMsg.setText(message);
		
		txtDate.setText(call.getDateString());
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				view.setBackgroundResource(R.drawable.list_cell_selectable_focused);
				view.getParent().showContextMenuForChild(view);
				return true;
			}
		});
		// The contact id must be a numeric string, since Integer.parseInt throws a
		// NumberFormatException otherwise and the row is left unfinished.
		image.setImageBitmap(UserImage.imageForUser(Integer.valueOf(Integer.parseInt(call.getContact().getContactId()))));
		// Set on every binding so a recycled row that was long-pressed earlier does not keep the
		// focused background.
		view.setBackgroundResource(R.drawable.list_cell_selectable_unfocused);
		return view;
	}
}
