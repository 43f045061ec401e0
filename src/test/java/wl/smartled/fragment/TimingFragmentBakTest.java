/*
 * Tests the timer page opened by id_btn_page_timer against a StubLight. light(version) presets
 * both timers, opens the page and runs the main looper five seconds so the page's requests and the
 * light's notify replies complete. Version 1 answers with one 0x85 frame holding both timers, and
 * version 2 and up with one 0x82 frame for the selected timer. Each test then changes a control
 * and reads the result from the light's timer arrays.
 */
package wl.smartled.fragment;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.activity.MainActivity;
import wl.smartled.chuangya.R;
import wl.smartled.stub.StubHost;
import wl.smartled.stub.StubLight;
import wl.smartled.views.SwitchButton;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimingFragmentBakTest {
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        Singletons.reset();
        controller = StubHost.launch(RuntimeEnvironment.getApplication());
        activity = controller.get();
    }

    /** Closes the launcher, so that no page of it hears the microphone service in later tests. */
    @After
    public void tearDown() {
        // closedLauncherPollsNoMore destroys the activity itself, so it is torn down here only
        // while still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void closedLauncherPollsNoMore() {
        activity.findViewById(R.id.id_btn_page_timer).performClick();
        controller.pause().stop().destroy();
        // The light connects only after the activity is destroyed; five seconds later no frame has
        // been written, so the closed page sends no requests.
        StubLight light = Lights.connected("MELK-OA10", "12:34:56:78:9A:01", 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, light.frames.size());
    }

    /** A connected light whose on timer is 07:30, enabled, Mon Wed Fri; off 22:05, disabled, Mon Tue. */
    private StubLight light(int version) {
        StubLight light = Lights.connected("MELK-OA10", "12:34:56:78:9A:01", version);
        light.timerHour[StubLight.ON] = 7;
        light.timerMinute[StubLight.ON] = 30;
        // 0x15 is bits 0, 2 and 4 (1 + 4 + 16), the Mon Wed Fri of the comment, and 0x80 is the
        // enable bit.
        light.timerWeek[StubLight.ON] = 0x80 | 0x15;
        light.timerHour[StubLight.OFF] = 22;
        light.timerMinute[StubLight.OFF] = 5;
        // 0x03 is bits 0 and 1, Mon Tue, with bit 7 clear, so this timer is off.
        light.timerWeek[StubLight.OFF] = 0x03;
        activity.findViewById(R.id.id_btn_page_timer).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("07:30", text(R.id.id_tv_timing_alarm_on_time));
        assertEquals("22:05", text(R.id.id_tv_timing_alarm_off_time));
        // Status 1 and 0 follow the enable bit of each week byte.
        assertEquals(1, ((SwitchButton) activity.findViewById(R.id.id_sb_alarm_on)).getCurrentStatus());
        assertEquals(0, ((SwitchButton) activity.findViewById(R.id.id_sb_alarm_off)).getCurrentStatus());
        return light;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void separateTimersReadBackAndTheOffSwitch() {
        StubLight light = light(2);
        long now = SystemClock.uptimeMillis();
        // A single down event flips the switch; the light then holds 0x83, the same days with bit
        // 7 set, and the hour stays 22.
        activity.findViewById(R.id.id_sb_alarm_off)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(0x80 | 0x03, light.timerWeek[StubLight.OFF]);
        assertEquals(22, light.timerHour[StubLight.OFF]);
    }

    @Test
    public void sharedTimersReadBackAndTheDays() {
        StubLight light = light(1);
        ViewGroup days = activity.findViewById(R.id.id_ws_alarm_on);
        // Child 2 is selected because bit 2 of 0x15 is set; clicking child 1 adds bit 1, so 0x15 |
        // 0x02 gives 0x17, and the minute 30 is written back unchanged.
        assertTrue(days.getChildAt(2).isSelected());
        days.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0x80 | 0x17, light.timerWeek[StubLight.ON]);
        assertEquals(30, light.timerMinute[StubLight.ON]);
    }
}
