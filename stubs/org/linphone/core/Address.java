// Stand-in for the Linphone SDK's Address: a parsed sip:user@domain URI.
package org.linphone.core;

public class Address {
    private final String username;
    private final String domain;

    Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    /** Parses "sip:user@host[:port][;params]", "user@host" or "sip:host"; the user may be null. */
    static Address parse(String uri) {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            rest = rest.substring(0, semicolon);
        }
        int at = rest.indexOf('@');
        return at < 0 ? new Address(null, rest) : new Address(rest.substring(0, at), rest.substring(at + 1));
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }
}
