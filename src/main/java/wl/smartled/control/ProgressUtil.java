package wl.smartled.control;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import wl.smartled.beans.MusicItem;

public class ProgressUtil {

    /**
     * Truncates, so 30000 of 120000 gives 25. A null item or zero duration gives 0. position*100
     * must fit in an int.
     */
    public static int getPercent(int position, MusicItem item) {
        int result = 0;
        if(item!=null && item.getDuration()!=0){
            result = (int)((position*100)/item.getDuration());
        }

        return result;
    }

    /**
     * Minutes wrap at one hour: 3,725,000 ms formats as "02:05".
     */
    public static String formatTime(long duration) {
        SimpleDateFormat time = new SimpleDateFormat("mm:ss");
        // a duration, not a wall-clock time: no zone offset
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        return time.format(new java.util.Date(duration));
    }
    /**
     * Inverse of getPercent. A null item gives 0.
     */
    public static long getValueOfPercent(int percent, MusicItem item) {
        long value = 0;
        if (item != null) {
            value = percent * item.getDuration() / 100;
        }

        return value;
    }
}
