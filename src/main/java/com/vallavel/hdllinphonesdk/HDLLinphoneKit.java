/*
 * Wraps a bound HDLLinphoneService and its Linphone Core behind one shared instance, handling
 * registration, calls, audio routing, video windows and a ringtone player. initLinphone stores the
 * application context, binds the service and prepares the player, and it must run first because
 * binding and launching the call screen both use that context. Work that needs the service (adding
 * callbacks, logging in) runs on background threads that poll every 80 ms until HDLLinphoneService
 * reports ready. The first successful registration installs a phone callback that forwards
 * incoming calls to the listener, can open the intercom screen, and switches connected calls to
 * the speaker.
 */
package com.vallavel.hdllinphonesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;
import android.view.TextureView;
import android.widget.Toast;

import com.vallavel.hdllinphonesdk.activity.HDLLinphoneIntercomActivity;
import com.vallavel.hdllinphonesdk.callback.OnHDLLinphoneCallListener;
import com.vallavel.hdllinphonesdk.callback.OnLPOpenDoorCallBack;
import com.vallavel.hdllinphonesdk.core.callback.PhoneCallback;
import com.vallavel.hdllinphonesdk.core.callback.RegistrationCallback;
import com.vallavel.hdllinphonesdk.core.service.HDLLinphoneService;
import com.vallavel.hdllinphonesdk.utils.HDLLog;

import org.linphone.core.AccountCreator;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;

/**
 * Reached only through getInstance, so credentials, flags, listeners and the player are shared by
 * every caller in the process.
 */
public class HDLLinphoneKit {
    public static final String HDLLinphoneKitNAME = "HDLLinphoneKit";
    private String mUsername;
    private String mPassword;
    private String mServerIP;
    private String mTransportType;
    /**
     * When true, each incoming call opens HDLLinphoneIntercomActivity from the phone callback
     * added in callBackRegistrationOk.
     */
    private boolean isAutoJumpCallView;
    /**
     * These two flags are only ever set to true in this class, so each kind of kit callback is
     * added at most once per instance.
     */
    private boolean isRegistrationCallbackAdded;
    private boolean isPhoneCallbackAdded;
    public int missedCallsTime = 30;
    public static final String KEY_SIP_ACCOUNT = "lpSipAccount";
    public static final String KEY_TITLE_NAME = "lpTitleName";
    /**
     * Application context set by initLinphone and null before it; startService,
     * gotoHDLLinphoneIntercomActivity and showToast all depend on it.
     */
    private Context viewContext;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile HDLLinphoneKit instance = null;
    /**
     * Of these type constants, only INTER_PHONE_TYPE_FREEVIEW changes behaviour here, by choosing
     * freeViewRegisterUserAuth in loginToServer.
     */
    public static final String INTER_PHONE_TYPE_HDL = "HDL";
    public static final String INTER_PHONE_TYPE_FLVI = "FLVI";
    public static final String INTER_PHONE_TYPE_EZVIZ = "EZVIZ";
    public static final String INTER_PHONE_TYPE_FREEVIEW = "FREEVIEW";
    public  static  final String  INTER_PHONE_TYPE_IMOUVISIAL = "IMOUVISIAL";
    /**
     * 播放器
     */
    private MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    /**
     * 服务
     */
    private HDLLinphoneService mService;

    private HDLLinphoneKit() {
    }

