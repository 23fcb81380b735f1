/*
 * Base for registration listeners; both methods are empty, so subclasses override only what they
 * need.
 */
package com.vallavel.hdllinphonesdk.core.callback;

/**
 * 注册状态回调，由 HDLLinphoneService 通知；方法默认不做任何事
 */
public abstract class RegistrationCallback {
    public void registrationOk() {
    }

    public void registrationFailed() {
    }
}
