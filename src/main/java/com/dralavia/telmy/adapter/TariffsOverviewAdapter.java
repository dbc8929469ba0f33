/*
 * Shows tariff index entries, given as strings, as cells where each entry appears with its double
 * quotes removed. The shown text is also stored as the cell's tag, and a click hands it to
 * Tariffs.showDestinationsFor. getView keeps the latest parent so that getItemsPerRow can measure
 * how many cells fit side by side, which getRowNum and getRows then use; that count is measured
 * once and cached.
 */
package com.dralavia.telmy.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.activities.tariff.Tariffs;

import java.util.ArrayList;

public class TariffsOverviewAdapter extends ArrayAdapter<String> {
	
	protected Context context;
	protected ArrayList<String> items;
	protected static String TAG = "TariffsOverviewAdapter";
	private int layoutResourceId;
	protected int perRow = 0;
	protected ViewGroup parent;
	protected int rows = 0;
	
	public TariffsOverviewAdapter(Context context, int layoutResourceId, ArrayList<String> items) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.items = items;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Stored for getItemsPerRow, which measures the parent and its first child.
    	this.parent = parent;
		if(convertView==null){
            LayoutInflater inflater=((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent,false);
        }
    	
		 final String link = items.get(position);
		 View.OnClickListener clickListener = new View.OnClickListener() {
				
			@Override
			public void onClick(View view) {
				Tariffs.showDestinationsFor(view.getTag().toString());
				
			}
		 };
			
    	TextView txtName = (TextView)convertView.findViewById(R.id.letter);
    	
    	// replace removes every double quote, so an entry written as "A" with its quotes shows as
    	// A.
    	String name = link.replace("\"", "").replace("\"", "");
    	txtName.setText(name);
    	convertView.setTag("" + name);
    	convertView.setClickable(true);
    	convertView.setOnClickListener(clickListener);
        getRowNum(parent, txtName, position);
        
        // Odd positions are blue, even ones clear, also when a recycled view is reused.
        if ((position % 2) == 1) {
        	convertView.setBackgroundResource(R.drawable.menu_button_background_blue_light);
        } else {
        	convertView.setBackgroundResource(R.color.clear);
        }
        return convertView;
	}
	
	private int getRowNum(ViewGroup parent, View view, int position) {
		if (position == 0) {
			return 1;
		} 
		// position / perRow is integer division, so ceil has nothing left to round: with 4 per
		// row, position 5 gives 1 + 1, row 2, and position 3 gives row 1.
		Double pos = Math.ceil(position / this.getItemsPerRow());
		return pos.intValue() + 1;
	}
	
	public int getItemsPerRow() {
		if (this.items.size() == 0) {
			return 1;
		}
		// measured once from the first child, then cached
		if (this.perRow == 0) {
			LinearLayout firstRow = (LinearLayout)parent.getChildAt(0);
			float width = firstRow.getMeasuredWidth();
			float parentWidth = parent.getMeasuredWidth();
			// Counts whole cells only, e.g. a 480-pixel parent with 130-pixel cells gives
			// floor(3.69) = 3.
			this.perRow = Double.valueOf(Math.floor(parentWidth / width)).intValue();
		}
		return this.perRow;
	}
	
	/**
	 * This is cached after the first call. A last row that is not full counts too, e.g. 10 items at
	 * 4 per row give 3 and 8 items give 2.
	 */
	public int getRows() {
		if (this.rows == 0) {
			// The cast to double keeps the fraction so ceil can round a partial last row up.
			this.rows = Double.valueOf(Math.ceil(this.items.size() / (double) this.getItemsPerRow())).intValue();
		}
		return this.rows;
	}
}
