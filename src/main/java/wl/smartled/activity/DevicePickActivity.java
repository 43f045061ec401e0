/*
 * Lets the user tick devices in two lists and add the ticked ones to a chosen group. The lists
 * show the devices of the first two groups held by DeviceManager, each through its own
 * DeviceListAdapter that tracks check states. Pressing back just closes the screen when nothing is
 * ticked. Otherwise it asks for confirmation: confirming adds the ticked devices of both lists to
 * the group whose index came in the intent and returns result 1, and cancelling returns
 * RESULT_CANCELED.
 */
package wl.smartled.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.adapter.DeviceListAdapter;
import wl.smartled.beans.DeviceBean;
import wl.smartled.chuangya.R;
import wl.smartled.device.DeviceManager;

public class DevicePickActivity extends AppCompatActivity implements View.OnClickListener {
    private ListView nearbyList;
    private ListView recentList;

    private DeviceListAdapter nearbyAdapter;
    private DeviceListAdapter recentAdapter;

    private List<DeviceBean> nearbyDevices;

    private List<DeviceBean> recentDevices;

    private ImageView backButton;

    private int groupIndex;

    /**
     * Pairs each check flag with the device at the same index, so the flag list must not be longer
     * than the device list. For flags {true,false,true} over devices A,B,C it returns [A,C], and
     * an empty flag list gives an empty result.
     */
    private List<DeviceBean> filterSelected(List<DeviceBean> deviceList, List<Boolean> checkedStatusList) {
        List<DeviceBean> filtered = new ArrayList<DeviceBean>();
        for (int i = 0; i < checkedStatusList.size(); i++) {
            if (checkedStatusList.get(i)) {
                filtered.add(deviceList.get(i));
            }
        }
        return filtered;
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.id_iv_back);

        nearbyList = (ListView) findViewById(R.id.id_lv_nearby_devices);
        recentList = (ListView) findViewById(R.id.id_lv_recent_devices);

        // Group 0 feeds the nearby list and group 1 the recent list, so the manager must hold at
        // least two groups when this screen opens.
        nearbyDevices = DeviceManager.getInstance().getGroups().get(0).getDevices();
        recentDevices = DeviceManager.getInstance().getGroups().get(1).getDevices();

        recentAdapter = new DeviceListAdapter(this, R.layout.newgroup_pick_item, recentDevices);
        nearbyAdapter = new DeviceListAdapter(this, R.layout.newgroup_pick_item, nearbyDevices);

        nearbyList.setAdapter(nearbyAdapter);
        recentList.setAdapter(recentAdapter);

        backButton.setOnClickListener(this);

        if (nearbyDevices.size() > 0) {

        } else {

        }

        if (recentDevices.size() > 0) {

        } else {

        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is given this listener, so this runs when leaving the screen; the
        // ticked counts of both adapters decide whether the save prompt appears.
        if ((recentAdapter.getCheckedCount() + nearbyAdapter.getCheckedCount()) > 0) {
            new AlertDialog.Builder(DevicePickActivity.this)
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setTitle(DeviceManager.getInstance().getGroups().get(groupIndex).getName())
                    .setMessage(getString(R.string.string_save_to_group))
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Recent selections are added before nearby ones, and both go into the
                            // same group, the one whose name titles the dialog.
                            DeviceManager.getInstance().addDevices(filterSelected(recentDevices, recentAdapter.getCheckedStates()), groupIndex);
                            DeviceManager.getInstance().addDevices(filterSelected(nearbyDevices, nearbyAdapter.getCheckedStates()), groupIndex);
                            setResult(1);
                            finish();
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newgroup);
        initViews();

        // Read after initViews; the index is first used when the save dialog is built, so this
        // order does not affect the lists.
        groupIndex = getIntent().getIntExtra("wl.extra.group.index", -1);
    }
}
