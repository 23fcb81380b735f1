// Stand-in for the Linphone SDK's ProxyConfig: an account's identity, server address and
// registration state. The stand-in core moves the registration on at each iterate().
package org.linphone.core;

public class ProxyConfig {
    private final Core core;
    private final String username;
    private final String domain;
    private String serverAddr;
    private boolean registerEnabled;
    private RegistrationState state = RegistrationState.None;

    ProxyConfig(Core core, String username, String domain, String serverAddr) {
        this.core = core;
        this.username = username;
        this.domain = domain;
        this.serverAddr = serverAddr;
    }

    public void edit() {
    }

    public void done() {
    }

    public void enableRegister(boolean enabled) {
        registerEnabled = enabled;
    }

    /** Quality reports are never sent by the stand-in. */
    public void enableQualityReporting(boolean enabled) {
    }

    public void setQualityReportingCollector(String collector) {
    }

    public void setQualityReportingInterval(int interval) {
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public String getDomain() {
        return domain;
    }

    public RegistrationState getState() {
        return state;
    }

    /**
     * One registration step, called by the core's iterate under its lock: a config with register
     * enabled goes to Progress, and at the next step to Ok when the core holds an auth info for its
     * user, else Failed; a registered config whose register was turned off goes to Cleared.
     */
    void step(boolean hasAuthInfo) {
        RegistrationState next = state;
        if (registerEnabled && (state == RegistrationState.None || state == RegistrationState.Cleared)) {
            next = RegistrationState.Progress;
        } else if (registerEnabled && state == RegistrationState.Progress) {
            next = hasAuthInfo ? RegistrationState.Ok : RegistrationState.Failed;
        } else if (!registerEnabled && state == RegistrationState.Ok) {
            next = RegistrationState.Cleared;
        }
        if (next != state) {
            state = next;
            core.registrationChanged(this, next);
        }
    }

    String getUsername() {
        return username;
    }
}
