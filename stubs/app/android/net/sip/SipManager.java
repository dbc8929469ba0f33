/*
 * Stand-in for android.net.sip.SipManager (Android's SIP stack, absent from android-all 15). It
 * behaves like a registrar that accepts every opened profile and a far end that answers every
 * call. On a device the platform's own class wins.
 */
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class SipManager {
    /** Extra of the incoming call intent that carries the caller's "sip:user@domain". */
    public static final String EXTRA_CALLER = "android.net.sip.caller";

    /** Profiles opened on this device, by URI, with the intent to send for an incoming call. */
    private static final Map<String, PendingIntent> opened = new HashMap<>();

    /** Host side: whether the phone's SIP service is reachable. */
    public static boolean serviceUp = true;

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    public static boolean isApiSupported(Context context) {
        return true;
    }

    public static boolean isVoipSupported(Context context) {
        return true;
    }

    public static boolean isSipWifiOnly(Context context) {
        return false;
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent, SipRegistrationListener listener) throws SipException {
        if (!serviceUp) {
            throw new SipException("SIP service not available");
        }
        if (localProfile.getPassword() == null || localProfile.getPassword().length() == 0) {
            throw new SipException("no password for " + localProfile.getUriString());
        }
        opened.put(localProfile.getUriString(), incomingCallPendingIntent);
        if (listener != null) {
            register(localProfile.getUriString(), listener);
        }
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener) throws SipException {
        if (!opened.containsKey(localProfileUri)) {
            throw new SipException("profile not opened: " + localProfileUri);
        }
        register(localProfileUri, listener);
    }

    private void register(String uri, SipRegistrationListener listener) {
        listener.onRegistering(uri);
        listener.onRegistrationDone(uri, System.currentTimeMillis() + 3600 * 1000L);
    }

    public void close(String localProfileUri) throws SipException {
        opened.remove(localProfileUri);
    }

    public SipAudioCall makeAudioCall(SipProfile localProfile, SipProfile peerProfile, SipAudioCall.Listener listener, int timeout) throws SipException {
        if (!serviceUp || !opened.containsKey(localProfile.getUriString())) {
            throw new SipException("profile not opened: " + localProfile.getUriString());
        }
        final SipAudioCall call = new SipAudioCall(peerProfile);
        call.setListener(listener);
        call.later(new Runnable() {
            public void run() {
                call.fire(SipAudioCall.OUTGOING_CALL);
                call.later(new Runnable() {
                    public void run() {
                        if (call.getState() == SipAudioCall.OUTGOING_CALL) {
                            call.fire(SipAudioCall.IN_CALL);
                        }
                    }
                });
            }
        });
        return call;
    }

    /** The call that an incoming call intent carries, ringing. */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        String caller = incomingCallIntent == null ? null : incomingCallIntent.getStringExtra(EXTRA_CALLER);
        if (caller == null || !caller.startsWith("sip:") || !caller.contains("@")) {
            throw new SipException("not an incoming call intent");
        }
        if (opened.isEmpty()) {
            throw new SipException("no profile opened");
        }
        SipProfile peer;
        try {
            String address = caller.substring(4);
            peer = new SipProfile.Builder(address.substring(0, address.indexOf('@')), address.substring(address.indexOf('@') + 1)).build();
        } catch (ParseException e) {
            throw new SipException(e.getMessage());
        }
        SipAudioCall call = new SipAudioCall(peer);
        call.setState(SipAudioCall.INCOMING_CALL);
        call.setListener(listener);
        return call;
    }

    /** Host side: the intent the app gave open() for incoming calls to this profile, or null. */
    public static PendingIntent getIncomingCallPendingIntent(String localProfileUri) {
        return opened.get(localProfileUri);
    }
}
