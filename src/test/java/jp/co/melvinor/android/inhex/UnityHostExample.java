package jp.co.melvinor.android.inhex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import jp.co.cyroRia.FPTsukuren1411.AndroidInterface1411;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the hosts' part for each activity, in a Robolectric run of its own, and prints
 * what reached SoundEnvInterface. Android launches the activity and sends the device's events;
 * Unity's scripts call its public methods by name. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * This is the same activity list as AndroidInterfaceTest.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[][] {
            {AndroidInterfaceCapTsukuren1411.class}, {AndroidInterface1411.class}});
    }

    private final Class<? extends Activity> type;

    public UnityHostExample(Class<? extends Activity> type) {
        this.type = type;
    }

    @Test
    public void run() throws Exception {
        // Android: created, resumed, window focused.
        Activity activity = Robolectric.buildActivity(type).setup().windowFocusChanged(true).get();

        // The device. A broadcast within 50 ms of the activity's creation is dropped.
        Thread.sleep(60);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        // Idling lets the receiver log before the key event is dispatched.
        shadowOf(getMainLooper()).idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

        // The game's scripts.
        type.getMethod("setAudioFocus").invoke(activity);
        type.getMethod("SetMuteOFF").invoke(activity);
        type.getMethod("GeneratePop", String.class, String.class, String.class, String.class, String.class)
            .invoke(activity, "Sound", "Continue with sound?", "Yes", "No", "Later");

        // The player answers the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, so its SetResult is logged before printing.
        shadowOf(getMainLooper()).idle();

        type.getMethod("restoreAudioFocus").invoke(activity);

        System.out.println(type.getSimpleName() + ":");
        // Messages print in the order they were logged; the positive button shows up as
        // "SoundEnvInterface.SetResult(0)".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg);
        }
    }
}
