/*
 * Runs the screen for an incoming reverse call: the phone vibrates until the user answers, rejects
 * or hangs up all, and the screen closes itself when the call ends or the missed-call time runs
 * out. onCreate sets up the views, intent extras, the open-door callback, two CountDownTimers and
 * a Linphone core listener, then starts the missed-call timer and the vibration; onDestroy hangs
 * up through HDLLinphoneKit and undoes each of these steps. Answering places a call to the SIP
 * account passed in the intent, starts the call-time chronometer and enables screenshot and
 * unlock. User actions are reported to HDLLinphoneKit's call listener, and unlock results come
 * back through OnLPOpenDoorCallBack. The isAnswer flag decides what the hang-up button reports and
 * stops the missed-call timer.
 */
package com.vallavel.hdllinphonesdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.hdllinphonesdk.HDLLinphoneKit;
import com.vallavel.hdllinphonesdk.R;
import com.vallavel.hdllinphonesdk.callback.OnLPOpenDoorCallBack;
import com.vallavel.hdllinphonesdk.utils.HDLImageUtils;
import com.vallavel.hdllinphonesdk.utils.HDLLog;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

/**
 * 反向呼叫页面
 */
public class HDLLinphoneReverseCallActivity extends LPCheckPermissionsActivity implements View.OnClickListener {

    private static final String TAG = "HDLLinphoneReverseCallActivity";

    // UI控件
    private TextView tv_lp_title;
    private ImageView iv_lp_screenshot;
    private ImageView iv_lp_unlock;
    private ImageView iv_lp_hangUp;
    private TextView tv_lp_hangUp;

    private RelativeLayout rl_lp_hangUpAll;
    private ImageView iv_lp_hangUpAll;
    private TextView tv_lp_hangUpAll;
    private ImageView iv_lp_answer;
    private TextView tv_lp_answer;
    private RelativeLayout rl_lp_answerView;

    private LinearLayout ll_video_lp_rendering;
    private TextureView video_lp_rendering;
    private TextureView video_lp_rendering2;

    private Chronometer timer_lp_calltime;
    private TextView tv_lp_calltime;

    /**
     * Set true by onClickAnswer or by the missed-call timeout; onClickHangUp uses it to report
     * either a hang-up with its duration or a rejection.
     */
    private boolean isAnswer = false; //是否接听
    private int callTime; //通话时长