    /**
     * 初始化 铃声播放器
     *
     * @param context A context
     */
    private void InitMediaPlayer(Context context) {
        // MediaPlayer.create returns null when it cannot build a player, and exceptions are
        // swallowed, so mediaPlayer can stay null; the player methods below check for null, except
        // setMediaPlayerLooping.
        if (mediaPlayer == null) {
            try {
                mediaPlayer = MediaPlayer.create(context, R.raw.oldphone_mono);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 初始化 获取 AudioManager
     *
     * @param context A context
     */
    private void initAudioManager(Context context) {
        if (audioManager == null) {
            try {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取当前手机 声音模式
     *
     * @return 0:静音;1:震动;2:响铃
     */
    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    /**
     * 当前铃声是否正在播放
     *
     * @return true:正在播放
     */
    public boolean getMediaPlayerPlayingStatus() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    public void playRingtone() {
        // Starting only when not already playing means repeated calls neither restart nor stack
        // the ringtone.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * 设置播放器 是否循环播放
     *
     * @param isLooping
     */
    public void setMediaPlayerLooping(boolean isLooping) {
        // Dereferences the player directly, so it needs a player created by initLinphone and not
        // yet released.
        mediaPlayer.setLooping(isLooping);
    }

    /**
     * 停止播放铃声
     */
    public void stopRingtone() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // pause and rewind, not stop: a stopped player would need prepare() before playRingtone.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * 释放铃声资源
     */
    public void releaseRingtone() {
        if (mediaPlayer != null) {
            // Nulling the field after release lets a later initLinphone create a new player; until
            // then playRingtone and stopRingtone do nothing.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 单例模式 得到实例
     *
     * @return 本类对象实例
     */
    public static synchronized HDLLinphoneKit getInstance() {
        // The method is already synchronized, so the inner lock and second check add nothing
        // beyond the volatile read.
        if (instance == null) {
            synchronized (HDLLinphoneKit.class) {
                if (instance == null) {
                    instance = new HDLLinphoneKit();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until the service is ready. Each such call also starts a bind attempt, so
     * callers must try again later rather than treat null as final.
     */
    public Core getCore() {
        if (!HDLLinphoneService.isReady()) {
            CheckIfNeedstartService();
            return null;
        } else {
            return HDLLinphoneService.getCore();
        }
    }

    /**
     * 初始化，服务未就绪时启动服务并准备铃声和 AudioManager
     *
     * @param context A context
     */
    public void initLinphone(Context context) {
        // The application context is kept rather than the caller's, so the stored reference does
        // not depend on the lifetime of an activity.
        this.viewContext = context.getApplicationContext();
        // The ringtone player and the AudioManager are only created here: the player whenever it
        // is missing, the AudioManager only while the service is not ready. getRingerMode and
        // setMediaPlayerLooping depend on them existing.
        if (!HDLLinphoneService.isReady()) {
            CheckIfNeedstartService();
            initAudioManager(context);
        }
        InitMediaPlayer(context);
    }

    /**
     * Called from initLinphone and from each getCore made before the service is ready;
     * startService skips binding once the service is ready, and the registration callback's
     * registrationOk leads to callBackRegistrationOk.
     */
    private synchronized void CheckIfNeedstartService() {
        startService(viewContext);
        // The registration callback is added once, however often the service is waited for.
        if (isRegistrationCallbackAdded) return;
        isRegistrationCallbackAdded = true;
        addCallback(new RegistrationCallback() {
            @Override
            public void registrationOk() {
                super.registrationOk();
                HDLLog.e("HDLLinphoneKit", "registrationOk: ");
                callBackRegistrationOk(viewContext);
            }

            @Override
            public void registrationFailed() {
                super.registrationFailed();
                HDLLog.e("HDLLinphoneKit", "registrationFailed: ");
            }
        }, null);
    }

    /**
     * The first registrationOk adds the kit's PhoneCallback to the service; later ones add none.
     */
    void callBackRegistrationOk(final Context context){
        if (isPhoneCallbackAdded) return;
        isPhoneCallbackAdded = true;
        addCallback(null, new PhoneCallback() {
            @Override
            public void incomingCall(Call linphoneCall) {
                super.incomingCall(linphoneCall);
                Log.d("HDLLinphoneKit", "------incomingCall------");
                // A null call skips only the listener; the jump to the intercom screen below still
                // happens when it is enabled.
                if (linphoneCall != null) {
                    String callUsername = linphoneCall.getRemoteAddress().getUsername(); // 来电地址
                    HDLLog.I("来电号码："+ callUsername);
                    if(mOnHDLLinphoneCallListener != null){
                        mOnHDLLinphoneCallListener.onIncomingCall(callUsername);
                    }
                }
                if (isAutoJumpCallView) {
                    gotoHDLLinphoneIntercomActivity();
                }

            }

            @Override
            public void outgoingInit() {
                super.outgoingInit();
                Log.d("HDLLinphoneKit", "------outgoingInit------");
            }

            @Override
            public void callConnected() {
                super.callConnected();
                Log.d("HDLLinphoneKit", "------callConnected------");
                // 接通后打开扬声器
                toggleSpeaker(true);
            }

            @Override
            public void callEnd() {
                super.callEnd();
                Log.d("HDLLinphoneKit", "------callEnd------");
            }
        });
    }

    public void gotoHDLLinphoneIntercomActivity() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because viewContext is an application context,
            // not an activity.
            Intent intent = new Intent(viewContext, HDLLinphoneIntercomActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viewContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 开启 服务
     *
     * @param context A context
     */
    public void startService(Context context) {
        try {
            // BIND_AUTO_CREATE creates the service if needed; once bound, the connection below
            // calls initCore on it.
            if (!HDLLinphoneService.isReady()) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(context, HDLLinphoneService.class);
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {

    }

    public void onPause() {
    }

    /**
     * Passing null to the core detaches both the preview and the remote video surfaces.
     */
    public void onDestroy() {
        removePreviewWindow();
        removeVideoWindow();
    }

    /**
     * This overload always uses UDP; the other one takes the transport as an argument.
     */
    public void setAccountAndLogin(String username, String password, String serverIP, String inter_type) {
        this.mUsername = username;
        this.mPassword = password;
        this.mServerIP = serverIP;
        // The type is stored before login starts, so getIntercomeType already reflects it while
        // the login thread waits.
        this.intercomeType = inter_type;
        this.mTransportType = "UDP";
        login(inter_type);
    }

    /**
     * @param username
     * @param password
     * @param serverIP
     * @param transportType 目前支持UDP TCP
     */
    public void setAccountAndLogin(String username, String password, String serverIP, String inter_type,final String transportType) {
        this.mUsername = username;
        this.mPassword = password;
        this.mServerIP = serverIP;
        this.mTransportType = transportType;
        this.intercomeType = inter_type;
        login(inter_type);
    }

    private String intercomeType;

    public String getIntercomeType() {
        return intercomeType;
    }

    /**
     * When the service is ready, both callbacks are added at once; otherwise a new waiting thread
     * adds them later, and each call gets its own thread even though the field keeps only the
     * latest one.
     */
    public void addCallback(RegistrationCallback registrationCallback, PhoneCallback phoneCallback) {
        if (HDLLinphoneService.isReady()) {
            HDLLinphoneService.addRegistrationCallback(registrationCallback);
            HDLLinphoneService.addPhoneCallback(phoneCallback);
        } else {
            mServiceWaitThread = new ServiceWaitThread(registrationCallback, phoneCallback);
            mServiceWaitThread.start();
        }
    }

    private ServiceWaitThread mServiceWaitThread;

    /**
     * The thread polls with no timeout: if the service becomes ready after 500 ms, it sleeps 7
     * times (7 × 80 = 560 ms) before logging in. An interrupt is only printed and the loop goes
     * on.
     */
    public void login(String inter_type) {
        new Thread(() -> {
            while (!HDLLinphoneService.isReady()) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            loginToServer(inter_type);
        }).start();
    }

    /**
     * Registration is turned off on each proxy config, each inside an edit/done pair, but the
     * configs and auth info stay in the core; clearProxyConfig removes them.
     */
    public void logout() {
        try {
            Core core = HDLLinphoneService.getCore();
            if (core != null) {
                ProxyConfig[] prxCfgs = core.getProxyConfigList();
                for (ProxyConfig prxCfg : prxCfgs) {
                    if (prxCfg != null) {
                        prxCfg.edit();
                        prxCfg.enableRegister(false);
                        prxCfg.done();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearProxyConfig() {
        Core core = HDLLinphoneService.getCore();
        if (core != null) {
            // The default proxy is unset before the auth info and proxy list are cleared, so the
            // core does not keep a default pointing at a removed config.
            core.setDefaultProxyConfig(null);
            core.clearAllAuthInfo();//清除所有账号信息
            core.clearProxyConfig();
        }
    }

    /**
     * Holds one pair of callbacks until the service is ready, then hands both to it.
     */
    private class ServiceWaitThread extends Thread {
        private PhoneCallback mPhoneCallback;
        private RegistrationCallback mRegistrationCallback;

        ServiceWaitThread(RegistrationCallback registrationCallback, PhoneCallback phoneCallback) {
            this.mRegistrationCallback = registrationCallback;
            this.mPhoneCallback = phoneCallback;
        }

        @Override
        public void run() {
            super.run();
            // Same 80 ms polling as login, but here an interrupt ends the thread with a
            // RuntimeException and neither callback is added.
            while (!HDLLinphoneService.isReady()) {
                try {
                    sleep(80);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            HDLLinphoneService.addPhoneCallback(mPhoneCallback);
            HDLLinphoneService.addRegistrationCallback(mRegistrationCallback);
            // Clears the shared field when done, whichever thread is stored in it at that point.
            mServiceWaitThread = null;
        }
    }

    /**
     * Runs on the login thread only after the service is ready. Only CoreException is caught, so a
     * null inter_type or transport throws a NullPointerException that ends the thread without a
     * failure notice.
     */
    private void loginToServer(String inter_type) {
        Log.e("==========", "loginToServer: ");
        try {
            // Missing credentials fail the login like a core error: the registration callbacks hear
            // registrationFailed.
            if (mUsername == null || mPassword == null || mServerIP == null) {
                throw new CoreException("The sip account is not configured.");
            } else {
                if (inter_type.equals(INTER_PHONE_TYPE_FREEVIEW)) {
                    freeViewRegisterUserAuth(mUsername, mPassword, mServerIP, mTransportType);
                } else {
                    registerUserAuth(mUsername, mPassword, mServerIP, mTransportType);
                }
            }
        } catch (CoreException e1) {
            e1.printStackTrace();
            HDLLinphoneService.notifyRegistrationFailed();
        }
    }

    /**
     * Builds an AuthInfo that uses the name as both user name and user id, with no realm, for the
     * given host. It then creates a proxy config through an AccountCreator and installs both as
     * the core's default account.
     */
    public void registerUserAuth(String name, String password, String host, String transportType) throws CoreException {
        //客户端
        Core mLinphoneCore = HDLLinphoneService.getCore();
        // With no core the method returns quietly, and no registration failure is reported.
        if (mLinphoneCore == null) return;
        AuthInfo authInfo = Factory.instance().createAuthInfo(name, name, password, null, null, host);
        /*UserName 用户名或APPID*/
        AccountCreator mAccountCreator = mLinphoneCore.createAccountCreator(null);
        mAccountCreator.setUsername(name);
        mAccountCreator.setDomain(host);
        /*用户密码或 Token*/
        mAccountCreator.setPassword(password);
        /*传输方式 可选*/
        switch (transportType.toUpperCase()) {
            case "UDP":
                mAccountCreator.setTransport(TransportType.Udp);
                Log.i("linphone", "setting : TransportType.Udp");
                break;
            case "TCP":
                mAccountCreator.setTransport(TransportType.Tcp);
                Log.i("linphone", "setting : TransportType.Tcp");
                break;
            default:
                mAccountCreator.setTransport(TransportType.Udp);
                Log.i("linphone", "default : TransportType.Udp");
                break;
        }

        // The proxy config takes its identity, domain and transport from the creator's settings
        // above.
        ProxyConfig prxCfg = mAccountCreator.createProxyConfig();

        prxCfg.enableQualityReporting(false);//不启用上报
        prxCfg.setQualityReportingCollector(null);//上报设置为null
        prxCfg.setQualityReportingInterval(0);//上报间隔 0
        prxCfg.enableRegister(true);//这里表示用该ProxyConfig注册aor

        mLinphoneCore.addProxyConfig(prxCfg);
        mLinphoneCore.addAuthInfo(authInfo);//prxCfg与authInfo必须都要加入到核心中
        mLinphoneCore.setDefaultProxyConfig(prxCfg);//注意必须都要设置为默认
    }

    /**
     * Same steps as registerUserAuth, but the auth user id is empty, the account domain is the
     * fixed "yun", and the server address is replaced by a fixed SIP URI, so the domain argument
     * only reaches the AuthInfo.
     */
    public void freeViewRegisterUserAuth(String userName, String password, String domain, String transportType) throws CoreException {
        Core mLinphoneCore = HDLLinphoneService.getCore();
        if (mLinphoneCore == null) return;
        //客户端
        AuthInfo authInfo = Factory.instance().createAuthInfo(userName, "", password, null, null, domain);
        /*UserName 用户名或APPID*/
        AccountCreator accountCreator = mLinphoneCore.createAccountCreator(null);
        accountCreator.setUsername(userName);
        accountCreator.setDomain("yun");
        /*用户密码或 Token*/
        accountCreator.setPassword(password);

        /**传输方式 可选*/
        switch (transportType.toUpperCase()) {
            case "UDP":
                accountCreator.setTransport(TransportType.Udp);
                Log.i("linphone", "setting : TransportType.Udp");
                break;
            case "TCP":
                accountCreator.setTransport(TransportType.Tcp);
                Log.i("linphone", "setting : TransportType.Tcp");
                break;
            default:
                accountCreator.setTransport(TransportType.Udp);
                Log.i("linphone", "default : TransportType.Udp");
                break;
        }

        ProxyConfig prxCfg = accountCreator.createProxyConfig();

        prxCfg.enableQualityReporting(false);//不启用上报
        prxCfg.setQualityReportingCollector(null);//上报设置为null
        prxCfg.setQualityReportingInterval(0);//上报间隔 0
        prxCfg.enableRegister(true);//这里表示用该ProxyConfig注册aor
        prxCfg.setServerAddr("sip:203.0.113.10:46000;transport=udp");
        mLinphoneCore.addProxyConfig(prxCfg);
        mLinphoneCore.addAuthInfo(authInfo);//prxCfg与authInfo必须都要加入到核心中
        mLinphoneCore.setDefaultProxyConfig(prxCfg);//注意必须都要设置为默认
    }

    /**
     * Video calls turn low-bandwidth mode off and set the audio limit to 0; audio calls disable
     * video and set it to 40, the same split acceptCallWithVideo uses.
     */
    public Call startSingleCallingTo(String userName, boolean isVideoCall) {
        Core mLinphoneCore = HDLLinphoneService.getCore();
        if (mLinphoneCore == null) return null;
        Call outgoingCall = null;
        Core lc = HDLLinphoneService.getCore();
        if (lc != null) {
            // interpretUrl turns a bare user name into a full address using the core's default
            // account; if it returns null, no call is placed and null comes back.
            Address addressToCall = lc.interpretUrl(userName);
            CallParams params = lc.createCallParams(null);
            if (isVideoCall) {
                params.enableVideo(true);
                params.enableLowBandwidth(false);
                params.setAudioBandwidthLimit( 0);
            }else {
                params.enableVideo(false);
                params.setAudioBandwidthLimit(40);
            }
            if (addressToCall != null) {
                outgoingCall = lc.inviteAddressWithParams(addressToCall, params);
                // Output goes to every Speaker-type device in turn, so the last one listed wins. A
                // call the core failed to start is null, and null is returned.
                for (AudioDevice audioDevice : HDLLinphoneService.getCore().getAudioDevices()) {
                    if (outgoingCall != null && audioDevice.getType() == AudioDevice.Type.Speaker) {
                        outgoingCall.setOutputAudioDevice(audioDevice);
                    }
                }
            }
        }
        return outgoingCall;
    }

    /**
     * Does nothing unless the service is ready and has a core. An empty number is ignored and a
     * null one throws, and the Call created is not returned.
     */
    public void callTo(String num, boolean isVideoCall) {
        if (!HDLLinphoneService.isReady() || !HDLLinphoneService.getCoreIsNotNull()) {
            return;
        }
        if (!num.equals("")) {
            startSingleCallingTo(num, isVideoCall);
        }
    }

    /**
     * Always accepts with video on, whatever the caller offered. With no current call, the accept
     * step throws on the null call, and that exception is caught and only printed.
     */
    public void acceptCall() {
        try {
            if (HDLLinphoneService.getCore() == null) return;
            Call call = HDLLinphoneService.getCore().getCurrentCall();
            CallParams callParams = HDLLinphoneService.getCore().createCallParams(call);
            //设置视频参数
            callParams.enableVideo(true);
            callParams.enableLowBandwidth(false);
            callParams.setAudioBandwidthLimit( 0);

            call.acceptWithParams(callParams);

            Log.d("HDLLinphoneKit", "---acceptCall= ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Differs from acceptCall by making video optional and leaving low-bandwidth mode untouched;
     * for example, false gives video off and an audio limit of 40.
     */
    public void acceptCallWithVideo(boolean isVideo){
        try {
            if (HDLLinphoneService.getCore() == null) return;
            Call call = HDLLinphoneService.getCore().getCurrentCall();
            CallParams callParams = HDLLinphoneService.getCore().createCallParams(call);
            //设置视频参数
            callParams.enableVideo(isVideo);
            callParams.setAudioBandwidthLimit(isVideo ? 0 : 40);
            call.acceptWithParams(callParams);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Both the active-call branch and the fallback end every call; only a conference with no
     * current call uses terminateConference.
     */
    public void hangUp() {
        Core mLinphoneCore = HDLLinphoneService.getCore();
        if (mLinphoneCore == null) return;
        //获取当前的通话 可能不在通话 也可能多方通话或者多方通话中通话
        Call currentCall = mLinphoneCore.getCurrentCall();
        if (currentCall != null) {
            //通话中挂断
            mLinphoneCore.terminateAllCalls();
        } else if (mLinphoneCore.isInConference()) {
            //多方通话或多方通话中通话 挂断
            mLinphoneCore.terminateConference();
        } else {
            //其他情况 挂断
            mLinphoneCore.terminateAllCalls();
        }
    }


    /**
     * The flag means muted, so it is inverted: toggleMicro(true) calls enableMic(false).
     */
    public void toggleMicro(boolean isMicMuted) {
        Core mLinphoneCore = HDLLinphoneService.getCore();
        if (mLinphoneCore == null) return;
        mLinphoneCore.enableMic(!isMicMuted);
    }

    public void toggleSpeaker(boolean isSpeakerEnabled) {
        routeAudioToSpeakerHelper(isSpeakerEnabled);
    }

    /**
     * Acts on the current call, or on the first call in the core's list when none is current, and
     * does nothing when there are no calls. Here the first matching device in list order wins,
     * while startSingleCallingTo ends on the last speaker.
     */
    private void routeAudioToSpeakerHelper(boolean speakerOn) {
        Log.d("HDLLinphoneKit", "设置外放设备[Audio Manager] Routing audio to " + (speakerOn ? "speaker" : "earpiece"));
        try {
            if (HDLLinphoneService.getCore() == null) return;
            //无通话返回
            if (HDLLinphoneService.getCore().getCallsNb() == 0) return;
            Call call = HDLLinphoneService.getCore().getCurrentCall();
            if (call == null) {
                call = HDLLinphoneService.getCore().getCalls()[0];
            }
            //针对通话
            if (call == null) {
                return;
            }
            // This loop only logs the available device types; routing happens in the next loop.
            for (AudioDevice audioDevice : HDLLinphoneService.getCore().getAudioDevices()) {
                Log.d("HDLLinphoneKit", "audioDevice.getType()= " + audioDevice.getType());
            }
            for (AudioDevice audioDevice : HDLLinphoneService.getCore().getAudioDevices()) {
                Log.d("HDLLinphoneKit", "设置外放设备" + "speakerOn=" + speakerOn + " audioDevice.getType()=" + audioDevice.getType());
                if (speakerOn && audioDevice.getType() == AudioDevice.Type.Speaker) {
                    call.setOutputAudioDevice(audioDevice);
                    Log.d("HDLLinphoneKit", "AudioDevice.Type.Speaker");
                    return;
                } else if (!speakerOn && audioDevice.getType() == AudioDevice.Type.Earpiece) {
                    call.setOutputAudioDevice(audioDevice);
                    return;
                }
            }
            // Only reached when no device of the requested type exists: the output stays audible.
            call.setSpeakerVolumeGain(1.0f);
            call.setSpeakerMuted(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置 预览窗口和远程视频显示窗口
     *
     * @param remoteVideoTextureView  远程窗口
     * @param previewVideoTextureView 近端窗口
     */
    public void setAndroidVideoWindow(TextureView remoteVideoTextureView, TextureView previewVideoTextureView) {
        // The remote window is set before the preview; each setter skips silently when there is no
        // core yet.
        setVideoWindow(remoteVideoTextureView);
        setPreviewWindow(previewVideoTextureView);
    }

    private void setVideoWindow(Object window) {
        Core core = HDLLinphoneService.getCore();
        if (core != null) {
            core.setNativeVideoWindowId(window);
        }
    }

    private void removeVideoWindow() {
        Core core = HDLLinphoneService.getCore();
        if (core != null) {
            core.setNativeVideoWindowId(null);
        }
    }

    private void setPreviewWindow(Object window) {
        Core core = HDLLinphoneService.getCore();
        if (core != null) {
            core.setNativePreviewWindowId(window);
        }
    }

    private void removePreviewWindow() {
        Core core = HDLLinphoneService.getCore();
        if (core != null) {
            core.setNativePreviewWindowId(null);
        }
    }

    /**
     * Returns null when no service instance exists, and otherwise whatever state the service
     * tracks for its current call.
     */
    public Call.State getCallState() {
        if (HDLLinphoneService.getInstance() == null) {
            return null;
        }
        return HDLLinphoneService.getInstance().getCurrentCallState();
    }

    public boolean isIncomingReceivedCallState() {
        if (HDLLinphoneService.getInstance() == null || HDLLinphoneService.getInstance().getCurrentCallState() == null) {
            return false;
        }
        // True only while the service's tracked state is IncomingReceived, so the answer changes
        // once the call is accepted or ended.
        return HDLLinphoneService.getInstance().getCurrentCallState() == Call.State.IncomingReceived;
    }


    public boolean isAutoJumpCallView() {
        return isAutoJumpCallView;
    }

    public void setAutoJumpCallView(boolean autoJumpCallView) {
        isAutoJumpCallView = autoJumpCallView;
    }

    /**
     * 开关门 回调
     */
    private OnLPOpenDoorCallBack openOpenDoorCallBack;

    /**
     * Only one door callback is kept; onOpenSuccess and onOpenError pass results to it and drop
     * them while none is set.
     */
    public void setOpenOpenDoorCallBack(OnLPOpenDoorCallBack callBack) {
        this.openOpenDoorCallBack = callBack;
    }

    public void onOpenSuccess() {
        if (openOpenDoorCallBack != null) {
            openOpenDoorCallBack.onOpenSuccess();
        }
    }

    public void onOpenError(String mes) {
        if (openOpenDoorCallBack != null) {
            openOpenDoorCallBack.onOpenError(mes);
        }
    }

    /**
     * Receives the caller's user name from the phone callback's incomingCall, but only once
     * registration has succeeded and that callback is installed.
     */
    private OnHDLLinphoneCallListener mOnHDLLinphoneCallListener;

    public OnHDLLinphoneCallListener getOnHDLLinphoneCallListener() {
        return mOnHDLLinphoneCallListener;
    }

    public void setOnHDLLinphoneCallListener(OnHDLLinphoneCallListener onHDLLinphoneCallListener) {
        mOnHDLLinphoneCallListener = onHDLLinphoneCallListener;
    }

    /**
     * On connect, the binder's service is kept and its core is initialised. Disconnect only clears
     * mService; the service's static readiness is not touched here.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HDLLinphoneService.LinphoneBinder binder = ((HDLLinphoneService.LinphoneBinder) service);
            mService = binder.getService();
            mService.initCore();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Uses viewContext, so it needs initLinphone to have run first.
     */
    private void showToast(String txt){
        Toast.makeText(viewContext,txt,Toast.LENGTH_SHORT).show();
    }
}
