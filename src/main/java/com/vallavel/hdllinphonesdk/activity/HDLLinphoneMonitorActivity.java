/*
 * Runs the monitor screen, which shows a door station's video over the call held by the shared
 * HDLLinphoneKit instance, with the microphone off. Creation binds the views, registers an
 * open-door callback and a Linphone core listener, and routes remote and preview video into two
 * TextureViews. The user can save a frame, request an unlock behind a confirmation dialog with a
 * 10-second lockout after success, or leave through the back control, which hangs up. The listener
 * closes the screen when the call ends. For the HDL intercom type, it asks once for video when the
 * media streams start.
 */
package com.vallavel.hdllinphonesdk.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
 * 监控界面
 * */
public class HDLLinphoneMonitorActivity extends LPCheckPermissionsActivity implements View.OnClickListener {

    private static final String TAG = "HDLLinphoneMonitorActivity";

    private RelativeLayout ll_lp_btn_back;//返回
    private TextView tv_lp_title;//设备名称
    private ImageView iv_lp_screenshot, iv_lp_unlock;//截图 开锁
    /**
     * Labels under the icons, routed to the same actions as the icons.
     */
    private TextView tv_lp_screenshot, tv_lp_unlock;
    private LinearLayout ll_video_lp_rendering;
    private TextureView video_lp_rendering;
    private TextureView video_lp_rendering2;
    private CountDownTimer mCountDownTimer;//开锁按钮倒计时10秒
    /**
     * Set once the video update has been sent and reset when the call ends, so later
     * StreamsRunning states send no further update.
     */
    private boolean enableVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hdllinphone_monitor);
        initView();
        initData();
        initOnClick();
        initCallBack();
        initCountDownTimer();
        // Runs after initView so the TextureViews it found exist when they are handed to the core.
        initLinphone();//初始化linphone
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onDestroy() {
        // Leaving the screen always ends the monitoring call and clears the kit's open-door
        // callback so it no longer reaches this screen. It also stops the unlock lockout and
        // detaches the core listener and video windows.
        super.onDestroy();
        HDLLinphoneKit.getInstance().hangUp();
        HDLLinphoneKit.getInstance().setOpenOpenDoorCallBack(null);
        //取消倒计时
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        onDestroyLinphone();
        HDLLog.i(TAG, "onDestroy");
    }

    private void initView() {
        ll_lp_btn_back = findViewById(R.id.ll_lp_btn_back);
        tv_lp_title = findViewById(R.id.tv_lp_title);
        iv_lp_screenshot = findViewById(R.id.iv_lp_screenshot);
        tv_lp_screenshot = findViewById(R.id.tv_lp_screenshot);
        iv_lp_unlock = findViewById(R.id.iv_lp_unlock);
        tv_lp_unlock = findViewById(R.id.tv_lp_unlock);
        ll_video_lp_rendering = findViewById(R.id.ll_video_lp_rendering);
        video_lp_rendering = findViewById(R.id.video_lp_rendering);
        video_lp_rendering2 = findViewById(R.id.video_lp_rendering2);
        // The video area fills the screen width at 16:9; a width of 1080 pixels gives a height of
        // 1080 * 9 / 16 = 607.
        setWidthHeightWithRatio(ll_video_lp_rendering, 16, 9);
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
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
        // width is still 0.
        if (screenWidth <= 0) {
            screenWidth = view.getWidth();
        }
        int mHeight = screenWidth * heightRatio / widthRatio;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // With no layout params, the view keeps the size the layout gave it.
        if (layoutParams != null) {
            layoutParams.height = mHeight;
            layoutParams.width = screenWidth;
            view.setLayoutParams(layoutParams);
        }
    }

    private void initOnClick() {
        ll_lp_btn_back.setOnClickListener(this);
        iv_lp_screenshot.setOnClickListener(this);
        tv_lp_screenshot.setOnClickListener(this);
        iv_lp_unlock.setOnClickListener(this);
        tv_lp_unlock.setOnClickListener(this);
    }

    void initCallBack() {
        // Unlock outcomes reported by the kit arrive here, after the request is sent from the
        // confirm dialog.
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
        // 10 s in total with 1 s ticks; onTick does nothing, and onFinish ends the lockout.
        mCountDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing()) {
                    return;
                }
            }

            @Override
            public void onFinish() {
                // Re-enables the icon that setOpenDoorSuccess disabled.
                iv_lp_unlock.setEnabled(true);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_lp_screenshot || id == R.id.tv_lp_screenshot) {//点击截图
            onClickScreenshot();
        } else if (id == R.id.iv_lp_unlock || id == R.id.tv_lp_unlock) {//点击开锁
            onClickUnlock();
        } else if (id == R.id.ll_lp_btn_back) {//挂断电话
            // The back control ends monitoring and closes the screen.
            onClickHangUp();
        }
    }

    /**
     * 点击截图
     */
    private void onClickScreenshot() {
        // Captures the current remote-video frame, not the local preview.
        Bitmap img = video_lp_rendering.getBitmap();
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
            // The unlock request is sent only after confirmation. Errors while building or showing
            // the dialog are logged and the click is lost.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            builder.setTitle(R.string.lp_tipStr);
            builder.setMessage(R.string.tip_confirm_unlock);
            builder.setPositiveButton(R.string.lp_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 开锁
                    if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
                        // This is only a request; the result comes back through the open-door
                        // callback.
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
     * 退出监控
     */
    private void onClickHangUp() {
        // Unlike the intercom screen, leaving here reports nothing to the call listener.
        HDLLinphoneKit.getInstance().hangUp();
        finish();
    }

    /**
     * 开锁成功后的操作
     * */
    void setOpenDoorSuccess() {
        showToast(getString(R.string.lp_unlockSuccessfullyStr));
        // Blocks repeat unlocks until mCountDownTimer finishes 10 seconds later.
        iv_lp_unlock.setEnabled(false);
        startOpenDoorCountdown();
    }

    /**
     * 开始开门倒计时
     */
    void startOpenDoorCountdown() {
        mCountDownTimer.start();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private static void setViewVisible(View view) {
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
                // Released closes the screen only when no End came before it (a failed call).
                if (state == Call.State.End || (state == Call.State.Released && !isFinishing())) {
                    enableVideo = false;// 是否启用视频的标志位 还原
                    showToast(getString(R.string.lp_endMonitoringStr));
                    finish();
                }
                else if (state == Call.State.StreamsRunning) {// 在播放视频
                    // Only the HDL intercom type gets the video update, and only on the first
                    // StreamsRunning. Without the flag, the StreamsRunning that follows the update
                    // itself would trigger another update.
                    if(HDLLinphoneKit.getInstance().getIntercomeType().equals(HDLLinphoneKit.INTER_PHONE_TYPE_HDL) && !enableVideo) {
                        enableVideo(core, call);
                        enableVideo = true;
                    }
                }
            }
        };
        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            core.setNativeVideoWindowId(video_lp_rendering);
            core.setNativePreviewWindowId(video_lp_rendering2);
            core.addListener(mCoreListener);
            // Monitoring only watches and listens, so the microphone stays off.
            core.enableMic(false);
        }
    }

    /**
     * 启用视频
     * */
    void enableVideo(Core core,Call call) {
        // Starts from the call's current parameters, or builds fresh ones for this call when none
        // are available, so other negotiated settings carry over.
        CallParams params = call.getCurrentParams();
        if (params == null) {
            params = core.createCallParams(call);
        }
        params.enableVideo(true);
        // Low-bandwidth mode is turned off so the update asks for full-bandwidth media.
        params.enableLowBandwidth(false);
        params.setAudioBandwidthLimit(0); // 0 表示不限制音频带宽
        // Sends the changed parameters to the far side as a call update; the renegotiation brings
        // the call back to StreamsRunning.
        call.update(params);
    }

    void onDestroyLinphone() {
        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            // The listener and window ids are detached before the view references are dropped, so
            // the core keeps no TextureView from a destroyed screen.
            core.removeListener(mCoreListener);
            core.setNativeVideoWindowId(null);
            core.setNativePreviewWindowId(null);
        }
        video_lp_rendering = null;
        video_lp_rendering2 = null;
    }

    // ####################### linphone end ###################################

}
