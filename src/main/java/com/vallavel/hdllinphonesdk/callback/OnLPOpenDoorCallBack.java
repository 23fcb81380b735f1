package com.vallavel.hdllinphonesdk.callback;

/**
 * 开门结果回调，宿主 App 通过 HDLLinphoneKit.onOpenSuccess / onOpenError 通知
 */
public interface OnLPOpenDoorCallBack {
    void onOpenSuccess();

    void onOpenError(String errorMes);
}
