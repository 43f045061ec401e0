/*
 * A plain stand-in of one LED light for Robolectric, playing the device through Robolectric's
 * Bluetooth shadows: it advertises a scan record in DeviceInfo's format to the scans running on
 * the shadow adapter, accepts the app's GATT connection (service fff0, write fff3, notify fff4),
 * keeps the state that each frame the app writes sets, and answers timer and status requests from
 * that state with notifications. Nothing it answers is canned.
 */

package wl.smartled.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class StubLight {
    public static final UUID SERVICE_UUID   = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID     = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID    = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC_UUID       = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int ON = 0;
    public static final int OFF = 1;

    public final String name;
    public final String address;
    /** 2 or more: separate on/off timers, read one at a time. */
    public final int version;
    public final BluetoothDevice device;

    public boolean power = true;
    public int red, green, blue;
    public int mode, extendedMode, speed, brightness;
    public int level, amplitude;
    public boolean recording;
    public int effect, sensitivity;
    public int timedType, timedBrightness;
    public int saves, resets;
    /** The 1-based rows of the last pin order frame. */
    public int[] pinOrder = new int[3];
    /** Indexed ON / OFF. Bit 7 of the week enables the timer. */
    public final int[] timerHour = new int[2], timerMinute = new int[2], timerMode = new int[2], timerWeek = new int[2];
    /** The timer the next request reads on a separate-timer light. */
    public int selectedTimer;
    /** Every frame written to the light, in order; badFrames counts those it could not read. */
    public final List<byte[]> frames = new ArrayList<>();
    public int badFrames;
    /** True once the app has written ENABLE_NOTIFICATION_VALUE to the notify characteristic's CCC. */
    public boolean notifying;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public StubLight(String name, String address, int version) {
        this.name = name;
        this.address = address;
        this.version = version;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /**
     * Delivers one advertisement to every scan running on the default adapter.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, scanRecord());
        }
    }

    /**
     * [nameLen + 1, 0x09, name, 0x13, 0xFF, 0xE8, 0xBE, version, 0xA0, nickname(2), 0x7e, key(3),
     * data(6), description(2)], the 14 bytes from 0xA0 XORed with the version, zero-padded to the
     * 62 bytes of an advertisement plus scan response. Nickname, key, data and description are 0.
     */
    public byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[62];
        int i = 0;
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = 0x09;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;
        record[i++] = 0x13;
        record[i++] = (byte) 0xFF;
        record[i++] = (byte) 0xE8;
        record[i++] = (byte) 0xBE;
        record[i++] = (byte) version;
        record[i] = (byte) 0xA0;
        record[i + 3] = 0x7e;
        for (int j = i; j < i + 14; j++) {
            record[j] ^= (byte) version;
        }
        return record;
    }

    /**
     * The light goes away: the app sees the connection drop.
     */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /**
     * Offers the service to the app's new gatt, puts itself between the shadow and the app's
     * callback to see each write, and reports the connection from the main looper.
     */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder().setUuid(SERVICE_UUID)
                .setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY).build();
        BluetoothGattCharacteristic write = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(WRITE_UUID)
                .setProperties(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                .setPermissions(BluetoothGattCharacteristic.PERMISSION_WRITE).build();
        notifyCharacteristic = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(NOTIFY_UUID)
                .setProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY).build();
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        notifying = false;
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Forwarder());
        main.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(address);
            }
        });
    }

    /**
     * Passes every callback of the shadow gatt on to the app; the written frames and CCC values
     * are read on their way.
     */
    private class Forwarder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (WRITE_UUID.equals(c.getUuid())) {
                receive(c.getValue().clone());
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            appCallback.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCC_UUID.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            appCallback.onReadRemoteRssi(g, rssi, status);
        }
    }

    /**
     * Reads one frame [0x7e, n + 3, command, n params, 0xef] and applies it.
     */
    private void receive(byte[] f) {
        frames.add(f);
        if (f.length < 4 || f[0] != 0x7e || (f[1] & 0xff) != f.length - 1 || f[f.length - 1] != (byte) 0xef) {
            badFrames++;
            return;
        }
        int[] p = new int[f.length - 4];
        for (int i = 0; i < p.length; i++) {
            p[i] = f[i + 3] & 0xff;
        }
        switch (f[2] & 0xff) {
            case 0x04: power = p[0] == 1; break;
            case 0x05: red = p[0]; green = p[1]; blue = p[2]; break;
            case 0x06: mode = p[0]; break;
            case 0x07: speed = p[0]; break;
            case 0x08: brightness = p[0]; break;
            case 0x09: pinOrder = new int[]{p[0], p[1], p[2]}; break;
            case 0x0A: red = p[0]; green = p[1]; blue = p[2]; level = p[3]; break;
            case 0x0B: red = p[0]; green = p[1]; blue = p[2]; amplitude = p[3]; break;
            case 0x0C: recording = p[0] == 1; break;
            case 0x0D: effect = p[0]; break;
            case 0x0E: sensitivity = p[0]; break;
            case 0x0F: timedType = p[0]; timedBrightness = p[1]; break;
            case 0x10: saves++; break;
            case 0x11: resets++; break;
            case 0x12: extendedMode = p[0]; break;
            case 0x82:
                if (p[0] == 255 && p[1] == 255 && p[2] == 255) {
                    selectedTimer = p[4];
                } else {
                    timerHour[p[4]] = p[0];
                    timerMinute[p[4]] = p[1];
                    timerMode[p[4]] = p[2];
                    timerWeek[p[4]] = p[3];
                }
                break;
            case 0x84:
                if (version >= 2) {
                    reply(0x82, timerHour[selectedTimer], timerMinute[selectedTimer], timerMode[selectedTimer], selectedTimer, timerWeek[selectedTimer]);
                } else {
                    reply(0x85, timerHour[ON], timerMinute[ON], timerWeek[ON], timerHour[OFF], timerMinute[OFF], timerWeek[OFF]);
                }
                break;
            case 0x83: reply(0x83, power ? 1 : 0, mode, speed, brightness, 0xff, 1); break;
            default: badFrames++; break;
        }
    }

    /**
     * Sends [0x7e, length, command, params, 0xef] on the notify characteristic from the main
     * looper. The length byte is the one TimingFragment_bak checks: n + 3 for the timer replies,
     * 0x07 for the status reply.
     */
    private void reply(int command, int... params) {
        if (!notifying) {
            return;
        }
        final byte[] data = new byte[params.length + 4];
        data[0] = 0x7e;
        data[1] = (byte) (command == 0x83 ? 0x07 : params.length + 3);
        data[2] = (byte) command;
        for (int i = 0; i < params.length; i++) {
            data[i + 3] = (byte) params[i];
        }
        data[data.length - 1] = (byte) 0xef;
        main.post(new Runnable() {
            @Override
            public void run() {
                notifyCharacteristic.setValue(data);
                appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, data);
            }
        });
    }
}
