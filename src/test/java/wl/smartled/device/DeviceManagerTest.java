/*
 * Checks DeviceManager's groups: the two built-in groups, adding and renaming groups, adding and
 * removing lights, and the connected addresses that commands go to. reloaded() rebuilds the
 * manager from the database and prints each group as "name:" followed by the last two characters
 * of each address. Each test can therefore check what was stored as well as what is in memory.
 * Group 0 is Nearby devices, group 1 is Recent devices, and groups added later take the next ids.
 */
package wl.smartled.device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.Singletons;
import wl.smartled.beans.DeviceBean;
import wl.smartled.beans.DeviceGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Before
    public void setUp() {
        Singletons.reset();
    }

    private static DeviceBean light(int n) {
        // Light 3, for example, gets the address "00:00:00:00:00:03" and the name "MELK-OA13".
        return new DeviceBean("00:00:00:00:00:0" + n, "MELK-OA1" + n, DeviceBean.STATE_DISCOVERED);
    }

    /**
     * Each group as "name:address,address" after DeviceManager loads again from the database.
     */
    private static List<String> reloaded() {
        Singletons.reloadDeviceManager();
        List<String> groups = new ArrayList<>();
        for (DeviceGroup g : DeviceManager.getInstance().getGroups()) {
            StringBuilder sb = new StringBuilder(g.getName()).append(':');
            for (DeviceBean b : g.getDevices()) {
                // substring(15) of the 17-character address keeps its last two characters, for
                // example "03".
                sb.append(b.getAddress().substring(15)).append(',');
            }
            groups.add(sb.toString());
        }
        return groups;
    }

    @Test
    public void startsWithNearbyAndRecentSelected() {
        DeviceManager manager = DeviceManager.getInstance();
        assertEquals(2, manager.getGroups().size());
        // Recent devices, at index 1, is the group selected at the start.
        assertTrue(manager.getGroups().get(1).isSelected());
        assertEquals("[Nearby devices:, Recent devices:]", reloaded().toString());
    }

    @Test
    public void groupsLightsAndNamesSurviveAReload() {
        DeviceManager manager = DeviceManager.getInstance();
        // New groups get ids 2 and 3, after the two built-in groups.
        assertEquals(2, manager.addGroup("A"));
        assertEquals(3, manager.addGroup("B"));
        manager.addDevice(light(1), 2, false, false);
        manager.addDevice(light(2), 3, false, false);
        manager.addDevice(light(3), 3, false, false);
        // Adding light 3 to group 3 a second time does not list it twice.
        manager.addDevice(light(3), 3, false, false);
        manager.renameGroup(2, "Kitchen");
        assertEquals("[Nearby devices:, Recent devices:, Kitchen:01,, B:02,03,]", reloaded().toString());

        // Removes the device at index 0 of group 3, which is light 2.
        DeviceManager.getInstance().removeDevice(3, 0);
        assertEquals("[Nearby devices:, Recent devices:, Kitchen:01,, B:03,]", reloaded().toString());

        DeviceManager.getInstance().removeGroup(2);
        assertEquals("[Nearby devices:, Recent devices:, B:03,]", reloaded().toString());
        // With group 2 gone and the manager reloaded, group B sits at index 2 and has id 2, no
        // longer 3.
        assertEquals(2, DeviceManager.getInstance().getGroups().get(2).getId());
    }

    @Test
    public void aConnectedLightGoesToTheTopOfRecentOnce() {
        DeviceManager manager = DeviceManager.getInstance();
        manager.addDevice(light(1), 1, true, true);
        manager.addDevice(light(2), 1, true, true);
        // Adding light 1 again keeps a single entry, so Recent lists 01 and then 02.
        manager.addDevice(light(1), 1, true, true);
        manager.updateDeviceState(light(1).getAddress(), DeviceBean.STATE_CONNECTED, true);
        assertEquals(light(1).getAddress(), manager.getConnectedDevice().getAddress());
        assertEquals("[" + light(1).getAddress() + "]", manager.getConnectedAddresses(1).toString());
        assertEquals("[Nearby devices:, Recent devices:01,02,]", reloaded().toString());
    }

    @Test
    public void commandsGoToTheConnectedLightsOfTheSelectedGroup() {
        DeviceManager manager = DeviceManager.getInstance();
        int group = manager.addGroup("A");
        manager.addDevice(light(1), group, false, false);
        manager.addDevice(light(2), group, false, false);
        manager.updateDeviceState(light(2).getAddress(), DeviceBean.STATE_CONNECTED, true);
        // Recent is still selected and has no connected light, and the result is null rather than
        // an empty list.
        assertTrue(manager.getCurrentAddresses() == null);
        manager.selectGroup(group);
        assertEquals("[" + light(2).getAddress() + "]", manager.getCurrentAddresses().toString());
        // getDevices lists every light of the selected group, connected or not.
        assertEquals(2, manager.getDevices().size());
    }
}
