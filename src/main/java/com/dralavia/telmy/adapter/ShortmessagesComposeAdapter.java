/*
 * Renders each row of a short-message conversation from a cursor as either an incoming or an
 * outgoing bubble. newView inflates the row layout and bindView reuses it, and both go through
 * configureView, which reads the date, number, send status, incoming flag and text columns of the
 * current row. The row layout must hold both an incoming and an outgoing sub-layout, and
 * configureView shows one and hides the other, so a recycled row that switches direction is reset
 * each time. A long press puts back the unfocused bubble background and opens the parent's context
 * menu for the row.
 */
package com.dralavia.telmy.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.db.Call;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShortmessagesComposeAdapter extends SimpleCursorAdapter implements Filterable {

	protected static String TAG = "ShortmessageComposeAdapter";
	protected Context context;
	private int mListItemLayoutResId;
	protected Cursor items;

	public ShortmessagesComposeAdapter(Context context, int layoutResourceId, Cursor cursor, String[] from, int[] to) {
		super(context, layoutResourceId, cursor, from, to);
		this.context = context;
		this.mListItemLayoutResId = layoutResourceId;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(mListItemLayoutResId, parent, false);
	    // Reads from getCursor(), the adapter's own cursor, rather than the cursor parameter, and
	    // fills the new view right away.
	    return configureView(view, context, getCursor());
	    
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Recycled rows get the same full setup, including a new long-click listener, so nothing
		// from the earlier row is kept.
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
			// If the date column is null or not in this format, the exception is swallowed and
			// date keeps the current time set above.
			date = sdf.parse(strDate);
		} catch (Exception e) {
		}
		String number = cursor.getString(cursor.getColumnIndex("shortmessage_number"));
		int send = cursor.getInt(cursor.getColumnIndex("shortmessage_send"));
		// Only the value 1 counts as incoming, so 0 or any other value shows the outgoing bubble.
		boolean incoming = cursor.getInt(cursor.getColumnIndex("shortmessage_incoming")) == 1;
		LinearLayout currentView = (LinearLayout)view.findViewById(R.id.incoming);
    	
    	LinearLayout outgoingView = (LinearLayout)view.findViewById(R.id.outgoing);
		if (incoming) {
			outgoingView.setVisibility(LinearLayout.GONE);
			currentView.setVisibility(LinearLayout.VISIBLE);
		} else {
			outgoingView.setVisibility(LinearLayout.VISIBLE);
			currentView.setVisibility(LinearLayout.GONE);
	    	// From here on currentView is whichever sub-layout is visible, so the message, date,
	    	// icon and background lookups below search only that one.
	    	currentView = outgoingView;
		}
		LinearLayout innerView = (LinearLayout)currentView.findViewById(R.id.cell_background);
		// Call is used here only to format the parsed date for display.
		Call call = new Call(number);
		call.setDateCalled(date);
		String message = cursor.getString(cursor.getColumnIndex("shortmessage_message"));
		
		TextView txtMsg = (TextView) currentView.findViewById(R.id.message);
		TextView txtDate = (TextView) currentView.findViewById(R.id.date);
		
		txtMsg.setText(message);
		
		txtDate.setText(call.getDateString());
		
		if (!incoming) {
			try {
				ImageView icon = ((ImageView)currentView.findViewById(R.id.status_icon));
				// 1 = sent, 2 = failed, anything else is still pending
				int drawable = R.drawable.sms_pending;
				if (send == 1) {
					drawable = R.drawable.sms_send;
				} else if (send == 2) {
					drawable = R.drawable.sms_failed;
				}
				icon.setImageResource(drawable);
			} catch (Exception ex) {};
		}
		// Copied to finals so the anonymous listener can capture the direction and the visible
		// sub-layout of this binding.
		final boolean incomingView = incoming;
		final View contentView = currentView;
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				LinearLayout innerView = (LinearLayout)contentView.findViewById(R.id.cell_background);
				if (incomingView) {
					innerView.setBackgroundResource(R.drawable.shortmessage_background_incoming_unfocused);
				} else {
					innerView.setBackgroundResource(R.drawable.shortmessage_background_outgoing_unfocused);
				}
				
				view.getParent().showContextMenuForChild(view);
				return true;
			}
		});
		
		if (incoming) {
			innerView.setBackgroundResource(R.drawable.shortmessage_background_incoming_unfocused);
		} else {
			innerView.setBackgroundResource(R.drawable.shortmessage_background_outgoing_unfocused);
		}
		
		return view;
	}
	
}
