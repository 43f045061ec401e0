package wl.smartled.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of lights; id is its index in DeviceManager's groups.
 */
public class DeviceGroup {
    private String              name;
    private int                 id;
    private boolean             lightOn;
    private boolean             selected;
    private List<DeviceBean>    devices = new ArrayList<>();

    public DeviceGroup(String name, int id, boolean lightOn) {
        this.name       = name;
        this.id         = id;
        this.lightOn    = lightOn;
    }

    /**
     * Copies everything but the devices: the copy starts with an empty list.
     */
    public DeviceGroup(DeviceGroup copy) {
        name        = copy.name;
        id          = copy.id;
        lightOn     = copy.lightOn;
        selected    = copy.selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<DeviceBean> getDevices() {
        return devices;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Whether the group's lights are on, as the group picture shows.
     */
    public boolean isLightOn() {
        return lightOn;
    }

    public void setLightOn(boolean lightOn) {
        this.lightOn = lightOn;
    }
}
