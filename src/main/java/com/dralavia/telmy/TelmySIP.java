/*
 * Holds the app-wide SIP state as an Application subclass: one SipManager, the local SipProfile,
 * the current SipAudioCall, the ringtone and a lazily made SipStatusManager. When SIP is
 * supported, construction registers a CallReceiver and a preference listener, then connects.
 * Connecting makes the manager, builds a profile from the stored name, domain and password, and
 * opens it with a PendingIntent that broadcasts the receiver's action. Registration events pass
 * through the status manager to sipRegistrationListener, which updates a notification. Outgoing
 * calls (callNumberViaVoip) and incoming ones (connectToCall) both route events through
 * callListener, which opens and closes the call screens; a failed VoIP call can fall back to GSM
 * through an API lookup.
 */
package com.dralavia.telmy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonObject;
import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.telephonie.InCall;
import com.dralavia.telmy.activities.telephonie.IncomingCall;
import com.dralavia.telmy.activities.telephonie.MainTabDialpad;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.listener.SipAvailableListener;
import com.dralavia.telmy.listener.SipCallManager;
import com.dralavia.telmy.listener.SipStatusManager;
import com.dralavia.telmy.listener.TelmySipRegisterListener;
import com.dralavia.telmy.others.Config;
import com.dralavia.telmy.others.Utility;
import com.dralavia.telmy.receiver.CallReceiver;

