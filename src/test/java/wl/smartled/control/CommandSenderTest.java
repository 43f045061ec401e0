/*
 * Checks the byte frames that CommandSender writes to a connected stub light, and the state the
 * stub decodes from them. The first test compares two frames byte for byte, then reads back the
 * stub's fields after a run of other commands. The second test shows that with no connected target
 * nothing is written and the user sees a single toast.
 */
package wl.smartled.control;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.chuangya.R;
import wl.smartled.stub.StubLight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandSenderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CommandSender sender = CommandSender.getInstance();

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @Test
    public void framesCarryTheCommandAndItsParameters() {
        StubLight light = Lights.connected("MELK-OA10", "00:00:00:00:00:01", 1);
        List<String> to = Collections.singletonList(light.address);

        sender.sendLevel(context, to, Color.rgb(1, 2, 3), 40, true);
        // The frame is 0x7e, then a length equal to the frame size minus one (8 bytes gives 0x07),
        // then command 0x0A, red, green, blue, level 40, and 0xef last.
        assertArrayEquals(new byte[]{0x7e, 0x07, 0x0A, 1, 2, 3, 40, (byte) 0xef}, light.frames.get(0));
        sender.sendSave(context, to, true);
        // With no parameters the frame is four bytes long, so its length byte is 3.
        assertArrayEquals(new byte[]{0x7e, 0x03, 0x10, (byte) 0xef}, light.frames.get(1));

        sender.sendPower(context, to, false, true);
        sender.sendMode(context, to, 7, true);
        sender.sendExtendedMode(context, to, 2, true);
        sender.sendSpeed(context, to, 60, true);
        sender.sendBrightness(context, to, 255, true);
        // The three colour arguments land in the stub's pinOrder, the same field the pin sequence
        // screen fills.
        sender.sendColor(context, to, 2, 1, 3, true);
        sender.setRecording(context, to, true, true);
        sender.setEffect(context, to, 5, true);
        sender.setSensitivity(context, to, 33, true);
        sender.sendTimedCommand(context, to, 1, 255, true);
        assertFalse(light.power);
        assertEquals(7, light.mode);
        assertEquals(2, light.extendedMode);
        assertEquals(60, light.speed);
        assertEquals(255, light.brightness);
        assertArrayEquals(new int[]{2, 1, 3}, light.pinOrder);
        assertTrue(light.recording);
        assertEquals(5, light.effect);
        assertEquals(33, light.sensitivity);
        assertEquals(1, light.timedType);
        assertEquals(255, light.timedBrightness);
        // The stub decoded every frame, and no toast was shown, because every call above reached a
        // connected light.
        assertEquals(0, light.badFrames);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void nothingConnectedSendsNothingAndTellsTheUserOnce() {
        StubLight light = Lights.connected("MELK-OA10", "00:00:00:00:00:01", 1);
        light.disconnect();
        // Idling delivers the disconnect, so the manager no longer counts the light as connected.
        shadowOf(Looper.getMainLooper()).idle();

        // Neither address is connected: the first belongs to the disconnected light, and the
        // second was never seen.
        sender.send(context, Arrays.asList(light.address, "00:00:00:00:00:09"), Color.RED, true);
        assertEquals(0, light.frames.size());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.string_no_device_connected), ShadowToast.getTextOfLatestToast());

        // A null list with false as the last argument adds no second toast.
        sender.sendMode(context, null, 1, false);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