    private CountDownTimer mCountDownTimer;
    private Vibrator mVibrator;//声明一个振动器对象
    private CoreListenerStub mCoreListener;
    private String deviceSipAccount;
    /**
     * Makes sure the video upgrade in the StreamsRunning handler is sent only once per page, even
     * if the call passes through StreamsRunning again later.
     */
    private boolean enableVideo = false;
    private CountDownTimer mMissedCallsTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData and initOnClick because both use the views it looks
        // up, and initLinphone needs the TextureViews to attach video output.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hdllinphone_intercom);
        initView();
        initData();
        initOnClick();
        initCallBack();
        initCountDownTimer();
        initLinphone();
        initMissedCallsTimer();
        mMissedCallsTimer.start();
        initVibrator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hangs up whatever call is active on every exit path, including finish() from the
        // buttons, the missed-call timeout and the call-end listener.
        HDLLinphoneKit.getInstance().hangUp();
        if (null != timer_lp_calltime) {
            timer_lp_calltime.stop();
        }
        // Clears the open-door callback so unlock results that arrive after the page closes do not
        // touch this screen's views.
        HDLLinphoneKit.getInstance().
                setOpenOpenDoorCallBack(null);
        cancelVibrator();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (mMissedCallsTimer != null) {
            mMissedCallsTimer.cancel();
            mMissedCallsTimer = null;
        }
        onDestroyLinphone();
        HDLLog.i(TAG, "onDestroy");
    }

    //控件初始化
    private void initView() {
        tv_lp_title = findViewById(R.id.tv_lp_title);
        iv_lp_screenshot = findViewById(R.id.iv_lp_screenshot);
        iv_lp_unlock = findViewById(R.id.iv_lp_unlock);
        iv_lp_hangUp = findViewById(R.id.iv_lp_hangUp);
        tv_lp_hangUp = findViewById(R.id.tv_lp_hangUp);

        rl_lp_hangUpAll = findViewById(R.id.rl_lp_hangUp_all);
        iv_lp_hangUpAll = findViewById(R.id.iv_lp_hangUp_all);
        tv_lp_hangUpAll = findViewById(R.id.tv_lp_hangUp_all);
        iv_lp_answer = findViewById(R.id.iv_lp_answer);
        tv_lp_answer = findViewById(R.id.tv_lp_answer);
        rl_lp_answerView = findViewById(R.id.rl_lp_answerView);

        ll_video_lp_rendering = findViewById(R.id.ll_video_lp_rendering);
        video_lp_rendering = findViewById(R.id.video_lp_rendering);
        video_lp_rendering2 = findViewById(R.id.video_lp_rendering2);

        timer_lp_calltime = findViewById(R.id.timer_lp_calltime);
        tv_lp_calltime = findViewById(R.id.tv_lp_calltime);

        // A 16:9 video area sized to the screen width; on a 1080-pixel-wide screen the height is
        // 1080 * 9 / 16 = 607 after integer division.
        setWidthHeightWithRatio(ll_video_lp_rendering, 16, 9);
        //初始化失效
        iv_lp_screenshot.setEnabled(false);
        iv_lp_unlock.setEnabled(false);
    }

    //传值初始
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String titleName = bundle.getString(HDLLinphoneKit.KEY_TITLE_NAME);
            if (!TextUtils.isEmpty(titleName)) {
                tv_lp_title.setText(titleName);
            }
            // The device account that onClickAnswer calls; if the extra is missing, answering only
            // shows a toast.
            deviceSipAccount = bundle.getString(HDLLinphoneKit.KEY_SIP_ACCOUNT);
        }
    }

    //按屏幕宽度和宽高比设置控件尺寸
    public void setWidthHeightWithRatio(View view, int w, int h) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // If the display reports no width, the view's own width is used instead; before layout
        // this can be 0, which gives a height of 0 too.
        if (width <= 0) {
            width = view.getWidth();
        }
        int height = width * h / w;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Without layout params the size is left unchanged.
        if (layoutParams != null) {
            layoutParams.height = height;
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);
        }

    }

    //点击事件出初始化
    private void initOnClick() {
        iv_lp_screenshot.setOnClickListener(this);
        iv_lp_unlock.setOnClickListener(this);
        iv_lp_hangUp.setOnClickListener(this);
        tv_lp_hangUp.setOnClickListener(this);
        iv_lp_answer.setOnClickListener(this);
        tv_lp_answer.setOnClickListener(this);
        iv_lp_hangUpAll.setOnClickListener(this);
        tv_lp_hangUpAll.setOnClickListener(this);
    }

    //数据回传
    void initCallBack() {
        HDLLinphoneKit.getInstance().setOpenOpenDoorCallBack(new OnLPOpenDoorCallBack() {
            @Override
            public void onOpenSuccess() {
                setOpenDoorSuccess();
            }

            @Override
            public void onOpenError(String errorMes) {
                showToast(getString(R.string.lp_unlockfailureStr) + errorMes);
            }
        });
    }

    //定时器初始
    void initCountDownTimer() {
        // Ten-second lockout after a successful unlock: setOpenDoorSuccess disables the unlock
        // button and starts this timer, and onFinish enables the button again.
        mCountDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing()) return;
            }

            @Override
            public void onFinish() {
                //倒计结束之后
                iv_lp_unlock.setEnabled(true);
            }
        };
    }

    //未接来电定时器
    void initMissedCallsTimer() {
        // Counts down missedCallsTime seconds, for example 30 gives 30000 ms with a tick every
        // second. Each tick checks whether the call was answered.
        mMissedCallsTimer = new CountDownTimer(HDLLinphoneKit.getInstance().missedCallsTime * 1000, 1000) {
            @Override
            public void onTick(long l) {
                if (isFinishing()) return;
                if (isAnswer) {
                    // Cancels itself once the call is answered and clears the field, so onDestroy
                    // skips this timer.
                    mMissedCallsTimer.cancel();
                    mMissedCallsTimer = null;
                }
            }

            @Override
            public void onFinish() {
                if (isFinishing()) return;
                if (isAnswer) return;
                // Sets the flag before reporting the timeout, so later checks of isAnswer see the
                // call as handled.
                isAnswer = true;
                if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
                    HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener()
                            .onMissedCallsAction(); //未接来电超时
                }
                finish();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The icon and its text label of each button lead to the same action.
        int viewId = v.getId();
        if (viewId == R.id.iv_lp_screenshot) {
            //截图
            onClickScreenshot();
        } else if (viewId == R.id.iv_lp_unlock) {
            //开锁
            onClickUnlock();
        } else if (viewId == R.id.iv_lp_hangUp || viewId == R.id.tv_lp_hangUp) {
            //挂断
            onClickHangUp();
        } else if (viewId == R.id.iv_lp_answer || viewId == R.id.tv_lp_answer) {
            //接听
            onClickAnswer();
        } else if (viewId == R.id.iv_lp_hangUp_all || viewId == R.id.tv_lp_hangUp_all) {
            //全部挂断
            onClickHangUpAll();
        }
    }

    private void onClickScreenshot() {
        //截图
        Bitmap img = video_lp_rendering.getBitmap();
        boolean isSuccess = HDLImageUtils.saveImageToGallery(HDLLinphoneReverseCallActivity.this, img);
        if (isSuccess) {
            showToast(getString(R.string.lp_saveToTheAlbumsStr));
        } else {
            showToast(getString(R.string.lp_operationFailedStr));
        }
    }

    private void onClickUnlock() {
        //开锁
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            builder.setTitle(R.string.lp_tipStr);
            builder.setMessage(R.string.tip_confirm_unlock);
            builder.setPositiveButton(R.string.lp_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only asks the call listener to unlock. The result comes back through the
                    // OnLPOpenDoorCallBack set in initCallBack, which calls setOpenDoorSuccess or
                    // shows an error toast.
                    if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
                        HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onUnlockAction();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.lp_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is only logged; no unlock request
            // is sent.
            Log.e(TAG, e.getMessage());
        }
    }

    private void onClickHangUp() {
        //挂断
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            // The call duration is read from the chronometer text, so it is only meaningful after
            // onClickAnswer has started the chronometer.
            if (isAnswer) {
                callTime = getTimerCallTime();
                HDLLog.i("callTime", "callTime" + callTime);
                HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onHangUpAction(callTime);
            } else {
                HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onRejectCallAction();
            }
        }

        // Finishing leads to onDestroy, which hangs up the SIP call; this method only reports the
        // action.
        finish();

    }

    private void onClickHangUpAll() {
        //全部挂断
        HDLLinphoneKit.getInstance().hangUp();
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onCallAllRejection();
        }
        finish();
    }

    private void onClickAnswer() {
        //接听
        if (TextUtils.isEmpty(deviceSipAccount)) {
            showToast(getString(R.string.lp_sipAccount_null));
            return;
        }
        // Answering a reverse call means placing a call to the device account with video enabled,
        // rather than accepting an incoming Linphone call.
        HDLLinphoneKit.getInstance().callTo(deviceSipAccount, true);
        cancelVibrator();

        // Setting isAnswer here makes the next missed-call tick cancel the timeout.
        isAnswer = true;
        tv_lp_hangUp.setText(getString(R.string.lp_hangupStr));
        setViewGone(rl_lp_answerView);
        setViewGone(tv_lp_calltime);
        setViewGone(rl_lp_hangUpAll);
        setViewVisible(timer_lp_calltime);
        // Starts counting from zero, so getTimerCallTime measures only the time since answering.
        startCallTimeCountdown();
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onAnswerAction();
        }
        //初始化
        iv_lp_screenshot.setEnabled(true);
        iv_lp_unlock.setEnabled(true);
    }

    void setOpenDoorSuccess() {
        showToast(getString(R.string.lp_unlockSuccessfullyStr));
        iv_lp_unlock.setEnabled(false);
        // mCountDownTimer was created in initCountDownTimer during onCreate, so it is never null
        // while the page is open.
        startOpenDoorCountdown();
    }

    void startOpenDoorCountdown() {
        //开始10S倒计时
        mCountDownTimer.start();
    }

    void startCallTimeCountdown() {
        //开始接听通话时间
        timer_lp_calltime.setBase(SystemClock.elapsedRealtime());// 计时器清零
        timer_lp_calltime.start();
    }

    int getTimerCallTime() {
        // Reads the colon-separated fields as minutes and seconds, or past an hour as hours,
        // minutes and seconds. For example, "02:05" gives 2 * 60 + 5 = 125.
        int callTime = 0;
        for (String field : timer_lp_calltime.getText().toString().split(":")) {
            // Each field must parse as an integer; any other text makes Integer.parseInt throw
            // NumberFormatException.
            callTime = callTime * 60 + Integer.parseInt(field);
        }
        return callTime;
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private static void setViewVisible(View view) {
        // Visibility is only changed when it differs, so repeat calls have no effect.
        if (view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);
    }

    private static void setViewGone(View view) {
        if (view.getVisibility() != View.GONE)
            view.setVisibility(View.GONE);
    }

    void initLinphone() {
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // End closes the page, and so does Released when no End came before it.
                if (state == Call.State.End || (state == Call.State.Released && !isFinishing())) {
                    showToast(getString(R.string.lp_endOfCallStr));
                    finish();
                } else if (state == Call.State.StreamsRunning) {
                    // Only the HDL intercom type gets the upgrade to video, once the media streams
                    // are running.
                    if (HDLLinphoneKit.getInstance().getIntercomeType().equals(HDLLinphoneKit.INTER_PHONE_TYPE_HDL) && !enableVideo) {
                        enableVideo(core, call);
                        enableVideo = true;
                    }
                }
            }
        };
        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            // Remote video is drawn into video_lp_rendering and the local preview into
            // video_lp_rendering2. If there is no core, no listener is added, so the end of the
            // call will not close this page.
            core.setNativeVideoWindowId(video_lp_rendering);
            core.setNativePreviewWindowId(video_lp_rendering2);
            core.addListener(mCoreListener);
            core.enableMic(true);
        }
    }
    
    void enableVideo(Core core, Call call) {
        // Starts from the call's current parameters, or builds new ones when none exist yet, so
        // that settings already agreed for the call are kept.
        CallParams params = call.getCurrentParams();
        if (params == null) {
            params = core.createCallParams(call);
        }
        params.enableVideo(true);
        params.enableLowBandwidth(false);
        params.setAudioBandwidthLimit(0);
        // Sends the changed parameters to the other side, which puts the call through a
        // renegotiation.
        call.update(params);
    }

    void onDestroyLinphone() {
        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            // Removing the listener keeps call-state events from reaching this finished activity.
            core.removeListener(mCoreListener);
            // Detaches the TextureViews from the core before the fields are cleared, so the core
            // no longer draws into views of a destroyed screen.
            core.setNativeVideoWindowId(null);
            core.setNativePreviewWindowId(null);
        }
        video_lp_rendering = null;
        video_lp_rendering2 = null;
    }

    void initVibrator() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        boolean hasVibrator = mVibrator.hasVibrator();     //判断手机硬件是否有振动器
        if (hasVibrator) {
            //一直重复震动
            long[] pattern = {0, 1000, 1000};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //5.0及以上调用
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                // From API 21 the vibration is tagged as a ringtone, so the system handles it like
                // incoming-call vibration.
                mVibrator.vibrate(pattern, 1, audioAttributes);
            } else {
                mVibrator.vibrate(pattern, 1);
            }

        } else {
            HDLLog.E("当前手机没有震动器");
        }
    }

    void cancelVibrator() {
        //取消震动
        if (mVibrator != null) {
            // Clearing the field makes the second call, first from onClickAnswer and then from
            // onDestroy, do nothing.
            mVibrator.cancel();
            mVibrator = null;
        }
    }
}
