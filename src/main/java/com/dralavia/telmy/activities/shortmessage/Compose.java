/*
 * Shows the stored SMS conversation with one phone number and sends new outgoing messages to it.
 * onResume takes the number from the launching intent into the static CurrentPhoneNumber and binds
 * the list to a cursor from the Shortmessages content provider. send stores each new message as a
 * row with status 0, then sends it through a Retrofit call whose answer reaches smsResult, which
 * sets the row to 1 (sent) or 2 (failed). A context-menu resend sends through an AsyncTask
 * instead, with asyncProcessLoadingFinished handling its answer the same way. Each database change
 * is followed by a fresh cursor swapped into the adapter, so the list shows the new state.
 */
package com.dralavia.telmy.activities.shortmessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.adapter.ShortmessagesComposeAdapter;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.db.Call;
import com.dralavia.telmy.db.UserImage;
import com.dralavia.telmy.db.tables.ContentDescriptor;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Config;
import com.dralavia.telmy.others.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Response;

public class Compose extends TelmyActivityNavigation {

    /**
     * Of these three keys only NUMBER is read in this class, in onResume.
     */
    public static final String NAME = "com.dralavia.telmy.activities.ShortMessages.Compose.NAME";
    public static final String NUMBER = "com.dralavia.telmy.activities.ShortMessages.Compose.NUMBER";
    public static final String PHONETYPE = "com.dralavia.telmy.activities.ShortMessages.Compose.PHONETYPE";
    public static final int PHONEBOOK_CONTACT_SMS_REQUEST = 3001;
    /**
     * Set in onResume and read by getCursor as the list filter and by send as the recipient. A
     * null value makes the list empty rather than showing every message.
     */
    public static String CurrentPhoneNumber;
    private static String TAG = "ShortMessages.Compose";
    protected EditText messageField;
    protected TextView countView;
    protected ShortmessagesComposeAdapter adapater;
    /**
     * Set in onCreate; the dialog listeners in onBackPressed call send and finish through it, and
     * getContext hands it to other code.
     */
    protected static Compose context;
    protected ListView lView;
    /**
     * Owned by this activity: getCursor closes the previous cursor before replacing it, and onStop
     * and onDestroy close the current one.
     */
    protected Cursor cursor;

    public static Compose getContext() {
        return context;
    }

