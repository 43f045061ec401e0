/*
 * Carries one light's address, name, connection state, selection and on flag, along with a type
 * code used to pick its features. The type is set from the name when the bean is built, and the
 * scanner may raise it to TYPE_SEPARATE_TIMERS later. The copy constructor gives an independent
 * bean with every field copied.
 */
package wl.smartled.beans;

import wl.smartled.control.DeviceTypeUtil;

/**
 * One light: its address, advertised name, connection state and what the panel shows of it.
 */
public class DeviceBean {
    /**
     * Connection states, set through setState and updateDeviceState as a light moves from found to
     * connected or disconnected.
     */
    public static final int STATE_IDLE          = 0;
    public static final int STATE_DISCOVERED    = 1;
    public static final int STATE_CONNECTED     = 2;
    public static final int STATE_READY         = 3;
    public static final int STATE_DISCONNECTED  = 4;

    /**
     * Type codes. The constructor only ever picks the first two. TYPE_SEPARATE_TIMERS comes from
     * setDeviceType.
     */
    public static final int TYPE_LIGHT              = 0;
    public static final int TYPE_MELK               = 1;
    public static final int TYPE_SEPARATE_TIMERS    = 2;

    private String  address;
    private String  name;
    private int     state;
    /**
     * Only written here, through setTime; the bean has no getter for it.
     */
    private long    time;
    private boolean confirmConnected;
    private boolean selected;
    private int     deviceType;
    /**
     * A new bean counts as on until setOn says otherwise.
     */
    private boolean on = true;

    /**
     * The type is TYPE_MELK for names starting "MELK_", else TYPE_LIGHT.
     */
    public DeviceBean(String address, String name, int state) {
        this.address    = address;
        this.name       = name;
        this.state      = state;
        // Only an underscore counts. "MELK_A1" gives TYPE_MELK, while "MELK-A1" and a null name
        // give TYPE_LIGHT.
        this.deviceType = (name != null && name.startsWith("MELK_")) ? TYPE_MELK : TYPE_LIGHT;
    }

    /**
     * Every field is copied, including time and selected, so changing the copy leaves the original
     * as it was.
     */
    public DeviceBean(DeviceBean copy) {
        address             = copy.address;
        name                = copy.name;
        state               = copy.state;
        time                = copy.time;
        confirmConnected    = copy.confirmConnected;
        selected            = copy.selected;
        deviceType          = copy.deviceType;
        on                  = copy.on;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isConfirmConnected() {
        return confirmConnected;
    }

    public void setConfirmConnected(boolean confirmConnected) {
        this.confirmConnected = confirmConnected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * The DeviceTypeUtil.DeviceType read from the name.
     */
    public int getDeviceFunctionType() {
        // Parsed from the name on each call, so setDeviceType has no effect on this value.
        return DeviceTypeUtil.parseDeviceType(name);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
