/*
 * Robolectric tests for short messages: picking a contact through the phonebook, sending,
 * resending, deleting, marking failures, the sign counter, leaving with unsent text, result code
 * messages and the overview list. The helpers query the short message content provider directly.
 * state returns a row's shortmessage_send column, which the assertions show as 0 while pending, 1
 * when sent and 2 when failed. lastId returns the newest row id, and both give -1 when nothing is
 * found. ApiServer.Account tracks credits and sent messages, so the server side can be checked.
 */
package com.dralavia.telmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.shortmessage.Compose;
import com.dralavia.telmy.activities.shortmessage.Overview;
import com.dralavia.telmy.activities.telephonie.Phonebook;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    static final String NUMBER = "+4917099988877";

    /**
     * -1 when the row is gone, for example after a delete.
     */
    static int state(long id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContentDescriptor.Shortmessages.CONTENT_URI,
                null, "_id=?", new String[]{String.valueOf(id)}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("shortmessage_send")) : -1;
        }
    }

    static long lastId() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContentDescriptor.Shortmessages.CONTENT_URI,
                null, null, null, "_id DESC")) {
            // Sorting by _id descending makes the first row the newest message.
            return c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : -1;
        }
    }

    /**
     * Builds a menu item whose menu info points at a list position, as a long press would supply
     * to onContextItemSelected.
     */
    static RoboMenuItem item(int id, int position) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** A new user with a contact picks the contact from the overview's compose menu. */
    static Compose composeFromOverview(ApiServer.Account a) throws Exception {
        Home home = Users.atHome(a);
        // The contact is added through ContactsProvider, so the phonebook lists it at position 0.
        ContactsProvider.add(home, 7, "Clara Kontakt", NUMBER, CommonDataKinds.Phone.TYPE_MOBILE, null);
        home.showShortMessages(null);
        Overview overview = Phone.follow();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shortmessages_compose));
        Intent pick = shadowOf(overview).getNextStartedActivityForResult().intent;
        // The started intent is turned into a real Phonebook activity, since the picker is not
        // launched by itself here.
        Phonebook phonebook = Robolectric.buildActivity(Phonebook.class, pick).setup().get();
        ListView contacts = phonebook.findViewById(R.id.phonebook);
        contacts.getAdapter().getView(0, null, contacts).performClick();
        assertTrue(phonebook.isFinishing());
        // The result goes back by hand with the request code Overview uses for picking a contact.
        overview.onActivityResult(Overview.PHONEBOOK_CONTACT_SMS_REQUEST, Activity.RESULT_OK, shadowOf(phonebook).getResultIntent());
        return Phone.follow();
    }

    @Test
    public void composeSendResendAndDelete() throws Exception {
        ApiServer.Account a = Users.create(true);
        Compose compose = composeFromOverview(a);
        assertEquals("Clara Kontakt", compose.getSupportActionBar().getTitle().toString());

        EditText field = compose.findViewById(R.id.sms_message_field);
        field.setText("Hello Clara");
        // "Hello Clara" has 11 signs, so 160 − 11 = 149 remain in a single part.
        assertEquals("149 / 1", ((TextView) compose.findViewById(R.id.sms_count_signs)).getText().toString());
        compose.sendSms(null);
        long id = lastId();
        assertEquals(0, state(id));
        // The row is stored as pending (0) and the field is cleared before the server answers.
        assertEquals("", field.getText().toString());
        assertTrue(Phone.await(() -> state(id) == 1));
        assertEquals(compose.getString(R.string.sms_success_msg), ShadowToast.getTextOfLatestToast());
        // One single-part message costs SMS_PART_COST from the starting credits.
        assertEquals(ApiServer.START_CREDITS - ApiServer.SMS_PART_COST, a.credits);

        // resend through others/Api
        compose.onContextItemSelected(item(R.id.resend, 0));
        assertEquals(0, state(id));
        assertTrue(Phone.await(() -> state(id) == 1));
        // The resend reaches the server again, so it holds two messages.
        assertEquals(2, a.sentMessages.size());

        // no credits left: the resend is marked failed with the server's reason
        a.credits = 0;
        compose.onContextItemSelected(item(R.id.resend, 0));
        assertTrue(Phone.await(() -> state(id) == 2));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(compose.getString(R.string.sms_response_error_not_enought_credits)));

        compose.onContextItemSelected(item(R.id.delete, 0));
        assertEquals(-1, state(id));
        // Deleting removes only the local row; the server's count stays at 2.
        assertEquals(2, a.sentMessages.size());
    }

    @Test
    public void refusedFirstSendIsMarkedFailedWithTheReason() throws Exception {
        ApiServer.Account a = Users.create(true);
        a.credits = 0;
        Compose compose = composeFromOverview(a);
        ((EditText) compose.findViewById(R.id.sms_message_field)).setText("No credits");
        compose.sendSms(null);
        long id = lastId();
        assertTrue(Phone.await(() -> state(id) == 2));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(compose.getString(R.string.sms_response_error_not_enought_credits)));
        // A refused first send is never recorded by the server.
        assertTrue(a.sentMessages.isEmpty());
    }

    @Test
    public void sendWithoutServerAnswerIsMarkedFailed() throws Exception {
        Compose compose = composeFromOverview(Users.create(true));
        for (int outage : new int[]{503, -1}) {
            ((EditText) compose.findViewById(R.id.sms_message_field)).setText("Hello " + outage);
            ApiServer.outage = outage;
            try {
                compose.sendSms(null);
                long id = lastId();
                // Both outage values must turn the new row to failed.
                assertTrue(Phone.await(() -> state(id) == 2));
            } finally {
                ApiServer.outage = 0;
            }
        }
    }

    @Test
    public void emptyTextSendsNothingAndTooLongIsRefused() throws Exception {
        Compose compose = composeFromOverview(Users.create(true));
        // Empty text creates no row at all.
        compose.sendSms(null);
        assertEquals(-1, lastId());
        ((EditText) compose.findViewById(R.id.sms_message_field)).setText(new String(new char[301]).replace('\0', 'x'));
        compose.sendSms(null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(compose.getString(R.string.sms_error_to_long)));
        assertEquals(-1, lastId());
    }

    @Test
    public void signsLeftPerPart() throws Exception {
        Compose compose = composeFromOverview(Users.create(true));
        EditText field = compose.findViewById(R.id.sms_message_field);
        TextView count = compose.findViewById(R.id.sms_count_signs);
        // The values fit 160 signs for one part and 140 per part once split: 160 − 159 = 1, 2 ×
        // 140 − 160 = 120, 3 × 140 − 300 = 120.
        String[] expected = {"1 / 1", "120 / 2", "120 / 3"};
        int[] lengths = {159, 160, 300};
        for (int i = 0; i < lengths.length; i++) {
            field.setText(new String(new char[lengths[i]]).replace('\0', 'x'));
            assertEquals(expected[i], count.getText().toString());
        }
    }

    @Test
    public void unsentTextAsksBeforeLeaving() throws Exception {
        ApiServer.Account a = Users.create(true);
        Compose compose = composeFromOverview(a);
        ((EditText) compose.findViewById(R.id.sms_message_field)).setText("Not yet sent");
        // Back with unsent text asks first instead of finishing, and the positive button sends the
        // text.
        compose.onBackPressed();
        assertFalse(compose.isFinishing());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.await(() -> a.sentMessages.size() == 1));
        // Each sentMessages entry holds the text at index 1.
        assertEquals("Not yet sent", a.sentMessages.get(0)[1]);
    }

    @Test
    public void resultCodesBecomeTheirMessages() throws Exception {
        Compose compose = composeFromOverview(Users.create(true));
        compose.saveMessageToDb(NUMBER, "x");
        long id = lastId();
        // result 0 with resultCodes pairs each code with a text; −7, −8 and −11 must each map to
        // their own message.
        org.json.JSONObject failed = new org.json.JSONObject("{\"result\":0,\"resultCodes\":[-7,\"a\",-8,\"b\",-11,\"c\"]}");
        compose.asyncProcessLoadingFinished(failed, id);
        String toast = ShadowToast.getTextOfLatestToast();
        for (int res : new int[]{R.string.sms_response_error_no_recipient, R.string.sms_response_error_no_message,
                R.string.sms_response_error_message_to_long}) {
            assertTrue(toast, toast.contains(compose.getString(res)));
        }
        assertEquals(2, state(id));
        // smsResult takes the Gson form of an answer; result 1 marks the same row as sent.
        compose.smsResult(com.google.gson.JsonParser.parseString("{\"result\":1}").getAsJsonObject(), id);
        assertEquals(1, state(id));
    }

    @Test
    public void overviewOneRowPerNumberOpensAndDeletes() throws Exception {
        Home home = Users.atHome(Users.create(true));
        // Two messages go to one number and one to another, so the overview should group them into
        // two rows.
        String[][] messages = {{NUMBER, "first", "2026-12-01 10:00:00"}, {NUMBER, "second", "2026-12-02 10:00:00"},
                {"+4930555111", "other", "2026-12-03 10:00:00"}};
        for (String[] m : messages) {
            ContentValues v = new ContentValues();
            v.put("shortmessage_number", m[0]);
            v.put("shortmessage_message", m[1]);
            v.put("shortmessage_date", m[2]);
            v.put("shortmessage_send", 1);
            v.put("shortmessage_incoming", 0);
            home.getContentResolver().insert(ContentDescriptor.Shortmessages.CONTENT_URI, v);
        }
        home.showShortMessages(null);
        Overview overview = Phone.follow();
        ListView list = overview.findViewById(R.id.overview);
        assertEquals(2, list.getAdapter().getCount());
        View newest = TelephonyTest.row(list, 0);
        // The newest row belongs to the other number and shows the +49 prefix as a leading 0.
        assertEquals("030555111", ((TextView) newest.findViewById(R.id.name)).getText().toString());

        overview.composeForRecipient(TelephonyTest.row(list, 1));
        Intent open = shadowOf(overview).getNextStartedActivityForResult().intent;
        // Row 1 is the conversation for NUMBER, and opening it passes that number in the
        // Compose.NUMBER extra.
        assertEquals(NUMBER, open.getStringExtra(Compose.NUMBER));

        // Deleting the row removes every stored message of that number, as the query below
        // confirms.
        overview.onContextItemSelected(item(R.id.delete, 1));
        assertEquals(1, list.getAdapter().getCount());
        try (Cursor c = home.getContentResolver().query(ContentDescriptor.Shortmessages.CONTENT_URI, null,
                "shortmessage_number=?", new String[]{NUMBER}, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
