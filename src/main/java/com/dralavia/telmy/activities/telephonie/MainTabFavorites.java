/*
 * Lists favorite numbers from the favorites content provider, ordered by favorite_position, and
 * lets the user call or delete them. Each onResume re-queries and builds a fresh adapter;
 * getCursor closes the previous cursor first, and onStop closes the current one. Deleting through
 * the context menu removes the row by _id and re-queries through the static SELF, which onCreate
 * sets to the latest instance. A tap on a row's call view hands its favorite_number to
 * Main.callNumber.
 */
package com.dralavia.telmy.activities.telephonie;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dralavia.telmy.R;
import com.dralavia.telmy.adapter.FavoritesCursorAdapter;
import com.dralavia.telmy.db.tables.ContentDescriptor;

public class MainTabFavorites extends AppCompatActivity {

    public static final int PHONEBOOK_FAV_REQUEST = 2002, CONTACT_PICKER_RESULT = 3001;
    /**
     * The latest created instance. refresh and onContextMenuClosed go through it, so they need
     * onCreate to have run.
     */
    public static MainTabFavorites SELF;

    public static String TAG = "Favorites";
    protected Cursor favoritesCursor;
    protected int REQUEST_FAVORITES = 3002;
    protected ListView lView;
    protected FavoritesCursorAdapter favoriteAdapater;
    protected ContentResolver contentResolver;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites);
        // Hides the support action bar only below API 11.
        if (Build.VERSION.SDK_INT < 11) {
            getSupportActionBar().hide();
        }
        SELF = this;
    }


    @Override
    public void onResume() {
        super.onResume();
        makeCursor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected Cursor getCursor() {
        // Cursor SQLite Database - favorites
        Uri favoritesUri = ContentDescriptor.Favorites.CONTENT_URI;
        contentResolver = getContentResolver();
        // Closing the old cursor before re-querying keeps at most one cursor open per activity.
        if (favoritesCursor != null) {
            favoritesCursor.close();
        }
        favoritesCursor = contentResolver.query(favoritesUri, null, null, null, "favorite_position ASC");
        return favoritesCursor;
    }

    protected void makeCursor() {
        // No columns are mapped through the from and to arrays, so FavoritesCursorAdapter binds
        // the rows itself.
        String[] mStringArray = new String[]{};
        int[] mIntArray = new int[]{};

        favoriteAdapater = new FavoritesCursorAdapter(this, R.layout.favorite_cell, getCursor(), mStringArray, mIntArray);
        final TextView noEntires = (TextView) findViewById(R.id.no_entries);
        lView = (ListView) findViewById(R.id.favorites);
        lView.setAdapter(favoriteAdapater);
        // The empty-state text is updated whenever list rows are added or removed, and it is shown
        // only while the adapter has no items.
        lView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            protected void changedDataSet() {
                if (favoriteAdapater.getCount() > 0) {
                    noEntires.setVisibility(View.GONE);
                } else {
                    noEntires.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                changedDataSet();
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                changedDataSet();
            }
        });
        registerForContextMenu(lView);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onResume re-queries, so the closed cursor is replaced before the list shows again.
        if (favoritesCursor != null) {
            favoritesCursor.close();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The selected row is deleted whichever menu item was chosen.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;

        // The adapter item at a position is the cursor moved to that row, so its _id can be read
        // directly.
        Cursor c = (Cursor) favoriteAdapater.getItem(listPosition);
        String id = c.getString(c.getColumnIndex("_id"));

        ContentResolver ct = getContentResolver();
        String[] selectionArg = new String[]{id};

        Log.i("TabFavorites", "remove id:" + id);
        ct.delete(ContentDescriptor.Favorites.CONTENT_URI, "_id= ?", selectionArg);
        refresh();

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflates through the parent activity, so this screen must be hosted inside one.
        MenuInflater inflater = getParent().getMenuInflater();
        inflater.inflate(R.menu.delete_menu, menu);
    }

    public void callFromFavorite(View v) {

        // Maps the tapped view back to its list row.
        int position = lView.getPositionForView(v);

        Cursor c = (Cursor) favoriteAdapater.getItem(position);
        String number = c.getString(c.getColumnIndex("favorite_number"));

        // Passes the stored number to Main.callNumber.
        Main.callNumber(number);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // After a delete this re-queries a second time, since refresh has already done so once.
        SELF.favoriteAdapater.changeCursor(SELF.getCursor());
        SELF.favoriteAdapater.notifyDataSetChanged();
    }

    public static void refresh() {
        SELF.favoriteAdapater.changeCursor(SELF.getCursor());
        SELF.favoriteAdapater.notifyDataSetChanged();
    }

}
