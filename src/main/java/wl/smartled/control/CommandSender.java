/*
 * Turns each light action into one byte frame and writes that frame to each given address that
 * DeviceManager reports as connected. Every send method differs only in its command byte and
 * parameters, and all of them go through frame and then write. The three timer and status methods
 * take a single address and wrap it in a one-item list. Replies are not read here; setDataListener
 * passes a listener on to BleManager, which calls it for each notification.
 */
package wl.smartled.control;

import android.content.Context;
import android.graphics.Color;

import java.util.Collections;
import java.util.List;

import wl.smartled.chuangya.R;
import wl.smartled.device.BleManager;
import wl.smartled.device.DeviceManager;
import wl.smartled.listener.DataListener;

/**
 * Builds the light frames [0x7e, n + 3, command, n one-byte params, 0xef] and writes them to the
 * connected lights among the given addresses. The last argument, notify, tells the user once when
 * none of them is connected.
 */
public class CommandSender {
    /**
     * Created lazily by getInstance with a double check under the class lock.
     */
    private static CommandSender instance;

    private CommandSender() {
    }

    public static CommandSender getInstance() {
        if (null == instance) {
            synchronized (CommandSender.class) {
                if (null == instance) {
                    instance = new CommandSender();
                }
            }
        }
        return instance;
    }

    public void sendPower(Context context, List<String> addresses, boolean on, boolean notify) {
        // The power flag is sent as one byte: 1 for on, 0 for off.
        write(context, addresses, notify, frame(0x04, on ? 1 : 0));
    }

    public void send(Context context, List<String> addresses, int color, boolean notify) {
        // Only red, green and blue are sent, each 0 to 255; the color's alpha is dropped.
        write(context, addresses, notify, frame(0x05, Color.red(color), Color.green(color), Color.blue(color)));
    }

    public void sendMode(Context context, List<String> addresses, int mode, boolean notify) {
        write(context, addresses, notify, frame(0x06, mode));
    }

    public void sendSpeed(Context context, List<String> addresses, int speed, boolean notify) {
        write(context, addresses, notify, frame(0x07, speed));
    }

    public void sendBrightness(Context context, List<String> addresses, int brightness, boolean notify) {
        write(context, addresses, notify, frame(0x08, brightness));
    }

    /**
     * The pin order: the 1-based rows of red, green and blue.
     */
    public void sendColor(Context context, List<String> addresses, int first, int second, int third, boolean notify) {
        // For example, 1, 2, 3 puts red, green and blue on rows 1, 2 and 3.
        write(context, addresses, notify, frame(0x09, first, second, third));
    }

    public void sendLevel(Context context, List<String> addresses, int color, int level, boolean notify) {
        write(context, addresses, notify, frame(0x0A, Color.red(color), Color.green(color), Color.blue(color), level));
    }

    public void sendAmplitude(Context context, List<String> addresses, int color, int percent, boolean notify) {
        write(context, addresses, notify, frame(0x0B, Color.red(color), Color.green(color), Color.blue(color), percent));
    }

    public void setRecording(Context context, List<String> addresses, boolean recording, boolean notify) {
        write(context, addresses, notify, frame(0x0C, recording ? 1 : 0));
    }

    public void setEffect(Context context, List<String> addresses, int effect, boolean notify) {
        write(context, addresses, notify, frame(0x0D, effect));
    }

    public void setSensitivity(Context context, List<String> addresses, int sensitivity, boolean notify) {
        write(context, addresses, notify, frame(0x0E, sensitivity));
    }

    /**
     * Two parameter bytes: type, then brightness.
     */
    public void sendTimedCommand(Context context, List<String> addresses, int type, int brightness, boolean notify) {
        write(context, addresses, notify, frame(0x0F, type, brightness));
    }

    public void sendSave(Context context, List<String> addresses, boolean notify) {
        write(context, addresses, notify, frame(0x10));
    }

    public void sendReset(Context context, List<String> addresses, boolean notify) {
        write(context, addresses, notify, frame(0x11));
    }

    public void sendExtendedMode(Context context, List<String> addresses, int mode, boolean notify) {
        write(context, addresses, notify, frame(0x12, mode));
    }

    /**
     * Index 0 is the on timer, 1 the off timer; bit 7 of week enables it. Hour, minute and mode
     * 255 select the timer the next requestTimer reads on separate-timer lights.
     */
    public void sendTimer(Context context, String address, int hour, int minute, int mode, int week, int index, boolean notify) {
        // The parameter order is hour, minute, mode, week, index. For example, an enabled off
        // timer at 22:30 with week 0x80 | days uses index 1.
        write(context, Collections.singletonList(address), notify, frame(0x82, hour, minute, mode, week, index));
    }

    public void requestTimer(Context context, String address, boolean notify) {
        write(context, Collections.singletonList(address), notify, frame(0x84));
    }

    public void requestStatus(Context context, String address, boolean notify) {
        write(context, Collections.singletonList(address), notify, frame(0x83));
    }

    /**
     * Replies from any light reach this listener; null stops them.
     */
    public void setDataListener(DataListener listener) {
        BleManager.getInstance().setDataListener(listener);
    }

    /**
     * The length byte counts everything after itself. For example, frame(0x05, 255, 128, 0) gives
     * 7e 06 05 ff 80 00 ef. Each parameter keeps only its low 8 bits, so 300 becomes 44.
     */
    private static byte[] frame(int command, int... params) {
        byte[] frame = new byte[params.length + 4];
        frame[0] = 0x7e;
        frame[1] = (byte) (params.length + 3);
        frame[2] = (byte) command;
        for (int i = 0; i < params.length; i++) {
            frame[i + 3] = (byte) params[i];
        }
        frame[frame.length - 1] = (byte) 0xef;
        return frame;
    }

    /**
     * A null list behaves like an empty one. Addresses that are not connected are skipped with
     * nothing said, and the toast appears only when notify is set and no address at all got the
     * frame.
     */
    private void write(Context context, List<String> addresses, boolean notify, byte[] frame) {
        boolean sent = false;
        if (null != addresses) {
            for (String address : addresses) {
                if (DeviceManager.getInstance().isConnected(address)) {
                    BleManager.getInstance().write(address, frame);
                    sent = true;
                }
            }
        }
        if (notify && !sent) {
            ToastUtil.showToast(context, R.string.string_no_device_connected);
        }
    }
}
