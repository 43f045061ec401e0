/*
 * Runs the Bluetooth side of the lights. A legacy LE scan keeps devices named MELK- or MELK_ and
 * adds new ones to group 0's list. connect starts a GATT connection whose callbacks discover
 * services, switch on notifications through the CCC descriptor and then mark the light connected.
 * Each callback that changes shared state posts its work to the main-thread handler, so gatts,
 * DeviceManager and the change listener are touched only there. write uses the stored gatt to send
 * a frame, and incoming notifications go straight to the DataListener on the Bluetooth callback
 * thread.
 */
package wl.smartled.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import wl.smartled.SmartLedApplication;
import wl.smartled.beans.DeviceBean;
import wl.smartled.beans.DeviceInfo;
import wl.smartled.control.DeviceUtil;
import wl.smartled.listener.DataListener;

/**
 * Finds the lights nearby, connects to them over GATT, writes frames to them and hands their
 * notifications to the DataListener. DeviceManager's lists change only on the main thread.
 */
public class BleManager {
    /**
     * The lights' service, with the characteristic for writing frames and the one for
     * notifications.
     */
    public static final UUID SERVICE_UUID   = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID     = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID    = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, which has to be written to turn
     * notifications on at the light.
     */
    public static final UUID CCC_UUID       = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;
    /**
     * Bound to the main looper, so every posted Runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The gatt of each connected light, by address. */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /** The bean of each light being connected, by address. */
    private final Map<String, DeviceBean> connecting = new HashMap<>();
    /**
     * Only one change listener is kept; setting a new one replaces the old.
     */
    private OnDevicesChangedListener listener;
    private DataListener dataListener;

    /**
     * Told on the main thread whenever a device list or a device state changes.
     */
    public interface OnDevicesChangedListener {
        void onDevicesChanged();
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Names are matched by their start; "MELK-" and "MELK_" both pass here, though
            // DeviceBean gives TYPE_MELK only to the underscore form.
            final String name = device.getName();
            if (null == name || !(name.startsWith("MELK-") || name.startsWith("MELK_"))) {
                return;
            }
            final DeviceInfo info = new DeviceInfo(name, device.getAddress(), scanRecord);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Group 0 is the list of nearby lights. A light already in it, matched by
                    // address, is neither added again nor reported a second time.
                    List<DeviceBean> nearby = DeviceManager.getInstance().getGroups().get(0).getDevices();
                    if (DeviceUtil.indexOfAddress(nearby, info.address) == -1) {
                        DeviceBean bean = new DeviceBean(info.address, name, DeviceBean.STATE_DISCOVERED);
                        // Advertised version 2 or above switches the bean to TYPE_SEPARATE_TIMERS,
                        // replacing the type picked from the name.
                        if (info.version >= 2) {
                            bean.setDeviceType(DeviceBean.TYPE_SEPARATE_TIMERS);
                        }
                        nearby.add(bean);
                        notifyDevicesChanged();
                    }
                }
            });
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered only after the link is up. The next step continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The gatt is closed on the callback thread. Removing it from gatts and updating
                // the state happen later, on the main thread.
                gatt.close();
                final String address = gatt.getDevice().getAddress();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gatts.remove(address);
                        DeviceManager.getInstance().updateDeviceState(address, DeviceBean.STATE_DISCONNECTED, false);
                        notifyDevicesChanged();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications need both the local flag and the descriptor write; onDescriptorWrite
            // is where the sequence ends.
            BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID);
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        /**
         * Notifications are on, so the light is ready: it goes to the top of the recent devices.
         */
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final String address = gatt.getDevice().getAddress();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // gatts gets an entry only here, so write can reach a light only after its
                    // notifications are on.
                    gatts.put(address, gatt);
                    // The bean stored by connect is taken out of connecting and handed to
                    // DeviceManager.
                    DeviceManager.getInstance().addDevice(connecting.remove(address), 1, true, true);
                    DeviceManager.getInstance().updateDeviceState(address, DeviceBean.STATE_CONNECTED, true);
                    notifyDevicesChanged();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The field is read once, so it cannot be swapped for null between the check and the
            // call. This runs on the Bluetooth thread, not the main thread.
            DataListener l = dataListener;
            if (null != l) {
                l.onDataReceived(gatt.getDevice().getAddress(), characteristic.getValue());
            }
        }
    };

    private BleManager() {
    }

    public static BleManager getInstance() {
        if (null == instance) {
            synchronized (BleManager.class) {
                if (null == instance) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    public void startScan() {
        // The same callback object is used to start and stop, so stopScan ends this scan.
        BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
    }

    public void stopScan() {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
    }

    public void connect(DeviceBean bean) {
        // The bean waits here until onDescriptorWrite moves it to DeviceManager. autoConnect is
        // false, so the connection is tried directly.
        connecting.put(bean.getAddress(), bean);
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bean.getAddress())
                .connectGatt(SmartLedApplication.getContext(), false, gattCallback);
    }

    /**
     * Writes one frame to the write characteristic of a connected light.
     */
    public void write(String address, byte[] frame) {
        // Only addresses in gatts have an entry, which means lights that have finished
        // onDescriptorWrite and have not disconnected since.
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
        // The write asks for no response from the light.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(frame);
        gatt.writeCharacteristic(characteristic);
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public void setOnDevicesChangedListener(OnDevicesChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Every caller runs on the main thread, so the listener is always called there.
     */
    private void notifyDevicesChanged() {
        if (null != listener) {
            listener.onDevicesChanged();
        }
    }
}
