package wl.smartled;

import java.lang.reflect.Field;

import wl.smartled.control.CommandSender;
import wl.smartled.control.ToastUtil;
import wl.smartled.control.YyyServiceConnector;
import wl.smartled.device.BleManager;
import wl.smartled.device.DeviceManager;
import wl.smartled.device.TimerSettings;
import wl.smartled.stub.StubHost;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application and database: this drops the app's singletons and ends the host's services so that
 * each test starts as a fresh process would.
 */
public class Singletons {
    public static void reset() {
        for (Class<?> type : new Class<?>[]{DeviceManager.class, BleManager.class, CommandSender.class,
                TimerSettings.class, YyyServiceConnector.class}) {
            clear(type, "instance");
        }
        clear(ToastUtil.class, "toast");
        StubHost.stop();
    }

    /**
     * Makes the next DeviceManager.getInstance() load the groups from the database again.
     */
    public static void reloadDeviceManager() {
        clear(DeviceManager.class, "instance");
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