import java.text.ParseException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TelmySIP extends Application {

    /**
     * Log tag used for every message written from this class.
     */
    protected static String TAG = "TelmySIP";

    public static Telmy SELF;
    /**
     * Set in the constructor; every static method reads state through it, so they need the
     * constructor to have run first.
     */
    private static TelmySIP instance;

    /**
     * Gates SIP setup in the constructor: android.net.sip only exists from API level 9.
     */
    public static final boolean CAN_SIP = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
    /**
     * Seconds since the epoch, set when a call is established and reset to 0 when it ends, so 0
     * means no call is running.
     */
    public static long CALL_START_TIME;
    /**
     * Request code given to startActivityForResult when the incoming-call screen is opened.
     */
    public static int CALL_ANSWER_RESULT = 1004;

    /**
     * Null until initializeManager runs; closeManager sets it back to null, which lets the next
     * connectSip build a fresh manager.
     */
    public SipManager sipManager = null;
	public SipProfile sipProfile = null;
    /**
     * The single current call; an outgoing or an incoming call replaces it, and the mute, speaker,
     * DTMF, answer and hangup helpers all act on it.
     */
    public SipAudioCall call = null;
	/**
	 * Filled when a call starts calling or is established, and cleared on error or end.
	 */
	public SipProfile peerProfile = null;
    /**
     * Set by ringtonePlay, cleared by ringtoneStop only while it is still playing.
     */
    public Ringtone myRingtone = null;

    public Intent callIntent;
    public Intent incomingCallIntent;
    public CallReceiver callReceiver;

    protected SipAvailableListener preferencesListener;
    /**
     * Made lazily by getSipStatusListener or addSipStatusListener, each time with
     * sipRegistrationListener as its first listener.
     */
    protected SipStatusManager statusManager = null;

    private Activity mCurrentActivity = null;

    public Activity getmCurrentActivity() {
        return mCurrentActivity;
    }

    public void setmCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    protected ArrayList<SipProfile> profiles = new ArrayList<>();

    /**
     * instance is assigned before startInitSip, because connectSip reaches the manager through the
     * static instance.
     */
    public TelmySIP(){
        instance=this;
        if (CAN_SIP) {
            startInitSip();
        }
    }

    public void startInitSip(){

        // Same action as the PendingIntent built in initializeLocalProfile, so broadcasts for
        // incoming SIP calls reach CallReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralavia.telmy.INCOMING_CALL");
        this.callReceiver = new CallReceiver();
        Telmy.getContext().getApplicationContext().registerReceiver(this.callReceiver, filter);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext().getApplicationContext());
        this.preferencesListener = new SipAvailableListener();
        preferences.registerOnSharedPreferenceChangeListener(this.preferencesListener);

        // Makes the manager and, if credentials are stored, opens and registers the profile.
        connectSip();

    }
    /**
     * Checks whether the SIP connection is registered.
     * @return true if the status manager reports a connected state
     */
    public static Boolean isSipRegistered(){
        // The catch turns any exception, such as a status manager not yet made, into a false
        // answer.
        try{
        if (instance.statusManager.getCurrentStatus() == SipStatusManager.SIP_STATUS_CONNECTED)
            return true;
        }catch (Exception e){

        }
        return false;
    }

    public void onResume() {
        Log.i(TAG,"onResume");
    }

    @Override
    public void onTerminate(){
        Log.i(TAG,"onTerminate");

        closeLocalProfile();
        removeSipStatusListener(this.sipRegistrationListener);
        super.onTerminate();
    }

    public void closeEverything(){
        closeLocalProfile();
        this.removeSipStatusListener(this.sipRegistrationListener);
    }

    /**
     * True only when "connectType" equals "voip" ignoring case; an empty value or "gsm" gives
     * false.
     */
    public static boolean useSipConnection() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext().getApplicationContext());
        String connectType = preferences.getString("connectType", "");

        if(connectType.length() == 0)
            return false;

        if(connectType.equalsIgnoreCase("voip"))
            return true;

        return false;
    }

    /**
     * Maps "gsm" to 0, "voip" to 1 and "wlan" to 2, ignoring case; an empty or unknown value gives
     * 1, so unlike useSipConnection a missing setting counts as VoIP. For example "WLAN" gives 2.
     */
    public  static int sipConnectionType() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext().getApplicationContext());
        String connectType = preferences.getString("connectType", "");

        if(connectType.length() == 0)
            return 1;

        if(connectType.equalsIgnoreCase("gsm"))
            return 0;

        if(connectType.equalsIgnoreCase("voip"))
            return 1;

        if(connectType.equalsIgnoreCase("wlan"))
            return 2;

        return 1;
    }

    /**
     * Same three-field check initializeLocalProfile makes before it builds a profile; any empty
     * field gives false.
     */
    public static boolean hasSipProfile() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext().getApplicationContext());
        String name = preferences.getString("namePref","");
        String domain = preferences.getString("domainPref","");
        String passwd = preferences.getString("passPref","");

        if (name.length() == 0 || domain.length() == 0 || passwd.length() == 0)
            return false;
        return true;
    }

    public static Context getContext(){
        return instance;
    }

    /**
     * When both the manager and the profile exist nothing happens, so a reconnect with new
     * credentials needs closeManager first.
     */
    public void initializeManager() {

        if (this.sipManager == null) {
            Log.i(TAG, "SipManager.newInstance");
            this.sipManager = SipManager.newInstance(Telmy.getContext());
            initializeLocalProfile();
        } else if (this.sipProfile == null) {
            // the manager was made at start, before an account with a SIP profile was stored
            initializeLocalProfile();
        }

    }

    /**
     * The profile is closed while the manager is still set, because closeLocalProfile returns
     * early when the manager is null; sipProfile itself is kept.
     */
    public void closeManager() {

        closeLocalProfile();

        if (this.sipManager != null) {
            this.sipManager = null;
        }

    }

    public static SipProfile getPeerProfile(){
        return instance.peerProfile;
    }

    public static void closeLocalProfile() {

        // Runs before the manager check, so it happens even when SIP is already closed.
        if(!Telmy.hasAccount()){
            Log.i(TAG,"unregister GCM because sip close locale");
            GcmSystem.unregisterGcm();
        }

        // On this early return the status manager and the notification are left as they are.
        if(instance.sipManager == null){
            Log.i(TAG,"closeLocalProfile > sipManager already closed");
            return;
        }
        try {
            Log.i(TAG,"closeLocalProfile > sipManager closeing");
            // If the status manager or the profile is null, the exception is logged and the
            // manager close is skipped; the notification below is still hidden.
            instance.statusManager.close();
            instance.sipManager.close(instance.sipProfile.getUriString());
        } catch (Exception e) {
            Log.d(TAG , "Failed to close local profile.", e);
        }

        Telmy.SELF.hideSipStatusNotification();

    }

    public static SipAudioCall.Listener getSipCallListener(){
        return instance.callListener;
    }

    public void initializeLocalProfile() {

        if (this.sipManager == null) {
            return;
        }

        // An open profile is closed before its replacement is built, so the manager never holds
        // two registrations from here.
        if (this.sipProfile != null) {
            closeLocalProfile();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Telmy.SELF.getBaseContext());

        String username = preferences.getString("namePref","");
        String domain = preferences.getString("domainPref","");
        String password = preferences.getString("passPref","");

        // With any credential empty no profile is opened, so nothing registers until the stored
        // settings change and connect runs again.
        if (username.length() == 0 || domain.length() == 0 || password.length() == 0)
            return;

        try {
            Log.i(TAG,"------------------------------- START NEW REG ----------------------------------------");
            Log.i(TAG,"reg -> " + username);
            SipProfile.Builder builder = new SipProfile.Builder(username, domain);
            builder.setPassword(password);
            // No keep-alive packets, UDP transport.
            builder.setSendKeepAlive(false);
            builder.setProtocol("UDP");
            this.sipProfile = builder.build();
            Intent intent = new Intent();
            intent.setAction("com.dralavia.telmy.INCOMING_CALL");
            // When a call comes in, the SIP service fires this broadcast, which the receiver
            // registered in startInitSip picks up.
            PendingIntent pi = PendingIntent.getBroadcast(Telmy.SELF, 0, intent, Intent.FILL_IN_DATA);
            this.sipManager.open(this.sipProfile, pi, null);
            //init and set SipManagerStatusListener

            this.addSipStatusListener(this.sipRegistrationListener);
            // Registration events for this profile's URI go to the status manager, which passes
            // them on to every listener it holds.
            this.sipManager.setRegistrationListener(this.sipProfile.getUriString(), this.getSipStatusListener());


        } catch (Exception e) {
            // Only logged; sipProfile may already hold the new profile even though opening it
            // failed.
            e.printStackTrace();
            updateStatus("Connection error.");
        }

    }

    /**
     * Creates the shared status manager on first use and returns the same one afterwards.
     */
    public static SipStatusManager getSipStatusListener(){

        // init once
        if(instance.statusManager == null){
            instance.statusManager = new SipStatusManager();
            //set main sip registering listener
            instance.statusManager.addListener(instance.sipRegistrationListener);
        }

        return instance.statusManager;
    }
    public static void addSipStatusListener(TelmySipRegisterListener listener){

        // init once
        if(instance.statusManager == null){
            instance.statusManager = new SipStatusManager();
            //set main sip registering listener
            instance.statusManager.addListener(instance.sipRegistrationListener);

        }

        instance.statusManager.addListener(listener);
    }
    /**
     * Does nothing when no status manager was ever made.
     */
    public static void removeSipStatusListener(TelmySipRegisterListener listener){
        if(instance.statusManager != null){
            instance.statusManager.removeListener(listener);
        }
    }

    /**
     * Turns each registration state into the matching status notification; a close removes the
     * notification.
     */
    protected TelmySipRegisterListener sipRegistrationListener = new TelmySipRegisterListener() {

        @Override
        public void registered() {

            Telmy.SELF.showSipStatusNotification(SipStatusManager.SIP_STATUS_CONNECTED);

        }

        @Override
        public void registering() {

            Telmy.SELF.showSipStatusNotification(SipStatusManager.SIP_STATUS_CONNECTING);

        }

        @Override
        public void failed() {

            Telmy.SELF.showSipStatusNotification(SipStatusManager.SIP_STATUS_ERROR);

        }

        @Override
        public void disconnected() {

            Telmy.SELF.showSipStatusNotification(SipStatusManager.SIP_STATUS_DISONNECTED);
        }

        @Override
        public void closed() {
            Telmy.SELF.hideSipStatusNotification();
        }
    };

    /**
     * Unlike isSipRegistered there is no guard, so a null status manager throws here.
     */
    public static int getCurrentSipStatus(){

        int status = instance.statusManager.getCurrentStatus();
        Log.i(TAG,"current sip status"+status);

        return status;
    }

    /**
     * Only logs the message; nothing is shown to the user.
     */
    public static void updateStatus(String message) {
        Log.i(TAG, "status message: "+message);
    }

    public static void disconnectSip(){
        Log.i(TAG,"SIP -> disconnect");
        instance.closeManager();
    }

    public static void connectSip(){
        Log.i(TAG,"SIP -> connect");
        instance.initializeManager();
    }

    /**
     * The call argument is only reassigned locally, so the caller's reference is unchanged and the
     * accepted call is reached through getCall. The true flag makes the manager report the call's
     * current state at once.
     */
    public static void connectToCall(Intent intent,SipAudioCall call) throws SipException {

        instance.call = instance.sipManager.takeAudioCall(intent, getSipCallListener());
        call = instance.call;
        SipCallManager manager = new SipCallManager();
        manager.addListener(instance.callListener);
        call.setListener(manager, true);

    }

    public static SipAudioCall getCall(){
      return instance.call;
    }

    /**
     * Builds the peer address from the dialed number and the stored domain, then places the call
     * through the manager. On SipException it offers a GSM call instead.
     */
    public static void callNumberViaVoip(String number,SipAudioCall.Listener listener){

        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(Telmy.SELF.getBaseContext());
        String domain = preferences.getString("domainPref","");
        // TEL to SIP
        number = number.replace("+","00");
        String sipAddress = "sip:"+number+"@"+domain;
        Log.i(TAG,"me.getUriString: "+instance.sipProfile.getUriString());
        Log.i(TAG,"sip address: "+sipAddress);
        final Context mainContext = Telmy.getContext().getApplicationContext();

        SipManager.isVoipSupported(mainContext);
        SipManager.isApiSupported(mainContext);
        SipManager.isSipWifiOnly(mainContext);

        SipProfile peerProfile = null;

        try {

            peerProfile = new SipProfile.Builder(number, domain).build();
            String me = instance.sipProfile.getUriString();
            String peer = peerProfile.getUriString();
            Log.i(TAG, me);
            Log.i(TAG, peer);
            // Events reach callListener first, then the listener given by the caller.
            SipCallManager manager = new SipCallManager();
            manager.addListener(instance.callListener);
            manager.addListener(listener);
            // The last argument is the timeout in seconds.
            instance.call = instance.sipManager.makeAudioCall(instance.sipProfile, peerProfile, manager, 30);

        } catch (SipException e) {

            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            // The dialog is built on the dialpad's context; the positive button looks up a GSM
            // number for MainTabDialpad.bNumberCall, not for the converted number.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainTabDialpad.getContext());
            builder.setMessage("VoIP ist zur Zeit nicht verfügbar. Wir empfehlen daher für diesen Anruf temporär per GSM zu telefonieren.");
            builder.setPositiveButton(R.string.sip_no_wifi_call_gsm_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    getGsmNumber(MainTabDialpad.bNumberCall);
                }
            });

            builder.setNegativeButton(R.string.sip_no_wifi_call_gsm_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // User cancelled the dialog
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Asks the API for a GSM number for this call and dials it when the answer has result 1.
     */
    private static void getGsmNumber(String number){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
        String username = preferences.getString("loginUsername","");
        String password = preferences.getString("loginPassword","");


        Service service = Client.getClient(TelmySIP.getContext()).create(Service.class);
        // "+" is percent-encoded so it survives in the URL path: "+4930" is sent as "%2B4930".
        number = number.replace("+","%2B");

        // The username and password are lowercased, then each is hashed with Utility.sha1 before
        // being put into the URL.
        String url = Config.API_URI + "telephonie/call-gsm/number/" + number + "/username/"
                +Utility.sha1(username.toLowerCase())+"/password/"+Utility.sha1(password.toLowerCase());
        Call<JsonObject> call = service.getCallNumberForGSM(url);
        // Asynchronous; the dialog has already closed by the time an answer arrives.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    JsonObject jsonResponce = response.body();
                    int result = jsonResponce.get("result").getAsInt();
                    if( result == 1)
                        prepareGsmCall(jsonResponce);
                } catch (Exception e) {
                    // no answer (an HTTP error) or one without a result: no call
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                Log.d("Error", t.toString());
            }
        });
    }

    /**
     * Dials the "number" field with ACTION_CALL when result is 1; any missing field or start
     * failure is only logged.
     */
    public static void prepareGsmCall(JsonObject jsonObject){

        Log.i(TAG,jsonObject.toString());
        try {

            int result = jsonObject.get("result").getAsInt();
            if( result == 1  ) {
                String phoneNumber =  jsonObject.get("number").getAsString();
                Uri uri = Uri.parse("tel:" + phoneNumber );
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                // Needed because the activity may be started from outside an activity task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainTabDialpad.getContext().startActivity(intent);
            }

        }
        catch (Exception e){
            Log.i(TAG,""+e.getLocalizedMessage());
        }

    }


    /**
     * These helpers act on the current call and throw when no call has been made or taken.
     */
    public static void toogleMute() {
        instance.call.toggleMute();
    }
    public static boolean isMuted() {
        return instance.call.isMuted();
    }

    public static void enableSpeaker() {
        instance.call.setSpeakerMode(true);
    }
    public static void disableSpeaker() {
        instance.call.setSpeakerMode(false);
    }

    /**
     * Any other non-numeric text throws NumberFormatException; "5" sends code 5.
     */
    public static void sendDtmf(String num) {
        // '#' and '*' map to DTMF codes 11 and 10, digits to their value
        int index;
        if (num.equalsIgnoreCase("#")) {
            index = 11;
        }
        else if (num.equalsIgnoreCase("*")) {
            index = 10;
        }
        else {
            index = Integer.parseInt(num);
        }
        instance.call.sendDtmf(index);
    }

    public static void callHangup() throws SipException {
        instance.call.endCall();
    }

    public static void answerCall() throws SipException {

        // 10 is the answer timeout in seconds.
        instance.call.answerCall(10);
    }

    /**
     * Ends the call in the same way as callHangup.
     */
    public static void decliceCall() throws SipException {

        instance.call.endCall();
    }

    /**
     * Reads "prefRingtone", falling back to the system default ringtone URI; the literal value
     * "default" also selects the system default.
     */
    public void ringtonePlay(){
        Context context = Telmy.getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String strRingtonePreference = preferences.getString("prefRingtone", Settings.System.DEFAULT_RINGTONE_URI.toString());
        Uri defaultRingtoneUri = Uri.parse(strRingtonePreference);


        if(!strRingtonePreference.equalsIgnoreCase("default")) {
            instance.myRingtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
        }else{
            instance.myRingtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
        }
        // no ringtone when the chosen sound is missing
        if (instance.myRingtone != null) {
            instance.myRingtone.play();
        }



    }

    /**
     * The reference is cleared only while the tone plays; a tone that has finished stays
     * referenced until the next ringtonePlay replaces it.
     */
    public void ringtoneStop(){

        if (instance.myRingtone != null) {
            if (instance.myRingtone.isPlaying()) {
                instance.myRingtone.stop();
                instance.myRingtone = null;
            }
        }
    }

    /**
     * Shared call listener: it opens and closes the call screens, drives the ringtone and keeps
     * peerProfile and CALL_START_TIME current.
     */
    public SipAudioCall.Listener callListener = new SipAudioCall.Listener() {

        @Override
        public void onRinging(SipAudioCall call, SipProfile caller) {
            Log.i(TAG, "onRinging");


            // Opens IncomingCall from the Home context with CALL_ANSWER_RESULT, then starts
            // ringing.
            TelmySIP.this.incomingCallIntent = new Intent();
            TelmySIP.this.incomingCallIntent.setClass(Telmy.getContext().getApplicationContext(), IncomingCall.class);

            TelmySIP.this.incomingCallIntent.setAction(Intent.ACTION_ANSWER);
            TelmySIP.this.incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            Home.getContext().startActivityForResult(TelmySIP.this.incomingCallIntent, CALL_ANSWER_RESULT);
            ringtonePlay();

        }

        @Override
        public void onCalling(SipAudioCall call) {
            // Outgoing call is dialing: remember the peer and open InCall over the dialpad.
            TelmySIP.this.peerProfile = call.getPeerProfile();
            Log.i(TAG, "onCalling: " + call.getState());
            TelmySIP.this.callIntent = new Intent(MainTabDialpad.getContext(),InCall.class);
            MainTabDialpad.getContext().startActivity(TelmySIP.this.callIntent);

        }

        @Override
        public void onCallEstablished(SipAudioCall call) {
            TelmySIP.this.peerProfile = call.getPeerProfile();
            // Stop ringing and close the incoming screen before audio starts.
            ringtoneStop();
            IncomingCall.closeActivity();
            Log.i(TAG, "onCallEstablished");
            TelmySIP.CALL_START_TIME = System.currentTimeMillis()/1000;
            call.startAudio();
            call.setSpeakerMode(false);
            // Unmutes if needed, so a new call never starts muted.
            if(call.isMuted()) {
                call.toggleMute();
            }
        }

        @Override
        public void onCallBusy(SipAudioCall call) {

            Log.i(TAG, "onCallBusy: " + call.getState());

        }

        @Override
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {

            // The call is ended, both call screens are closed and the peer is cleared.
            Log.i(TAG, "onError: " + call.getState() + " | errorCode: " +errorCode+ " | msg: "+errorMessage);
            try {
                TelmySIP.callHangup();
            } catch (SipException e) {
                e.printStackTrace();
            }

            IncomingCall.closeActivity();
            TelmySIP.this.peerProfile = null;
            InCall.closeActivity();

        }

        @Override
        public void onRingingBack(SipAudioCall call) {
            Log.i(TAG, "onRingingBack...");

        }

        @Override
        public void onReadyToCall(SipAudioCall call) {

            Log.i(TAG, "onReadyToCall: " + call.getState());

        }

        @Override
        public void onCallEnded(SipAudioCall call) {
            // Resets the start time, stops ringing and closes the screens; endCall is then sent
            // once more and any SipException is only printed.
            TelmySIP.CALL_START_TIME = 0;
            Log.i(TAG, "onCallEnded...");

            ringtoneStop();
            IncomingCall.closeActivity();
            TelmySIP.this.peerProfile = null;
            InCall.closeActivity();
            try {
                TelmySIP.callHangup();
            } catch (SipException e) {
                e.printStackTrace();
            }

        }
    };



}
