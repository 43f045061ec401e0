/*
 * Shows short toasts through one shared Toast. It is created on first use with that caller's
 * context and afterwards only given new text, so a new message replaces the one showing.
 */
package wl.smartled.control;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Toast toast = null;

    public static void showToast(Context context, int textid) {
        String text = (String) context.getResources().getText(textid);
        showToast(context, text);
    }

    public static void showToast(Context context, String text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

}
