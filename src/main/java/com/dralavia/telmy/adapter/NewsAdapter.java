/*
 * Shows news items held as JSONObjects, each row displaying the object's title, message and date
 * strings. Rows are recycled through a ViewHolderItem stored as the row's tag, so the findViewById
 * lookups happen only when a row is first inflated.
 */
package com.dralavia.telmy.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralavia.telmy.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewsAdapter extends ArrayAdapter<JSONObject> {
    protected static String TAG = "NewsAdapter";

    protected Context context;
    protected ArrayList<JSONObject> items;

    private int layoutResourceId;

    public NewsAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderItem holder = null;

        if (row == null) {
            // The context is cast to Activity to get its inflater, so the adapter must be built
            // with an Activity context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolderItem();
            holder.text = (TextView) row.findViewById(R.id.message);
            holder.date = (TextView) row.findViewById(R.id.dateField);
            holder.title = (TextView) row.findViewById(R.id.title);

            row.setTag(holder);
        } else {
            holder = (ViewHolderItem) row.getTag();
        }

        // getString throws JSONException when a key is absent; the exception is caught, so the
        // fields after the failing one are left unchanged for that row.
        try {
            JSONObject item = items.get(position);
            holder.title.setText(item.getString("title"));
            holder.text.setText(item.getString("message"));
            holder.date.setText(item.getString("date"));
        } catch (Exception e) {

        }

        return row;
    }

    /**
     * Holds a row's text views so that recycled rows skip the view lookups.
     */
    static class ViewHolderItem {
        TextView text;
        TextView title;
        TextView date;
        int position;
    }
}
