/*
 * Runs the two-way intercom screen for an incoming video call that the shared HDLLinphoneKit
 * instance holds. On creation it binds the views, registers an open-door callback and a Linphone
 * core listener, and routes remote and preview video into two TextureViews. It also turns on the
 * microphone and starts a looping vibration as the ring. Answering stops the vibration, swaps the
 * answer controls for a running call timer, and enables screenshot and unlock. Hanging up reports
 * either the call length in seconds or a rejection to the kit's call listener before closing, and
 * a call that ends on the Linphone side also closes the screen.
 */
package com.vallavel.hdllinphonesdk.activity;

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
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

/**
 * 双向对讲界面
 * */
public class HDLLinphoneIntercomActivity extends LPCheckPermissionsActivity implements View.OnClickListener {

    private static final String TAG = "HDLLinphoneIntercomActivity";
    private TextView tv_lp_title;//设备名称
    private ImageView iv_lp_screenshot, iv_lp_unlock;//截图 开锁
    private ImageView iv_lp_hangUp;//挂断电话
    private ImageView iv_lp_answer;//接听电话
    private TextView tv_lp_hangUp, tv_lp_answer;//hang up按钮 answer按钮
    private RelativeLayout rl_lp_hangUpAll;//拒绝按钮、全部拒绝按钮
    private RelativeLayout rl_lp_answerView;//接听按钮
    private LinearLayout ll_video_lp_rendering;
    private TextureView video_lp_rendering;
    private TextureView video_lp_rendering2;
    private TextView tv_lp_calltime;
    /**
     * Set only by onClickAnswer and never cleared; onClickHangUp uses it to choose between
     * reporting a finished call with its length and reporting a rejection.
     */
    private boolean isAnswer;//是否接听,用于标记通话是否结束
    /**
     * Seconds, read back from the chronometer's displayed text by getTimerCallTime at hang-up.
     */
    private int callTime;//通话时长
    private Chronometer timer_lp_calltime;//通话时长计时器
    /**
     * Runs once per successful unlock: setOpenDoorSuccess disables the unlock icon, and only this
     * timer's onFinish enables it again 10 seconds later.
     */
    private CountDownTimer mCountDownTimer;//开锁按钮倒计时10秒
    /**
     * Held so cancelVibrator can stop the ring that initVibrator starts at creation.
     */
    private Vibrator mVibrator;//震动器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before initView looks up views. initView must run before initData
        // and initLinphone, which use tv_lp_title and the TextureViews it fills in.
        setContentView(R.layout.activity_hdllinphone_intercom);
        initView();
        initData();
        initOnClick();
        initCallBack();
        initCountDownTimer();
        initLinphone();//初始化linphone
        // The vibration starts here, before any answer, and acts as the ring; it runs until
        // onClickAnswer or onDestroy cancels it.
        initVibrator();//初始化震动器
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate: the call is hung up and the chronometer stopped. The kit's
        // open-door callback is cleared so it no longer reaches this closing screen, the vibration
        // and unlock lockout are cancelled, and the core listener and video windows are detached.
        super.onDestroy();
        //结束通话
        HDLLinphoneKit.getInstance().hangUp();
        //停止通话时长计时器
        if (null != timer_lp_calltime) {
            timer_lp_calltime.stop();
        }
        //清空回调
        HDLLinphoneKit.getInstance().setOpenOpenDoorCallBack(null);
        //关闭震动器
        cancelVibrator();
        //取消倒计时
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        // linphone 回收
        onDestroyLinphone();
        HDLLog.i(TAG, "onDestroy");
    }

    private void initView() {
        tv_lp_title = findViewById(R.id.tv_lp_title);
        iv_lp_screenshot = findViewById(R.id.iv_lp_screenshot);
        iv_lp_unlock = findViewById(R.id.iv_lp_unlock);
        iv_lp_hangUp = findViewById(R.id.iv_lp_hangUp);
        tv_lp_hangUp = findViewById(R.id.tv_lp_hangUp);
        rl_lp_hangUpAll = findViewById(R.id.rl_lp_hangUp_all);
        iv_lp_answer = findViewById(R.id.iv_lp_answer);
        tv_lp_answer = findViewById(R.id.tv_lp_answer);
        rl_lp_answerView = findViewById(R.id.rl_lp_answerView);
        ll_video_lp_rendering = findViewById(R.id.ll_video_lp_rendering);
        video_lp_rendering = findViewById(R.id.video_lp_rendering);
        video_lp_rendering2 = findViewById(R.id.video_lp_rendering2);
        timer_lp_calltime = findViewById(R.id.timer_lp_calltime);
        tv_lp_calltime = findViewById(R.id.tv_lp_calltime);
        // Sizes the video container to the full screen width at 16:9 before any layout pass has
        // run.
        setWidthHeightWithRatio(ll_video_lp_rendering, 16, 9);
        // Screenshot and unlock stay disabled until onClickAnswer, so nothing can be captured or
        // unlocked on an unanswered call.
        iv_lp_screenshot.setEnabled(false);//截图按钮默认设置为不可用
        iv_lp_unlock.setEnabled(false);//开锁按钮默认设置为不可用
        setViewGone(rl_lp_hangUpAll);//隐藏拒绝和全部拒绝按钮
    }

    private void initData() {
        // 设置标题名称
        Bundle extras = getIntent().getExtras();
        // Without extras, or with an empty title, the title view keeps whatever text the layout
        // gives it.
        if (extras != null) {
            String titleName = extras.getString(HDLLinphoneKit.KEY_TITLE_NAME);
            if (!TextUtils.isEmpty(titleName)) {
                tv_lp_title.setText(titleName);
            }
        }
    }

    /**
     * 设置控件宽高
     *
     * @param widthRatio  宽比例
     * @param heightRatio 高比例
     */
    public void setWidthHeightWithRatio(View view, int widthRatio, int heightRatio) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Falls back to the view's own width when the display reports none; before layout that
        // width is still 0, which gives a height of 0.
        if (screenWidth <= 0) {
            screenWidth = view.getWidth();
        }
        // Integer math truncates: a 1080-pixel width at 16:9 gives 1080 * 9 / 16 = 607, not 607.5.
        int mHeight = screenWidth * heightRatio / widthRatio;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view with no layout params, such as one not attached to a parent, keeps its size
        // unchanged.
        if (layoutParams != null) {
            layoutParams.height = mHeight;
            layoutParams.width = screenWidth;
            view.setLayoutParams(layoutParams);
        }
    }

    private void initOnClick() {
        iv_lp_screenshot.setOnClickListener(this);
        iv_lp_unlock.setOnClickListener(this);
        iv_lp_hangUp.setOnClickListener(this);
        tv_lp_hangUp.setOnClickListener(this);
        iv_lp_answer.setOnClickListener(this);
        tv_lp_answer.setOnClickListener(this);
    }

    void initCallBack() {
        // The kit reports the outcome of an unlock request here; the request itself is sent from
        // the confirm dialog in onClickUnlock.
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

    void initCountDownTimer() {
        // 10 000 ms in total with 1 000 ms ticks. The ticks do no work, so only onFinish matters.
        mCountDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing()) {
                    return;
                }
            }

            @Override
            public void onFinish() {
                // Ends the post-unlock lockout started by setOpenDoorSuccess.
                iv_lp_unlock.setEnabled(true);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // An icon and its label share one handler where both are registered; the view id alone
        // decides the action.
        if (id == R.id.iv_lp_screenshot) {//点击截图
            onClickScreenshot();
        } else if (id == R.id.iv_lp_unlock) {//点击开锁
            onClickUnlock();
        } else if (id == R.id.iv_lp_hangUp || id == R.id.tv_lp_hangUp) {//拒绝、挂断
            onClickHangUp();
        } else if (id == R.id.iv_lp_hangUp_all || id == R.id.tv_lp_hangUp_all) {//拒绝全部
        } else if (id == R.id.iv_lp_answer || id == R.id.tv_lp_answer) {//接听
            onClickAnswer();
        }
    }

    /**
     * 点击截图
     */
    private void onClickScreenshot() {
        // Grabs the frame currently drawn in the remote-video view, so the capture shows the far
        // side and not the local preview.
        Bitmap img = video_lp_rendering.getBitmap();
        // The boolean result from the gallery save alone picks which toast is shown.
        boolean isSuccess = HDLImageUtils.saveImageToGallery(this, img);
        if (isSuccess) {
            showToast(getString(R.string.lp_saveToTheAlbumsStr));
        } else {
            showToast(getString(R.string.lp_operationFailedStr));
        }
    }

    /**
     * 点击开锁
     */
    private void onClickUnlock() {
        try {
            // The unlock request is sent only after the user confirms. Any exception while
            // building or showing the dialog is logged and the click is dropped.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            builder.setTitle(R.string.lp_tipStr);
            builder.setMessage(R.string.tip_confirm_unlock);
            builder.setPositiveButton(R.string.lp_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 开锁
                    if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
                        // This only asks the app to unlock; success or failure comes back later
                        // through the open-door callback set in initCallBack.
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
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 挂断电话
     */
    private void onClickHangUp() {
        // The call is ended before the listener is told. The screen closes whether or not a
        // listener is set.
        HDLLinphoneKit.getInstance().hangUp();
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            if (isAnswer) {
                // Taken from the chronometer's displayed text; for example, "01:05" reports 65.
                callTime = getTimerCallTime();//获取通话时长
                HDLLog.i("callTime", "callTime" + callTime);
                HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onHangUpAction(callTime);//挂断电话
            } else {
                // A call dismissed before answering counts as a rejection rather than a hang-up.
                HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onRejectCallAction();//挂断电话
            }

        }
        finish();
    }

    /**
     * 拒绝全部
     * */
    private void onClickHangUpAll() {
        // Ends the call, tells the listener that all calls were rejected, then closes the screen.
        HDLLinphoneKit.getInstance().hangUp();
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onCallAllRejection();
        }
        finish();
    }

    /**
     * 点击接听
     */
    private void onClickAnswer() {
        // Accepts the call, stops the ring, then marks the call as answered so a later hang-up
        // reports its length instead of a rejection.
        HDLLinphoneKit.getInstance().acceptCall();
        cancelVibrator();//停止震动
        isAnswer = true;//标记已接听，用于挂断动作
        tv_lp_hangUp.setText(getString(R.string.lp_hangupStr));
        // Swaps the answer row and the static time label for the live chronometer.
        setViewGone(rl_lp_answerView);
        setViewGone(tv_lp_calltime);
        setViewGone(rl_lp_hangUpAll);
        setViewVisible(timer_lp_calltime);
        // Restarts the count from zero at the moment of answering, so the reported length excludes
        // ringing time.
        startCallTimeCountdown();
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onAnswerAction();
        }
        iv_lp_screenshot.setEnabled(true);//截图按钮设置为可用
        iv_lp_unlock.setEnabled(true);//开锁按钮设置为可用
    }

    /**
     * 开锁成功后的操作
     * */
    void setOpenDoorSuccess() {
        showToast(getString(R.string.lp_unlockSuccessfullyStr));
        // Disabled to block repeated unlocks until mCountDownTimer finishes 10 seconds later.
        iv_lp_unlock.setEnabled(false);
        startOpenDoorCountdown();
    }

    /**
     * 开始开门倒计时
     */
    void startOpenDoorCountdown() {
        mCountDownTimer.start();
    }

    /**
     * 计时器开始运作
     */
    void startCallTimeCountdown() {
        // Using the current elapsedRealtime as the base makes the display start at 00:00.
        timer_lp_calltime.setBase(SystemClock.elapsedRealtime());//计时器归0
        timer_lp_calltime.start();//启动计时器
    }

    int getTimerCallTime() {
        // The displayed text is read field by field, "minutes:seconds" or past an hour
        // "hours:minutes:seconds". For example, "02:35" gives 2 * 60 + 35 = 155.
        int callTime = 0;
        for (String field : timer_lp_calltime.getText().toString().split(":")) {
            callTime = callTime * 60 + Integer.parseInt(field);
        }
        return callTime;
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private static void setViewVisible(View view) {
        // Visibility changes only when it would actually differ, so repeated calls do nothing.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private static void setViewGone(View view) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    // #######################  Linphone ###################################
    private CoreListenerStub mCoreListener;

    void initLinphone() {
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // End closes the screen, and so does Released when no End came before it (a
                // failed call); a call ended by the far side also lands here.
                if (state == Call.State.End || (state == Call.State.Released && !isFinishing())) {
                    showToast(getString(R.string.lp_endOfCallStr));
                    finish();
                }
            }
        };
        // With no core, the screen still opens but shows no video and reacts to no call state.
        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            // Remote video goes to video_lp_rendering and the local camera preview to
            // video_lp_rendering2.
            core.setNativeVideoWindowId(video_lp_rendering);
            core.setNativePreviewWindowId(video_lp_rendering2);
            core.addListener(mCoreListener);
            // The microphone is on for two-way talk, unlike the monitor screen.
            core.enableMic(true);
        }
    }

    void onDestroyLinphone() {
        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            // The listener and window ids are released before the view references are dropped, so
            // the core holds no TextureView from a destroyed screen.
            core.removeListener(mCoreListener);
            core.setNativeVideoWindowId(null);
            core.setNativePreviewWindowId(null);
        }
        video_lp_rendering = null;
        video_lp_rendering2 = null;
    }
    // #######################  END ###################################

    // ####################### 震动器 ###################################

    void initVibrator() {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (mVibrator.hasVibrator()) {
            // The pattern is wait 0 ms, vibrate 1000 ms, pause 1000 ms. Repeating from index 1
            // gives one second on and one second off until cancel is called.
            long[] patern = {0, 1000, 1000};        // 等待 震动 等待
            AudioAttributes audioAttributes = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, ringtone-usage audio attributes let the system treat the
                // vibration as a ring.
                audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                mVibrator.vibrate(patern, 1, audioAttributes);   // 从下标1开始循环震动
            } else {
                mVibrator.vibrate(patern, 1);   // 从下标1开始循环震动
            }
        } else {
            HDLLog.E("当前手机没有震动器");
        }
    }

    void cancelVibrator() {
        if (mVibrator != null) {
            mVibrator.cancel();
            // Nulled so the second call to this method, from onDestroy after an answer, does
            // nothing.
            mVibrator = null;
        }
    }

    // ####################### 震动器 end ###################################
}
