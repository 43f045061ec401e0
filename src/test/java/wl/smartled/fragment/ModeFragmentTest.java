package wl.smartled.fragment;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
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
import static org.junit.Assert.assertTrue;
import static wl.smartled.fragment.ColorFragmentTest.idle;
import static wl.smartled.fragment.ColorFragmentTest.touch;

@RunWith(RobolectricTestRunner.class)
public class ModeFragmentTest {
    private AppCompatActivity activity;
    private StubLight light;

    @Before
    public void setUp() {
        Singletons.reset();
        activity = StubHost.launch(RuntimeEnvironment.getApplication()).get();
        light = Lights.connected("MELK-OA10", "00:11:22:33:44:55", 1);
        activity.findViewById(R.id.id_btn_page_modes).performClick();
        idle();
    }

    @Test
    public void tabPickSendsThatMode() throws InterruptedException {
        View picker = activity.findViewById(R.id.id_tab_viewpager_modes).findViewById(R.id.id_modes_group_pickerScrollView);
        // One row is 2.8 times the small text size (height / 11.6 / 2.2); dragging up
        // three quarters of a row brings the next mode to the middle.
        float row = picker.getHeight() / 11.6f / 2.2f * 2.8f;
        float y = picker.getHeight() / 2f;
        touch(picker, MotionEvent.ACTION_DOWN, 50, y);
        touch(picker, MotionEvent.ACTION_MOVE, 50, y - row * 0.75f);
        touch(picker, MotionEvent.ACTION_UP, 50, y - row * 0.75f);
        for (int i = 0; i < 10 && light.mode == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, light.mode);
    }

    @Test
    public void barsSendOnRelease() {
        SeekBar speed = activity.findViewById(R.id.id_sb_mode_change_speed);
        SeekBar brightness = activity.findViewById(R.id.id_sb_brightness_change);
        tap(speed, 0.3f);
        tap(brightness, 0.7f);
        assertTrue(speed.getProgress() > 0 && brightness.getProgress() > speed.getProgress());
        assertEquals(speed.getProgress(), light.speed);
        assertEquals(brightness.getProgress(), light.brightness);
    }

    /**
     * A tap at the given fraction of the bar's width, the way a finger sets it.
     */
    static void tap(SeekBar bar, float fraction) {
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * fraction, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * fraction, bar.getHeight() / 2f);
    }
}
