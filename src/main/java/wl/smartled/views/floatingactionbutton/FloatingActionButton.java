package wl.smartled.views.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The design library's floating action button, under the app's own name.
 */
public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
