/*
 * XORs buffer bytes begin through end inclusive, stopping at the buffer's end, with each byte of a
 * key whose last byte is length. A second identical call restores them.
 */
package wl.smartled.control;

public class XorCodec {
    public static void xorRange(byte[] buff, int begin, int end, int length) {
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)length};
        while(begin <= end) {
            if(begin >= buff.length) {
                break;
            }
            for(int i = 0; i < key.length; i++) {
                buff[begin] = (byte)(key[i] ^ buff[begin]);
            }
            begin += 1;
        }
    }
}