    //**********************************
    //* ACTIVITY METHODS
    //**********************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.shortmessages_compose);
        setTitle(getString(R.string.sms_compose_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        messageField = (EditText) findViewById(R.id.sms_message_field);
        countView = (TextView) findViewById(R.id.sms_count_signs);
        View mainLayout = findViewById(R.id.mainLayout);
        mainLayout.requestFocus();
        
        createNavigationDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Any exception in this block, for example a contact id that Integer.parseInt cannot read,
        // goes to onBackPressed. That leaves at once when the message field is empty and asks
        // first otherwise.
        try {
            // Save current phone number
            CurrentPhoneNumber = intent.getStringExtra(NUMBER);

            // With no number the title stays as set in onCreate, and getCursor returns no rows.
            if (CurrentPhoneNumber != null) {
                // Create call object (get contact, etc.) to set title and subtitle
                // Fill Call Object
                Call call = new Call(CurrentPhoneNumber);
                // A known contact supplies the title, the subtitle and a contact-image icon; an
                // unknown number is shown as the bare title.
                if (call.getContact() != null) {
                    this.getSupportActionBar().setTitle(call.getContact().getName());
                    this.getSupportActionBar().setSubtitle(call.getContact().getNumber());
                    Bitmap bm = UserImage.imageForUser(Integer.parseInt(call.getContact().getContactId()));
                    BitmapDrawable ob = new BitmapDrawable(getResources(), bm);
                    this.getSupportActionBar().setIcon(ob);
                    this.getSupportActionBar().setDisplayUseLogoEnabled(false);
                } else {
                    this.getSupportActionBar().setTitle(CurrentPhoneNumber);
                }
            }
        } catch (Exception e) { // on any problem leave the screen
            onBackPressed();
        }

        // afterTextChanged recalculates the remaining-characters label after every edit, including
        // the clearing done by send.
        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSignsLeft();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Set List view (cursor)
        makeCursor();

    }

    @Override
    public void onDestroy() {
        setResult(Activity.RESULT_OK, new Intent());

        // Closing here releases the cursor if onStop did not already.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }


    //**********************************
    //* LIST VIEW
    //**********************************


    protected Cursor getCursor() {
        // Returns a new cursor over the current number's messages, ordered from oldest to newest,
        // and stores it in the cursor field.
        Uri uri = ContentDescriptor.Shortmessages.CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // Only one cursor stays open per activity, because the previous one is closed before the
        // field is overwritten.
        if (cursor != null) {
            cursor.close();
        }

        // For number 555 the selection becomes shortmessage_number = ? with argument 555. With a
        // null number, "1=2" matches no row, so the adapter gets an empty cursor.
        cursor = resolver.query(uri, null, CurrentPhoneNumber != null ? "shortmessage_number = ?" : "1=2",
                CurrentPhoneNumber != null ? new String[]{CurrentPhoneNumber} : null, "shortmessage_date ASC");
        return cursor;
    }

    protected void makeCursor() {
        // No columns are bound through these arrays.
        String[] uiBindFrom = {};
        int[] uiBindTo = {};

        adapater = new ShortmessagesComposeAdapter(this, R.layout.shortmessages_compose_outgoing_cell, getCursor(),
                uiBindFrom, uiBindTo);
        lView = (ListView) this.findViewById(R.id.overview);
        lView.setAdapter(adapater);
        // A long press on a row opens the menu from onCreateContextMenu, and the choice is handled
        // in onContextItemSelected.
        registerForContextMenu(lView);
    }

    /**
     * The cursor is closed here when the screen is left. onResume then calls makeCursor, which
     * builds a new adapter over a fresh cursor, so the list works again after returning.
     */
    public void onStop() {
        super.onStop();
        if (cursor != null) {
            cursor.close();
        }
    }


    //**********************************
    //* MESSAGES
    //**********************************


    public void updateSignsLeft() {
        // Up to 159 characters counts as one message of 160; from 160 up it counts parts of 140.
        // For example, 100 characters shows "60 / 1" and 159 shows "1 / 1".
        int count = messageField.getText().toString().length();

        if (count < 160) {
            countView.setText((160 - count) + " / 1");
            countView.setVisibility(View.VISIBLE);
        } else {
            // Worked through: 160 characters gives ceil(160/140) = 2 parts, shown as "120 / 2".
            // 300 characters gives 3 parts, so 420 - 300 shows "120 / 3".
            int parts = (int) Math.ceil(count / 140.0);
            countView.setVisibility(View.VISIBLE);
            countView.setText((parts * 140 - count) + " / " + parts);
        }

    }

    // Override on hardware back button, so friendly question before quit
    @Override
    public void onBackPressed() {
        // If text length < 1
        if (messageField.getText().toString().length() < 1) {
            // With nothing typed there is nothing to lose, so the screen closes without asking.
            super.onBackPressed();
        } else {
            // If text length more than 0 show dialog + don't quit 
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.sms_dialog_not_send_msg)
                    .setTitle(R.string.sms_dialog_not_send_title);

            // Calls send with quit true, so the activity finishes only after a successful
            // hand-off. If send shows its too-long error instead, the screen stays open.
            builder.setPositiveButton(R.string.sms_dialog_not_send_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            context.send(true); // send message
                        }
                    });
            // Finishes without saving: the typed text is not written to the database.
            builder.setNegativeButton(R.string.sms_dialog_not_send_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            context.finish(); // quit compose sms
                        }
                    });

            AlertDialog quitDialog = builder.create();
            quitDialog.show();
        }
    }

    //** START ACTION HELPERS **//
    public void sendSms(View view) {
        // Sends and keeps the screen open for the next message.
        send(false);
    }

    // *** SEND A MESSAGE
    public void send(boolean quit) {

        // Validates first, then stores the message locally, shows it, and starts the network send.
        // The row id is passed along so the answer updates that same row.
        String message = messageField.getText().toString();
        ArrayList<String> errorList = new ArrayList<String>();

        // Messages over 300 characters are refused before anything is stored.
        if (message.length() > 300)
            errorList.add(getString(R.string.sms_error_to_long));

        // Empty text returns without a dialog, even when called with quit true, so nothing is
        // stored or sent.
        if (message.length() == 0)
            return;

        if (errorList.size() > 0) {

            // Joins the errors as "- " lines with newlines only between entries. Two errors a and
            // b give "- a\n- b".
            int i = 0;
            String errorMessage = "";

            for (String error : errorList) {
                errorMessage += "- " + error;

                if (i < errorList.size() - 1)
                    errorMessage += "\n";

                i++;
            }

            // Only one check feeds errorList above, so it holds at most one entry and the singular
            // title is the one used.
            if (errorList.size() == 1)
                showErrorMessage(errorMessage, getString(R.string.sms_error_title));
            else
                showErrorMessage(errorMessage, getString(R.string.sms_errors_title));

        } else {
            // Post to local db
            long id = saveMessageToDb(CurrentPhoneNumber, message);
            // The list is refreshed again here, after the row has been inserted, before the
            // network call starts.
            adapater.changeCursor(getCursor());
            adapater.notifyDataSetChanged();
            // Returns as soon as the call is queued; the row stays at status 0 until smsResult
            // sets it to 1 or 2.
            sendShortmessage(CurrentPhoneNumber, message, id);

            // Clearing the field means a later back press leaves without the confirmation dialog.
            messageField.setText("");
            if (quit)
                finish();
        }
    }


    // Displays an error dialog
    private void showErrorMessage(String message, String title) {

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);

        if (title == "")
            title = getString(R.string.error_title);

        // Not cancelable, so only the OK button dismisses the dialog.
        dialog.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                d.cancel();
            }
        });
        android.app.AlertDialog alert = dialog.create();
        alert.show();
    }

    private void sendShortmessage(String recipient, final String messags, final long id) {
        // Stored login values default to empty strings when absent. Each is lowercased and passed
        // through Utility.sha1 before going into the path.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
        String lookupUsername = settings.getString("loginUsername", "");
        String lookupPassword = settings.getString("loginPassword", "");

        Service api = Client.getClient(this).create(Service.class);
        // Recipient and text are placed into path segments with Uri.encode. For example, "+49 1"
        // becomes "%2B49%201", so spaces, plus signs and slashes cannot split the path.
        retrofit2.Call<JsonObject> apiCall = api.sendShortmessage(Config.API_URI + "telephonie/send-sms/recipient/" + Uri.encode(recipient) + "/text/" + Uri.encode(messags) + "/type/PAYED/username/" + Utility.sha1(lookupUsername.toLowerCase()) + "/password/" + Utility.sha1(lookupPassword.toLowerCase()));

        // enqueue runs the request off the calling thread and reports back through these two
        // methods.
        apiCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // Retrofit gives a null body for an unsuccessful HTTP response. smsResult's
                    // catch turns that into a failed status.
                    JsonObject lookup = response.body();
                    // Callback message
                    smsResult(lookup, id);
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                // Passing null makes smsResult hit its catch, which sets status 2 and shows the
                // error toast.
                Log.d("Error", t.toString());
                // no answer: marked failed, to be sent again from the context menu
                smsResult(null, id);
            }
        });
    }


    //** END ACTION HELPERS **//


    // This callback is running after loading JSON SMS has finished
    public void smsResult(JsonObject result, long id) {

        String errorString = "";

        // Any exception, such as a null result, a missing key or a non-numeric value, gives the
        // generic error toast and status 2, so the row never stays pending.
        try {
            Log.i(TAG, result.toString());

            // Get success/failure token
            int sendSuccess = result.get("result").getAsInt();

            if (sendSuccess == 1) {
                // save as success
                Utility.showToast(this, getString(R.string.sms_success_msg));
                setMessageSuccessfullSend(id);
            } else {
                // The loop steps i by 2. With codes [-10, x, -12], it reads -10 at i=0 and -12 at
                // i=2, giving "- <credits text>\n- <limit text>".
                JsonArray resultCodes = result.get("resultCodes").getAsJsonArray();

                // Only every second entry is read as a result code
                for (int i = 0; i < resultCodes.size(); i += 2) {

                    int num = resultCodes.get(i).getAsInt();
                    String error = null;
                    switch (num) {
                        case -5: // Stimmen Absender und/oder User-ID nicht überein
                            error = getString(R.string.sms_response_error_not_allowed);
                            break;
                        case -6: // SMS-Typ ungültig
                            error = getString(R.string.sms_response_error_invalid_type);
                            break;
                        case -7: // Empfänger ungültig oder nicht vorhanden
                            error = getString(R.string.sms_response_error_no_recipient);
                            break;
                        case -8: // Text nicht gesetzt oder Text ungültig
                            error = getString(R.string.sms_response_error_no_message);
                            break;
                        case -9: // Sperrfrist der Nummer des Empfänger noch nicht abgelaufen
                            error = getString(R.string.sms_response_error_free_timeout);
                            break;
                        case -10: // keine Credits mehr vorhanden (Credits reichen beim Versand mit SMS Typ PAYED nicht mehr aus)
                            error = getString(R.string.sms_response_error_not_enought_credits);
                            break;
                        case -11: // Nachricht ist zu lang
                            error = getString(R.string.sms_response_error_message_to_long);
                            break;
                        case -12: // Tageslimit überschritten
                            error = getString(R.string.sms_response_error_daily_limit_exceeded);
                            break;
                        case -13: // Unerwarteter Fehler
                            error = getString(R.string.sms_response_error_unexpected_error);
                            break;
                        case -14: // Empfängernummer stimmt nicht mit anderen unserer Datenbank gespeicherten Daten überein
                            error = getString(R.string.sms_response_error_invalid_recipient_no);
                            break;
                    }

                    errorString += "- " + error;

                    // A newline is added unless this entry is the last index of the array.
                    if (i < resultCodes.size() - 1)
                        errorString += "\n";
                }

                Utility.showToast(this, getString(R.string.sms_response_errors_title) + ":\n" + errorString);
                // The failed status lets the user resend the message from the context menu.
                setMessageFailedSend(id);
            }

        } catch (Exception e) {
            Utility.showToast(this, getString(R.string.sms_response_errors_title));
            setMessageFailedSend(id);
        }
    }


    // This callback is running after loading JSON SMS has finished
    public void asyncProcessLoadingFinished(JSONObject result, long id) {

        String errorString = "";

        // getInt and getJSONArray throw JSONException on missing or wrongly typed keys, and a null
        // result throws on toString. Each case ends in the catch and status 2.
        try {
            Log.i(TAG, result.toString());

            // Get success/failure token
            int sendSuccess = result.getInt("result");

            if (sendSuccess == 1) {
                // save as success
                Utility.showToast(this, getString(R.string.sms_success_msg));
                setMessageSuccessfullSend(id);
            } else {
                // As in smsResult, the loop reads indexes 0, 2, 4 and so on of this array.
                JSONArray resultCodes = result.getJSONArray("resultCodes");

                // Only every second entry is read as a result code
                for (int i = 0; i < resultCodes.length(); i += 2) {

                    int num = resultCodes.getInt(i);
                    String error = null;
                    switch (num) {
                        case -5: // Stimmen Absender und/oder User-ID nicht überein
                            error = getString(R.string.sms_response_error_not_allowed);
                            break;
                        case -6: // SMS-Typ ungültig
                            error = getString(R.string.sms_response_error_invalid_type);
                            break;
                        case -7: // Empfänger ungültig oder nicht vorhanden
                            error = getString(R.string.sms_response_error_no_recipient);
                            break;
                        case -8: // Text nicht gesetzt oder Text ungültig
                            error = getString(R.string.sms_response_error_no_message);
                            break;
                        case -9: // Sperrfrist der Nummer des Empfänger noch nicht abgelaufen
                            error = getString(R.string.sms_response_error_free_timeout);
                            break;
                        case -10: // keine Credits mehr vorhanden (Credits reichen beim Versand mit SMS Typ PAYED nicht mehr aus)
                            error = getString(R.string.sms_response_error_not_enought_credits);
                            break;
                        case -11: // Nachricht ist zu lang
                            error = getString(R.string.sms_response_error_message_to_long);
                            break;
                        case -12: // Tageslimit überschritten
                            error = getString(R.string.sms_response_error_daily_limit_exceeded);
                            break;
                        case -13: // Unerwarteter Fehler
                            error = getString(R.string.sms_response_error_unexpected_error);
                            break;
                        case -14: // Empfängernummer stimmt nicht mit anderen unserer Datenbank gespeicherten Daten überein
                            error = getString(R.string.sms_response_error_invalid_recipient_no);
                            break;
                    }

                    errorString += "- " + error;

                    if (i < resultCodes.length() - 1)
                        errorString += "\n";
                }

                Utility.showToast(this, getString(R.string.sms_response_errors_title) + ":\n" + errorString);
                // Marks the row failed so it shows as not sent and can be resent again.
                setMessageFailedSend(id);
            }
        } catch (Exception e) {
            Utility.showToast(this, getString(R.string.sms_response_errors_title));
            setMessageFailedSend(id);
        }
    }


    // *** ASYNC TASK METHODS
    public class asyncProcessSendSms extends AsyncTask<String, JSONObject, JSONObject> {

        private String recipient;
        private String message;
        private boolean sendAsFreeSms = false;
        /**
         * The database row the result is written to. onContextItemSelected always sets it before
         * execute.
         */
        private long id = 0l;

        /**
         * The passed Context is not stored.
         */
        public asyncProcessSendSms(Context context) {
        }

        public asyncProcessSendSms setRecipient(String rec) {
            this.recipient = rec;
            return this;
        }

        public asyncProcessSendSms setId(long pid) {
            this.id = pid;
            return this;
        }

        public asyncProcessSendSms setMessage(String msg) {
            this.message = msg;
            return this;
        }

        public asyncProcessSendSms sendAsFree() {
            this.sendAsFreeSms = true;
            return this;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            Api api = new Api();
            // Without sendAsFree the paid variant is used, which is the case for every resend from
            // the context menu.
            return sendAsFreeSms == true ? api.sendSmsFree(recipient, message) : api.sendSmsPayed(recipient, message);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // AsyncTask runs onPostExecute on the main thread, so the toast and list refresh in
            // the handler can touch views.
            asyncProcessLoadingFinished(result, id); // simulate callback
        }
    }


    // Set message status inside database
    public void setMessageSuccessfullSend(long shortmessageId) {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        String[] ids = {String.valueOf(shortmessageId)};

        values.put("shortmessage_send", Integer.valueOf(1));
        cr.update(ContentDescriptor.Shortmessages.CONTENT_URI, values, "_id= ?", ids);

        adapater.changeCursor(getCursor());
        adapater.notifyDataSetChanged();
    }

    /**
     * Writes status 2 for the row, then swaps in a fresh cursor so the list shows it.
     */
    public void setMessageFailedSend(long shortmessageId) {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        String[] ids = {String.valueOf(shortmessageId)};

        values.put("shortmessage_send", Integer.valueOf(2));
        cr.update(ContentDescriptor.Shortmessages.CONTENT_URI, values, "_id= ?", ids);

        adapater.changeCursor(getCursor());
        adapater.notifyDataSetChanged();
    }

    public long saveMessageToDb(String number, String message) {
        // write to db
        Date currentDate = new Date();
        // The fixed-width format, largest unit first, sorts as text in time order, which the date
        // ordering in getCursor relies on.
        SimpleDateFormat dateFormatting = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ContentResolver cr = this.getContentResolver();
        ContentValues values = new ContentValues();

        values.put("shortmessage_number", number);
        values.put("shortmessage_message", message);
        values.put("shortmessage_date", dateFormatting.format(currentDate));
        // Each new row starts pending (0) and outgoing (incoming 0).
        values.put("shortmessage_send", Integer.valueOf(0));
        values.put("shortmessage_incoming", Integer.valueOf(0));
        Uri uri = cr.insert(ContentDescriptor.Shortmessages.CONTENT_URI, values);
        adapater.changeCursor(getCursor());
        adapater.notifyDataSetChanged();
        // The insert returns the new row's URI, and parseId takes its trailing number, for example
        // 42 from a URI ending in /42. send passes this id on to the network call.
        return ContentUris.parseId(uri);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The menu info gives the pressed position. The adapter's item at that position is its
        // cursor moved to that row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        Cursor line = (Cursor) adapater.getItem(info.position);

        // Get id
        long id = line.getLong(line.getColumnIndex("_id"));

        switch (item.getItemId()) {
            case R.id.delete:
                ContentResolver cr = getContentResolver();
                String[] ids = {String.valueOf(id)};

                Log.i("Shortmessages", "remove number:" + id);
                // Removes the row by _id; the list refresh after the switch makes it disappear.
                cr.delete(ContentDescriptor.Shortmessages.CONTENT_URI, "_id= ?", ids);
                break;

            // Resend moves the message to now, so it sorts last, and resets it to pending (0)
            // before sending it again.
            case R.id.resend:
                Date currentDate = new Date();
                SimpleDateFormat dateFormatting = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ContentResolver cr2 = getContentResolver();
                String[] ids2 = {String.valueOf(id)};
                Log.i("Shortmessages", "remove number:" + id);

                ContentValues values = new ContentValues();
                values.put("shortmessage_date", dateFormatting.format(currentDate));
                values.put("shortmessage_send", Integer.valueOf(0));
                cr2.update(ContentDescriptor.Shortmessages.CONTENT_URI, values, "_id= ?", ids2);

                // The text and number are read from the row before the refresh at the end of this
                // method, because getCursor closes the cursor that line points into.
                int messageIndex = line.getColumnIndex("shortmessage_message");
                int numberIndex = line.getColumnIndex("shortmessage_number");
                String message = line.getString(messageIndex);
                String target = line.getString(numberIndex);
                // Resend goes through asyncProcessSendSms rather than sendShortmessage. Its answer
                // is handled by asyncProcessLoadingFinished.
                asyncProcessSendSms smssender = new asyncProcessSendSms(this).setRecipient(target).setMessage(message).setId(id);
                smssender.execute();
                break;
        }
        // Refreshes the list after either action. Returning true marks the menu choice as handled.
        adapater.changeCursor(getCursor());
        adapater.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Delete and resend come from this menu and are handled in onContextItemSelected.
        inflater.inflate(R.menu.shortmessage_compose_menu, menu);
    }

    /**
     * Matches Activity.onContextMenuClosed, so it runs whenever the menu is dismissed and
     * re-queries the list, even when no item was chosen.
     */
    public void onContextMenuClosed(Menu menu) {
        adapater.changeCursor(getCursor());
        adapater.notifyDataSetChanged();
    }

}
