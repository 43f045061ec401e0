/*
 * Parses an advertising scan record into device fields. parse resets nickname, description and
 * version, skips a leading name structure if there is one, and passes the offset of the next
 * structure to parseFrame. parseFrame checks a fixed header, decodes a keyed range, then reads the
 * nickname, one manufacturerData entry and the description in that order. version stays -1 when no
 * header matches.
 */
package wl.smartled.beans;

import android.util.SparseArray;

import wl.smartled.control.StringCodec;
import wl.smartled.control.XorCodec;

public class DeviceInfo {
    public String           address;
    public String           name;
    public String           nickname;
    public String           description;
    public int              version;
    public SparseArray<byte[]> manufacturerData;

    public DeviceInfo(String name, String address, byte[] scanData){
        parse(name, address, scanData);
    }

    private void parseFrame(byte[] scanData, int index){
        if(index >= 0 && index + 1 < scanData.length){
            byte length = scanData[index++];
            // -1 is 0xFF, the manufacturer-specific data type; the length must be at least 0x12
            // and must fit in the array before the two fixed ID bytes are compared.
            if(length > 0 && scanData[index++] == -1 && length >= 0x12 && index + length - 1 <= scanData.length && scanData[index++] == -24 && scanData[index++] == -66){
                byte ver = scanData[index++];
                // The version byte keys the next 13 bytes. The checks below read scanData
                // directly, so the caller's array is expected to change in place.
                XorCodec.xorRange(scanData, index, index + 13, ver);
                if(scanData[index++] == -96){
                    version = ver;
                    if(scanData[index] == 0 && scanData[index + 1] == 0){
                        nickname = null;
                        index += 2;
                    }else{
                        byte[] raw = new byte[]{scanData[index++], scanData[index++]};
                        nickname = StringCodec.decode(raw);
                    }

                    if(manufacturerData == null){
                        manufacturerData = new SparseArray<>();
                    }

                    // Example: bytes 7E 01 02 give key 0x7E0102, and the next six bytes become the
                    // value. Without the marker, the same nine bytes are skipped.
                    if(scanData[index] == 0x7e){
                        int key = scanData[index++] << 16 | (scanData[index++] & 0xFF) << 8 | (scanData[index++] & 0xFF);
                        manufacturerData.put(key, new byte[]{scanData[index++], scanData[index++], scanData[index++], scanData[index++], scanData[index++], scanData[index++]});
                    }else{
                        index +=9;
                    }

                    if(scanData[index] == 0 && scanData[index + 1] == 0){
                        description = null;
                    }else{
                        byte[] raw = new byte[]{scanData[index++], scanData[index++]};
                        description = StringCodec.decode(raw);
                    }
                }
            }
        }
    }

    public void parse(String name, String address, byte[] scanData){
        nickname    = null;
        description = null;
        version     = -1;
        if(scanData != null && scanData.length >= 19){
            byte length = scanData[0];
            // Example: if scanData[0] is 5, the name structure fills bytes 0 to 5 and parsing
            // starts at 6.
            if (scanData[1] == 9) {                         // type of device name
                parseFrame(scanData, length + 1);
            }else{
                parseFrame(scanData, 0);
            }
        }
        this.name       = name;
        this.address    = address;
    }
}
