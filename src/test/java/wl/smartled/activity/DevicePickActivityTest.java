/*
 * Checks that DevicePickActivity writes the ticked nearby devices into the group named in its
 * intent, and that this choice is what the database holds afterwards. The test seeds the first
 * group's device list with two devices and adds a group. It ticks the second row, confirms the
 * dialog that back brings up, and then rebuilds DeviceManager to read the stored groups.
 */
package wl.smartled.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import wl.smartled.Singletons;
import wl.smartled.beans.DeviceBean;
import wl.smartled.chuangya.R;
import wl.smartled.device.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePickActivityTest {

    @Before
    public void setUp() {
        // Drops singletons left by earlier tests, so getInstance builds a DeviceManager over this
        // test's fresh database.
        Singletons.reset();
    }

    @Test
    public void checkedDevicesAreSavedIntoTheGroup() {
        List<DeviceBean> nearby = DeviceManager.getInstance().getGroups().get(0).getDevices();
        nearby.add(new DeviceBean("00:00:00:00:00:01", "MELK-OA10", DeviceBean.STATE_DISCOVERED));
        nearby.add(new DeviceBean("00:00:00:00:00:02", "MELK-OB20", DeviceBean.STATE_DISCOVERED));
        // addGroup returns the new group's index; that index goes to the activity as its extra and
        // is used to read the group back.
        int group = DeviceManager.getInstance().addGroup("Kitchen");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevicePickActivity.class)
                .putExtra("wl.extra.group.index", group);
        DevicePickActivity activity = Robolectric.buildActivity(DevicePickActivity.class, intent).setup().get();
        ListView nearbyList = activity.findViewById(R.id.id_lv_nearby_devices);
        // Creates the list's row views so getChildAt can reach the checkboxes; without this the
        // list has no children.
        shadowOf(nearbyList).populateItems();
        ((CheckBox) nearbyList.getChildAt(1).findViewById(R.id.id_cb_pick)).setChecked(true);

        // Back brings up a dialog whose positive button saves the picks and ends the activity with
        // result code 1.
        activity.findViewById(R.id.id_iv_back).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // Forces the groups to be read from the database again, so the assertions check what was
        // stored rather than the in-memory list.
        Singletons.reloadDeviceManager();
        List<DeviceBean> saved = DeviceManager.getInstance().getGroups().get(group).getDevices();
        // Only the ticked second row, address ending in 02, is saved.
        assertEquals(1, saved.size());
        assertEquals("00:00:00:00:00:02", saved.get(0).getAddress());
        assertEquals("Kitchen", DeviceManager.getInstance().getGroups().get(group).getName());
    }
}
