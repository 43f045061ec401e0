package wl.smartled.service;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.control.YyyServiceConnector;
import wl.smartled.stub.StubHost;
import wl.smartled.stub.StubLight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YyyServiceTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @Test
    public void aShakeGivesEveryLightAColour() {
        Application app = RuntimeEnvironment.getApplication();
        StubHost.start(app);
        StubLight first = Lights.connected("MELK-OA10", "00:00:00:00:00:01", 1);
        StubLight second = Lights.connected("MELK_OC20", "00:00:00:00:00:02", 2);
        YyyServiceConnector.getInstance().bindService();
        shadowOf(Looper.getMainLooper()).idle();

        StubHost.accelerate(app, 25, 0, 9.8f);
        shadowOf(Looper.getMainLooper()).idle();
        for (StubLight light : new StubLight[]{first, second}) {
            assertEquals(1, light.frames.size());
            assertEquals(0x05, light.frames.get(0)[2]);
        }

        StubHost.accelerate(app, 0, 0, 9.8f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.frames.size());
        assertEquals(1, second.frames.size());
    }
}
