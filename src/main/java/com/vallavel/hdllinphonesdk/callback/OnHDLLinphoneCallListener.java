/*
 * Callbacks a host app implements to hear of incoming calls and of answer, hang-up, reject,
 * missed-call and unlock actions.
 */
package com.vallavel.hdllinphonesdk.callback;

/**
 * 通话界面动作回调，由宿主 App 实现
 */
public interface OnHDLLinphoneCallListener {
    void onIncomingCall(String callUsername);

    void onAnswerAction();

    void onHangUpAction(int callTime);

    void onRejectCallAction();

    void onCallAllRejection();

    void onMissedCallsAction();

    void onUnlockAction();
}
