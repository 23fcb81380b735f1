/*
 * Robolectric tests of HDLLinphoneKit against the core that HDLLinphoneService runs. They cover
 * binding and the iterate loop, login and proxy settings for each intercom type and transport,
 * logout, incoming and outgoing calls, answering, hang-up, audio routing, video windows and the
 * ringtone player. Each test builds on LinphoneTestBase, drives the far end through the core and
 * advances the main looper so that state changes and callbacks arrive.
 */
package com.vallavel.hdllinphonesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;

import com.vallavel.hdllinphonesdk.activity.HDLLinphoneIntercomActivity;
import com.vallavel.hdllinphonesdk.core.callback.PhoneCallback;
import com.vallavel.hdllinphonesdk.core.callback.RegistrationCallback;
import com.vallavel.hdllinphonesdk.core.service.HDLLinphoneService;

import org.junit.Test;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

import java.lang.reflect.Field;

public class HDLLinphoneKitTest extends LinphoneTestBase {

    @Test
    public void initLinphoneBindsServiceWhoseCoreKeepsIterating() throws Exception {
        kit.initLinphone(app);
        // No core exists until connect idles the main looper and the bind reaches the kit.
        assertNull(HDLLinphoneService.getCore());
        connect();
        assertNotNull(core);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, kit.getRingerMode());
        core.farEndCalls("sip:2001@127.0.0.1");
        // Only an iterate pass delivers the incoming call, so reading IncomingReceived shows that
        // the 20 ms loop is running.
        iterate();
        assertEquals(Call.State.IncomingReceived, kit.getCallState());
    }

    @Test
    public void registrationOkAttachesPhoneCallbackOnce() throws Exception {
        kit.initLinphone(app);
        kit.getCore();
        connect();
        login(HDLLinphoneKit.INTER_PHONE_TYPE_HDL, "UDP");
        assertEquals(RegistrationState.Ok, core.getDefaultProxyConfig().getState());
        // A second login with the same account adds a second proxy config. The one incoming call
        // must still be heard exactly once, which shows the phone callback is not attached twice.
        kit.setAccountAndLogin("1001", "secret", "127.0.0.1", HDLLinphoneKit.INTER_PHONE_TYPE_HDL);
        await(() -> core.getProxyConfigList().length == 2);
        iterate();
        core.farEndCalls("sip:2001@127.0.0.1");
        iterate();
        assertEquals("[incoming 2001]", heard.toString());
    }

    @Test
    public void proxyConfigFollowsTypeAndTransport() throws Exception {
        startAndLogin();
        // Each login here starts with no proxy configs, so the default config is the one just
        // created.
        kit.clearProxyConfig();
        login(HDLLinphoneKit.INTER_PHONE_TYPE_EZVIZ, "tcp");
        ProxyConfig standard = core.getDefaultProxyConfig();
        // For EZVIZ the given server becomes the domain, and the transport passed in, tcp, goes
        // into the server address.
        assertEquals("127.0.0.1", standard.getDomain());
        assertEquals("sip:127.0.0.1;transport=tcp", standard.getServerAddr());
        kit.clearProxyConfig();
        login(HDLLinphoneKit.INTER_PHONE_TYPE_FREEVIEW, "TCP");
        ProxyConfig freeView = core.getDefaultProxyConfig();
        // For FreeView the domain is yun rather than the given server, the port is 46000, and the
        // transport stays udp even though TCP was passed.
        assertEquals("yun", freeView.getDomain());
        assertTrue(freeView.getServerAddr().endsWith(":46000;transport=udp"));
        assertEquals(RegistrationState.Ok, freeView.getState());
    }

    @Test
    public void registrationWithoutAccountFailsAndAttachesNoPhoneCallback() throws Exception {
        start();
        // A one-element array lets the anonymous callback set a flag that the test can read.
        boolean[] failed = {false};
        kit.addCallback(new RegistrationCallback() {
            @Override
            public void registrationFailed() {
                failed[0] = true;
            }
        }, null);
        // A login with no account set is expected to fail through a posted callback, so the wait
        // idles the main looper on each poll.
        kit.login(HDLLinphoneKit.INTER_PHONE_TYPE_HDL);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return failed[0];
        });
        kit.setAccountAndLogin("1001", "secret", "127.0.0.1", HDLLinphoneKit.INTER_PHONE_TYPE_HDL);
        await(() -> core.getDefaultProxyConfig() != null);
        // With the auth info removed, the registration ends Failed, and a later incoming call must
        // not reach the listener.
        core.clearAllAuthInfo();
        iterate();
        assertEquals(RegistrationState.Failed, core.getDefaultProxyConfig().getState());
        core.farEndCalls("sip:2001@127.0.0.1");
        iterate();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void logoutClearsRegistrationAndClearProxyConfigForgetsAccounts() throws Exception {
        startAndLogin();
        ProxyConfig proxyConfig = core.getDefaultProxyConfig();
        // logout is expected to leave the old config Cleared, and clearProxyConfig is expected to
        // remove every config and the default.
        kit.logout();
        iterate();
        assertEquals(RegistrationState.Cleared, proxyConfig.getState());
        kit.clearProxyConfig();
        assertEquals(0, core.getProxyConfigList().length);
        assertNull(core.getDefaultProxyConfig());
    }

    @Test
    public void incomingCallTellsListenerAndOpensIntercomScreen() throws Exception {
        startAndLogin();
        // With auto-jump on, an incoming call reaches the listener and also starts the intercom
        // screen.
        kit.setAutoJumpCallView(true);
        core.farEndCalls("sip:2001@127.0.0.1");
        iterate();
        assertEquals("[incoming 2001]", heard.toString());
        assertEquals(HDLLinphoneIntercomActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(kit.isIncomingReceivedCallState());
    }

    @Test
    public void callToPlacesVideoCallToSpeakerAndIgnoresEmptyNumber() throws Exception {
        startAndLogin();
        // An empty number places no call, so the call count stays 0.
        kit.callTo("", true);
        assertEquals(0, core.getCallsNb());
        kit.callTo("2001", true);
        Call call = core.getCurrentCall();
        assertEquals("2001", call.getRemoteAddress().getUsername());
        assertEquals("127.0.0.1", call.getRemoteAddress().getDomain());
        // Passing true enables video, and the audio output goes to the speaker.
        assertTrue(call.getCurrentParams().videoEnabled());
        assertEquals(AudioDevice.Type.Speaker, call.getOutputAudioDevice().getType());
        iterate();
        assertEquals(Call.State.OutgoingProgress, call.getState());
        core.stop();
        // With the core stopped, starting a call is expected to return null.
        assertNull(kit.startSingleCallingTo("2002", false));
    }

    @Test
    public void acceptedCallConnectsToSpeaker() throws Exception {
        startAndLogin();
        Call call = core.farEndCalls("sip:2001@127.0.0.1");
        iterate();
        kit.acceptCallWithVideo(false);
        CallParams params = call.getCurrentParams();
        assertFalse(params.videoEnabled());
        // Answering without video is expected to cap audio bandwidth at 40.
        assertEquals(40, params.getAudioBandwidthLimit());
        iterate();
        assertEquals(Call.State.StreamsRunning, call.getState());
        assertEquals(AudioDevice.Type.Speaker, call.getOutputAudioDevice().getType());
    }

    @Test
    public void hangUpEndsCallAndTellsPhoneCallbacks() throws Exception {
        startAndLogin();
        boolean[] ended = {false};
        // A null registration callback is passed so that only the phone callback is under test.
        kit.addCallback(null, new PhoneCallback() {
            @Override
            public void callEnd() {
                ended[0] = true;
            }
        });
        core.farEndCalls("sip:2001@127.0.0.1");
        iterate();
        kit.hangUp();
        iterate();
        assertTrue(ended[0]);
        assertEquals(0, core.getCallsNb());
        // The last stored state is Released, which the service records but does not forward.
        assertEquals(Call.State.Released, kit.getCallState());
    }

    @Test
    public void toggleMicroAndSpeakerRouteAudio() throws Exception {
        startAndLogin();
        Call call = core.farEndCalls("sip:2001@127.0.0.1");
        // toggleMicro(true) mutes the microphone; toggleSpeaker switches the output between
        // earpiece and speaker.
        kit.toggleMicro(true);
        assertFalse(core.micEnabled());
        kit.toggleSpeaker(false);
        assertEquals(AudioDevice.Type.Earpiece, call.getOutputAudioDevice().getType());
        kit.toggleSpeaker(true);
        assertEquals(AudioDevice.Type.Speaker, call.getOutputAudioDevice().getType());
    }

    @Test
    public void videoWindowsAreSetAndClearedOnDestroy() throws Exception {
        start();
        TextureView remote = new TextureView(app);
        TextureView preview = new TextureView(app);
        kit.setAndroidVideoWindow(remote, preview);
        assertSame(remote, core.getNativeVideoWindowId());
        assertSame(preview, core.getNativePreviewWindowId());
        // onDestroy is expected to detach both windows from the core.
        kit.onDestroy();
        assertNull(core.getNativeVideoWindowId());
        assertNull(core.getNativePreviewWindowId());
    }

    @Test
    public void ringtonePlaysStopsAndReleases() throws Exception {
        start();
        // As on a device, a player used in a wrong state goes to its error state and stays silent.
        Field player = HDLLinphoneKit.class.getDeclaredField("mediaPlayer");
        // The kit's private player is reached through reflection so that its shadow can be
        // switched to emulate wrong-state behaviour.
        player.setAccessible(true);
        shadowOf((MediaPlayer) player.get(kit)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        kit.setMediaPlayerLooping(true);
        kit.playRingtone();
        assertTrue(kit.getMediaPlayerPlayingStatus());
        kit.stopRingtone();
        assertFalse(kit.getMediaPlayerPlayingStatus());
        kit.playRingtone();
        assertTrue(kit.getMediaPlayerPlayingStatus());
        // After release the player reports not playing, and the calls that follow must not throw.
        kit.releaseRingtone();
        assertFalse(kit.getMediaPlayerPlayingStatus());
        kit.initLinphone(app);
        kit.setMediaPlayerLooping(false);
    }
}
