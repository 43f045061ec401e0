/*
 * Keeps device groups in memory and mirrors them into a flat list of database records. Group
 * records sit at the front of records in reverse group order, with position -(id+1). Device
 * records follow group by group, with position (groupId << 16) | indexInGroup; only devices of
 * groups from index 1 are counted when offsets are located. Each add, remove and rename edits
 * groups and records together and writes changed records to the database, so the two lists must
 * stay aligned. Group 0 holds nearby devices and group 1 recent ones.
 */
package wl.smartled.device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wl.smartled.SmartLedApplication;
import wl.smartled.beans.DeviceBean;
import wl.smartled.beans.DeviceGroup;
import wl.smartled.beans.DeviceRecord;
import wl.smartled.chuangya.R;
import wl.smartled.control.BitmapUtil;

public class DeviceManager {
    private static DeviceManager instance;
    private List<DeviceGroup>           groups;
    private String                      connectedAddress;
    private List<DeviceRecord>          records;
    /**
     * List index of the selected group; it starts at the recent-devices group.
     */
    private int                         selectedGroup = 1;

    private DeviceManager(){
        load();
    }

    /**
     * Created lazily on the first call with double-checked locking; the constructor loads state
     * from the database.
     */
    public static DeviceManager getInstance(){
        if(null == instance){
            synchronized (DeviceManager.class){
                if(null == instance){
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Matches by group id, so the group's own record and every device record in that group get the
     * new name and are written back.
     */
    private void updateRecordName(int id, String name){
        for(DeviceRecord r : records){
            if(r.getGroupId() == id){
                r.setGroupName(name);
                SmartLedApplication.getDatabase().update(r);
            }
        }
    }

    /**
     * A device listed in several groups is selected in each of them.
     */
    private void markSelected(String address){
        for(DeviceGroup g : groups){
            for(DeviceBean b : g.getDevices()){
                if(b.getAddress().equals(address)){
                    b.setSelected(true);
                }else{
                    b.setSelected(false);
                }
            }
        }
    }

    private void load(){
        groups  = new ArrayList<>();
        records = SmartLedApplication.getDatabase().queryAll();
        try {
            if(null != records) {
                for(DeviceRecord r : records) {
                    // Group record: the id is -position - 1, so -1 gives group 0, -2 gives group 1
                    // and -3 gives group 2.
                    if(r.getPosition() < 0){
                        DeviceGroup group;

                        if(r.getPosition() == -1){
                            group = new DeviceGroup(SmartLedApplication.getContext().getString(R.string.string_nearby_devices), r.getPosition() * -1 - 1, false);
                        }else if(r.getPosition() == -2){
                            group = new DeviceGroup(SmartLedApplication.getContext().getString(R.string.string_recent_devices), r.getPosition() * -1 - 1, false);
                            group.setSelected(true);
                        }else{
                            group = new DeviceGroup(r.getGroupName(), r.getPosition() * -1 - 1, false);
                        }

                        // Inserting at the front relies on queryAll returning group records before
                        // device records, highest id first, so that each group ends at the list
                        // index equal to its id.
                        groups.add(0, group);
                    }else{
                        // Device record: the high 16 bits of position pick the group by list
                        // index.
                        groups.get(r.getPosition() >> 16 & 0xffff).getDevices().add(new DeviceBean(r.getAddress(), r.getName(), DeviceBean.STATE_DISCONNECTED));
                    }
                }
                // Only a null result or an exception leads to the default groups; a non-null list,
                // even an empty one, returns here.
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            // A failure while rebuilding, such as a device record naming a missing group, wipes
            // the stored records before the defaults are created.
            SmartLedApplication.getDatabase().clear();
            groups.clear();
        }

        createDefaultGroups();
    }

    private void createDefaultGroups(){
        records = new ArrayList<>();
        groups.add(new DeviceGroup(SmartLedApplication.getContext().getString(R.string.string_nearby_devices), 0, false));
        groups.add(new DeviceGroup(SmartLedApplication.getContext().getString(R.string.string_recent_devices), 1, false));
        groups.get(1).setSelected(true);
        DeviceRecord p1 = new DeviceRecord(null, null, 0, groups.get(0).getName(), -1);
        DeviceRecord p2 = new DeviceRecord(null, null, 1, groups.get(1).getName(), -2);
        // Group 1 is added first, then group 0, to keep group records in reverse order.
        records.add(p2);
        records.add(p1);
        p1.setId(SmartLedApplication.getDatabase().insert(p1));
        p2.setId(SmartLedApplication.getDatabase().insert(p2));
    }

    public int addGroup(String name){
        // The new id equals its list index. With two groups, the new group gets id 2 and a record
        // position of -3, placed at the front of records.
        DeviceGroup group = new DeviceGroup(name, groups.size(), false);
        groups.add(group);
        DeviceRecord record = new DeviceRecord(null, null, group.getId(), name, (group.getId() + 1) * -1);
        records.add(0, record);
        record.setId(SmartLedApplication.getDatabase().insert(record));
        return group.getId();
    }

    public void removeGroup(int index){
        // Removing the selected group falls back to group 1. Removing one before it lowers
        // selectedGroup by one so it follows the same group.
        if(index == selectedGroup){
            selectedGroup = 1;
            groups.get(selectedGroup).setSelected(true);
        }else if(index < selectedGroup){
            selectedGroup--;
            groups.get(index).setSelected(true);
        }

        //update permanent parent id first
        for(int j = 0; j < groups.size() - index - 1; j++) {
            // The first groups.size() - index - 1 records belong to later groups. Example:
            // removing group 2 of 4 turns group 3's record into id 2 with position -3.
            records.get(j).setGroupId(records.get(j).getGroupId() - 1);
            records.get(j).setPosition(records.get(j).getPosition() + 1);
            SmartLedApplication.getDatabase().update(records.get(j));
        }

        //remove the group record
        SmartLedApplication.getDatabase().delete(records.get(groups.size() - index - 1).getId());
        // The removed group's record is at groups.size() - index - 1 because group records are
        // stored in reverse.
        records.remove(groups.size() - index - 1);

        // groups still has its old size, so groups.size() - 1 counts the remaining group records.
        // Adding the sizes of groups 1 to index puts beginIndex just past the removed group's
        // devices.
        int beginIndex = groups.size() - 1;
        for(int j = 0; j <= index; j++){
            if(j != 0){
                beginIndex += groups.get(j).getDevices().size();
            }
        }

        // Example: with sizes 3, 2 and 1 for groups 1 to 3, removing group 2 gives beginIndex 3 +
        // 3 + 2 = 8 and endIndex 9.
        int endIndex = beginIndex;
        for(int j = index + 1; j < groups.size(); j++){
            endIndex += groups.get(j).getDevices().size();
        }

        for(int j = beginIndex; j < endIndex; j++){
            //update permanent position id
            records.get(j).setGroupId(records.get(j).getGroupId() - 1);
            // Rebuilds position from the new group id, keeping only the low 8 bits of the index
            // within the group.
            records.get(j).setPosition((records.get(j).getPosition() & 0xff) | (records.get(j).getGroupId() << 16));
            SmartLedApplication.getDatabase().update(records.get(j));
        }

        // Each delete uses the same index because the list shifts down; in the example, records 6
        // and 7 are removed.
        for(int j = 0; j < groups.get(index).getDevices().size(); j++) {
            //remove group children
            SmartLedApplication.getDatabase().delete(records.get(beginIndex - groups.get(index).getDevices().size()).getId());
            records.remove(beginIndex - groups.get(index).getDevices().size());
        }

        //update permanent group id
        for(int j = index + 1; j < groups.size(); j++){
            // Later groups' ids drop by one, so each id again equals its list index.
            groups.get(j).setId(groups.get(j).getId() - 1);
        }
        groups.remove(index);
    }

    public void removeDevice(int groupIndex, int deviceIndex){
        // The bean is removed first so the loop bound below uses the smaller group size.
        groups.get(groupIndex).getDevices().remove(deviceIndex);

        // Start of the group's device records: the group records plus the devices of groups 1 up
        // to groupIndex - 1.
        int index = groups.size();
        for(int j = 0; j < groupIndex; j++){
            if(j != 0){
                index += groups.get(j).getDevices().size();
            }
        }

        SmartLedApplication.getDatabase().delete(records.get(index + deviceIndex).getId());
        records.remove(index + deviceIndex);

        //update permanent position id
        for(int i = index + deviceIndex; i < (index + deviceIndex - deviceIndex + groups.get(groupIndex).getDevices().size()); i++){
            // Example: with four devices and deviceIndex 1, the former devices 2 and 3 get
            // positions 1 and 2.
            records.get(i).setPosition(records.get(i).getPosition() - 1);
            SmartLedApplication.getDatabase().update(records.get(i));
        }
    }

    public void renameGroup(int index, String newName){
        groups.get(index).setName(newName);
        updateRecordName(groups.get(index).getId(), newName);
    }

    public void updateDeviceState(String address, int state, boolean isConfirmConnected) {
        for(DeviceGroup g : groups){
            for(DeviceBean b : g.getDevices()){
                // A null address matches nothing. Every group holding the address is updated, and
                // its time is reset to 0.
                if(null != address && address.equals(b.getAddress())){
                    b.setState(state);
                    b.setTime(0);
                    b.setConfirmConnected(isConfirmConnected);
                }
            }
        }
    }

    public void addDevices(List<DeviceBean> beans, int group) {
        for(DeviceBean bean : beans){
            addDevice(bean, group, false, false);
        }
    }

    public void addDevice(DeviceBean bean, int group, boolean update, boolean atTop){
        // With update, the first bean with this address is removed, so the device is re-added at
        // the chosen end instead of duplicated.
        if(update){
            for(int i = 0; i < groups.get(group).getDevices().size(); i++){
                if(groups.get(group).getDevices().get(i).getAddress().equals(bean.getAddress())){
                    removeDevice(group, i);
                    break;
                }
            }
        }

        // Without update, the device is added only when findByAddress returns null for this group.
        if(update || null == BitmapUtil.findByAddress(groups.get(group).getDevices(), bean.getAddress())){
            int index   = groups.size();
            DeviceBean b            = new DeviceBean(bean);
            DeviceRecord record;
            if(atTop){
                // At the top, the new index in the group is 0, index stops at the start of this
                // group's records, and each existing record in the group moves down one.
                record = new DeviceRecord(bean.getAddress(), bean.getDeviceName(), groups.get(group).getId(), groups.get(group).getName(), groups.get(group).getId() << 16);
                for(int j = 0; j < group; j++){
                    if(j != 0){
                        index += groups.get(j).getDevices().size();
                    }
                }

                for(int i = index; i < index + groups.get(group).getDevices().size(); i++){
                    records.get(i).setPosition(records.get(i).getPosition() + 1);
                    SmartLedApplication.getDatabase().update(records.get(i));
                }

                groups.get(group).getDevices().add(0, b);
            }else{
                // Appended: the index is the current size, so group id 2 with three devices gives
                // 0x20003. Here index also counts this group's devices, which places it just past
                // the group's block.
                record = new DeviceRecord(bean.getAddress(), bean.getDeviceName(), groups.get(group).getId(), groups.get(group).getName(), (groups.get(group).getId() << 16) | (groups.get(group).getDevices().size()));
                for(int j = 0; j <= group; j++){
                    if(j != 0){
                        index += groups.get(j).getDevices().size();
                    }
                }

                groups.get(group).getDevices().add(b);
            }
            records.add(index, record);
            record.setId(SmartLedApplication.getDatabase().insert(record));
        }
    }

    public DeviceBean getConnectedDevice() {
        // Only group 1 is searched, and the first bean that is both connected and confirmed is
        // returned.
        List<DeviceBean> beans = groups.get(1).getDevices();
        for(DeviceBean b : beans){
            if(b.getState() == DeviceBean.STATE_CONNECTED && b.isConfirmConnected()){
                return b;
            }
        }
        return null;
    }

    public void setSelectedAddress(String address){
        connectedAddress = address;
        markSelected(address);
    }

    public boolean hasFunctionType(int type){
        List<DeviceBean> beans = groups.get(selectedGroup).getDevices();
        for(DeviceBean b : beans){
            if(b.getDeviceFunctionType() == type){
                return true;
            }
        }
        return false;
    }

    public List<String> getConnectedNames() {
        List<String> names  = null;
        // Returns null when group 1 has no beans; otherwise it returns a list, which is empty if
        // none are connected and confirmed.
        List<DeviceBean> beans = groups.get(1).getDevices();
        for(DeviceBean b : beans){
            if(null == names){
                names = new ArrayList<>();
            }
            if(b.getState() == DeviceBean.STATE_CONNECTED && b.isConfirmConnected()){
                names.add(b.getDeviceName());
            }
        }
        return names;
    }

    public List<String> getConnectedAddresses(int group) {
        List<String> addresses  = null;
        List<DeviceBean> beans = groups.get(group).getDevices();
        for(DeviceBean b : beans){
            if(null == addresses){
                addresses = new ArrayList<>();
            }
            if(b.getState() == DeviceBean.STATE_CONNECTED && b.isConfirmConnected()){
                addresses.add(b.getAddress());
            }
        }
        return addresses;
    }

    public boolean isConnected(String address) {
        for(DeviceBean b : groups.get(1).getDevices()){
            if(b.getAddress().equals(address) && (b.getState() == DeviceBean.STATE_CONNECTED) && b.isConfirmConnected()){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, so changes by the caller alter this manager's state.
     */
    public List<DeviceGroup> getGroups() {
        return groups;
    }

    public List<String> getDevices() {
        List<String> addresses = new ArrayList<>();
        for(DeviceGroup g : groups){
            for(DeviceBean b : g.getDevices()){
                if(!addresses.contains(b.getAddress())){
                    addresses.add(b.getAddress());
                }
            }
        }
        return addresses;
    }

    /**
     * Takes a list index and clears every group's flag before setting the chosen one.
     */
    public void selectGroup(int groupId){
        for(DeviceGroup g : groups){
            g.setSelected(false);
        }
        groups.get(groupId).setSelected(true);
        selectedGroup = groupId;
    }

    public List<String> getCurrentAddresses() {
        List<String> addresses  = null;
        List<DeviceBean> beans = groups.get(selectedGroup).getDevices();
        for(DeviceBean b : beans){
            if(null == addresses){
                addresses = new ArrayList<>();
            }
            if(b.getState() == DeviceBean.STATE_CONNECTED && b.isConfirmConnected()){
                addresses.add(b.getAddress());
            }
        }
        return addresses;
    }

    public List<String> getCurrentNames() {
        List<String> names  = null;
        List<DeviceBean> beans = groups.get(selectedGroup).getDevices();
        for(DeviceBean b : beans){
            if(null == names){
                names = new ArrayList<>();
            }
            if(b.getState() == DeviceBean.STATE_CONNECTED && b.isConfirmConnected()){
                names.add(b.getDeviceName());
            }
        }
        return names;
    }

    /**
     * Counts lights discovered in group 0 or connected in group 1, counting each address once.
     */
    public int countUniqueDevices() {
        Set<String> addresses = new HashSet<>();
        List<DeviceBean> beans = groups.get(0).getDevices();
        for(DeviceBean b : beans){
            if(b.getDeviceType() == DeviceBean.TYPE_LIGHT && b.getState() == DeviceBean.STATE_DISCOVERED){
                addresses.add(b.getAddress());
            }
        }
        beans = groups.get(1).getDevices();
        for(DeviceBean b : beans){
            if(b.getDeviceType() == DeviceBean.TYPE_LIGHT && b.getState() == DeviceBean.STATE_CONNECTED){
                addresses.add(b.getAddress());
            }
        }
        return addresses.size();
    }
}
