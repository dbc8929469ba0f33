/*
 * Hosts four tabs (call history, dialpad, phone book and favourites), each an embedded activity
 * run through a LocalActivityManager. The TYPE extra on the launch intent chooses the first tab
 * shown. Each tab change closes the search view, sets the action-bar title and icon, and rebuilds
 * the menu so that search appears only on the phone-book tab and manage-favourites only on the
 * favourites tab. Static members let other screens call a number through the dialpad tab or open
 * favourites management, and the favourites tab is refreshed when that screen returns.
 */
package com.dralavia.telmy.activities.telephonie;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dralavia.telmy.R;
import com.dralavia.telmy.adapter.PhonebookCursorAdapter;
import com.dralavia.telmy.elements.ActionBarSearchView;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.interfaces.PhonebookListenerInterface;

public class Main extends TelmyActivityNavigation {

	protected LocalActivityManager mlam;

	protected TabHost tabHost;
	protected TabHost.TabSpec callHistoryTab;
	protected TabHost.TabSpec dialpadTab;
	protected TabHost.TabSpec contactsTab;
	protected TabHost.TabSpec favsTab;

	/**
	 * Menu item for the phone-book search. It is stored by selectMenu and closed by changeTab and
	 * by the phone-book listener.
	 */
	protected static MenuItem searchView;

	public static final String TYPE = "com.megacom.megacom.MAIN_TYPE";
	public static final String HISTORY = "com.megacom.megacom.MAIN_HISTORY";
	public static final String DIALPAD = "com.megacom.megacom.MAIN_DIALPAD";
	public static final String PHONEBOOK = "com.megacom.megacom.MAIN_PHONEBOOK";
	public static final String FAVORITES = "com.megacom.megacom.MAIN_FAVORITES";

	public static String TAG = "Main";

	public static PhonebookListenerInterface phonebookListener = new PhonebookListenerInterface() {

		
		// Closes the search item after a call is placed from the phone book; any failure is only
		// printed.
		protected void hideKeyBoard() {
			try {

				ActionBarSearchView.close(searchView);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		
		@Override
		public void success(String value, int viewType, int favoriteState) {

			// Only VIEW_TYPE_CALLING rows lead to a call; other view types are ignored.
			if (viewType == PhonebookCursorAdapter.VIEW_TYPE_CALLING) {

				Main.callNumber(value);
				Log.i(TAG, "callFromPhonebook. " + value);
				
				hideKeyBoard();
			}

		}
	};

	public static Main instance;

	public static Main getContext() {
		return instance;
	}

	@Override
	public void onCreate(Bundle data) {
		
		Log.i(TAG, "onCreate");

		instance = this;

		super.onCreate(data);
		setContentView(R.layout.main);

		// Single-activity mode is true, so only one embedded tab activity is resumed at a time.
		mlam = new LocalActivityManager(this, true);
		tabHost = (TabHost) findViewById(R.id.mainTab);
		mlam.dispatchCreate(data);

		tabHost.setup(mlam);

		// This first listener only resumes the tab activity. It is replaced below, so choosing the
		// starting tab does not trigger the title and menu update.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				mlam.dispatchResume();
			}

		});

		callHistoryTab = setupTab(tabHost,
				getString(R.string.callhistory_title), R.drawable.callhistory);
		Intent hIntent = new Intent(this, MainTabCallHistory.class);
		callHistoryTab.setContent(hIntent);

		dialpadTab = setupTab(tabHost, getString(R.string.dialpad_title),
				R.drawable.dialpad);
		Intent dIntent = new Intent(this, MainTabDialpad.class);
		dialpadTab.setContent(dIntent);

		contactsTab = setupTab(tabHost, getString(R.string.contacts_title),
				R.drawable.contacts);
		Intent cIntent = new Intent(this, MainTabPhonebook.class);
		contactsTab.setContent(cIntent);

		favsTab = setupTab(tabHost, getString(R.string.favorites_title),
				R.drawable.favorites);
		Intent fIntent = new Intent(this, MainTabFavorites.class);
		favsTab.setContent(fIntent);

		// The order in which tabs are added fixes the indices 0 to 3 used by the TYPE switch,
		// changeTab, selectMenu and onOptionsItemSelected.
		tabHost.addTab(callHistoryTab);
		tabHost.addTab(dialpadTab);
		tabHost.addTab(contactsTab);
		tabHost.addTab(favsTab);

		Intent launchIntent = getIntent();
		String tabType = null;
		try {
			// The TYPE extra picks the opening tab. No extra, or a value matching none of the four
			// constants, leaves tab 0 selected.
			tabType = launchIntent.getStringExtra(TYPE);
		} catch (Exception e) {
		}

