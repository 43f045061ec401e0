/*
 * Loads the inherited swatch slots from the R.array.preset_colors resource, and when a swatch is
 * chosen, sends that colour through CommandSender to the addresses DeviceManager reports as
 * current. Both methods override hooks of ColorSelector.
 */
package wl.smartled.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.device.DeviceManager;

/**
 * Six swatches of the colours in R.array.preset_colors; choosing one sends it to the current
 * lights.
 */
public class PresetColorSelector extends ColorSelector {

    public PresetColorSelector(Context context) {
        super(context);
    }

    public PresetColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean loadColors(int[] colors) {
        int[] presets = getResources().getIntArray(R.array.preset_colors);
        // Copies exactly colors.length entries, so the resource must hold at least that many or
        // arraycopy throws IndexOutOfBoundsException; any extra entries are ignored.
        System.arraycopy(presets, 0, colors, 0, colors.length);
        return true;
    }

    @Override
    protected void onColorChanging(View v, int index) {
        // The colour is read from the resource again rather than from the loaded slots, so index
        // must lie within the resource's length.
        int color = getResources().getIntArray(R.array.preset_colors)[index];
        CommandSender.getInstance().send(getContext(), DeviceManager.getInstance().getCurrentAddresses(), color, true);
    }
}
