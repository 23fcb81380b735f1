// Stand-in for the Linphone SDK's AccountCreator: builds a ProxyConfig from the user name, domain
// and transport it is given. Nothing is sent anywhere.
package org.linphone.core;

public class AccountCreator {
    private final Core core;
    private String username;
    private String domain;
    private TransportType transport = TransportType.Udp;

    AccountCreator(Core core) {
        this.core = core;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** The password belongs to the auth info; the proxy config does not carry it. */
    public void setPassword(String password) {
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(core, username, domain,
                "sip:" + domain + ";transport=" + transport.name().toLowerCase());
    }
}
