/*
 * Shared setup that plays the host app. Before each test it clears the kit singleton, makes
 * bindService return the binder of a newly created HDLLinphoneService, and installs a listener
 * that records each event as text in heard. The helpers start the kit, wait for the bind and the
 * kit's background threads, log in, and advance the main looper, where the service's iterate loop
 * runs.
 */
package com.vallavel.hdllinphonesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.vallavel.hdllinphonesdk.callback.OnHDLLinphoneCallListener;
import com.vallavel.hdllinphonesdk.core.service.HDLLinphoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host app's part: binds the service, starts the kit and records what its listener hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class LinphoneTestBase {
    protected Application app;
    protected HDLLinphoneKit kit;
    protected ServiceController<HDLLinphoneService> service;
    protected Core core;
    protected final List<String> heard = new ArrayList<>();

    @Before
    public void hostApp() throws Exception {
        Field instance = HDLLinphoneKit.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The kit is a singleton, so its static instance is set to null through reflection; each
        // test then gets a fresh kit.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Every ringtone source is reported as 1000 ms long with a preparation delay of 0, so the
        // player can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(HDLLinphoneService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HDLLinphoneService.class), service.get().onBind(null));
        kit = HDLLinphoneKit.getInstance();
        kit.setOnHDLLinphoneCallListener(new OnHDLLinphoneCallListener() {
            public void onIncomingCall(String callUsername) { heard.add("incoming " + callUsername); }
            public void onAnswerAction() { heard.add("answer"); }
            public void onHangUpAction(int callTime) { heard.add("hangUp " + callTime); }
            public void onRejectCallAction() { heard.add("reject"); }
            public void onCallAllRejection() { heard.add("rejectAll"); }
            public void onMissedCallsAction() { heard.add("missed"); }
            public void onUnlockAction() { heard.add("unlock"); }
        });
    }

    @After
    public void stopService() {
        // Destroying the service stops the core and empties its static callback lists, so the next
        // test starts clean.
        service.destroy();
    }

    protected void start() throws InterruptedException {
        kit.initLinphone(app);
        connect();
    }

    /** The bind's onServiceConnected, and the kit's callback threads. */
    protected void connect() throws InterruptedException {
        // Idling delivers the pending bind, so the core exists when it is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        core = HDLLinphoneService.getCore();
        // Waits until no thread whose class name ends with ServiceWaitThread remains.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("ServiceWaitThread")));
    }

    /** Logs in and lets the core register the account. */
    protected void login(String type, String transport) throws InterruptedException {
        kit.setAccountAndLogin("1001", "secret", "127.0.0.1", type, transport);
        // The proxy config can appear after setAccountAndLogin returns, so the helper waits for it
        // before iterating.
        await(() -> core.getDefaultProxyConfig() != null);
        iterate();
    }

    protected void startAndLogin() throws InterruptedException {
        start();
        login(HDLLinphoneKit.INTER_PHONE_TYPE_HDL, "UDP");
    }

    /** Lets the service's 20 ms iterate run a few times. */
    protected static void iterate() {
        // 100 ms at 20 ms per pass gives about five iterate passes.
        idleFor(100);
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 250 tries, about five seconds, then fails if the condition
        // is still false.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
