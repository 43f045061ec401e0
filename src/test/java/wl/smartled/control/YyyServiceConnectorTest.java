/*
 * Launches the main activity through StubHost and connects two stub lights, one in group 1 and one
 * in group 2. It then feeds accelerometer readings to check that a shake sends a colour frame
 * (command byte 0x05) to each connected light. A reading of gravity alone sends nothing, and a
 * strong sideways reading sends one frame per light. Once the activity is destroyed, the same
 * reading sends nothing more.
 */
package wl.smartled.control;

import android.app.Application;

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
import wl.smartled.stub.StubHost;
import wl.smartled.stub.StubLight;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YyyServiceConnectorTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @Test
    public void aShakeGivesEveryLightAColourWhileTheLauncherIsOpen() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = StubHost.launch(app);
        StubLight first = Lights.connected("MELK-OA10", "12:34:56:78:9A:01", 1);
        StubLight second = Lights.connected("MELK-OC20", "12:34:56:78:9A:02", 2);

        // A reading of 9.8 on z alone is a phone lying still, so it must not count as a shake.
        StubHost.accelerate(app, 0, 0, 9.8f);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, Lights.framesOf(first, 0x05));

        StubHost.accelerate(app, 25, 0, 9.8f);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, Lights.framesOf(first, 0x05));
        // The second light is in another group, yet it gets a frame too.
        assertEquals(1, Lights.framesOf(second, 0x05));

        controller.pause().stop().destroy();
        // Two seconds of idling let any delayed work after destroy finish before the next reading.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        StubHost.accelerate(app, 25, 0, 9.8f);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, Lights.framesOf(first, 0x05));
    }
}
