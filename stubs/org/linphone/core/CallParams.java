// Stand-in for the Linphone SDK's CallParams: video on or off, low bandwidth and the audio
// bandwidth limit of a call.
package org.linphone.core;

public class CallParams {
    private boolean video;
    private boolean lowBandwidth;
    private int audioBandwidthLimit;

    CallParams copy() {
        CallParams copy = new CallParams();
        copy.video = video;
        copy.lowBandwidth = lowBandwidth;
        copy.audioBandwidthLimit = audioBandwidthLimit;
        return copy;
    }

    public void enableVideo(boolean enabled) {
        video = enabled;
    }

    public boolean videoEnabled() {
        return video;
    }

    public void enableLowBandwidth(boolean enabled) {
        lowBandwidth = enabled;
    }

    public void setAudioBandwidthLimit(int limit) {
        audioBandwidthLimit = limit;
    }

    public int getAudioBandwidthLimit() {
        return audioBandwidthLimit;
    }
}
