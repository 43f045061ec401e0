/*
 * Runs a stub light through the Bluetooth path: scan, discovery into the Nearby group, connect,
 * commands, and replies read through a DataListener. A discovered light lands in group 0 with
 * STATE_DISCOVERED. Connecting puts it first in group 1, and the connected addresses of group 1
 * are then the targets for commands. The second test shows that a light that drops out stays
 * listed as disconnected and receives no more frames.
 */
package wl.smartled.device;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.beans.DeviceBean;
import wl.smartled.control.CommandSender;
import wl.smartled.control.DeviceUtil;
import wl.smartled.listener.DataListener;
import wl.smartled.stub.StubLight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @Test
    public void scanConnectSendAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceManager manager = DeviceManager.getInstance();
        StubLight light = new StubLight("MELK-A1", "12:34:56:78:9A:BC", 2);

        BleManager.getInstance().startScan();
        light.advertise();
        // Advertising is delivered through the main looper, so the scan result appears only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        List<DeviceBean> nearby = manager.getGroups().get(0).getDevices();
        DeviceBean found = nearby.get(DeviceUtil.indexOfAddress(nearby, light.address));
        assertEquals(DeviceBean.STATE_DISCOVERED, found.getState());
        // The name "MELK-A1" gives this light the separate timers device type.
        assertEquals(DeviceBean.TYPE_SEPARATE_TIMERS, found.getDeviceType());

        BleManager.getInstance().connect(found);
        shadowOf(Looper.getMainLooper()).idle();
        // A newly connected light is listed first in group 1.
        assertEquals(light.address, manager.getGroups().get(1).getDevices().get(0).getAddress());
        assertTrue(manager.isConnected(light.address));

        CommandSender.getInstance().send(context, manager.getConnectedAddresses(1), Color.rgb(10, 200, 30), true);
        assertEquals(10, light.red);
        assertEquals(200, light.green);
        assertEquals(30, light.blue);

        final List<byte[]> replies = new ArrayList<>();
        // The listener has to be in place before the request, because replies arrive while the
        // looper idles below.
        CommandSender.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(String address, byte[] data) {
                replies.add(data);
            }
        });
        // 0x80 | 0x15 is 0x95, the byte that comes back in the reply.
        CommandSender.getInstance().sendTimer(context, light.address, 7, 30, 0, 0x80 | 0x15, 1, true);
        CommandSender.getInstance().sendTimer(context, light.address, 255, 255, 255, 0, 1, false);
        CommandSender.getInstance().requestTimer(context, light.address, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the listener stops it from collecting frames after this point.
        CommandSender.getInstance().setDataListener(null);
        assertEquals(1, replies.size());
        // Exactly one reply arrives: 0x7e, length 0x08, 0x82 in the command place, then the first
        // timer's 7, 30, 0, 1 and 0x95, and 0xef.
        assertArrayEquals(new byte[]{0x7e, 0x08, (byte) 0x82, 7, 30, 0, 1, (byte) 0x95, (byte) 0xef}, replies.get(0));
    }

    @Test
    public void aLightThatGoesAwayIsDisconnected() {
        DeviceManager manager = DeviceManager.getInstance();
        StubLight light = Lights.connected("MELK-A1", "12:34:56:78:9A:BC", 1);
        assertTrue(manager.isConnected(light.address));

        light.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isConnected(light.address));
        // The light stays listed in group 1, now in STATE_DISCONNECTED.
        assertEquals(DeviceBean.STATE_DISCONNECTED, manager.getGroups().get(1).getDevices().get(0).getState());

        int frames = light.frames.size();
        CommandSender.getInstance().sendMode(RuntimeEnvironment.getApplication(), Collections.singletonList(light.address), 3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // No frame is written after the disconnect, and the stub's mode stays at its starting 0.
        assertEquals(frames, light.frames.size());
        assertEquals(0, light.mode);
    }
}
