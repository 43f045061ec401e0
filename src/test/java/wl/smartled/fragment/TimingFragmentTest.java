/*
 * Drives the timing page's four direction buttons, save, reset and mode dialog against a StubLight
 * and reads the results from its state: the 0x0F timed type and brightness, the save and reset
 * counters, and the mode. Presses go through ColorFragmentTest.touch, and tap sends a down and
 * then an up on the same point.
 */
package wl.smartled.fragment;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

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
import static wl.smartled.fragment.ColorFragmentTest.idle;
import static wl.smartled.fragment.ColorFragmentTest.touch;

@RunWith(RobolectricTestRunner.class)
public class TimingFragmentTest {
    private AppCompatActivity activity;
    private StubLight light;

    @Before
    public void setUp() {
        Singletons.reset();
        activity = StubHost.launch(RuntimeEnvironment.getApplication()).get();
        light = Lights.connected("MELK-OA10", "00:11:22:33:44:55", 1);
        activity.findViewById(R.id.id_btn_page_timing).performClick();
        idle();
    }

    @Test
    public void eachButtonSendsOnTap() {
        tap(R.id.id_iv_bottom);
        assertEquals("1,255", light.timedType + "," + light.timedBrightness);
        tap(R.id.id_iv_left);
        assertEquals("2,0", light.timedType + "," + light.timedBrightness);
        tap(R.id.id_iv_top);
        assertEquals("1,0", light.timedType + "," + light.timedBrightness);
        tap(R.id.id_iv_right);
        assertEquals("2,255", light.timedType + "," + light.timedBrightness);
        tap(R.id.id_iv_save);
        tap(R.id.id_iv_reset);
        tap(R.id.id_iv_reset);
        assertEquals("1,2", light.saves + "," + light.resets);
        // There are four 0x0F frames, one per direction tap; save and reset are counted through
        // their own commands (0x10, 0x11), and each of the two reset taps counts.
        assertEquals(4, Lights.framesOf(light, 0x0F));
    }

    @Test
    public void holdingTopRepeats() throws InterruptedException {
        View top = activity.findViewById(R.id.id_iv_top);
        touch(top, MotionEvent.ACTION_DOWN, 10, 10);
        // No idle runs during the 1100 ms wait, yet one frame has arrived, so the held press sends
        // during the wait itself.
        Thread.sleep(1100);
        assertEquals(1, Lights.framesOf(light, 0x0F));
        touch(top, MotionEvent.ACTION_UP, 10, 10);
        // The release after a repeat adds nothing.
        assertEquals(1, Lights.framesOf(light, 0x0F));
        // The hold still sends top's pair, 1,0.
        assertEquals("1,0", light.timedType + "," + light.timedBrightness);
    }

    @Test
    public void modeDialogSendsThePickedMode() throws InterruptedException {
        activity.findViewById(R.id.id_btn_timing_mode).performClick();
        idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mode")).getView();
        View picker = dialog.findViewById(R.id.id_pickerScrollView_timing_mode);
        // Row pitch derived from the picker height: at 1160 px, 1160 / 11.6 = 100, / 2.2 ≈ 45.5
        // and × 2.8 ≈ 127 px, so the drag moves about 95 px up from the centre.
        float row = picker.getHeight() / 11.6f / 2.2f * 2.8f;
        float y = picker.getHeight() / 2f;
        touch(picker, MotionEvent.ACTION_DOWN, 50, y);
        touch(picker, MotionEvent.ACTION_MOVE, 50, y - row * 0.75f);
        touch(picker, MotionEvent.ACTION_UP, 50, y - row * 0.75f);
        // The wheel settles on a timer thread, one step every 30 ms.
        for (int i = 0; i < 3; i++) {
            // Three 50 ms waits, 150 ms in all, cover five such steps.
            Thread.sleep(50);
            idle();
        }
        dialog.findViewById(R.id.id_tv_mode_set_ok).performClick();
        idle();
        // Dragging up from the centre and confirming with OK sends mode 1.
        assertEquals(1, light.mode);
    }

    private void tap(int id) {
        View button = activity.findViewById(id);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
    }
}
