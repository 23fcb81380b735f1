// Stand-in for the Linphone SDK's AudioDevice: one of the stand-in phone's sound devices.
package org.linphone.core;

public class AudioDevice {
    public enum Type {Earpiece, Speaker, Microphone}

    private final Type type;

    AudioDevice(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
