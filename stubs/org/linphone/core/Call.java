// Stand-in for the Linphone SDK's Call: one call of the stand-in core, with its far end, state,
// params in force and output device. Its state changes are told by the core at iterate().
package org.linphone.core;

public class Call {
    public enum State {IncomingReceived, OutgoingInit, OutgoingProgress, Connected, StreamsRunning, Updating, Error, End, Released}

    private final Core core;
    private final Address remoteAddress;
    State state;
    CallParams params;
    private AudioDevice outputAudioDevice;
    private boolean speakerMuted;
    private float speakerVolumeGain = 1.0f;

    Call(Core core, Address remoteAddress, CallParams params) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.params = params;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public State getState() {
        synchronized (core) {
            return state;
        }
    }

    public CallParams getCurrentParams() {
        synchronized (core) {
            return params.copy();
        }
    }

    public void acceptWithParams(CallParams params) {
        core.changeParams(this, params, State.Connected);
    }

    public void update(CallParams params) {
        core.changeParams(this, params, State.Updating);
    }

    public void setOutputAudioDevice(AudioDevice device) {
        outputAudioDevice = device;
    }

    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    public void setSpeakerMuted(boolean muted) {
        speakerMuted = muted;
    }

    public void setSpeakerVolumeGain(float gain) {
        speakerVolumeGain = gain;
    }
}
