/*
 * Styles the SearchView held as a menu item's action view and wires up its query and close
 * callbacks; close tears it down again. render must run after the item's action view exists,
 * because every step looks up internal SearchView children by id and casts them. close clears the
 * focus and the text, hides the soft keyboard, and swallows any failure along the way.
 */
package com.dralavia.telmy.elements;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;

/**
 * Simple Search Bar element for menu.
 */
public class ActionBarSearchView
{
	protected static String TAG = "ActionBarSearchView";

	/**
	 * The query listener is attached only when it is non-null, so passing null leaves any earlier
	 * listener in place.
	 */
	public static void render(final MenuItem parent, ComponentName searchName, Context context, SearchView.OnQueryTextListener queryListener)
	{
		SearchView searchView = (SearchView) parent.getActionView();

		// style the search view
		SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchText.setBackgroundResource(R.drawable.input_field);
		searchText.setHintTextColor(context.getResources().getColor(R.color.blue));
		searchText.setTextColor(context.getResources().getColor(R.color.blue));

		View searchPlate = searchView.findViewById(R.id.search_plate);
		searchPlate.setBackgroundResource(R.color.clear);

		((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.menu_cancel);
		searchView.findViewById(R.id.search_voice_btn).setVisibility(View.GONE);
		((ImageView) searchView.findViewById(R.id.search_mag_icon)).setImageResource(R.drawable.menu_search);
		((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.menu_search);

        if (queryListener != null)
            searchView.setOnQueryTextListener(queryListener);

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose()
			{
				Log.i(TAG, "hey im closing");
				// Collapsing the item keeps the menu in step with the closed field. Returning
				// false lets SearchView still run its own default close handling.
				parent.collapseActionView();
				return false;
			}
		});
	}

    public static void close(MenuItem parent) {
        Log.i(TAG, "close my keyboar");

        if(parent == null) {
            return;
        }

        // Any exception is ignored, such as a missing action view or child, so close does not
        // throw to its caller.
        try {
            SearchView searchView = (SearchView) parent.getActionView();
            searchView.clearFocus();
            searchView.setQuery("", true);
            SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            InputMethodManager imm = (InputMethodManager) Telmy.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        } catch(Exception e) {
            //ignore
        }
    }
}
