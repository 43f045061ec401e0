package wl.smartled;

import android.os.Looper;

import wl.smartled.beans.DeviceBean;
import wl.smartled.control.DeviceUtil;
import wl.smartled.device.BleManager;
import wl.smartled.device.DeviceManager;
import wl.smartled.stub.StubLight;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Brings a stand-in light up the way a user does: a scan finds it and a tap connects to it.
 */
public class Lights {
    public static StubLight connected(String name, String address, int version) {
        StubLight light = new StubLight(name, address, version);
        BleManager.getInstance().startScan();
        light.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        List<DeviceBean> nearby = DeviceManager.getInstance().getGroups().get(0).getDevices();
        BleManager.getInstance().connect(nearby.get(DeviceUtil.indexOfAddress(nearby, address)));
        shadowOf(Looper.getMainLooper()).idle();
        return light;
    }

    /**
     * Counts the frames of one command that the light has had; other pages' frames reach it too.
     * The copy keeps a sender's own thread from changing the list while it is counted.
     */
    public static int framesOf(StubLight light, int command) {
        int count = 0;
        for (byte[] f : light.frames.toArray(new byte[0][])) {
            count += f[2] == command ? 1 : 0;
        }
        return count;
    }
}
