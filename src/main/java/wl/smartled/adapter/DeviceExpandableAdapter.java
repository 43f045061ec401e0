/*
 * Feeds an expandable list of device groups built from a caller's source list: source groups 0 and
 * 1 are shown as one merged group, and each later group is shown one display position earlier.
 * rebuildGroups recreates the displayed list at construction and on every notifyDataSetChanged, so
 * changes to the source list appear only after that call. Clickable views in group and child rows
 * carry the display position plus one, which equals the matching source index (index 1 for the
 * merged group). onClick passes that index to the OnDeviceActionListener, and a true return
 * rebuilds and redraws the list.
 */
package wl.smartled.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.beans.DeviceBean;
import wl.smartled.beans.DeviceGroup;
import wl.smartled.chuangya.R;
import wl.smartled.control.DeviceUtil;

public class DeviceExpandableAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    /**
     * Display groups, cleared and refilled by rebuildGroups; every position-based getter reads
     * this list, not sourceGroups.
     */
    private List<DeviceGroup> groups = new ArrayList<>();
    /**
     * Caller's list, held by reference; this class never adds to or removes from it. When it is
     * not empty it needs at least two groups, since building display group 0 reads index 1.
     */
    private List<DeviceGroup> sourceGroups = null;
    private Context context;


    /**
     * Receives row actions; while it is null, clicks do nothing.
     */
    private OnDeviceActionListener listener;

    public DeviceExpandableAdapter(Context context, List<DeviceGroup> groups) {
        sourceGroups = groups;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Builds the display list at once, so counts and views are valid before the first
        // notifyDataSetChanged.
        rebuildGroups();
    }

    /**
     * 将前两组合并为“附近设备”组，其余分组原样保留
     */
    private void rebuildGroups() {
        // Clearing first keeps repeated rebuilds from stacking copies of the same groups.
        groups.clear();
        for (int index = 0; index < sourceGroups.size(); index++) {
            DeviceGroup deviceGroup = sourceGroups.get(index);
            // Source groups 0 and 1 together produce display group 0. Index 1 is then skipped, and
            // index 2 onward keep their order at display positions 1, 2 and so on.
            if (index == 0) {
                DeviceGroup nearbyDevices = sourceGroups.get(1);
                DeviceGroup newNearbyDevices = new DeviceGroup(nearbyDevices);
                String nearby = context.getString(R.string.string_nearby_devices);
                newNearbyDevices.setName(nearby);

                // The merged list starts with the devices of source group 1.
                for (DeviceBean device : nearbyDevices.getDevices()) {
                    newNearbyDevices.getDevices().add(device);
                }

                List<DeviceBean> favoriteDevices = deviceGroup.getDevices();
                // A device from group 0 is appended only when its address is not yet listed;
                // indexOfAddress returns -1 when the address is absent. Example: group 1 holds A
                // and B and group 0 holds B and C, so only C is appended and B appears once.
                for (DeviceBean device : favoriteDevices) {
                    if (DeviceUtil.indexOfAddress(newNearbyDevices.getDevices(), device.getAddress()) == -1) {
                        newNearbyDevices.getDevices().add(device);
                    }
                }

                groups.add(newNearbyDevices);
            } else if (index == 1) {
                // Already folded into display group 0.
                continue;
            } else {
                groups.add(deviceGroup);
            }
        }
    }

    public DeviceBean getDevice(int groupPosition, int childPosition) {
        // Takes the one-based group index carried by row tags and listener callbacks, so
        // getDevice(1, 0) is the first device of display group 0.
        return groups.get(groupPosition - 1).getDevices().get(childPosition);
    }

    public void setListener(OnDeviceActionListener listener) {
        this.listener = listener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getDevices().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and change on every rebuild, which matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DeviceChildHolder holder = null;
        if (convertView == null) {
            // A new row is inflated and its lookups are cached in a holder stored as the plain
            // tag. The keyed tags set later do not replace the holder.
            convertView = inflater.inflate(R.layout.device_manager_row, parent, false);

            holder = new DeviceChildHolder();
            convertView.setTag(holder);
            holder.addressView = (TextView) convertView.findViewById(R.id.id_tv_device_address);
            holder.nameView = (TextView) convertView.findViewById(R.id.id_tv_device_name);
            holder.selectView = (ImageView) convertView.findViewById(R.id.id_iv_device_select);
            holder.connectedView = (ImageView) convertView.findViewById(R.id.id_iv_device_connected);
            holder.lightView = (FrameLayout) convertView.findViewById(R.id.id_fl_device_light_on);
            holder.pendingView = (ProgressBar)convertView.findViewById(R.id.id_pb_connection_pending);
        } else {
            holder = (DeviceChildHolder) convertView.getTag();
        }

        DeviceBean device = (DeviceBean) getChild(groupPosition, childPosition);
        String name = device.getDeviceName();
        // A null or empty name falls back to a localized placeholder before the prefix is
        // stripped.
        if (name == null || name.isEmpty()) {
            name = context.getString(R.string.string_no_name);
        }
        // Only the first occurrence is removed: "MELK_" for TYPE_MELK devices and "MELK-" for
        // others, so "MELK_Desk" on a MELK device becomes "Desk". Neither prefix holds regex
        // metacharacters, so replaceFirst matches it literally.
        name = name.replaceFirst(device.getDeviceType() == DeviceBean.TYPE_MELK ? "MELK_" : "MELK-", "");
        // A recycled row may still show the spinner, so it is hidden first and shown again only
        // for an in-between state.
        holder.pendingView.setVisibility(View.GONE);
        if(device.getState() == DeviceBean.STATE_CONNECTED||device.getState() == DeviceBean.STATE_READY) {
            holder.connectedView.setBackgroundResource(R.drawable.connected);
        } else {
            holder.connectedView.setBackgroundResource(R.drawable.disconnectbutton);
            // Any state other than connected, ready, disconnected or idle counts as in progress
            // and shows the spinner beside the disconnected icon.
            if(device.getState() != DeviceBean.STATE_DISCONNECTED && device.getState() != DeviceBean.STATE_IDLE) {
                holder.pendingView.setVisibility(View.VISIBLE);
            }
        }
        holder.nameView.setText(name);
        holder.addressView.setText(device.getAddress());
        holder.lightView.setBackgroundResource(device.isOn() ? R.drawable.ic_light_n1 : R.drawable.ic_light_u1);
        // The light button carries the group and device indices as keyed tags; onClick reads both
        // back to call onLightToggle.
        holder.lightView.setOnClickListener(this);
        holder.lightView.setTag(R.id.tag_device_index, childPosition);

        convertView.setTag(R.id.tag_device_index, childPosition);

        // The group index is stored plus one to match the source-index rule; the device index has
        // no offset.
        holder.lightView.setTag(R.id.tag_group_index, groupPosition+1);
        convertView.setTag(R.id.tag_group_index, groupPosition+1);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getDevices().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupRowHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_manager_row, parent, false);

            holder = new GroupRowHolder();
            convertView.setTag(holder);
            holder.nameView = (TextView) convertView.findViewById(R.id.id_tv_group_name);
            holder.renameView = (ImageView) convertView.findViewById(R.id.id_iv_group_rename);
            holder.refreshView = (ImageView) convertView.findViewById(R.id.id_iv_refresh);
            holder.picView = (ImageView) convertView.findViewById(R.id.id_iv_pic_group);
            holder.addView = (ImageView) convertView.findViewById(R.id.id_iv_device_add);
            holder.selectLayout = (FrameLayout) convertView.findViewById(R.id.id_fl_group_select);
        } else {
            holder = (GroupRowHolder) convertView.getTag();
        }

        DeviceGroup group = (DeviceGroup) getGroup(groupPosition);
        holder.nameView.setText(group.getName());
        // The selection overlay shows only for selected groups.
        holder.selectLayout.setVisibility(group.isSelected() ? View.VISIBLE : View.GONE);

        // Display group 0, the merged group, shows refresh and hides rename and add. Every other
        // group hides refresh and shows rename and add. Both branches tag their buttons with
        // groupPosition + 1 for onClick.
        if (groupPosition == 0) {
            convertView.setTag(R.id.tag_group_index, groupPosition+1);
            holder.refreshView.setOnClickListener(this);
            holder.refreshView.setTag(groupPosition+1);
            holder.refreshView.setVisibility(View.VISIBLE);

            holder.renameView.setVisibility(View.GONE);
            holder.addView.setVisibility(View.GONE);

            holder.picView.setImageResource(group.isLightOn() ? R.drawable.ic_light_n : R.drawable.ic_light_u);
            holder.picView.setTag(groupPosition+1);
            holder.picView.setClickable(true);
        } else {
            convertView.setTag(R.id.tag_group_index, groupPosition+1);
            holder.renameView.setOnClickListener(this);
            holder.renameView.setTag(groupPosition+1);
            holder.renameView.setVisibility(View.VISIBLE);

            holder.refreshView.setVisibility(View.GONE);

            holder.addView.setOnClickListener(this);
            holder.addView.setTag(groupPosition+1);
            holder.addView.setVisibility(View.VISIBLE);

            holder.picView.setImageResource(group.isLightOn() ? R.drawable.ic_light_n : R.drawable.ic_light_u);
            holder.picView.setClickable(true);
            holder.picView.setTag(groupPosition+1);
        }
        // The picture listener is set after the branch, so it applies to every group row.
        holder.picView.setOnClickListener(this);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // The rebuild must run before super so the list redraws from the new display groups.
        rebuildGroups();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        boolean result = false;
        int index = -1;
        Object tag = view.getTag();

        // Each branch acts only when a listener is set; without one, result stays false and
        // nothing redraws. Plain tags on the refresh, rename, add and picture views hold the
        // one-based group index, while the light button uses keyed tags.
        switch (view.getId()) {
            case R.id.id_iv_refresh:
                if(listener!=null) {
                    index = (Integer)tag;
                    result = listener.onRefresh(index);
                }
                break;
            case R.id.id_iv_group_rename:
                if(listener!=null) {
                    index = (Integer)tag;
                    result = listener.onRenameGroup(index);
                }
                break;
            case R.id.id_iv_device_add:
                if(listener!=null) {
                    index = (Integer)tag;
                    result = listener.onAddDevice(index);
                }
                break;
            case R.id.id_iv_pic_group:
                if(listener!=null) {
                    index = (Integer)tag;
                    result = listener.onGroupPicClick(index);
                }
                break;
            case R.id.id_fl_device_light_on:
                if(listener!=null) {
                    result = listener.onLightToggle((Integer)view.getTag(R.id.tag_group_index), (Integer)view.getTag(R.id.tag_device_index));
                }
                break;
            default:
                break;
        }
        // A true result from any callback rebuilds from the source groups and redraws.
        if(result) {
            notifyDataSetChanged();
        }
    }

    private static class GroupRowHolder {
        private TextView nameView;
        private ImageView renameView;
        private ImageView refreshView;
        private ImageView addView;
        private ImageView picView;
        private FrameLayout selectLayout;
    }

    private static class DeviceChildHolder {
        private TextView nameView;
        private TextView addressView;
        private ImageView selectView;
        private ImageView connectedView;
        private FrameLayout lightView;
        private ProgressBar pendingView;
    }

    /**
     * Each group index is the display position plus one; return true to make the adapter rebuild
     * and redraw.
     */
    public interface OnDeviceActionListener {
        boolean onLightToggle(int groupIndex, int deviceIndex);
        boolean onRenameGroup(int groupIndex);
        boolean onAddDevice(int groupIndex);
        boolean onRefresh(int groupIndex);
        boolean onGroupPicClick(int groupIndex);
    }
}
