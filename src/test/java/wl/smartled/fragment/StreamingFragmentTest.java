/*
 * Checks the streaming page against a StubLight: the microphone level reaching the light, the
 * pause button stopping and resuming the level frames, and the external-microphone controls
 * sending recording, effect and sensitivity. setUp clears the singletons, sets the microphone tone
 * before launching, connects a version-1 light and only then opens the streaming page, so every
 * test starts on that page.
 */
package wl.smartled.fragment;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.chuangya.R;
import wl.smartled.stub.StubHost;
import wl.smartled.stub.StubLight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wl.smartled.fragment.ColorFragmentTest.idle;
import static wl.smartled.fragment.ColorFragmentTest.touch;

@RunWith(RobolectricTestRunner.class)
public class StreamingFragmentTest {
    private AppCompatActivity activity;
    private StubLight light;

    @Before
    public void setUp() {
        Singletons.reset();
        // A square wave of 1000 is 60 dB, 63 % of the 20..83 range.
        StubHost.microphone((short) 1000);
        activity = StubHost.launch(RuntimeEnvironment.getApplication()).get();
        light = Lights.connected("MELK-OA10", "00:11:22:33:44:55", 1);
        activity.findViewById(R.id.id_btn_page_streaming).performClick();
        idle();
    }

    @Test
    public void phoneMicrophoneLevelReachesTheLight() throws InterruptedException {
        // Polls at most 20 times 50 ms, about one second, and stops as soon as any amplitude frame
        // has set a nonzero value, so a slow start does not fail the check.
        for (int i = 0; i < 20 && light.amplitude == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(63, light.amplitude);
    }

    @Test
    public void pauseButtonStopsAndResumesTheLevels() throws InterruptedException {
        // No click is needed to start the levels: frames already arrive once the page is open.
        assertTrue(amplitudeFramesAfterAWhile() > 0);
        activity.findViewById(R.id.id_iv_send_amplitude).performClick();
        idle();
        // The count is taken half a second after the click, so frames in flight before the pause
        // land first; an unchanged count over the next half second shows nothing is sent while
        // paused.
        int paused = amplitudeFramesAfterAWhile();
        assertEquals(paused, amplitudeFramesAfterAWhile());

        activity.findViewById(R.id.id_iv_send_amplitude).performClick();
        // The second click resumes, so the count must pass the paused one.
        assertTrue(amplitudeFramesAfterAWhile() > paused);
    }

    @Test
    public void externalMicrophoneSendsRecordingEffectAndSensitivity() {
        activity.findViewById(R.id.id_rb_external_mic).performClick();
        idle();
        assertTrue(light.recording);
        assertEquals(3, light.effect);

        // A touch that turns into a scroll is cancelled and chooses nothing; a tap chooses.
        RadioButton soft = activity.findViewById(R.id.id_rb_soft);
        touch(soft, MotionEvent.ACTION_DOWN, 5, 5);
        touch(soft, MotionEvent.ACTION_CANCEL, 5, 5);
        assertEquals(3, light.effect);
        assertFalse(soft.isChecked());
        touch(soft, MotionEvent.ACTION_DOWN, 5, 5);
        touch(soft, MotionEvent.ACTION_UP, 5, 5);
        // Only the completed tap sends the soft effect, 1, replacing the 3 set by choosing the
        // external microphone.
        assertEquals(1, light.effect);

        SeekBar sensitivity = activity.findViewById(R.id.id_sb_sensitive);
        ModeFragmentTest.tap(sensitivity, 0.5f);
        // Progress must be above 0, or the equality below would also hold if no sensitivity frame
        // had been sent, since light.sensitivity starts at 0.
        assertTrue(sensitivity.getProgress() > 0);
        assertEquals(sensitivity.getProgress(), light.sensitivity);
    }

    /**
     * Lets the microphone run for half a second, then counts the amplitude frames the light has.
     */
    private int amplitudeFramesAfterAWhile() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        // 0x0B is the command StubLight reads as colour plus amplitude.
        return Lights.framesOf(light, 0x0B);
    }
}
