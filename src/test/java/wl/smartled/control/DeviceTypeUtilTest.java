/*
 * Checks how DeviceTypeUtil sorts light names into types A, B and C, and how it spots Wi-Fi and
 * colour-temperature lights in a list of names. Names match regardless of case, and anything that
 * does not match, null included, falls back to TYPE_B.
 */
package wl.smartled.control;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeviceTypeUtilTest {

    @Test
    public void theLetterAfterOOrFPicksTheType() {
        assertEquals(DeviceTypeUtil.DeviceType.TYPE_A, DeviceTypeUtil.parseDeviceType("MELK-OA12"));
        // The underscore prefix is accepted as well, and the letter pair may appear later in the
        // name.
        assertEquals(DeviceTypeUtil.DeviceType.TYPE_C, DeviceTypeUtil.parseDeviceType("MELK_xxfc345"));
        assertEquals(DeviceTypeUtil.DeviceType.TYPE_A, DeviceTypeUtil.parseDeviceType("melk-oa12"));
    }

    @Test
    public void unmatchedNamesAreTypeB() {
        assertEquals(DeviceTypeUtil.DeviceType.TYPE_B, DeviceTypeUtil.parseDeviceType(null));
        // A C after the O is not enough to give TYPE_C for this name.
        assertEquals(DeviceTypeUtil.DeviceType.TYPE_B, DeviceTypeUtil.parseDeviceType("MELK-OC1"));
        assertEquals(DeviceTypeUtil.DeviceType.TYPE_B, DeviceTypeUtil.parseDeviceType("LED-OA12"));
    }

    @Test
    public void wifiAndColourTemperatureNeedACharacterAfterThePrefix() {
        assertTrue(DeviceTypeUtil.hasWifiDevice(Arrays.asList("MELK-OA10", "MELK_1w")));
        // A W directly after the prefix is not counted, and a null list gives false.
        assertFalse(DeviceTypeUtil.hasWifiDevice(Arrays.asList("MELK-W1")));
        assertFalse(DeviceTypeUtil.hasWifiDevice(null));
        assertTrue(DeviceTypeUtil.hasColorTempDevice(Arrays.asList("MELK-1ct")));
        assertFalse(DeviceTypeUtil.hasColorTempDevice(Arrays.asList("MELK-CT")));
    }
}
