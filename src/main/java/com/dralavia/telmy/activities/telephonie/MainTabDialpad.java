/*
 * Runs a dial pad screen. Key presses and contact picks build a number in a display field. The
 * call button logs that number to the call history, then places the call either through SIP via
 * TelmySIP or as a GSM call to a number fetched from a server. One SIP listener drives the
 * ringback and busy tones, closes the incoming-call screen and releases the wake lock that
 * callStart acquires. A one-time layout pass measures how many digits fit at each font size, and
 * changeDisplayNumber uses those counts on every edit.
 */
package com.dralavia.telmy.activities.telephonie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.TelmySIP;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.db.Contact;
import com.dralavia.telmy.db.tables.ContentDescriptor;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Config;
import com.dralavia.telmy.others.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainTabDialpad extends Activity {

    public static final int PHONEBOOK_CALL_REQUEST = 2001;
    public static final int CALL = 2003;
    public static final int PHONEBOOK_FAV_REQUEST = 2002;
    public static boolean isOnTop, isStarted;

    private static String TAG = "Dialpad";
    // **********DIALPAD**********
    protected static int CALL_ANSWER_RESULT = 1002;
    /**
     * Set to the latest created instance in onCreate. getContext and callNumber read it, so they
     * need onCreate to have run first.
     */
    protected static MainTabDialpad context;
    /**
     * Refreshed with the display text on every getBNumber call.
     */
    public static String bNumberCall;
    public String sipAddress = null;
    public SipManager manager = null;
    public SipProfile me = null;
    public SipAudioCall call = null;
    public PowerManager powerManager;
    public WakeLock wakeLock;
    public static int SIP_STATUS_CONNECTING = 1, SIP_STATUS_CONNECTED = 2, SIP_STATUS_DISONNECTED = 3,
            SIP_STATUS_ERROR = 4;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    /**
     * Digit-count thresholds for the 28, 24, 20 and 18 dp sizes, filled once by
     * waitForNumberViewListener. While they are still zero every number gets the smallest size,
     * since no length is below zero.
     */
    protected int[] lettersPerFontSize = new int[4];
    /**
     * Set true on the first layout callback, so measuring and button sizing run only once even
     * though the listener stays registered.
     */
    protected boolean displayDone = false;
    /**
     * A non-null value tells onCallEstablished and onError to clear it and finish the activity
     * held in IncomingCall.mInstance.
     */
    public Intent incomingCallIntent = null;
    public Ringtone ringtone = null;

    /**
     * Listener for SIP call events
     */
    public  SipAudioCall.Listener callListener = new SipAudioCall.Listener() {
        @Override
        public void onRinging(SipAudioCall call, SipProfile caller) {
            Log.i(TAG, "onRinging");
        }

        @Override
        public void onCallEstablished(SipAudioCall call) {
            // Ends any ringback or busy tone started by onRingingBack or onCallBusy; those tones
            // otherwise play until stopTone runs.
            stopTone();

            Log.i(TAG, "onCallEstablished");
            call.startAudio();
            // Audio goes to the earpiece, and a call that arrives muted is unmuted.
            call.setSpeakerMode(false);
            if (call.isMuted()) {
                call.toggleMute();
            }
            incomingCall(call);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Writes back the current voice-call level, so the volume itself stays the same.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                    AudioManager.FLAG_VIBRATE);
            stopRingtone();
            // The field is cleared before the incoming-call screen is finished, so a later onError
            // does not try to finish it again.
            if (incomingCallIntent != null) {
                incomingCallIntent = null;
                IncomingCall.mInstance.finish();
            }
            Log.i(TAG, "onCalling: " + call.getState());
        }

        @Override
        public void onCalling(SipAudioCall call) {
            incomingCall(call);
            Log.i(TAG, "onCalling: " + call.getState());
        }

        @Override
        public void onCallBusy(SipAudioCall call) {
            // The busy tone keeps playing until stopTone runs on establish, error or end.
            startBusyTone();
            Log.i(TAG, "onCallBusy: " + call.getState());
        }

        @Override
        public void onError(SipAudioCall call, int code, String errorMessage) {
            stopTone();
            Log.i(TAG, "onError: " + call.getState() + " | errorCode: " + code + " | msg: " + errorMessage);
            // Releases the wake lock that callStart acquired before dialling via VoIP.
            wakeLock.release();
            callEnded(call);
            stopRingtone();
            // A failed call also closes the incoming-call screen, which onCallEnded does not do.
            if (incomingCallIntent != null) {
                incomingCallIntent = null;
                IncomingCall.mInstance.finish();
            }
        }

        @Override
        public void onRingingBack(SipAudioCall call) {
            startRingbackTone();
            Log.i(TAG, "onRingingBack...");
            incomingCall(call);
        }

        @Override
        public void onReadyToCall(SipAudioCall call) {
            Log.i(TAG, "onReadyToCall: " + call.getState());
        }

        @Override
        public void onCallEnded(SipAudioCall call) {
            stopTone();
            Log.i(TAG, "onCallEnded...");
            wakeLock.release();
            callEnded(call);
            stopRingtone();
        }
    };
    private ToneGenerator mRingbackTone;

    public static MainTabDialpad getContext() {
        return context;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first so the static callNumber can reach this instance.
        context = this;
        Log.i(TAG, "> onCreate: " + isStarted);
        setContentView(R.layout.dialpad);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running during a VoIP call. callStart acquires it, and
        // the listener's end and error callbacks release it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telmy3::SipMain");
        // **********Start Dialpad************
        ImageButton imgButton = (ImageButton) findViewById(R.id.bnumberRemove);
        // A long press on the remove key clears the whole number.
        imgButton.setOnLongClickListener(deleteCompleteNumberListener);

        /*
         * Calculate Letters that can fit into the Number Display Field to Change Font Size
         */
        TextView textDisplay = (TextView) findViewById(R.id.bnumber);
        ViewTreeObserver vto = textDisplay.getViewTreeObserver();
        // View sizes are known only after layout, so measuring waits for the first global layout
        // callback.
        vto.addOnGlobalLayoutListener(waitForNumberViewListener);
        // **********Finish Dialpad************
    }

    /**
     * Only fills the display; no call is placed until the call button is pressed.
     */
    public static void callNumber(String number) {
        getContext().changeDisplayNumber(number);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Closes the call held in the call field, if any, before finishing the activity.
     */
    public void exitApp() {
        if (call != null) {
            call.close();
        }
        Log.i(TAG, "onDestroy");
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    protected String getBNumber() {
        TextView displayNumber = (TextView) findViewById(R.id.bnumber);
        // Reading the number also stores it in the static bNumberCall.
        bNumberCall = displayNumber.getText().toString();
        return bNumberCall;
    }

    public void stopRingtone() {
        // A ringtone that is set but not playing stays in the field.
        if (this.ringtone != null && this.ringtone.isPlaying()) {
            this.ringtone.stop();
            this.ringtone = null;
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Only a phonebook pick with RESULT_OK is handled. The picked number is put into the
        // display rather than dialled, and a null or empty extra leaves the display unchanged.
        switch (request) {
            case PHONEBOOK_CALL_REQUEST:
                if (result == Activity.RESULT_OK) {
                    try {
                        Log.i(TAG, "prepade number for call");
                        String ansNumber = intent.getStringExtra("number");
                        if (ansNumber != null && ansNumber.length() > 0) {
                            changeDisplayNumber(ansNumber);
                        }
                    } catch (Exception e) {
                        // A null intent or any other failure is logged instead of thrown.
                        e.printStackTrace();
                        Log.i("Error :: ", e.toString());
                    }
                    break;
                }
        }
    }

    /**
     * Called from onCalling, onRingingBack and onCallEstablished, so it runs for outgoing and
     * answered calls alike.
     */
    public void incomingCall(SipAudioCall call) {
        try {
            // When the peer has no display name, its SIP user name is passed to
            // TelmySIP.updateStatus. Any exception, such as from a missing peer profile, is
            // swallowed.
            if (call.getPeerProfile().getDisplayName() == null) {
                TelmySIP.updateStatus(call.getPeerProfile().getUserName());
            }
        } catch (Exception e) {
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Does the same peer-name status update as incomingCall, run from the end and error callbacks.
     */
    public void callEnded(SipAudioCall call) {
        try {
            if (call.getPeerProfile().getDisplayName() == null) {
                TelmySIP.updateStatus(call.getPeerProfile().getUserName());
            }
        } catch (Exception e) {
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    public void callStart(View w) {
        // An empty display does nothing.
        if (getBNumber().length() >= 1) {
            try {
                Date date = new java.util.Date();
                // This pattern sorts alphabetically in time order, which the DESC ordering on
                // callhistory_date below relies on.
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Cursor SQLite Database - callhistory
                ContentResolver contentResolver = getContentResolver();
                // Skips the 60 newest history rows and deletes up to the next 10. For example,
                // with 65 rows the 5 oldest go, leaving 60 before the new row makes 61.
                Cursor rs = contentResolver.query(ContentDescriptor.CallHistory.CONTENT_URI, null, null, null, "callhistory_date DESC LIMIT 60,10");
                if (rs != null && rs.getCount() > 0) {
                    while (rs.moveToNext()) {
                        contentResolver.delete(ContentDescriptor.CallHistory.CONTENT_URI, "_id=?", new String[]{rs.getString(rs.getColumnIndex("_id"))});
                    }
                }
                if (rs != null) rs.close();

                ContentValues h = new ContentValues();
                h.put("callhistory_number", getBNumber());
                h.put("callhistory_date", s.format(date));
                contentResolver.insert(ContentDescriptor.CallHistory.CONTENT_URI, h);

                // SIP is made ready on the app's one TelmySIP; a new instance would register a
                // second receiver for incoming calls
                TelmySIP.connectSip();
                // 0 = GSM, 1 = VoIP, 2 = VoIP on Wi-Fi, otherwise ask
                int connection = TelmySIP.sipConnectionType();
                // Only types 0, 1 and 2 act; any other value places no call.
                if (connection == 0) {
                    // getGsmNumber reads the number while building the request, so clearing the
                    // display right after does not change what is sent.
                    callViaGsm();
                    changeDisplayNumber("");
                } else if (connection == 2) {
                    // On Wi-Fi but with SIP not registered, nothing happens and the number stays
                    // in the display.
                    if (Telmy.isOnWifi() == true) {
                        if (TelmySIP.isSipRegistered() == true) {
                            // The timeout is 999999999 ms, about 11.6 days. The listener releases
                            // the lock earlier, when the call ends or fails.
                            wakeLock.acquire(999999999);
                            TelmySIP.callNumberViaVoip(getBNumber(), callListener);
                            changeDisplayNumber("");
                        }
                    } else {
                        // Off Wi-Fi the user chooses VoIP anyway, GSM, or nothing. The dialog
                        // buttons re-read the display when pressed, not when the dialog opens.
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setMessage(R.string.sip_no_sip_connection_call_gsm);
                        alert.setPositiveButton(R.string.sip_no_wifi_call_mf_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (TelmySIP.isSipRegistered() == true) {
                                    wakeLock.acquire(999999999);
                                    TelmySIP.callNumberViaVoip(getBNumber(), callListener);
                                    changeDisplayNumber("");
                                }
                            }
                        });
                        alert.setNeutralButton(R.string.sip_no_wifi_call_gsm_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                callViaGsm();
                                changeDisplayNumber("");
                            }
                        });
                        alert.setNegativeButton(R.string.sip_no_wifi_call_gsm_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        AlertDialog alertdialog = alert.create();
                        alertdialog.show();
                    }
                } else if (connection == 1) {
                    // Type 1 dials via VoIP with no Wi-Fi or registration check.
                    wakeLock.acquire(999999999);
                    TelmySIP.callNumberViaVoip(getBNumber(), callListener);
                    changeDisplayNumber("");
                }
            } catch (Exception e) {
                // Any failure, including one from the history update, stops the call after
                // printing the stack trace.
                e.printStackTrace();
            }
        }
    }

    public void callEnd(View w) {
        try {
            // Hangs up through TelmySIP rather than through the call field.
            TelmySIP.callHangup();
        } catch (SipException e) {
            e.printStackTrace();
        }
    }

    protected void callViaGsm() {
        getGsmNumber();
    }

    private void getGsmNumber() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
        // Stored login values default to empty strings when absent.
        String username = prefs.getString("loginUsername", "");
        String password = prefs.getString("loginPassword", "");
        // The typed number and both credentials go into the path of the request URL. A plus is
        // percent-encoded, so +49... is sent as %2B49..., and the user name and password are
        // lowercased before Utility.sha1.
        Client.getClient(this).create(Service.class).getCallNumberForGSM(Config.API_URI + "telephonie/call-gsm/" +
                "number/" + getBNumber().replace("+", "%2B") + "/username/" + Utility.sha1(username.toLowerCase()) + "/password/" + Utility.sha1(password.toLowerCase())).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject json = response.body();
                    // Only a non-null body with result 1 leads to dialling; other replies and
                    // onFailure end after logging at most.
                    if (json != null && json.get("result").getAsInt() == 1) {
                        prepareGsmCall(json);
                    }
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                Log.d("Error", t.toString());
            }
        });
    }


    public void prepareGsmCall(JsonObject json) {
        Log.i(TAG, json.toString());
        try {
            if (json.get("result").getAsInt() == 1) {
                // The dialled number is the one the server returned, not the typed one.
                // ACTION_CALL starts the call directly and needs the CALL_PHONE permission.
                Uri uri = Uri.parse("tel:" + json.get("number").getAsString());
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getLocalizedMessage());
        }
    }


    /**
     * Dials the same way as prepareGsmCall, but for the org.json reply delivered by
     * asyncProcessPrepareGsmCall.
     */
    public void asyncProcessPrepareGsmCallFinished(JSONObject json) {
        Log.i(TAG, json.toString());
        try {
            if (json.getInt("result") == 1) {
                Uri uri = Uri.parse("tel:" + json.getString("number"));
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getLocalizedMessage());
        }
    }

    public void dialpadKeyPressed(View v) {
        // Each key's tag holds the character it appends.
        changeDisplayNumber(getBNumber() + v.getTag().toString());
    }

    public void dialpadKeyDelete(View v) {
        // On an empty number the delete key does nothing and gives no haptic feedback.
        if (getBNumber().length() > 0) {
            changeDisplayNumber(getBNumber().substring(0, getBNumber().length() - 1));
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void changeDisplayNumber(String number) {
        TextView displayNumber = (TextView) findViewById(R.id.bnumber);
        displayNumber.setText(number);

        // The first threshold that the length stays below picks the size. For example, with
        // thresholds {12, 14, 17, 20} a 13-digit number shows at 24 dp and a 20-digit one at 18
        // dp.
        if (number.length() < this.lettersPerFontSize[0]) {
            displayNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        } else if (number.length() < this.lettersPerFontSize[1]) {
            displayNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        } else if (number.length() < this.lettersPerFontSize[2]) {
            displayNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        } else {
            displayNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        // Each change also refreshes the contact line below the number.
        getNameForNumber(number);
    }

    protected void getNameForNumber(String number) {
        TextView displayNumber = (TextView) findViewById(R.id.bnumberInfoText);
        // Numbers under two characters are not looked up, and the contact line is hidden.
        if (number.length() < 2) {
            displayNumber.setText("");
            displayNumber.setVisibility(View.GONE);
        } else {
            String betterInfo = getContactDisplayNameByNumber(number);
            if (betterInfo.length() > 0) {
                displayNumber.setText(betterInfo);
                displayNumber.setVisibility(View.VISIBLE);
                displayNumber.setGravity(Gravity.CENTER); // Set contact name centered
            } else {
                displayNumber.setText("");
                displayNumber.setVisibility(View.GONE);
            }
        }
    }

    protected com.dralavia.telmy.db.Call getCall(String number) {
        return new com.dralavia.telmy.db.Call(number);
    }

    @SuppressWarnings("deprecation")
    public String getContactDisplayNameByNumber(String number) {
        // Without READ_CONTACTS the lookup is skipped and an empty string is returned.
        if (checkPermission()) {
            Contact contact = getCall(number).getContact();
            String name = null;
            // Names of one character or fewer count as no match. Otherwise a contact named Office
            // with label Work yields Office - Work.
            if (contact != null && contact.getName() != null && contact.getName().length() > 1) {
                name = contact.getName() + " - " + contact.getNumberLabel();
            }
            return name == null ? "" : name;
        } else {
            return "";
        }

    }

    /**
     * Checks that the contacts read permission is granted
     */

    private boolean checkPermission(){
        // Both the application-context check and the calling-or-self check must grant
        // READ_CONTACTS.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
            return true;

        } else {
            return false;
        }
    }


    /**
     * Shows a progress dialog, fetches the GSM number through Api off the UI thread, and hands the
     * reply to asyncProcessPrepareGsmCallFinished.
     */
    @SuppressLint("WrongThread")
    public class asyncProcessPrepareGsmCall extends AsyncTask<String, JSONObject, JSONObject> {
        private ProgressDialog dialog;
        protected String callNumber;

        public asyncProcessPrepareGsmCall(Context context) {
            // The dialog appears as soon as the task is constructed, before execute is called.
            dialog = ProgressDialog.show(context, null, getString(R.string.dialpad_gsm_call_prepare));
        }

        /**
         * Must be called before execute, since doInBackground reads callNumber and ignores its
         * params.
         */
        public void setNumber(String number) {
            this.callNumber = number;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            Api server = new Api();
            JSONObject json = server.getCallNumberForGSM(callNumber);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Dismisses the dialog first, then dials from the reply.
            this.dialog.dismiss();
            asyncProcessPrepareGsmCallFinished(json);
        }

    }

    protected OnGlobalLayoutListener waitForNumberViewListener = new OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (displayDone == false) {
                TextView bnumberView = (TextView) findViewById(R.id.bnumber);
                // Takes a 50 px margin off the display width; every size in this block is in
                // pixels.
                float displayWidth = bnumberView.getWidth() - 50;

                Button bDialButton = (Button) findViewById(R.id.dialButton1);
                // Key text size is the button height less 50 px, falling back to height less 10,
                // then to 30 px. For example, a 120 px button gets 70 px text and a 55 px one gets
                // 45 px.
                float fontSize = bDialButton.getHeight() - 50;
                if (fontSize < 10) {
                    fontSize = bDialButton.getHeight() - 10;
                }
                if (fontSize < 10) {
                    fontSize = 30;
                }

                // Flagged before the work so later layout passes skip it.
                displayDone = true;

                int maxStartSize = 28;

                Rect bounds = new Rect();
                Paint textPaint = new Paint();
                TextView t = new TextView(getApplicationContext());
                t.setText("9");
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxStartSize);

                for (int i = 0; i < 4; i++) {
                    // the sizes changeDisplayNumber shows the number in
                    maxStartSize = new int[]{28, 24, 20, 18}[i];
                    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxStartSize);
                    // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so the
                    // Paint gets the TextView's pixel size for this dp size.
                    textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, t.getTextSize(), getResources().getDisplayMetrics()));
                    textPaint.getTextBounds(t.getText().toString(), 0, t.getText().toString().length(), bounds);

                    // Gives how many inked widths of the glyph 9, as measured by getTextBounds,
                    // fit across the display.
                    float divisor = displayWidth / bounds.width();

                    // A margin of 3 to 6 digits, growing with the index, is subtracted. For
                    // example, a 600 px width and a 24 px 9 at 28 dp give 25 - 3 = 22.
                    lettersPerFontSize[i] = (int) Math.floor(divisor) - (i + 3);
                }

                LinearLayout buttonsTable = (LinearLayout) findViewById(R.id.buttons);
                LinearLayout buttonLine;
                Button buttonPressed;
                // Every Button one level down in the rows of R.id.buttons gets the computed pixel
                // size; other children are skipped.
                for (int a = 0; a < buttonsTable.getChildCount(); a++) {
                    if (buttonsTable.getChildAt(a) instanceof LinearLayout) {
                        buttonLine = (LinearLayout) buttonsTable.getChildAt(a);
                        for (int b = 0; b < buttonLine.getChildCount(); b++) {
                            if (buttonLine.getChildAt(b) instanceof Button) {
                                buttonPressed = (Button) buttonLine.getChildAt(b);
                                buttonPressed.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                            }
                        }
                    }
                }
            }
        }
    };
    protected OnLongClickListener deleteCompleteNumberListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            changeDisplayNumber("");
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };
    private void startBusyTone() {
        // The single ToneGenerator is created lazily at volume 80 on the voice-call stream and
        // shared by the busy and ringback tones.
        if (mRingbackTone == null) {
            mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                    80);
        }
        mRingbackTone.startTone(ToneGenerator.TONE_SUP_BUSY);
    }

    private void startRingbackTone() {
        if (mRingbackTone == null) {
            mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                    80);
        }
        mRingbackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    /*
     * Stops and releases the ringback or busy tone
     */
    private void stopTone() {
        if (mRingbackTone != null) {
            mRingbackTone.stopTone();
            // Releasing frees the generator, and nulling it lets the next tone create a fresh one.
            mRingbackTone.release();
            mRingbackTone = null;
        }
    }

}
