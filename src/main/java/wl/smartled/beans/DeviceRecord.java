/*
 * Holds one row of the device table as it is read from or written to DeviceDatabase. The database
 * uses id as the row key. Position both orders the rows and tells group rows apart from light
 * rows.
 */
package wl.smartled.beans;

/**
 * One stored row: a group (negative position -(groupId + 1), no address) or a light in a group
 * (position groupId << 16 | index in the group).
 */
public class DeviceRecord {
    /**
     * Zero until setId. Rows read by queryAll get the stored id, and insert returns the id a new
     * row receives.
     */
    private int     id;
    private String  address;
    private String  name;
    private int     groupId;
    private String  groupName;
    /**
     * For example, the light at index 5 in group 2 has position 2 << 16 | 5 = 131077, and group
     * 2's own row has -(2 + 1) = -3.
     */
    private int     position;

    public DeviceRecord(String address, String name, int groupId, String groupName, int position) {
        this.address    = address;
        this.name       = name;
        this.groupId    = groupId;
        this.groupName  = groupName;
        this.position   = position;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
