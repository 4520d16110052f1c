/*
 * Runs the same behaviour tests against each of the two activity classes, launching each under
 * Robolectric with a chosen wired-headset state and then driving it with headset broadcasts, key
 * events and reflective calls to its public methods. Each test must call launch first, because
 * launch fills the controller, activity and audio fields that the helpers and assertions share.
 * Results are checked two ways: through the messages sent to Unity, which the UnityPlayer stub
 * writes to the log under the tag "Unity", and through the state of the activity's AudioManager.
 */
package jp.co.melvinor.android.inhex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.cyroRia.FPTsukuren1411.AndroidInterface1411;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What both activities do, checked against each; Unity's messages are read from the log. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AndroidInterfaceTest {

    /**
     * Each row becomes one run of every test, named after the class it passes to the constructor.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[][] {
            {AndroidInterfaceCapTsukuren1411.class}, {AndroidInterface1411.class}});
    }

    private final Class<? extends Activity> type;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioManager audio;

    public AndroidInterfaceTest(Class<? extends Activity> type) {
        this.type = type;
    }

    /**
     * The headset state is set before buildActivity, so the activity already sees it when it is
     * created and resumed.
     */
    private void launch(boolean headsetOn) {
        AudioManager app = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        app.setWiredHeadsetOn(headsetOn);
        // The window-focus test shows that messages go out only while the window has focus, so
        // launch grants focus as well as running setup.
        controller = Robolectric.buildActivity(type).setup().windowFocusChanged(true);
        activity = controller.get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /** A headset broadcast after the 50 ms in which the code drops a repeat. */
    private void plug() throws InterruptedException {
        Thread.sleep(60);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        // Delivers the queued broadcast on the main looper; without this the receiver would not
        // have run before the assertion.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds an all-String signature from the argument count, so call("setAudioFocus") finds the
     * no-argument method and the five-String GeneratePop is found by passing five strings.
     */
    private void call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        type.getMethod(name, types).invoke(activity, (Object[]) args);
        shadowOf(getMainLooper()).idle();
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Returns the logged strings in the order they were sent, so assertions check both order and
     * count.
     */
    private static List<String> messages() {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            result.add(item.msg);
        }
        return result;
    }

    /**
     * Matches the stub's gameObject + "." + method + "(" + message + ")" format, so
     * sent("SetResult(0)") yields "SoundEnvInterface.SetResult(0)" and "OnHeadPhonePluggedIn()"
     * stands for an empty message.
     */
    private static List<String> sent(String... methods) {
        List<String> result = new ArrayList<>();
        for (String method : methods) {
            result.add("SoundEnvInterface." + method);
        }
        return result;
    }

    // Launch

    @Test
    public void launchWithoutHeadsetMakesFirstBroadcastAPlugIn() throws Exception {
        // The intent has no state extra, so the message follows the activity's toggled flag: it
        // starts unplugged, and the broadcast flips it to plugged in.
        launch(false);
        plug();
        assertEquals(sent("OnHeadPhonePluggedIn()"), messages());
    }

    @Test
    public void stickyStateDeliveredAfterLaunchLeavesTheFlag() throws Exception {
        launch(true);
        // This wait keeps the sticky delivery outside the 50 ms window; otherwise it would be
        // dropped and the test would pass whatever the sticky handling did.
        Thread.sleep(60);
        // Android hands a new receiver the sticky headset state after onCreate and onResume.
        Intent sticky = new Intent(Intent.ACTION_HEADSET_PLUG);
        BroadcastReceiver receiver = ReflectionHelpers.getField(activity, "mReceiver");
        // A pending result made by createSticky marks the delivery as the initial sticky
        // broadcast, which the receiver is expected to ignore.
        receiver.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class,
            "createSticky", ClassParameter.from(Intent.class, sticky)));
        receiver.onReceive(activity, sticky);
        plug();
        // The flag starts on; had the sticky delivery flipped it, the later broadcast would have
        // sent PluggedIn instead.
        assertEquals(sent("OnHeadPhonePluggedOut()"), messages());
    }

    @Test
    public void destroyedActivityNoLongerReceives() throws Exception {
        launch(true);
        controller.pause().stop().destroy();
        launch(true);
        plug();
        // Exactly one message is expected; a receiver left registered by the destroyed activity
        // would add a second one.
        assertEquals(sent("OnHeadPhonePluggedOut()"), messages());
    }

    // Headset plugged or pulled

    @Test
    public void broadcastsToggleBetweenPluggedOutAndIn() throws Exception {
        launch(true);
        plug();
        plug();
        assertEquals(sent("OnHeadPhonePluggedOut()", "OnHeadPhonePluggedIn()"), messages());
    }

    @Test
    public void broadcastWithoutFocusFlipsTheFlagSilently() throws Exception {
        launch(true);
        // The broadcast flips the flag from on to off without a message, and the PluggedIn after
        // focus returns proves that this silent flip took place.
        controller.windowFocusChanged(false);
        plug();
        assertEquals(sent(), messages());
        controller.windowFocusChanged(true);
        plug();
        assertEquals(sent("OnHeadPhonePluggedIn()"), messages());
    }

    @Test
    public void broadcastWithin50msOfThePreviousIsDropped() throws Exception {
        launch(true);
        plug();
        // This broadcast has no sleep before it, so it falls inside the 50 ms window and only the
        // first message remains.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(getMainLooper()).idle();
        assertEquals(sent("OnHeadPhonePluggedOut()"), messages());
    }

    // Resume

    @Test
    public void resumeRereadsTheHeadset() throws Exception {
        launch(false);
        audio.setWiredHeadsetOn(true);
        // Without a re-read on resume the flag would still be off, and the broadcast would send
        // PluggedIn.
        controller.pause().resume();
        plug();
        assertEquals(sent("OnHeadPhonePluggedOut()"), messages());
    }

    // Audio focus

    @Test
    public void audioFocusIsRequestedForMusicAndGivenBack() throws Exception {
        launch(true);
        call("setAudioFocus");
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // This sets a non-null last-abandoned listener, so a null afterwards can come only from
        // restoreAudioFocus abandoning with a null listener.
        audio.abandonAudioFocus(focusChange -> { });
        call("restoreAudioFocus");
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    // SetMuteOFF

    @Test
    public void setMuteOffUnmutesMusic() throws Exception {
        launch(true);
        // The stream is muted first, so the assertion shows that SetMuteOFF lifted the mute.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        call("SetMuteOFF");
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    // Volume keys

    @Test
    public void volumeKeyWritesMusicVolumePlusOneToAlarm() throws Exception {
        launch(true);
        // Music at 4 should put the alarm stream at 4 + 1 = 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(sent("OnVolumeButtonPressed()"), messages());
    }

    @Test
    public void musicAtItsMaximumWritesTheMaximum() throws Exception {
        launch(true);
        // Room above music's maximum on the alarm stream, so that a value past the cap would show.
        Map<Integer, ?> streams = ReflectionHelpers.getField(shadowOf(audio), "streamStatus");
        // The test raises the alarm maximum by reaching into the shadow's private per-stream
        // state, since AudioManager has no setter for it.
        ReflectionHelpers.callInstanceMethod(streams.get(AudioManager.STREAM_ALARM), "setMaxVolume",
            ClassParameter.from(int.class, 30));
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // With music at its maximum, max + 1 would fit on the alarm stream, so reading back max
        // shows the value is capped; the down key is expected to trigger the same write.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void otherKeySendsNothing() throws Exception {
        launch(true);
        int alarm = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        // Music is moved to 2 so that any write to the alarm stream after the key would show as a
        // change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        key(KeyEvent.KEYCODE_A);
        assertEquals(alarm, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(sent(), messages());
    }

    // GeneratePop

    @Test
    public void popButtonsSendTheirResultCodes() throws Exception {
        launch(true);
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        // Each pass opens a new dialog, because the click in the previous pass closed the last
        // one.
        for (int button : buttons) {
            call("GeneratePop", "Title", "Message", "Yes", "No", "Next");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            assertEquals("Next", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // The codes follow the order of the clicks: positive sends 0, neutral 1 and negative 2.
        assertEquals(sent("SetResult(0)", "SetResult(1)", "SetResult(2)"), messages());
    }

    @Test
    public void popCannotBeCancelled() throws Exception {
        launch(true);
        call("GeneratePop", "Title", "Message", "Yes", "No", "Next");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is expected to stay shown after back, and a touch outside must not cancel it
        // either.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }
}
