/*
 * Drives the launcher's device panel, an ExpandableListView of groups and their lights, through
 * the taps a user makes. The tests cover scanning and connecting; adding, renaming, selecting and
 * deleting groups; switching a light; filling a group through DevicePickActivity; and finding the
 * group again after a restart. Helpers map flat list positions to row views after running the main
 * looper, answer dialogs and find views by type. Every test must call launch, because tearDown
 * destroys the controller that launch sets.
 */
package wl.smartled.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import wl.smartled.Singletons;
import wl.smartled.chuangya.R;
import wl.smartled.device.DeviceManager;
import wl.smartled.stub.StubHost;
import wl.smartled.stub.StubLight;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDevicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() {
        Singletons.reset();
    }

    /** Closes the launcher, so that no page of it hears the microphone service in later tests. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void launch() {
        controller = StubHost.launch(app);
        activity = controller.get();
        list = activity.findViewById(R.id.id_elv_devices);
    }

    /** The panel's row at a flat position, once the list has been laid out. */
    private View row(int position) {
        // Advances the main looper by 100 ms of Robolectric time, so pending layout and adapter
        // updates reach the list before a row is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts from the first visible row, so the flat position is shifted: if
        // position 3 is shown first, position 5 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        // Goes through the list's own click handling, so a group row expands or collapses and a
        // child row runs the panel's item action.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    /** Types the name into the latest dialog's text field and presses OK. */
    private void answer(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null, the text is left as it is; this is used for confirmation dialogs such as
        // delete and save.
        if (name != null) {
            ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the given type,
     * or null if there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A light found by the launcher's scan, connected by tapping its row in the expanded first group. */
    private StubLight connectThroughPanel() {
        StubLight light = new StubLight("MELK-OA10", "12:34:56:78:9A:01", 2);
        launch();
        light.advertise();
        // Expanding group 0 puts its first light at flat position 1, below the group row.
        tap(0);
        assertEquals(light.address, text(row(1), R.id.id_tv_device_address));
        // Tapping the light's row connects to it.
        tap(1);
        return light;
    }

    /** Adds group "Kitchen" (display row 1) and puts the light into it through DevicePickActivity. */
    private void addGroupWithLight() {
        activity.findViewById(R.id.id_btn_add_group).performClick();
        answer("Kitchen");
        row(1).findViewById(R.id.id_iv_device_add).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Kitchen is display row 1 but model group 2. The panel's group 0 is model group 1 (the
        // connected light lands there in scanAndConnect), and after a delete the model keeps 2
        // groups while the panel shows 1.
        assertEquals(2, started.getIntExtra("wl.extra.group.index", -1));

        DevicePickActivity pick = Robolectric.buildActivity(DevicePickActivity.class, started).setup().get();
        ListView nearby = pick.findViewById(R.id.id_lv_nearby_devices);
        // Only the advertised light is nearby, so it is row 0 of the picker's list.
        shadowOf(nearby).populateItems();
        ((CheckBox) nearby.getChildAt(0).findViewById(R.id.id_cb_pick)).setChecked(true);
        pick.findViewById(R.id.id_iv_back).performClick();
        // Confirms the picker's save dialog without typing anything.
        answer(null);
        assertEquals(1, shadowOf(pick).getResultCode());
        // The picker runs as a separate activity here, so its result code 1 is handed to the
        // launcher by hand.
        shadowOf(activity).receiveResult(started, 1, null);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void scanAndConnect() {
        StubLight light = connectThroughPanel();
        // Connecting through the panel puts the light in model group 1 and switches its row icon
        // to the connected drawable.
        assertTrue(DeviceManager.getInstance().isConnected(light.address));
        assertEquals(light.address, DeviceManager.getInstance().getGroups().get(1).getDevices().get(0).getAddress());
        assertEquals(R.drawable.connected,
                shadowOf(row(1).findViewById(R.id.id_iv_device_connected).getBackground()).getCreatedFromResId());
    }

    @Test
    public void groupsAndTheLightButton() {
        StubLight light = connectThroughPanel();
        // Collapses group 0 again, so the new group appears at display row 1.
        tap(0);
        activity.findViewById(R.id.id_btn_add_group).performClick();
        answer("Kitchen");
        assertEquals("Kitchen", text(row(1), R.id.id_tv_group_name));

        row(1).findViewById(R.id.id_iv_group_rename).performClick();
        answer("Hall");
        assertEquals("Hall", DeviceManager.getInstance().getGroups().get(2).getName());
        assertEquals("Hall", text(row(1), R.id.id_tv_group_name));

        tap(1);
        // Tapping a group row selects the group in the model and shows its selection marker.
        assertTrue(DeviceManager.getInstance().getGroups().get(2).isSelected());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.id_fl_group_select).getVisibility());

        // A long press on a group asks to delete it; the dialog is confirmed without typing.
        row(1).performLongClick();
        answer(null);
        assertEquals(2, DeviceManager.getInstance().getGroups().size());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // Once the selected group is deleted, the selection falls back to model group 1.
        assertTrue(DeviceManager.getInstance().getGroups().get(1).isSelected());

        tap(0);
        // Each press toggles the connected light's power: it goes from on to off, then back on.
        row(1).findViewById(R.id.id_fl_device_light_on).performClick();
        assertFalse(light.power);
        row(1).findViewById(R.id.id_fl_device_light_on).performClick();
        assertTrue(light.power);
    }

    @Test
    public void devicesAddedThroughThePicker() {
        StubLight light = new StubLight("MELK-OA10", "12:34:56:78:9A:01", 1);
        launch();
        light.advertise();
        addGroupWithLight();
        // Expanding Kitchen at display row 1 puts its light at flat row 2.
        tap(1);
        assertEquals(light.address, text(row(2), R.id.id_tv_device_address));
    }

    @Test
    public void groupsKeptAcrossARestart() {
        StubLight light = new StubLight("MELK-OA10", "12:34:56:78:9A:01", 1);
        launch();
        light.advertise();
        addGroupWithLight();

        // Destroying the activity and dropping DeviceManager makes the next launch read the groups
        // from the database, as after a restart.
        controller.pause().stop().destroy();
        Singletons.reloadDeviceManager();
        launch();
        assertEquals("Kitchen", text(row(1), R.id.id_tv_group_name));
        tap(1);
        assertEquals(light.address, text(row(2), R.id.id_tv_device_address));
        // The name column shows the advertised name without its MELK- prefix.
        assertEquals("OA10", text(row(2), R.id.id_tv_device_name));
    }
}
