/*
 * Stand-in for android.net.sip.SipAudioCall and its Listener (Android's SIP stack, absent from
 * android-all 15). It plays the far end: state changes reach the listener as on a device. On a
 * device the platform's own class wins.
 */
package android.net.sip;

import android.os.Handler;
import android.os.Looper;

public class SipAudioCall {
    // values of android.net.sip.SipSession.State
    static final int READY_TO_CALL = 0;
    static final int INCOMING_CALL = 3;
    static final int OUTGOING_CALL = 5;
    static final int IN_CALL = 8;

    public static class Listener {
        public void onReadyToCall(SipAudioCall call) {
            onChanged(call);
        }

        public void onCalling(SipAudioCall call) {
            onChanged(call);
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
            onChanged(call);
        }

        public void onRingingBack(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEstablished(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEnded(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallBusy(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallHeld(SipAudioCall call) {
            onChanged(call);
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }

    private final SipProfile peerProfile;
    private Listener listener;
    private int state = READY_TO_CALL;
    private boolean muted;
    private boolean speakerMode;
    private boolean audioStarted;
    private final StringBuilder sentDtmf = new StringBuilder();

    /**
     * The platform class has a public constructor taking a Context and the local profile; this one
     * is package-private and takes the peer profile.
     */
    SipAudioCall(SipProfile peerProfile) {
        this.peerProfile = peerProfile;
    }

    /** Calls the listener back on the main thread, as the SIP service does. */
    void later(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    void setState(int state) {
        this.state = state;
    }

    public void setListener(Listener listener) {
        setListener(listener, false);
    }

    /** With callbackImmediately the listener hears the call's present state at once. */
    public void setListener(Listener listener, boolean callbackImmediately) {
        this.listener = listener;
        if (!callbackImmediately || listener == null) {
            return;
        }
        switch (state) {
            case INCOMING_CALL:
                listener.onRinging(this, peerProfile);
                break;
            case OUTGOING_CALL:
                listener.onCalling(this);
                break;
            case IN_CALL:
                listener.onCallEstablished(this);
                break;
            default:
                listener.onReadyToCall(this);
        }
    }

    void fire(int newState) {
        state = newState;
        if (listener == null) {
            return;
        }
        if (newState == OUTGOING_CALL) {
            listener.onCalling(this);
        } else if (newState == INCOMING_CALL) {
            listener.onRinging(this, peerProfile);
        } else if (newState == IN_CALL) {
            listener.onCallEstablished(this);
        } else {
            listener.onCallEnded(this);
        }
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public int getState() {
        return state;
    }

    /**
     * Only sets a flag here; the platform starts the call's audio streams.
     */
    public void startAudio() {
        audioStarted = true;
    }

    /**
     * Only stores the flag, unlike the platform, which switches the device speakerphone.
     */
    public void setSpeakerMode(boolean speakerMode) {
        this.speakerMode = speakerMode;
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    /** code 0-9 for the digits, 10 for '*', 11 for '#' */
    public void sendDtmf(int code) {
        // The platform accepts codes 0 to 15, with 12 to 15 for A to D; this one drops anything
        // above 11, and anything sent outside IN_CALL.
        if (state == IN_CALL && code >= 0 && code <= 11) {
            sentDtmf.append("0123456789*#".charAt(code));
        }
    }

    public void answerCall(int timeout) throws SipException {
        if (state != INCOMING_CALL) {
            throw new SipException("no incoming call to answer");
        }
        fire(IN_CALL);
    }

    /** Ends the call; the listener hears onCallEnded once. */
    public void endCall() throws SipException {
        if (state != READY_TO_CALL) {
            audioStarted = false;
            fire(READY_TO_CALL);
        }
    }

    public void close() {
        state = READY_TO_CALL;
        audioStarted = false;
        listener = null;
    }
}
