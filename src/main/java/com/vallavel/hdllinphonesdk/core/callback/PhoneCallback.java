/*
 * Base for call-state listeners: every method here is empty, so a subclass overrides only the
 * events it needs.
 */
package com.vallavel.hdllinphonesdk.core.callback;

import org.linphone.core.Call;

/**
 * 通话状态回调，由 HDLLinphoneService 通知；方法默认不做任何事
 */
public abstract class PhoneCallback {
    public void incomingCall(Call linphoneCall) {
    }

    public void outgoingInit() {
    }

    public void callConnected() {
    }

    public void callEnd() {
    }
}
