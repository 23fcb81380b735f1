// Stand-in for the Linphone SDK's AuthInfo. With no SIP server here there is no challenge to answer,
// so only the user name is kept: registration succeeds when it matches a proxy config's identity.
package org.linphone.core;

public class AuthInfo {
    private final String username;

    AuthInfo(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
