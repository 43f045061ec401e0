package wl.smartled.control;

import java.util.List;

import wl.smartled.beans.DeviceBean;

public class DeviceUtil {

    /**
     * The index of the first device with this address, or -1.
     */
    public static int indexOfAddress(List<DeviceBean> devices, String address) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }
}
