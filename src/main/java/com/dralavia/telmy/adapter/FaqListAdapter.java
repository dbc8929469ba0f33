/*
 * Lists FAQ question titles from a string array, one row per entry, with alternating row
 * backgrounds; tapping a row passes its position to Faq.showAnswerForQuestion. Every row is newly
 * inflated, and convertView is not reused.
 */
package com.dralavia.telmy.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.activities.help.Faq;

public class FaqListAdapter extends BaseAdapter {
    private String[] mTitle;
    private Context context;
    private LayoutInflater inflater;
    private int layoutId;

    public FaqListAdapter(Context context, String[] mTitle, int layoutId) {
        super();
        this.context = context;
        this.mTitle = mTitle;
        this.layoutId = layoutId;
    }

    /**
     * The position is stored as the row's tag so the click listener can tell which question was
     * tapped.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutId, parent, false);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
        LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.background);
        txtTitle.setText(mTitle[position]);
        rowView.setTag(position);
        // Odd positions get the dark background and even ones the light, so rows 0, 1, 2 come out
        // light, dark, light.
        if (position % 2 != 0) {
            layout.setBackgroundResource(R.drawable.tariff_row_dark);
        } else {
            layout.setBackgroundResource(R.drawable.tariff_row_light);
        }
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag goes back to an int through its string form; any exception, including
                // one thrown by showAnswerForQuestion, is only logged.
                try {
                    Log.i("", v.getTag().toString());
                    Faq.showAnswerForQuestion(Integer.parseInt(v.getTag().toString()));
                } catch (Exception e) {
                    Log.i("", "" + e.getLocalizedMessage());
                }
            }
        });
        return rowView;
    }

    @Override
    public int getCount() {
        // The constructor keeps the array reference, so the count is read from it on each call.
        return mTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitle[position];
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, since titles have no other key.
        return position;
    }
}
