/*
 * Stand-in for android.net.sip.SipException (Android's SIP stack, absent from android-all 15).
 * On a device the platform's own class wins.
 */
package android.net.sip;

public class SipException extends Exception {
    public SipException() {
    }

    public SipException(String message) {
        super(message);
    }
}
