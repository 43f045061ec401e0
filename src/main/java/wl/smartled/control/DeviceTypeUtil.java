/*
 * Classifies device names that start with MELK_ or MELK-. parseDeviceType takes the first code
 * made of o or f, then a, b or c, then two or more digits, and maps its middle letter to one of
 * three integer types, falling back to TYPE_B. The other two methods report whether any name in a
 * list carries a W or CT marker after its prefix.
 */
package wl.smartled.control;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceTypeUtil {

    public static class DeviceType {
        public static int TYPE_A = 0;
        public static int TYPE_B = 1;
        public static int TYPE_C = 2;
    }

    public static int parseDeviceType(String deviceName) {
        int retval = DeviceType.TYPE_B;

        if (deviceName == null || deviceName.length() <= 0) {
            return retval;
        }

        // Any name not starting with MELK_ is tried against MELK-, so a name with neither prefix
        // fails the match below and yields TYPE_B.
        String prefixRegex = "MELK_";
        if (!deviceName.startsWith(prefixRegex)) {
            prefixRegex = "MELK-";
        }

        // The pattern is case-insensitive, but startsWith above is not. A name like melk_ob12 is
        // therefore tested against MELK- and fails.
        String regexString = "^" + prefixRegex + ".*[of][abc][0-9]{2,}.*";
        Pattern pattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(deviceName);
        if (matcher.find()) {
            deviceName = matcher.group(0);
        } else {
            return retval;
        }

        // replace is case-sensitive, so a lowercase melk- prefix stays in the string. The second
        // search below still finds the code.
        deviceName = deviceName.replace(prefixRegex, "");
        if (deviceName == null || deviceName.length() <= 1) {
            return retval;
        }

        regexString = "[of][abc][0-9]{2,}";
        pattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(deviceName);
        if (matcher.find()) {
            deviceName = matcher.group(0);
        } else {
            return retval;
        }

        if (deviceName == null || deviceName.length() <= 1) {
            return retval;
        }

        // The middle letter of the code is the type letter. For example, MELK_XFC12 gives the code
        // FC12 and letter C, so TYPE_C. The regex allows only a, b or c here, so one branch always
        // matches.
        deviceName = deviceName.substring(1, 2);
        if (deviceName.equalsIgnoreCase("a")) {
            retval = DeviceType.TYPE_A;
        } else if (deviceName.equalsIgnoreCase("b")) {
            retval = DeviceType.TYPE_B;
        } else if (deviceName.equalsIgnoreCase("c")){
            retval = DeviceType.TYPE_C;
        }

        return retval;
    }
    /**
     * Compiles a pattern per name and returns true at the first name with a W, in either case, at
     * least one character after its prefix. A null list gives false.
     */
    public static boolean hasWifiDevice(List<String> deviceNameList) {
        if(deviceNameList != null) {
            for (String deviceName : deviceNameList) {
                String regexString = deviceName.startsWith("MELK_") ?
                        "^MELK_.+W.*" : "^MELK-.+W.*";
                Pattern pattern = Pattern.compile(regexString,
                        Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(deviceName);
                if (matcher.find()) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }
    /**
     * Same test as hasWifiDevice, with CT as the marker. MELK_ACT1 counts but MELK_CT1 does not,
     * since .+ needs one character before CT.
     */
    public static boolean hasColorTempDevice(List<String> deviceNameList) {
        if(deviceNameList != null) {
            for (String deviceName : deviceNameList) {
                String regexString = deviceName.startsWith("MELK_") ?
                        "^MELK_.+CT.*" : "^MELK-.+CT.*";
                Pattern pattern = Pattern.compile(regexString,
                        Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(deviceName);
                if (matcher.find()) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }
}
