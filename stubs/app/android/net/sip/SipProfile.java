/*
 * Stand-in for android.net.sip.SipProfile and its Builder (Android's SIP stack, absent from
 * android-all 15): an account "sip:user@domain". On a device the platform's own class wins.
 */
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private String userName;
    private String domain;
    private String password;
    private String protocol = "UDP";
    private boolean sendKeepAlive;

    private SipProfile() {
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    /** No display name is known for a profile built from a user name and domain. */
    public String getDisplayName() {
        return null;
    }

    public String getUserName() {
        return userName;
    }

    public String getSipDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String username, String serverDomain) throws ParseException {
            if (username == null || serverDomain == null) {
                throw new NullPointerException("username and serverDomain must not be null");
            }
            if (username.length() == 0 || serverDomain.length() == 0 || username.contains("@") || serverDomain.contains("@")) {
                throw new ParseException("invalid SIP address: " + username + "@" + serverDomain, 0);
            }
            profile.userName = username;
            profile.domain = serverDomain;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setSendKeepAlive(boolean flag) {
            profile.sendKeepAlive = flag;
            return this;
        }

        public Builder setProtocol(String protocol) throws IllegalArgumentException {
            // A null protocol gives IllegalArgumentException in this stub, while Android's Builder
            // throws NullPointerException for it.
            if (!"UDP".equalsIgnoreCase(protocol) && !"TCP".equalsIgnoreCase(protocol)) {
                throw new IllegalArgumentException("unsupported protocol: " + protocol);
            }
            profile.protocol = protocol.toUpperCase();
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
