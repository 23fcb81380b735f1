/*
 * Robolectric tests of the intercom, monitor and reverse-call screens, driven through the kit and
 * the core. Each test builds a screen whose intent carries a title and a SIP account, clicks its
 * views, and advances the main looper for timers and the 20 ms iterate loop. It then checks
 * toasts, vibration, enabled buttons, the core's calls and what the host listener heard.
 * recordCallStates adds a second core listener so that tests can count call states.
 */
package com.vallavel.hdllinphonesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.vallavel.hdllinphonesdk.activity.HDLLinphoneIntercomActivity;
import com.vallavel.hdllinphonesdk.activity.HDLLinphoneMonitorActivity;
import com.vallavel.hdllinphonesdk.activity.HDLLinphoneReverseCallActivity;

import org.junit.Test;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScreensTest extends LinphoneTestBase {

    private <T extends Activity> T open(Class<T> screen, String account) {
        Intent intent = new Intent(app, screen);
        intent.putExtra(HDLLinphoneKit.KEY_TITLE_NAME, "Front door");
        intent.putExtra(HDLLinphoneKit.KEY_SIP_ACCOUNT, account);
        // setup takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A door station calls; the kit opens the intercom screen, which the host starts. */
    private HDLLinphoneIntercomActivity ringingIntercom() {
        kit.setAutoJumpCallView(true);
        core.farEndCalls("sip:2001@127.0.0.1");
        iterate();
        // The title is added to the intent the kit started, and the screen is then built from that
        // intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        started.putExtra(HDLLinphoneKit.KEY_TITLE_NAME, "Front door");
        return Robolectric.buildActivity(HDLLinphoneIntercomActivity.class, started).setup().get();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static boolean vibrating(Activity screen) {
        return shadowOf((Vibrator) screen.getSystemService(Activity.VIBRATOR_SERVICE)).isVibrating();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_lp_title)).getText().toString();
    }

    private List<Call.State> recordCallStates() {
        List<Call.State> states = new ArrayList<>();
        // This listener records every call state in order, separately from the service's listener.
        core.addListener(new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                states.add(state);
            }
        });
        return states;
    }

    @Test
    public void unlockConfirmedTellsHostAndSuccessDisablesButtonForTenSeconds() throws Exception {
        startAndLogin();
        kit.callTo("2001", false);
        HDLLinphoneMonitorActivity monitor = open(HDLLinphoneMonitorActivity.class, null);
        click(monitor, R.id.tv_lp_unlock);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only confirming the dialog tells the host to unlock, so heard then holds just unlock.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        iterate();
        assertEquals("[unlock]", heard.toString());
        // The host reports the result through onOpenError or onOpenSuccess, and each one shows its
        // own toast.
        kit.onOpenError("busy");
        assertEquals("Unlock failed: busy", ShadowToast.getTextOfLatestToast());
        kit.onOpenSuccess();
        assertEquals("Unlocked successfully", ShadowToast.getTextOfLatestToast());
        View unlock = monitor.findViewById(R.id.iv_lp_unlock);
        assertFalse(unlock.isEnabled());
        // Success disables the unlock image for ten seconds: it is still disabled at 9 s and
        // enabled again at 10.1 s.
        idleFor(9_000);
        assertFalse(unlock.isEnabled());
        idleFor(1_100);
        assertTrue(unlock.isEnabled());
    }

    @Test
    public void intercomRingsAnswersAndClosesWhenCallEnds() throws Exception {
        startAndLogin();
        HDLLinphoneIntercomActivity intercom = ringingIntercom();
        assertEquals("Front door", title(intercom));
        assertTrue(vibrating(intercom));
        // Unlock stays disabled while the call is ringing and is enabled once the call is
        // answered.
        assertFalse(intercom.findViewById(R.id.iv_lp_unlock).isEnabled());
        click(intercom, R.id.tv_lp_answer);
        assertFalse(vibrating(intercom));
        assertEquals(View.VISIBLE, intercom.findViewById(R.id.timer_lp_calltime).getVisibility());
        assertTrue(intercom.findViewById(R.id.iv_lp_unlock).isEnabled());
        iterate();
        Call call = core.getCurrentCall();
        assertEquals(Call.State.StreamsRunning, call.getState());
        // When the far end hangs up, the screen shows a toast and finishes without any click.
        core.farEndHangsUp(call);
        iterate();
        assertEquals("The call has ended", ShadowToast.getTextOfLatestToast());
        assertTrue(intercom.isFinishing());
        assertEquals("[incoming 2001, answer]", heard.toString());
    }

    @Test
    public void intercomHangUpReportsSecondsWhenAnsweredElseRejection() throws Exception {
        startAndLogin();
        HDLLinphoneIntercomActivity answered = ringingIntercom();
        // The system's part: Robolectric leaves the window hidden, so the call timer would not tick.
        answered.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        click(answered, R.id.iv_lp_answer);
        // After 65.5 s the call timer should show about 01:05, and the expected hang-up report is
        // built from the value shown.
        idleFor(65_500);
        String shown = ((TextView) answered.findViewById(R.id.timer_lp_calltime)).getText().toString();
        assertTrue(shown.startsWith("01:"));
        click(answered, R.id.iv_lp_hangUp);
        assertTrue(answered.isFinishing());
        assertEquals(0, core.getCallsNb());
        HDLLinphoneIntercomActivity ringing = ringingIntercom();
        click(ringing, R.id.tv_lp_hangUp);
        assertTrue(ringing.isFinishing());
        // A shown value of 01:05 gives substring(3) = 05, so the expected report is hangUp 60 + 5
        // = 65. Hanging up the unanswered screen reports reject instead.
        assertEquals("[incoming 2001, answer, hangUp " + (60 + Integer.parseInt(shown.substring(3)))
                + ", incoming 2001, reject]", heard.toString());
    }

    @Test
    public void monitorTurnsMicOffEnablesVideoOnceForHdlAndBackHangsUp() throws Exception {
        startAndLogin();
        kit.callTo("2001", false);
        HDLLinphoneMonitorActivity monitor = open(HDLLinphoneMonitorActivity.class, null);
        assertEquals("Front door", title(monitor));
        // The monitor opens on an outgoing audio-only call and turns the microphone off.
        assertFalse(core.micEnabled());
        List<Call.State> states = recordCallStates();
        Call call = core.getCurrentCall();
        core.farEndAnswers(call);
        iterate();
        assertTrue(call.getCurrentParams().videoEnabled());
        // Exactly one Updating state shows that video is enabled once, after the far end answers,
        // for the HDL type.
        assertEquals(1, states.stream().filter(s -> s == Call.State.Updating).count());
        // Back ends the call and finishes the screen.
        click(monitor, R.id.ll_lp_btn_back);
        assertEquals(0, core.getCallsNb());
        assertTrue(monitor.isFinishing());
    }

    @Test
    public void monitorLeavesVideoOffForOtherTypes() throws Exception {
        start();
        // Same steps after an EZVIZ login, but the video stays off and no Updating state occurs.
        login(HDLLinphoneKit.INTER_PHONE_TYPE_EZVIZ, "UDP");
        kit.callTo("2001", false);
        open(HDLLinphoneMonitorActivity.class, null);
        List<Call.State> states = recordCallStates();
        Call call = core.getCurrentCall();
        core.farEndAnswers(call);
        iterate();
        assertFalse(call.getCurrentParams().videoEnabled());
        assertFalse(states.contains(Call.State.Updating));
    }

    @Test
    public void reverseCallAnswersByCallingAccountWithVideoAndHangsUpAll() throws Exception {
        startAndLogin();
        // The account extra is the number the screen calls when answered; the call is expected to
        // carry video.
        HDLLinphoneReverseCallActivity reverse = open(HDLLinphoneReverseCallActivity.class, "2001");
        assertEquals("Front door", title(reverse));
        assertTrue(vibrating(reverse));
        click(reverse, R.id.iv_lp_answer);
        assertFalse(vibrating(reverse));
        Call call = core.getCurrentCall();
        assertEquals("2001", call.getRemoteAddress().getUsername());
        assertTrue(call.getCurrentParams().videoEnabled());
        // Once the call is answered, the 30 s no-answer timeout no longer closes the screen, even
        // after 40 s.
        idleFor(40_000);
        assertFalse(reverse.isFinishing());
        // Hang up all ends every call, finishes the screen and reports rejectAll.
        click(reverse, R.id.tv_lp_hangUp_all);
        assertEquals(0, core.getCallsNb());
        assertTrue(reverse.isFinishing());
        assertEquals("[answer, rejectAll]", heard.toString());
    }

    @Test
    public void reverseCallTimesOutAsMissedAndRefusesEmptyAccount() throws Exception {
        startAndLogin();
        HDLLinphoneReverseCallActivity unanswered = open(HDLLinphoneReverseCallActivity.class, "2001");
        // Unanswered, the screen is still open at 29 s, finishes by 30.1 s and reports missed.
        idleFor(29_000);
        assertFalse(unanswered.isFinishing());
        idleFor(1_100);
        assertTrue(unanswered.isFinishing());
        assertEquals("[missed]", heard.toString());
        // With an empty account, answer shows a toast, places no call and adds nothing to heard.
        HDLLinphoneReverseCallActivity noAccount = open(HDLLinphoneReverseCallActivity.class, "");
        click(noAccount, R.id.iv_lp_answer);
        assertEquals("The device SIP account is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(0, core.getCallsNb());
        assertEquals("[missed]", heard.toString());
    }

    @Test
    public void screenshotSavesRemoteFrameToGalleryOrTellsFailure() throws Exception {
        startAndLogin();
        kit.callTo("2001", false);
        HDLLinphoneMonitorActivity monitor = open(HDLLinphoneMonitorActivity.class, null);
        click(monitor, R.id.iv_lp_screenshot);
        // The rendering view has no surface texture yet, so no frame can be taken and the save
        // fails with a toast.
        assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
        ((TextureView) monitor.findViewById(R.id.video_lp_rendering)).setSurfaceTexture(new SurfaceTexture(0));
        // With a surface attached, the text button saves exactly one file to Pictures, and its
        // path reaches the media scanner.
        click(monitor, R.id.tv_lp_screenshot);
        assertEquals("Saved to the album", ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void screensAskOnlyForPermissionsNotYetGranted() throws Exception {
        start();
        // With the microphone already granted, only camera and storage are requested, in that
        // order.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HDLLinphoneIntercomActivity intercom = open(HDLLinphoneIntercomActivity.class, null);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(intercom).getLastRequestedPermission().requestedPermissions);
    }
}
