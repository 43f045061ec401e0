/*
 * Drives the pin sequence screen in Robolectric with one connected stub light in group 1. It taps
 * three rows, presses the send button and checks the order that reaches the light. It then times
 * the screen's closing on the main looper's clock, which moves only when the test idles it.
 */
package wl.smartled.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.chuangya.R;
import wl.smartled.device.DeviceManager;
import wl.smartled.stub.StubLight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinSequenceActivityTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @Test
    public void chosenRowsReachTheLightAndTheScreenCloses() {
        StubLight light = Lights.connected("MELK-OA10", "00:00:00:00:00:01", 1);
        // Selecting group 1, where the light was connected, gives the screen its target before the
        // activity is built.
        DeviceManager.getInstance().selectGroup(1);
        PinSequenceActivity activity = Robolectric.buildActivity(PinSequenceActivity.class).setup().get();

        activity.findViewById(R.id.id_iv_pin_r10).performClick();
        activity.findViewById(R.id.id_iv_pin_r01).performClick();
        activity.findViewById(R.id.id_iv_pin_r22).performClick();
        View send = activity.findViewById(R.id.id_iv_pin_sequence_send);
        long now = SystemClock.uptimeMillis();
        // The send button gets a down event and then an up event at one time and point, as a
        // finger press does, rather than a click call.
        send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // For taps on rows r10, r01 and r22 in that order, the light's pin order must read 2, 1,
        // 3.
        assertArrayEquals(new int[]{2, 1, 3}, light.pinOrder);

        // The close is posted with a delay that is not yet due after 500 ms and is due once 600 ms
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }
}
