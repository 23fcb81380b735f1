// Stand-in for the Linphone SDK's CoreListenerStub: a core listener whose methods do nothing
// unless overridden. The stand-in core calls them from iterate().
package org.linphone.core;

public class CoreListenerStub {
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }
}
