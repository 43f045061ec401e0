package wl.smartled.control;

import java.nio.charset.StandardCharsets;

public class StringCodec {

    /**
     * Reads the bytes as ISO-8859-1 characters and drops trailing NULs: {0x41, 0x00} gives "A".
     */
    public static String decode(byte[] raw) {
        int length = raw.length;
        while (length > 0 && raw[length - 1] == 0) {
            length--;
        }
        return new String(raw, 0, length, StandardCharsets.ISO_8859_1);
    }
}
