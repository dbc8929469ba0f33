/*
 * Stand-in for android.net.sip.SipRegistrationListener (Android's SIP stack, absent from
 * android-all 15). On a device the platform's own interface wins.
 */
package android.net.sip;

public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
