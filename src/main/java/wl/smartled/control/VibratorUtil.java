/*
 * Vibrates the device once for the given number of milliseconds through the system vibrator
 * service.
 */
package wl.smartled.control;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil
{
    public static void vibrate(Context context, long pattern)
    {
       Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
       vibrator.vibrate(pattern);
    }
}
