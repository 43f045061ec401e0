/*
 * Lists devices with a position number, name, address and checkbox, keeping each row's checked
 * state in a Boolean list parallel to the device list. The state list is filled with false once in
 * the constructor and then updated by the checkbox listener. Callers read the picks through
 * getCheckedStates or getCheckedCount.
 */
package wl.smartled.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.beans.DeviceBean;
import wl.smartled.chuangya.R;

/**
 * 设备列表的适配器
 */
public class DeviceListAdapter extends ArrayAdapter implements CompoundButton.OnCheckedChangeListener {

    private LayoutInflater inflater;
    private List<DeviceBean> devices;
    /**
     * One entry per device, indexed by row position. It is sized only at construction, so the
     * devices list must keep its length while this adapter uses it.
     */
    private List<Boolean> checkedStates = new ArrayList<>();

    public DeviceListAdapter(Context context, int textViewResourceId, List<DeviceBean> devices) {
        // The ArrayAdapter's own storage stays empty; getCount, getItem and getView are overridden
        // to read devices instead.
        super(context, textViewResourceId);
        this.devices = devices;
        inflater = LayoutInflater.from(context);
        for (int index = 0; index < devices.size(); index++) {
            checkedStates.add(false);
        }
    }

    /**
     * Returns the live list, so it shows later checkbox changes.
     */
    public List<Boolean> getCheckedStates() {
        return checkedStates;
    }

    /**
     * 判断已选择设备的个数
     */
    public int getCheckedCount() {
        // Counts the true entries; for example, states [true, false, true] give 2.
        int checkedCount = 0;
        for (boolean checked : checkedStates) {
            if (checked) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceRowHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.newgroup_pick_item, parent, false);
            holder = new DeviceRowHolder();
            holder.indexView = (TextView) convertView.findViewById(R.id.id_tv_pick_index);
            holder.nameView = (TextView) convertView.findViewById(R.id.id_tv_pick_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.id_tv_pick_address);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.id_cb_pick);
            convertView.setTag(holder);
        } else {
            holder = (DeviceRowHolder) convertView.getTag();
        }
        // Numbering starts at one: position 0 shows "1.".
        holder.indexView.setText(String.valueOf(position + 1) + ".");
        holder.nameView.setText(devices.get(position).getDeviceName());
        holder.addressView.setText(devices.get(position).getAddress());
        // 复用的行需先恢复该位置的勾选状态，避免触发旧位置的回调
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedStates.get(position));
        holder.checkBox.setOnCheckedChangeListener(this);
        // The tag holds the row's current position, so onCheckedChanged writes to the right entry
        // after the row is recycled.
        holder.checkBox.setTag(position);
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads back the position tag set in getView.
        checkedStates.set((int) buttonView.getTag(), isChecked);
    }

    private static class DeviceRowHolder {
        private TextView indexView;
        private TextView nameView;
        private TextView addressView;
        private CheckBox checkBox;
    }
}
