/*
 * Sends colours from the palette and from the RGB dialog to the lights whose addresses
 * DeviceManager reports as current. The palette listener fires on every change and sends straight
 * away. The mode buttons only switch the palette's mode. The RGB button opens a dialog seeded from
 * the palette's colour, and sends the confirmed channels through the same sendColor path.
 */
package wl.smartled.fragment;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.device.DeviceManager;
import wl.smartled.views.ColorSelector;
import wl.smartled.views.PresetColorSelector;
import wl.smartled.views.RainbowPalette;

/**
 * The colour page: the palette in its four modes, six preset swatches and the RGB dialog. Every
 * colour chosen goes to the current lights.
 */
public class ColorFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept as a field because onClick, which runs long after onCreateView, switches its mode and
     * reads its current colour.
     */
    private RainbowPalette palette;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color, container, false);
        palette = view.findViewById(R.id.id_rp_palette);
        // Each change is sent as it happens, so a drag sends a stream of commands; the indicator
        // point and degree are not used.
        palette.setOnChangeListener(new RainbowPalette.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color, Point indicatorPoint, double currentDegree) {
                sendColor(color);
            }
        });

        PresetColorSelector presets = view.findViewById(R.id.id_pcs_presets);
        // Accepting every choice lets the selector move its indicator.
        presets.setOnSelectListener(new ColorSelector.OnColorSelectListener() {
            @Override
            public boolean onItemSelect(View v, int index) {
                return true;
            }
        });

        view.findViewById(R.id.id_btn_rainbow).setOnClickListener(this);
        view.findViewById(R.id.id_btn_solid).setOnClickListener(this);
        view.findViewById(R.id.id_btn_temperature).setOnClickListener(this);
        view.findViewById(R.id.id_btn_brightness).setOnClickListener(this);
        view.findViewById(R.id.id_btn_rgb).setOnClickListener(this);
        return view;
    }

    /**
     * The addresses are read again on every send, so a change of the current lights in
     * DeviceManager applies to the next colour without re-registering any listener.
     */
    private void sendColor(int color) {
        CommandSender.getInstance().send(getContext(), DeviceManager.getInstance().getCurrentAddresses(), color, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_btn_rainbow:
                palette.setMode(RainbowPalette.MODE_RAINBOW);
                break;
            case R.id.id_btn_solid:
                palette.setMode(RainbowPalette.MODE_SOLID);
                break;
            case R.id.id_btn_temperature:
                palette.setMode(RainbowPalette.MODE_TEMPERATURE);
                break;
            case R.id.id_btn_brightness:
                palette.setMode(RainbowPalette.MODE_BRIGHTNESS);
                break;
            case R.id.id_btn_rgb:
                // The dialog starts from the palette's colour split into 0..255 channels; for
                // example 0xFF2196F3 opens it at 33, 150, 243.
                int color = palette.getCurrentColor();
                RGBAdjustDialogFragment dialog = RGBAdjustDialogFragment.newInstance(Color.red(color), Color.green(color), Color.blue(color));
                dialog.setOnColorChangeListener(new RGBAdjustDialogFragment.OnColorChangeListener() {
                    @Override
                    public void onConfirm(int r, int g, int b) {
                        // Color.rgb rebuilds an opaque colour from the confirmed channels. Only
                        // the lights get it; the palette keeps its own colour, and a cancel sends
                        // nothing.
                        sendColor(Color.rgb(r, g, b));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                // Shown through the fragment manager under the tag "rgb"; the listener set above
                // must be attached before show.
                dialog.show(getFragmentManager(), "rgb");
                break;
            default:
                break;
        }
    }
}
