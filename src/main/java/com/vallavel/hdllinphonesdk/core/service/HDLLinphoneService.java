/*
 * Android service that owns one Linphone core and keeps it running by calling iterate every 20 ms
 * on the main looper. The core and the service instance are kept in static fields, so other code
 * reaches them through getCore, getInstance and isReady without holding the binder. A core
 * listener turns registration and call-state changes into calls on two static callback lists that
 * are filled through addRegistrationCallback and addPhoneCallback. initCore must run after the
 * service is created, and onDestroy stops the loop and the core and empties both lists.
 */
package com.vallavel.hdllinphonesdk.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.vallavel.hdllinphonesdk.core.callback.PhoneCallback;
import com.vallavel.hdllinphonesdk.core.callback.RegistrationCallback;
import com.vallavel.hdllinphonesdk.utils.HDLLog;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Linphone 服务：持有 Core，定时 iterate，并把注册和通话状态转发给回调。
 * HDLLinphoneKit 绑定它，在 onServiceConnected 中调用 initCore。
 */
public class HDLLinphoneService extends Service {
    private static final String TAG = "HDLLinphoneService";
    /**
     * Core 的 iterate 间隔（毫秒）
     */
    private static final long ITERATE_INTERVAL = 20;
    // volatile: the kit's login and callback threads poll isReady and read the core.
    private static volatile HDLLinphoneService instance;
    private static volatile Core mCore;
    /**
     * With copy-on-write lists, the listener can loop over the callbacks while another thread adds
     * one, and no ConcurrentModificationException is thrown; each loop sees the list as it was
     * when the loop began.
     */
    private static final List<RegistrationCallback> sRegistrationCallbacks = new CopyOnWriteArrayList<>();
    private static final List<PhoneCallback> sPhoneCallbacks = new CopyOnWriteArrayList<>();

    private final LinphoneBinder mBinder = new LinphoneBinder();
    /**
     * This handler is bound to the main looper, so iterate and the core listener calls it triggers
     * run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first call event; after a call ends it keeps the last state seen, such as
     * Released.
     */
    private volatile Call.State mCurrentCallState;

    private final Runnable mIterateRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself after every pass, so the loop lasts until onDestroy
            // removes it; 100 ms of idle main looper gives about five passes.
            mCore.iterate();
            mHandler.postDelayed(this, ITERATE_INTERVAL);
        }
    };

    public class LinphoneBinder extends Binder {
        public HDLLinphoneService getService() {
            return HDLLinphoneService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * 创建并启动 Core（只创建一次），之后每 20 ms 在主线程 iterate
     */
    public void initCore() {
        // A second call keeps the existing core and posts no second iterate loop.
        if (mCore != null) {
            return;
        }
        Core core = Factory.instance().createCore(null, null, this);
        core.addListener(mCoreListener);
        core.start();
        // The core is published only after the listener is attached and the core is started, so
        // isReady never reports a core that is not yet running. The loop is posted after this
        // line, so its first pass sees a non-null core.
        mCore = core;
        mHandler.post(mIterateRunnable);
    }

    @Override
    public void onDestroy() {
        // The loop is removed first so that a pending pass cannot call iterate on the core while
        // it is being cleared.
        mHandler.removeCallbacks(mIterateRunnable);
        if (mCore != null) {
            mCore.removeListener(mCoreListener);
            mCore.stop();
        }
        mCore = null;
        instance = null;
        // The lists are static, so they are emptied here; otherwise a later service instance would
        // still notify this session's callbacks.
        sRegistrationCallbacks.clear();
        sPhoneCallbacks.clear();
        super.onDestroy();
    }

    /**
     * True only when the service exists and initCore has run; getCoreIsNotNull checks only the
     * core.
     */
    public static boolean isReady() {
        return instance != null && mCore != null;
    }

    public static HDLLinphoneService getInstance() {
        return instance;
    }

    public static Core getCore() {
        return mCore;
    }

    public static boolean getCoreIsNotNull() {
        return mCore != null;
    }

    public static void addRegistrationCallback(RegistrationCallback callback) {
        if (callback != null) {
            sRegistrationCallbacks.add(callback);
        }
    }

    public static void addPhoneCallback(PhoneCallback callback) {
        if (callback != null) {
            sPhoneCallbacks.add(callback);
        }
    }

    /** Tells each registration callback, on the main thread, that a login could not be set up. */
    public static void notifyRegistrationFailed() {
        // The calls are posted to the main looper so they arrive on the same thread as the ones
        // from the core listener.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (RegistrationCallback callback : sRegistrationCallbacks) {
                callback.registrationFailed();
            }
        });
    }

    public Call.State getCurrentCallState() {
        return mCurrentCallState;
    }

    private final CoreListenerStub mCoreListener = new CoreListenerStub() {
        @Override
        public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
            HDLLog.i(TAG, "onRegistrationStateChanged: " + state);
            for (RegistrationCallback callback : sRegistrationCallbacks) {
                // Only Ok and Failed are forwarded; progress, cleared and other states are only
                // logged.
                if (state == RegistrationState.Ok) {
                    callback.registrationOk();
                } else if (state == RegistrationState.Failed) {
                    callback.registrationFailed();
                }
            }
        }

        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            HDLLog.i(TAG, "onCallStateChanged: " + state);
            // The state is stored before any callback runs, so a callback that reads
            // getCurrentCallState sees this state.
            mCurrentCallState = state;
            for (PhoneCallback callback : sPhoneCallbacks) {
                if (state == Call.State.IncomingReceived) {
                    callback.incomingCall(call);
                } else if (state == Call.State.OutgoingInit) {
                    callback.outgoingInit();
                } else if (state == Call.State.Connected) {
                    callback.callConnected();
                } else if (state == Call.State.End || state == Call.State.Error) {
                    // Error also counts as callEnd. States such as StreamsRunning or Released only
                    // update mCurrentCallState.
                    callback.callEnd();
                }
            }
        }
    };
}
