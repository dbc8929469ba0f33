/*
 * Shows a list of tariff destinations held as JSON objects, one row per object with its "name" as
 * the label and alternating light and dark backgrounds. Each row's tag is set to the object's
 * "link" string, and a click passes that tag to TariffsDestinations.showDestinationsFor.
 */
package com.dralavia.telmy.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.activities.tariff.TariffsDestinations;

import java.util.ArrayList;

import org.json.JSONObject;

public class TariffsDestinationsAdapter extends ArrayAdapter<JSONObject> {
	
	protected Context context;
	protected ArrayList<JSONObject> items;
	private int layoutResourceId;
	
	public TariffsDestinationsAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> items) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.items = items;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView==null){
            // The context must be an Activity, since its inflater is reached through a cast.
            LayoutInflater inflater=((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent,false);
        }
    	
    	TextView txtName = (TextView)convertView.findViewById(R.id.destination);
        
    	JSONObject item = new JSONObject();
    	
    	try {
    		item = items.get(position);
			// A missing "name" key is swallowed, leaving whatever text a recycled view already
			// showed.
			txtName.setText(item.getString("name"));
		} catch (Exception e) {}
        
        LinearLayout row = (LinearLayout)convertView.findViewById(R.id.background);
        if (position % 2 == 0) {
        	row.setBackgroundResource(R.drawable.tariff_row_light);
        } else {
        	row.setBackgroundResource(R.drawable.tariff_row_dark);
        }
        
        convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try {
					// A null tag makes toString throw; the exception is caught and only its
					// message is logged.
					Log.i("", view.getTag().toString());
					TariffsDestinations.showDestinationsFor(view.getTag().toString());
				} catch (Exception e) {
					Log.i("", "" + e.getLocalizedMessage());
				}
				
			}
		});
        
        try {
        	// If "link" is missing the tag is left as it was, so a recycled view keeps the link of
        	// its earlier row.
        	convertView.setTag(item.getString("link"));
        } catch (Exception e) {}
        
        return convertView;
	}
	
	public String formatDecimal(float value) {
		// Rounds to two decimals using the default locale, e.g. 3.14159f gives 3.14.
		return String.format("%.2f", value);
	}
	
}
