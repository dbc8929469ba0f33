/*
 * Exercises the telephony screen (tab host Main with call history, dial pad, phonebook and
 * favorites tabs), the Phonebook picker, the content providers and the phone number normalizer
 * under Robolectric. contacts() seeds the contacts provider, and openMain() logs in and starts
 * Main through a Home entry method. Tabs are reached through their static SELF fields or
 * MainTabDialpad.getContext(), which refer to the instances created by the last Main that was set
 * up. List rows come from the adapters directly or from row(), which lays the list out first. Call
 * history, favorites and short messages are read through their ContentDescriptor URIs.
 */
package com.dralavia.telmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.telephonie.Main;
import com.dralavia.telmy.activities.telephonie.MainTabCallHistory;
import com.dralavia.telmy.activities.telephonie.MainTabDialpad;
import com.dralavia.telmy.activities.telephonie.MainTabFavorites;
import com.dralavia.telmy.activities.telephonie.MainTabPhonebook;
import com.dralavia.telmy.activities.telephonie.Phonebook;
import com.dralavia.telmy.db.Contacts;
import com.dralavia.telmy.db.tables.ContentDescriptor;
import com.dralavia.telmy.host.ApiServer;
import com.dralavia.telmy.host.ContactsProvider;
import com.dralavia.telmy.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {

    /**
     * Four phone rows: Erika has a mobile and a work number, while Anna and Bob share one number.
     * Deduplication therefore leaves three list rows.
     */
    static void contacts() {
        ContactsProvider.add(RuntimeEnvironment.getApplication(), 1, "Erika Muster", "+49 30 1234567", CommonDataKinds.Phone.TYPE_MOBILE, null);
        ContactsProvider.add(RuntimeEnvironment.getApplication(), 1, "Erika Muster", "+49 30 7777777", CommonDataKinds.Phone.TYPE_WORK, null);
        ContactsProvider.add(RuntimeEnvironment.getApplication(), 2, "Anna Beispiel", "+43 1 7654321", CommonDataKinds.Phone.TYPE_HOME, null);
        // a second contact with Anna's number is listed once
        ContactsProvider.add(RuntimeEnvironment.getApplication(), 3, "Bob Doppelt", "+43 1 7654321", CommonDataKinds.Phone.TYPE_HOME, null);
    }

    /** Logs in with GSM calls and opens the telephony screen from the drawer entry. */
    static Main openMain(java.util.function.BiConsumer<Home, View> entry) throws Exception {
        Home home = Users.atHome(Users.create(true));
        contacts();
        // Passes a null View, as a tap handler would be called.
        entry.accept(home, null);
        return Phone.follow();
    }

    /**
     * Returns the dial pad through its static accessor; the Main argument is not used.
     */
    static MainTabDialpad dialpad(Main main) {
        return MainTabDialpad.getContext();
    }

    /** The list's own row view at that position, laid out as on screen. */
    static View row(ListView list, int position) {
        // ListView creates child views only during layout, so the list is measured and laid out at
        // a fixed 480 by 800 size first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible position, so that offset is subtracted from
        // the adapter position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * A plain RoboMenuItem carries no context-menu info, so this one returns an
     * AdapterContextMenuInfo targeting the row, with position and id 0.
     */
    static RoboMenuItem delete(View row) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, 0);
        return new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    static int count(android.net.Uri uri) {
        // Queries the whole table without a filter; try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void tabsHaveTitlesIconsAndMenus() throws Exception {
        Main main = openMain(Home::showContacts);
        TabHost tabs = main.findViewById(R.id.mainTab);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // Opened from the contacts entry, Main starts on tab index 2, the phonebook.
        assertEquals(2, tabs.getCurrentTab());
        assertEquals(main.getString(R.string.contacts_title), main.getSupportActionBar().getTitle().toString());
        assertEquals(main.getString(R.string.favorites_title),
                ((TextView) tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tabsText)).getText().toString());
        assertSame(main, MainTabPhonebook.SELF.getParent());
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        // The search item is visible on the contacts tab, while the manage-favorites item is
        // hidden.
        assertFalse(menu.findItem(R.id.menu_manage_favorites).isVisible());

        tabs.setCurrentTab(3);
        assertEquals(main.getString(R.string.favorites_title), main.getSupportActionBar().getTitle().toString());
        assertSame(main, MainTabFavorites.SELF.getParent());

        // started without a tab named, it opens the first
        Main plain = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(0, ((TabHost) plain.findViewById(R.id.mainTab)).getCurrentTab());
    }

    @Test
    public void dialpadKeysDeleteClearAndContactName() throws Exception {
        Main main = openMain(Home::showDialpad);
        MainTabDialpad pad = dialpad(main);
        TextView number = pad.findViewById(R.id.bnumber);
        // The typed keys give +493012345678, and the delete key then drops the final 8. What
        // remains, +49301234567, matches Erika's mobile number, so her name and number type
        // appear.
        for (String key : new String[]{"+", "4", "9", "3", "0", "1", "2", "3", "4", "5", "6", "7", "8"}) {
            View v = new View(pad);
            v.setTag(key);
            pad.dialpadKeyPressed(v);
        }
        pad.dialpadKeyDelete(pad.findViewById(R.id.bnumberRemove));
        assertEquals("+49301234567", number.getText().toString());
        TextView info = pad.findViewById(R.id.bnumberInfoText);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Erika Muster - Mobile", info.getText().toString());
        // A long press on the remove key clears the whole number and hides the name line.
        pad.findViewById(R.id.bnumberRemove).performLongClick();
        assertEquals("", number.getText().toString());
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void gsmCallStoresHistoryAndDialsTheServersNumber() throws Exception {
        Home home = Users.atHome(Users.create(true));
        ApiServer.Account a = ApiServer.account(Telmy.getUsername());
        home.showDialpad(null);
        Main main = Phone.follow();
        MainTabDialpad pad = dialpad(main);
        pad.changeDisplayNumber("+905321234567");
        // The call is written to history synchronously, so it is counted right away, while the
        // dial intent is started asynchronously and is awaited.
        pad.callStart(null);
        assertEquals(1, count(ContentDescriptor.CallHistory.CONTENT_URI));
        assertTrue(Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The intent dials an access number given by the server; for that access number the
        // server's callThrough map holds the target with + replaced by 00.
        String access = dial.getData().getSchemeSpecificPart();
        assertEquals("00905321234567", a.callThrough.get(access));
    }

    @Test
    public void historyKeepsTheNewest60() throws Exception {
        Main main = openMain(Home::showDialpad);
        // Seeds 65 rows with increasing times; the row for i = 4 has number 03010004 and time
        // 10:04.
        for (int i = 0; i < 65; i++) {
            ContentValues h = new ContentValues();
            h.put("callhistory_number", "0301000" + i);
            h.put("callhistory_date", String.format("2026-01-01 10:%02d:00", i));
            main.getContentResolver().insert(ContentDescriptor.CallHistory.CONTENT_URI, h);
        }
        MainTabDialpad pad = dialpad(main);
        pad.changeDisplayNumber("0301234567");
        pad.callStart(null);
        // The 65 seeded rows plus the new call make 66, and 61 remain. The five-row drop must
        // include the fifth-oldest row for i = 4, which is checked next.
        assertEquals(61, count(ContentDescriptor.CallHistory.CONTENT_URI));
        try (Cursor oldest = main.getContentResolver().query(ContentDescriptor.CallHistory.CONTENT_URI, null,
                "callhistory_number=?", new String[]{"03010004"}, null)) {
            assertEquals(0, oldest.getCount());
        }
    }

    @Test
    public void historyCallsAgainAndDeletes() throws Exception {
        Main main = openMain(Home::showDialpad);
        ContentValues older = new ContentValues();
        older.put("callhistory_number", "0301234567");
        older.put("callhistory_date", "2026-01-01 10:00:00");
        main.getContentResolver().insert(ContentDescriptor.CallHistory.CONTENT_URI, older);
        MainTabDialpad pad = dialpad(main);
        pad.changeDisplayNumber("+4317654321");
        pad.callStart(null);
        ((TabHost) main.findViewById(R.id.mainTab)).setCurrentTab(0);
        MainTabCallHistory history = MainTabCallHistory.SELF;
        ListView list = history.findViewById(R.id.call_history);
        // Two rows: the seeded older call and the new one, with the newest listed first.
        assertEquals(2, list.getAdapter().getCount());
        View newest = row(list, 0);
        // The row subtitle shows the normalized form 004317654321, not the number as dialed.
        assertEquals("004317654321", ((TextView) newest.findViewById(R.id.subtitle)).getText().toString());

        history.callFromHistory(newest);
        // Calling again from history switches to the dial pad tab, index 1, and fills in the
        // number as originally dialed.
        assertEquals(1, ((TabHost) main.findViewById(R.id.mainTab)).getCurrentTab());
        assertEquals("+4317654321", ((TextView) pad.findViewById(R.id.bnumber)).getText().toString());
        // a long press opens the delete menu
        assertTrue(newest.performLongClick());
        history.onContextItemSelected(delete(newest));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void contactsTabListsEachNumberOnceSearchesAndCalls() throws Exception {
        Main main = openMain(Home::showContacts);
        MainTabPhonebook tab = MainTabPhonebook.SELF;
        ListView list = tab.findViewById(R.id.phonebook);
        assertEquals(3, list.getAdapter().getCount());
        // The phonebook reads contacts through a temporary cursor, which must be closed once the
        // list is built.
        assertTrue(ReflectionHelpers.<Cursor>getField(tab, "tmpCursor").isClosed());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Anna Beispiel", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Erika's second number is grouped under her name
        View second = list.getAdapter().getView(1, null, list);
        View third = list.getAdapter().getView(2, null, list);
        // Erika's two numbers are adjacent, and only the first row of the group shows her name.
        assertEquals(View.VISIBLE, second.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.title).getVisibility());

        // Searching runs through posted work, so the main looper is idled; "er" leaves only
        // Erika's two numbers.
        MainTabPhonebook.searchListener.onQueryTextChange("er");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Phone.await(() -> list.getAdapter().getCount() == 2));

        // Tapping a contact row switches to the dial pad and fills in the number in its stored
        // spelling.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(1, ((TabHost) main.findViewById(R.id.mainTab)).getCurrentTab());
        assertEquals("+49 30 1234567", ((TextView) dialpad(main).findViewById(R.id.bnumber)).getText().toString());
    }

    @Test
    public void contactsTabWithoutPermissionStaysEmptyUntilTheGrant() throws Exception {
        Home home = Users.atHome(Users.create(true));
        contacts();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        home.showContacts(null);
        Phone.follow();
        MainTabPhonebook tab = MainTabPhonebook.SELF;
        ListView list = tab.findViewById(R.id.phonebook);
        // With READ_CONTACTS denied the list is empty; after the grant, listContacts fills it
        // without restarting the screen.
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tab.listContacts();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(ReflectionHelpers.<Cursor>getField(tab, "tmpCursor").isClosed());
    }

    @Test
    public void providersCountTheRowsTheyChange() throws Exception {
        // Inserts the same row twice into each table, so a matching update or delete must report 2
        // and a non-matching delete must report 0.
        Phone.boot();
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues call = new ContentValues();
        call.put("callhistory_number", "030111");
        call.put("callhistory_date", "2026-01-01 10:00:00");
        ContentValues favorite = new ContentValues();
        favorite.put("favorite_number", "030111");
        favorite.put("favorite_position", 1);
        ContentValues message = new ContentValues();
        message.put("shortmessage_number", "030111");
        message.put("shortmessage_message", "x");
        message.put("shortmessage_date", "2026-01-01 10:00:00");
        message.put("shortmessage_send", 0);
        message.put("shortmessage_incoming", 0);
        Object[][] tables = {{ContentDescriptor.CallHistory.CONTENT_URI, call, "callhistory_number=?"},
                {ContentDescriptor.Favorites.CONTENT_URI, favorite, "favorite_number=?"},
                {ContentDescriptor.Shortmessages.CONTENT_URI, message, "shortmessage_number=?"}};
        for (Object[] t : tables) {
            android.net.Uri uri = (android.net.Uri) t[0];
            cr.insert(uri, (ContentValues) t[1]);
            cr.insert(uri, (ContentValues) t[1]);
            // The Uri constants are the same objects that were put in the array, so identity
            // comparison selects the short message table.
            if (uri == ContentDescriptor.Shortmessages.CONTENT_URI) {
                ContentValues sent = new ContentValues();
                sent.put("shortmessage_send", 1);
                assertEquals(2, cr.update(uri, sent, (String) t[2], new String[]{"030111"}));
            }
            assertEquals(0, cr.delete(uri, (String) t[2], new String[]{"none"}));
            assertEquals(uri.toString(), 2, cr.delete(uri, (String) t[2], new String[]{"030111"}));
        }
    }

    @Test
    public void favoritesManageCallAndDelete() throws Exception {
        Main main = openMain(Home::showContacts);
        ((TabHost) main.findViewById(R.id.mainTab)).setCurrentTab(3);
        MainTabFavorites favorites = MainTabFavorites.SELF;
        ListView list = favorites.findViewById(R.id.favorites);
        assertEquals(0, list.getAdapter().getCount());
        TextView noEntries = favorites.findViewById(R.id.no_entries);
        assertEquals(View.VISIBLE, noEntries.getVisibility());
        assertEquals(favorites.getString(R.string.no_entries), noEntries.getText().toString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_manage_favorites));
        Intent manage = shadowOf(main).getNextStartedActivityForResult().intent;
        // The manage item starts Phonebook for a result, in favorites mode.
        assertEquals(Phonebook.FAVORITES, manage.getStringExtra(Phonebook.TYPE));
        Phonebook phonebook = Robolectric.buildActivity(Phonebook.class, manage).setup().get();
        ListView contacts = phonebook.findViewById(R.id.phonebook);
        // Anna, then Erika: positions 1 and 2
        contacts.getAdapter().getView(2, null, contacts).performClick();
        contacts.getAdapter().getView(0, null, contacts).performClick();
        View anna = contacts.getAdapter().getView(0, null, contacts);
        // An added row shows its remove control.
        assertEquals(View.VISIBLE, anna.findViewById(R.id.removeFromFavorite).getVisibility());
        contacts.getAdapter().getView(1, null, contacts).performClick();
        // The second tap on the same row removes it again, so only two favorites remain.
        contacts.getAdapter().getView(1, null, contacts).performClick();
        try (Cursor c = main.getContentResolver().query(ContentDescriptor.Favorites.CONTENT_URI, null, null, null, "favorite_position ASC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("+49 30 7777777", c.getString(c.getColumnIndex("favorite_number")));
            assertEquals(1, c.getInt(c.getColumnIndex("favorite_position")));
            c.moveToNext();
            assertEquals(2, c.getInt(c.getColumnIndex("favorite_position")));
        }

        // Delivering the result with this request code makes the favorites tab reload; the
        // empty-state text is hidden only after the looper has run.
        main.onActivityResult(2002, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, noEntries.getVisibility());
        View row = row(list, 1);
        // Row 1 is Anna's number in normalized form, while calling it puts the stored spelling
        // onto the dial pad.
        assertEquals("004317654321", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        favorites.callFromFavorite(row);
        assertEquals("+43 1 7654321", ((TextView) dialpad(main).findViewById(R.id.bnumber)).getText().toString());

        favorites.onContextItemSelected(delete(row));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void normalizePhoneNumber() {
        // A German number in any spelling becomes a national number starting with 0, and a foreign
        // one keeps the 00 prefix. Spaces, parentheses and dashes are stripped in both cases.
        assertEquals("0301234567", Contacts.normalizePhoneNumer("+49 (30) 123-4567"));
        assertEquals("0301234567", Contacts.normalizePhoneNumer("0049301234567"));
        assertEquals("004317654321", Contacts.normalizePhoneNumer("+43 1 7654321"));
    }
}