		if (HISTORY.equalsIgnoreCase(tabType)) {
			tabHost.setCurrentTab(0);
		} else if (DIALPAD.equalsIgnoreCase(tabType)) {
			tabHost.setCurrentTab(1);
		} else if (PHONEBOOK.equalsIgnoreCase(tabType)) {
			tabHost.setCurrentTab(2);
		} else if (FAVORITES.equalsIgnoreCase(tabType)) {
			tabHost.setCurrentTab(3);
		}

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				changeTab();
			}
		});

		// Back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Called directly because the replacement listener fires only on later tab changes.
		changeTab();

		createNavigationDrawer();

	}

	
	/**
	 * Any other tab index leaves the title and icon unchanged. Invalidating the menu makes
	 * selectMenu run again for the new tab.
	 */
	protected void changeTab() {

		ActionBarSearchView.close(searchView);
		
		int currentTab = tabHost.getCurrentTab();

		Drawable icon = null;
		
		if (currentTab == 0) {
			getSupportActionBar().setTitle(getString(R.string.callhistory_title));
			icon = getResources().getDrawable(R.drawable.callhistory);
		}else if (currentTab == 1) {
			getSupportActionBar().setTitle(getString(R.string.app_name));
			icon = getResources().getDrawable(R.drawable.dialpad);
		}else if (currentTab == 2) {
			getSupportActionBar().setTitle(getString(R.string.contacts_title));
			icon = getResources().getDrawable(R.drawable.contacts);
		}else if (currentTab == 3) {
			getSupportActionBar().setTitle(getString(R.string.favorites_title));
			icon = getResources().getDrawable(R.drawable.favorites);
		}

		if (icon != null) {
			getSupportActionBar().setIcon(icon);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
		}

		ActivityCompat.invalidateOptionsMenu(this);
	}

	// create action bar menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// From Honeycomb onward the menu is built here and rebuilt after each
		// invalidateOptionsMenu. Older versions rebuild it in onPrepareOptionsMenu every time the
		// menu opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			selectMenu(menu);
		}

		return true;
	}

	// create action bar menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			selectMenu(menu);
		}

		return true;
	}

	private void selectMenu(Menu menu) {

		// Clearing first stops repeated calls from adding the menu items twice.
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.telephonie_tab_menu, menu);

		MenuItem manageFav = menu.findItem(R.id.menu_manage_favorites);
		// This local item hides the static field of the same name until it is stored into
		// Main.searchView on the phone-book tab.
		MenuItem searchView = menu.findItem(R.id.menu_search);
		manageFav.setVisible(false);
		searchView.setVisible(false);

		int currentTab = tabHost.getCurrentTab();

		if (currentTab == 2) {
			// search page
			searchView.setVisible(true);
			ActionBarSearchView.render(searchView, getComponentName(), this, MainTabPhonebook.searchListener);
			Main.searchView = searchView;
		} else if (currentTab == 3) {
			manageFav.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int tabType = tabHost.getCurrentTab();

		// The search item is only logged here and reported as handled.
		if (tabType == 3 && item.getItemId() == R.id.menu_manage_favorites) {

			Main.manageFavorite();

			return true;

		} else if (tabType == 2 && item.getItemId() == R.id.menu_search) {

			Log.i(TAG, "search phonebook");

			return true;

		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	/**
	 * Switches to the dialpad tab first, then passes the number to MainTabDialpad.callNumber.
	 */
	public static void callNumber(String number) {
		instance.tabHost.setCurrentTab(1);
		MainTabDialpad.callNumber(number);
	}

	/**
	 * The label text is also used as the tab's tag.
	 */
	private TabHost.TabSpec setupTab(final TabHost tabHost, final String tag,
			int drawable) {
		View tabview = createTabView(tabHost.getContext(), tag, drawable);
		return tabHost.newTabSpec(tag).setIndicator(tabview);
	}

	private static View createTabView(final Context context, final String text,
			int drawable) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		ImageView im = (ImageView) view.findViewById(R.id.tabsIcon);
		im.setImageResource(drawable);
		return view;
	}

	public static void manageFavorite() {
		instance.manageFavorites();
	}

	public void manageFavorites() {
		Intent manFav = new Intent(this, Phonebook.class);
		manFav.putExtra(Phonebook.TYPE, Phonebook.FAVORITES);
		// The request code is matched in onActivityResult.
		startActivityForResult(manFav, MainTabFavorites.PHONEBOOK_FAV_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "onActivityResult code: " + resultCode);

		// The refresh runs for any result code, including cancel, so the favourites tab re-reads
		// its data every time management closes.
		if (requestCode == MainTabFavorites.PHONEBOOK_FAV_REQUEST) {

			try {
				MainTabFavorites.refresh();
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("Error :: ", e.toString());
			}
		}
	}
}
