// Stand-in for the Linphone SDK's Core, which needs native code, a camera, a microphone and a SIP
// network. It keeps the accounts, calls, listeners, mic state and video windows it is given, and
// like the real core it tells state changes to its listeners in iterate(), never inside the call
// that caused them. No SIP message is sent. The far end (a door station) is played by
// farEndCalls, farEndAnswers and farEndHangsUp, for tests and tries only.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> pending = new ArrayList<>();
    private final AudioDevice[] audioDevices = {new AudioDevice(AudioDevice.Type.Earpiece),
            new AudioDevice(AudioDevice.Type.Speaker), new AudioDevice(AudioDevice.Type.Microphone)};
    private ProxyConfig defaultProxyConfig;
    private Call currentCall;
    private boolean started;
    private boolean micEnabled = true;
    private Object nativeVideoWindowId;
    private Object nativePreviewWindowId;

    Core() {
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }

    /** Moves each registration on one step, then tells the listeners every change queued so far. */
    public void iterate() {
        List<Runnable> due;
        synchronized (this) {
            if (!started) {
                return;
            }
            for (ProxyConfig proxyConfig : proxyConfigs) {
                proxyConfig.step(hasAuthInfo(proxyConfig.getUsername()));
            }
            due = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable change : due) {
            change.run();
        }
    }

    private boolean hasAuthInfo(String username) {
        for (AuthInfo authInfo : authInfos) {
            if (authInfo.getUsername().equals(username)) {
                return true;
            }
        }
        return false;
    }

    void registrationChanged(ProxyConfig proxyConfig, RegistrationState state) {
        pending.add(() -> {
            for (CoreListenerStub listener : listeners) {
                listener.onRegistrationStateChanged(this, proxyConfig, state, state.name());
            }
        });
    }

    private void queue(Call call, Call.State... states) {
        for (Call.State state : states) {
            pending.add(() -> {
                synchronized (this) {
                    call.state = state;
                }
                for (CoreListenerStub listener : listeners) {
                    listener.onCallStateChanged(this, call, state, state.name());
                }
            });
        }
    }

    private void end(Call call) {
        queue(call, Call.State.End, Call.State.Released);
        calls.remove(call);
        if (currentCall == call) {
            currentCall = null;
        }
    }

    synchronized void changeParams(Call call, CallParams params, Call.State first) {
        call.params = params.copy();
        queue(call, first, Call.State.StreamsRunning);
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public AccountCreator createAccountCreator(String xmlrpcUrl) {
        return new AccountCreator(this);
    }

    public synchronized void addProxyConfig(ProxyConfig proxyConfig) {
        proxyConfigs.add(proxyConfig);
    }

    public synchronized ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    public synchronized void clearProxyConfig() {
        proxyConfigs.clear();
    }

    public synchronized void setDefaultProxyConfig(ProxyConfig proxyConfig) {
        defaultProxyConfig = proxyConfig;
    }

    public synchronized ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public synchronized void addAuthInfo(AuthInfo authInfo) {
        authInfos.add(authInfo);
    }

    public synchronized void clearAllAuthInfo() {
        authInfos.clear();
    }

    /** A SIP URI is parsed; a bare name is taken as a user of the default account's domain. */
    public synchronized Address interpretUrl(String url) {
        if (url.startsWith("sip:") || url.contains("@")) {
            return Address.parse(url);
        }
        return defaultProxyConfig == null ? null : new Address(url, defaultProxyConfig.getDomain());
    }

    public synchronized CallParams createCallParams(Call call) {
        return call == null ? new CallParams() : call.params.copy();
    }

    /** A core that is not started places no call and returns null. */
    public synchronized Call inviteAddressWithParams(Address address, CallParams params) {
        if (!started) {
            return null;
        }
        Call call = new Call(this, address, params.copy());
        calls.add(call);
        currentCall = call;
        queue(call, Call.State.OutgoingInit, Call.State.OutgoingProgress);
        return call;
    }

    public synchronized Call getCurrentCall() {
        return currentCall;
    }

    public synchronized Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    public synchronized void terminateAllCalls() {
        for (Call call : getCalls()) {
            end(call);
        }
    }

    public boolean isInConference() {
        return false;
    }

    /** The stand-in holds no conference, so there is nothing to end. */
    public void terminateConference() {
    }

    public AudioDevice[] getAudioDevices() {
        return audioDevices.clone();
    }

    public synchronized void enableMic(boolean enabled) {
        micEnabled = enabled;
    }

    public synchronized boolean micEnabled() {
        return micEnabled;
    }

    public synchronized void setNativeVideoWindowId(Object window) {
        nativeVideoWindowId = window;
    }

    public synchronized Object getNativeVideoWindowId() {
        return nativeVideoWindowId;
    }

    public synchronized void setNativePreviewWindowId(Object window) {
        nativePreviewWindowId = window;
    }

    public synchronized Object getNativePreviewWindowId() {
        return nativePreviewWindowId;
    }

    /** The far end: a call arrives from the given address and becomes the current call. */
    public synchronized Call farEndCalls(String from) {
        Call call = new Call(this, Address.parse(from), new CallParams());
        calls.add(call);
        currentCall = call;
        queue(call, Call.State.IncomingReceived);
        return call;
    }

    /** The far end answers an outgoing call. */
    public synchronized void farEndAnswers(Call call) {
        queue(call, Call.State.Connected, Call.State.StreamsRunning);
    }

    /** The far end hangs up. */
    public synchronized void farEndHangsUp(Call call) {
        end(call);
    }
}
