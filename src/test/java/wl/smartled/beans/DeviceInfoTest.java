/*
 * Builds raw advertising records by hand and checks what DeviceInfo reads from them: version,
 * nickname, description and a keyed manufacturer data map. The frame helper applies the XOR that
 * the parser undoes. withName puts a name structure ahead of the frame, so the parser has to find
 * the frame after the name rather than at the start of the record. The last test shows that a
 * wrong marker or company byte leaves the version at -1.
 */
package wl.smartled.beans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /**
     * The manufacturer frame: [0x13, 0xFF, 0xE8, 0xBE, version, then 14 bytes XORed with the
     * version: 0xA0, nickname(2), manufacturer key(3, the first 0x7e) and data(6) or 9 other
     * bytes, description(2)], and a padding byte as a real record has.
     */
    private static byte[] frame(int version, int... plain) {
        // Five header bytes come before the payload, and one trailing byte is left zero as the
        // padding.
        byte[] frame = new byte[6 + plain.length];
        frame[0] = 0x13;
        frame[1] = (byte) 0xFF;
        frame[2] = (byte) 0xE8;
        frame[3] = (byte) 0xBE;
        frame[4] = (byte) version;
        for (int i = 0; i < plain.length; i++) {
            // Each payload byte is stored XORed with the version, so with version 3 the marker
            // 0xA0 is stored as 0xA3.
            frame[5 + i] = (byte) (plain[i] ^ version);
        }
        return frame;
    }

    private static byte[] withName(String name, byte[] frame) {
        byte[] record = new byte[2 + name.length() + frame.length];
        // In a Bluetooth advertising structure the length byte counts the 0x09 type byte (complete
        // local name) plus the name, so "MELK-OA10" gives 10.
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        System.arraycopy(frame, 0, record, 2 + name.length(), frame.length);
        return record;
    }

    @Test
    public void readsTheFrameAfterTheName() {
        byte[] record = withName("MELK-OA10", frame(3, 0xA0, 'N', 'K',
                0x7e, 0x81, 0x02, 10, 11, 12, 13, 14, 15, 'D', 'S'));
        DeviceInfo info = new DeviceInfo("MELK-OA10", "AA:BB", record);
        assertEquals(3, info.version);
        assertEquals("NK", info.nickname);
        assertEquals("DS", info.description);
        // The key bytes 0x7e, 0x81 and 0x02 join high byte first into the key 0x7e8102, and the
        // six bytes after them become its value.
        assertArrayEquals(new byte[]{10, 11, 12, 13, 14, 15}, info.manufacturerData.get(0x7e8102));
        assertEquals("AA:BB", info.address);
    }

    @Test
    public void zeroNamesAndNoKeyAtTheStartOfTheRecord() {
        DeviceInfo info = new DeviceInfo("MELK_X", "AA:BB", frame(2, 0xA0, 0, 0,
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(2, info.version);
        assertNull(info.nickname);
        assertNull(info.description);
        assertEquals(0, info.manufacturerData.size());
    }

    @Test
    public void anotherMarkerOrCompanyLeavesNoVersion() {
        byte[] record = frame(3, 0xA1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(-1, new DeviceInfo("n", "a", record).version);
        record = frame(3, 0xA0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Byte 2 is the first company byte after the 0xFF manufacturer data type.
        record[2] = 0x00;
        assertEquals(-1, new DeviceInfo("n", "a", record).version);
    }
}
