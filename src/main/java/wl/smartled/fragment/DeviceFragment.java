/*
 * Lists DeviceManager's groups through DeviceExpandableAdapter and turns taps into actions. A
 * child tap connects the device through BleManager, a group tap selects the group, a long press
 * removes a device or group after a confirmation dialog, and the add button creates a named group.
 * Adapter callbacks toggle lights, rename groups, open DevicePickActivity and start a BLE scan.
 * Every handler that changes DeviceManager or device state then calls notifyDataSetChanged so the
 * list redraws. The BleManager change listener is set in onCreateView and cleared in
 * onDestroyView.
 */
package wl.smartled.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.Collections;
import java.util.List;

import wl.smartled.activity.DevicePickActivity;
import wl.smartled.adapter.DeviceExpandableAdapter;
import wl.smartled.beans.DeviceBean;
import wl.smartled.beans.DeviceGroup;
import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.device.BleManager;
import wl.smartled.device.DeviceManager;

/**
 * The device panel: the groups of DeviceManager, where display row k is source group k + 1 (the
 * adapter merges the nearby and recent groups into row 0).
 */
public class DeviceFragment extends Fragment implements DeviceExpandableAdapter.OnDeviceActionListener {

    /**
     * Matched in onActivityResult; the picker's result refreshes the list only when it comes back
     * with result code 1.
     */
    private static final int REQUEST_ADD_DEVICES = 1;

    private ExpandableListView listView;
    private DeviceExpandableAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        listView = view.findViewById(R.id.id_elv_devices);
        // Changes made later through DeviceManager show only after notifyDataSetChanged, which
        // each handler below calls.
        adapter = new DeviceExpandableAdapter(getContext(), DeviceManager.getInstance().getGroups());
        adapter.setListener(this);
        listView.setAdapter(adapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Display row to source group: child 2 of row 1 is device 2 of source group 2.
                // Returning true marks the click as handled.
                BleManager.getInstance().connect(adapter.getDevice(groupPosition + 1, childPosition));
                return true;
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Row 0 selects the recent group, where connected lights are kept.
                DeviceManager.getInstance().selectGroup(groupPosition + 1);
                // Redraws so the newly selected group shows as selected.
                adapter.notifyDataSetChanged();
                // false lets the list expand or collapse the group as well.
                return false;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-click position is a flat index over the visible rows, so it is packed
                // into a group and child pair first; a collapsed group contributes only its header
                // row.
                long packed = listView.getExpandableListPosition(position);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
                // Row 0 (nearby and recent) is kept whole: only the user's groups lose members.
                if (groupPosition == 0) {
                    // Tested before the row type, so both the header and the children of row 0
                    // fall through unhandled.
                    return false;
                }
                if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    // Same one-row shift as for clicks, for example display child 0 of row 2 asks
                    // to remove device 0 of source group 3.
                    confirmRemoveDevice(groupPosition + 1, ExpandableListView.getPackedPositionChild(packed));
                } else {
                    confirmRemoveGroup(groupPosition + 1);
                }
                return true;
            }
        });

        view.findViewById(R.id.id_btn_add_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText nameEdit = new EditText(getContext());
                nameEdit.setHint(R.string.string_main_group_name_hint);
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.string_main_add_group)
                        .setView(nameEdit)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is passed on as typed.
                                DeviceManager.getInstance().addGroup(nameEdit.getText().toString());
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        // Scan and connection changes redraw the list while this view exists; onDestroyView clears
        // the listener so it does not outlive the adapter's view.
        BleManager.getInstance().setOnDevicesChangedListener(new BleManager.OnDevicesChangedListener() {
            @Override
            public void onDevicesChanged() {
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        BleManager.getInstance().setOnDevicesChangedListener(null);
        super.onDestroyView();
    }

    /**
     * groupIndex is already a source index. The title is read when the dialog is built, and the
     * same captured index is removed when OK is pressed.
     */
    private void confirmRemoveGroup(final int groupIndex) {
        new AlertDialog.Builder(getContext())
                .setTitle(DeviceManager.getInstance().getGroups().get(groupIndex).getName())
                .setMessage(R.string.string_main_remove_group)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceManager.getInstance().removeGroup(groupIndex);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Both indexes are source indexes; the device name comes through the adapter, and the removal
     * goes to DeviceManager with the same pair.
     */
    private void confirmRemoveDevice(final int groupIndex, final int deviceIndex) {
        new AlertDialog.Builder(getContext())
                .setTitle(adapter.getDevice(groupIndex, deviceIndex).getDeviceName())
                .setMessage(R.string.string_main_remove_device)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceManager.getInstance().removeDevice(groupIndex, deviceIndex);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and result code 1 must match for the list to redraw.
        if (requestCode == REQUEST_ADD_DEVICES && resultCode == 1) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLightToggle(int groupIndex, int deviceIndex) {
        // The stored state is flipped first, then the new state is sent to this one light's
        // address, so the command and the model agree.
        DeviceBean device = adapter.getDevice(groupIndex, deviceIndex);
        device.setOn(!device.isOn());
        CommandSender.getInstance().sendPower(getContext(), Collections.singletonList(device.getAddress()), device.isOn(), true);
        return true;
    }

    @Override
    public boolean onRenameGroup(final int groupIndex) {
        final EditText nameEdit = new EditText(getContext());
        // The field starts with the current name so the user edits it rather than retyping it.
        nameEdit.setText(DeviceManager.getInstance().getGroups().get(groupIndex).getName());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.string_main_rename)
                .setView(nameEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceManager.getInstance().renameGroup(groupIndex, nameEdit.getText().toString());
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return false;
    }

    @Override
    public boolean onAddDevice(int groupIndex) {
        Intent intent = new Intent(getContext(), DevicePickActivity.class);
        // The picker receives the group index under this extra key; its result returns to
        // onActivityResult under REQUEST_ADD_DEVICES.
        intent.putExtra("wl.extra.group.index", groupIndex);
        startActivityForResult(intent, REQUEST_ADD_DEVICES);
        return false;
    }

    @Override
    public boolean onRefresh(int groupIndex) {
        // groupIndex is not used, so each group's refresh starts the same scan.
        BleManager.getInstance().startScan();
        return true;
    }

    /**
     * Switches every light of the group. Row 0's picture is the recent group's.
     */
    @Override
    public boolean onGroupPicClick(int groupIndex) {
        DeviceGroup group = DeviceManager.getInstance().getGroups().get(groupIndex);
        group.setLightOn(!group.isLightOn());
        // Power goes only to the group's connected addresses, but the loop below sets every device
        // of the group to the new state, connected or not.
        List<String> addresses = DeviceManager.getInstance().getConnectedAddresses(groupIndex);
        CommandSender.getInstance().sendPower(getContext(), addresses, group.isLightOn(), true);
        for (DeviceBean device : group.getDevices()) {
            device.setOn(group.isLightOn());
        }
        return true;
    }
}
