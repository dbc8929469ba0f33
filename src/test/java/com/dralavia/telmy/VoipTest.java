/*
 * Robolectric tests of the app's VoIP path. Each test logs in through Users and switches the
 * stored connectType preference to voip, then checks SIP registration and its status notification,
 * outgoing and incoming calls on the InCall and IncomingCall screens, the GSM fallback offers, and
 * the manager classes that pass SIP events on to listeners. The SipManager used here accepts every
 * opened profile and answers every call, and the call's state changes are posted to the main
 * looper, so the tests wait with Phone.await or idle the looper before checking. voip and dial are
 * the shared setup. Static flags such as SipManager.serviceUp and ApiServer.outage are reset in
 * finally blocks.
 */
package com.dralavia.telmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.TextView;

import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.telephonie.InCall;
import com.dralavia.telmy.activities.telephonie.IncomingCall;
import com.dralavia.telmy.activities.telephonie.Main;
import com.dralavia.telmy.activities.telephonie.MainTabDialpad;
import com.dralavia.telmy.host.ApiServer;
import com.dralavia.telmy.host.ContactsProvider;
import com.dralavia.telmy.host.Phone;
import com.dralavia.telmy.listener.SipCallManager;
import com.dralavia.telmy.listener.SipStatusManager;
import com.dralavia.telmy.listener.TelmySipRegisterListener;
import com.dralavia.telmy.receiver.ExternalCalls;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoipTest {

    /** SipSession.State.IN_CALL */
    static final int IN_CALL = 8;

    /**
     * Reads the app's status notification by id 1; gives null once it has been cancelled, which
     * the gsm switch below relies on.
     */
    static Notification sipNotification() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Must equal, string for string, the URI the app opened its profile under, because
     * getIncomingCallPendingIntent looks the pending intent up by exact key.
     */
    static String localUri() {
        return "sip:" + Telmy.prefs.getString("namePref", "") + "@" + Telmy.prefs.getString("domainPref", "");
    }

    /** Logged in on Home with a contact, then VoIP chosen as the connection type. */
    static Home voip() throws Exception {
        ApiServer.Account a = Users.create(true);
        // atHome logs in with connectType gsm, so no SIP profile is opened yet at this point.
        Home home = Users.atHome(a);
        ContactsProvider.add(home, 1, "Erika Muster", "+49 30 1234567", CommonDataKinds.Phone.TYPE_MOBILE, null);
        // The switch to voip happens only after Home is up; the registration checked by the first
        // test comes from the app reacting to this preference change.
        Telmy.prefs.edit().putString("connectType", "voip").commit();
        return home;
    }

    static MainTabDialpad dial(Home home, String number) throws Exception {
        home.showDialpad(null);
        // Brings up the Main screen that holds the dialpad tab, so MainTabDialpad.getContext has
        // an instance to return.
        Main main = Phone.follow();
        MainTabDialpad pad = MainTabDialpad.getContext();
        pad.changeDisplayNumber(number);
        pad.callStart(null);
        return pad;
    }

    @Test
    public void registersWithTheStoredProfileShowsStatusAndFollowsTheConnectionType() throws Exception {
        voip();
        assertTrue(TelmySIP.isSipRegistered());
        assertNotNull(SipManager.getIncomingCallPendingIntent(localUri()));
        Notification status = sipNotification();
        assertEquals("Telmy", status.extras.getString(Notification.EXTRA_TITLE));
        // The connecting icon is shown even though the registrar here reports registration done at
        // once.
        assertEquals(R.drawable.sipview_sip_connecting, status.getSmallIcon().getResId());
        assertEquals(ExternalCalls.class.getName(), shadowOf(status.contentIntent).getSavedIntent().getComponent().getClassName());

        // Going back to gsm must close the profile, which removes its pending intent, and cancel
        // the notification. The voip switch after that must redo both.
        Telmy.prefs.edit().putString("connectType", "gsm").commit();
        assertNull(SipManager.getIncomingCallPendingIntent(localUri()));
        assertNull(sipNotification());

        Telmy.prefs.edit().putString("connectType", "voip").commit();
        assertNotNull(SipManager.getIncomingCallPendingIntent(localUri()));
        assertNotNull(sipNotification());
    }

    @Test
    public void outgoingCallShowsCalleeDurationAndControls() throws Exception {
        Home home = voip();
        MainTabDialpad pad = dial(home, "+49301234567");
        // The wake lock is taken as soon as callStart returns, before the call is even set up.
        assertTrue(pad.wakeLock.isHeld());
        assertTrue(Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // InCall is built from the started intent by hand so that the controller can destroy it at
        // the end of the test.
        ActivityController<InCall> screen = Robolectric.buildActivity(InCall.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        InCall inCall = screen.get();
        assertEquals("Erika Muster, Mobile", ((TextView) inCall.findViewById(R.id.incallCallerName)).getText().toString());
        // The leading + of the dialled number becomes 00: "+49301234567" is sent as user name
        // "0049301234567".
        assertEquals("0049301234567", TelmySIP.getCall().getPeerProfile().getUserName());
        assertEquals(Telmy.prefs.getString("domainPref", ""), TelmySIP.getCall().getPeerProfile().getSipDomain());
        // The call goes OUTGOING_CALL and then IN_CALL in two posted steps; await lets both run.
        assertTrue(Phone.await(() -> TelmySIP.getCall().getState() == IN_CALL));

        // CALL_START_TIME is in seconds. Set 125 s back, one second of looper time lets the screen
        // refresh to 125 s, shown as mm:ss "02:05".
        TelmySIP.CALL_START_TIME = System.currentTimeMillis() / 1000 - 125;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("02:05", ((TextView) inCall.findViewById(R.id.call_duration)).getText().toString());

        inCall.toggleMute(inCall.findViewById(R.id.muteButton));
        assertTrue(TelmySIP.isMuted());
        View speaker = inCall.findViewById(R.id.speakerButton);
        inCall.toggleSpeaker(speaker);
        assertEquals("1", speaker.getTag());
        // speakerMode is a private field of SipAudioCall, so it is read by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(TelmySIP.getCall(), "speakerMode"));

        View keyboard = inCall.findViewById(R.id.keyboard);
        assertEquals(View.INVISIBLE, keyboard.getVisibility());
        inCall.toggleKeyboard(new View(inCall));
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Each key is told apart by its view tag only. The call records '*' as DTMF code 10 and
        // '#' as 11, and records only while IN_CALL, so the string matches only if the keys arrive
        // during the call.
        for (String key : new String[]{"1", "*", "#", "0"}) {
            View k = new View(inCall);
            k.setTag(key);
            inCall.dialpadKeyPressed(k);
        }
        assertEquals("1*#0", ReflectionHelpers.getField(TelmySIP.getCall(), "sentDtmf").toString());

        inCall.hangupCall(null);
        assertTrue(Phone.await(inCall::isFinishing));
        assertFalse(TelmySIP.getCall().getState() == IN_CALL);
        // the dialpad's listener heard the end too
        assertFalse(pad.wakeLock.isHeld());
        // the closed screen's duration is no longer kept up to date
        screen.destroy();
        String shown = ((TextView) inCall.findViewById(R.id.call_duration)).getText().toString();
        // After destroy, the start time is moved to 60 s back and two seconds are run. An
        // unchanged text shows that the periodic update stopped with the screen.
        TelmySIP.CALL_START_TIME = System.currentTimeMillis() / 1000 - 60;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, ((TextView) inCall.findViewById(R.id.call_duration)).getText().toString());
    }

    @Test
    public void ringbackToneStopsWhenTheCallEndsUnanswered() throws Exception {
        MainTabDialpad pad = dial(voip(), "+49301234567");
        SipAudioCall call = TelmySIP.getCall();
        // The listener is driven directly, because this SipManager never sends onRingingBack
        // itself.
        pad.callListener.onRingingBack(call);
        assertNotNull(ReflectionHelpers.getField(pad, "mRingbackTone"));
        pad.callListener.onCallEnded(call);
        assertNull(ReflectionHelpers.getField(pad, "mRingbackTone"));
    }

    @Test
    public void wifiOnlyVoipAsksWhenNotOnWifi() throws Exception {
        Home home = voip();
        Telmy.prefs.edit().putString("connectType", "wlan").commit();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected, so a wlan-only connection type cannot use SIP and the
        // app must ask first.
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        dial(home, "+49301234567");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.sip_no_sip_connection_call_gsm), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // Confirming the dialog still leads to the InCall screen.
        assertTrue(Phone.follow() instanceof InCall);
    }

    @Test
    public void incomingCallRingsAndIsAnsweredOrDeclined() throws Exception {
        Home home = voip();
        // after an outgoing call the app still rings once
        dial(home, "+49301234567");
        assertTrue(Phone.await(() -> TelmySIP.getCall() != null && TelmySIP.getCall().getState() == IN_CALL));
        TelmySIP.callHangup();
        // The empty loop drains every queued started activity, so the peek checks below see only
        // what the incoming call starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        for (boolean answer : new boolean[]{true, false}) {
            PendingIntent ring = SipManager.getIncomingCallPendingIntent(localUri());
            // The caller "0301234567" has to be matched to the contact stored as "+49 30 1234567"
            // for the name check below to pass.
            ring.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(SipManager.EXTRA_CALLER, "sip:0301234567@example.org"));
            assertTrue(Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
            IncomingCall incoming = Phone.follow();
            // Exactly one screen is started per ring.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            assertEquals("Erika Muster, Mobile", ((TextView) incoming.findViewById(R.id.incallCallerName)).getText().toString());
            SipAudioCall call = TelmySIP.getCall();
            if (answer) {
                incoming.answerCall(null);
                // answerCall moves the call to IN_CALL at once, with no waiting.
                assertTrue(call.getState() == IN_CALL);
                TelmySIP.callHangup();
            } else {
                incoming.decliceCall(null);
                assertFalse(call.getState() == IN_CALL);
            }
            // The screen closes both when the call is answered and when it is declined.
            assertTrue(incoming.isFinishing());
        }
    }

    /** Dials while the phone's SIP service is down; returns the dialog that offers GSM instead. */
    static AlertDialog gsmOffer(Home home) throws Exception {
        // While serviceUp is false, SipManager.open and makeAudioCall throw SipException; finally
        // restores the flag even if dial throws.
        SipManager.serviceUp = false;
        try {
            dial(home, "+43 1 555");
        } finally {
            SipManager.serviceUp = true;
        }
        // Idling lets the offer dialog, posted after the failure, be shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void voipNotAvailableOffersGsm() throws Exception {
        Home home = voip();
        ApiServer.Account a = ApiServer.account(Telmy.getUsername());
        gsmOffer(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The number the phone dials is a key in the account's callThrough map, whose value is the
        // real target. "+43 1 555" becomes "00431555": spaces are dropped and + turns into 00.
        assertEquals("00431555", a.callThrough.get(dial.getData().getSchemeSpecificPart()));

        // no answer to the call-through request: nothing is dialled
        AlertDialog offer = gsmOffer(home);
        // With the server answering 503, settle waits until the OkHttp dispatcher has no running
        // calls and the main looper is idle; no dial intent may follow.
        ApiServer.outage = 503;
        try {
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Users.settle();
        } finally {
            ApiServer.outage = 0;
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void statusManagerStatesAndListeners() {
        final List<String> heard = new ArrayList<>();
        TelmySipRegisterListener listener = new TelmySipRegisterListener() {
            public void registering() { heard.add("registering"); }
            public void registered() { heard.add("registered"); }
            public void disconnected() { heard.add("disconnected"); }
            public void failed() { heard.add("failed"); }
            public void closed() { heard.add("closed"); }
        };
        SipStatusManager manager = new SipStatusManager();
        manager.addListener(listener);
        manager.onRegistering("sip:a@b");
        assertEquals(SipStatusManager.SIP_STATUS_CONNECTING, manager.getCurrentStatus());
        manager.onRegistrationDone("sip:a@b", 0);
        assertEquals(SipStatusManager.SIP_STATUS_CONNECTED, manager.getCurrentStatus());
        // Failure code -10 counts as disconnected, while -4 below counts as an error; listeners
        // hear these as disconnected and failed.
        manager.onRegistrationFailed("sip:a@b", -10, "gone");
        assertEquals(SipStatusManager.SIP_STATUS_DISONNECTED, manager.getCurrentStatus());
        manager.onRegistrationFailed("sip:a@b", -4, "error");
        assertEquals(SipStatusManager.SIP_STATUS_ERROR, manager.getCurrentStatus());
        manager.close();
        // After close, events are no longer passed on, so "registering" is not heard a second
        // time.
        manager.onRegistering("sip:a@b");
        assertEquals(List.of("registering", "registered", "disconnected", "failed", "closed"), heard);
    }

    @Test
    public void callManagerHandsEveryEventOn() throws Exception {
        final List<String> heard = new ArrayList<>();
        SipCallManager manager = new SipCallManager();
        manager.addListener(new SipAudioCall.Listener() {
            public void onRinging(SipAudioCall c, SipProfile p) { heard.add("ringing"); }
            public void onCalling(SipAudioCall c) { heard.add("calling"); }
            public void onRingingBack(SipAudioCall c) { heard.add("ringingBack"); }
            public void onCallEstablished(SipAudioCall c) { heard.add("established"); }
            public void onCallBusy(SipAudioCall c) { heard.add("busy"); }
            public void onReadyToCall(SipAudioCall c) { heard.add("ready"); }
            public void onError(SipAudioCall c, int code, String m) { heard.add("error " + code); }
            public void onCallEnded(SipAudioCall c) { heard.add("ended"); }
        });
        // voip opens a profile first; takeAudioCall throws SipException while no profile is open.
        voip();
        SipAudioCall call = SipManager.newInstance(RuntimeEnvironment.getApplication())
                .takeAudioCall(new Intent().putExtra(SipManager.EXTRA_CALLER, "sip:1@x"), null);
        manager.onRinging(call, call.getPeerProfile());
        manager.onCalling(call);
        manager.onRingingBack(call);
        manager.onCallEstablished(call);
        manager.onCallBusy(call);
        manager.onReadyToCall(call);
        manager.onError(call, -3, "x");
        manager.onCallEnded(call);
        assertEquals(List.of("ringing", "calling", "ringingBack", "established", "busy", "ready", "error -3", "ended"), heard);
        manager.close();
        // After close the manager passes nothing on, so the count stays at the eight events heard
        // before.
        manager.onCallEnded(call);
        assertEquals(8, heard.size());
    }

    @Test
    public void connectionType() throws Exception {
        Phone.boot();
        // Pairs of stored connectType and expected sipConnectionType. An empty or unknown value
        // gives 1, the same as voip; gsm gives 0 and wlan gives 2.
        String[][] types = {{"", "1"}, {"gsm", "0"}, {"voip", "1"}, {"wlan", "2"}, {"other", "1"}};
        for (String[] t : types) {
            Telmy.prefs.edit().putString("connectType", t[0]).commit();
            // The stored value is the failure message, so a failing case names itself.
            assertEquals(t[0], Integer.parseInt(t[1]), TelmySIP.sipConnectionType());
        }
    }
}
