/*
 * Opens the colour page of a StubHost activity with one connected stub light. It checks the colour
 * that reaches the light from three inputs: a touch on the colour ring, a tap on a preset swatch,
 * and the step buttons of the RGB dialog. assertRgb reads the red, green and blue bytes of the
 * last colour frame sent, so earlier frames do not affect the result. The other fragment tests in
 * this package reuse the static touch and idle helpers.
 */
package wl.smartled.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.chuangya.R;
import wl.smartled.stub.StubHost;
import wl.smartled.stub.StubLight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColorFragmentTest {
    private AppCompatActivity activity;
    private StubLight light;

    @Before
    public void setUp() {
        Singletons.reset();
        activity = StubHost.launch(RuntimeEnvironment.getApplication()).get();
        light = Lights.connected("MELK-OA10", "00:11:22:33:44:55", 1);
        activity.findViewById(R.id.id_btn_page_color).performClick();
        // Switching pages posts fragment work, so the looper has to idle before the page's views
        // can be found.
        idle();
    }

    @Test
    public void ringTouchSendsItsColour() {
        View palette = activity.findViewById(R.id.id_rp_palette);
        // Left of the centre, on the ring: half way round the sweep, magenta.
        touch(palette, MotionEvent.ACTION_DOWN, palette.getWidth() / 4, palette.getHeight() / 2);
        touch(palette, MotionEvent.ACTION_UP, palette.getWidth() / 4, palette.getHeight() / 2);
        // Pure magenta: red and blue at 255 with no green.
        assertRgb(255, 0, 255);
    }

    @Test
    public void swatchTapSendsThatSwatch() {
        int[] presets = activity.getResources().getIntArray(R.array.preset_colors);
        // The first child of the presets view is a row, and its first six cells are swatches.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.id_pcs_presets)).getChildAt(0);
        for (int i = 0; i < 6; i++) {
            GradientDrawable background = (GradientDrawable) row.getChildAt(i).getBackground();
            // Each swatch's background is a GradientDrawable filled with the matching entry of
            // preset_colors.
            assertEquals("swatch " + i, presets[i], background.getColor().getDefaultColor());
        }
        row.getChildAt(2).performClick();
        idle();
        // Splits the packed colour into bytes; 0xFF8040, for example, gives 255, 128 and 64.
        assertRgb(presets[2] >> 16 & 0xff, presets[2] >> 8 & 0xff, presets[2] & 0xff);
    }

    @Test
    public void rgbDialogSendsTheExactColour() {
        activity.findViewById(R.id.id_btn_rgb).performClick();
        idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rgb")).getView();
        // The palette starts green (0, 255, 0).
        dialog.findViewById(R.id.id_fl_r_plus).performClick();
        dialog.findViewById(R.id.id_fl_r_plus).performClick();
        dialog.findViewById(R.id.id_fl_g_minus).performClick();
        dialog.findViewById(R.id.id_fl_b_plus).performClick();
        dialog.findViewById(R.id.id_fl_b_plus).performClick();
        dialog.findViewById(R.id.id_fl_b_plus).performClick();
        dialog.findViewById(R.id.id_cb_ok).performClick();
        idle();
        // Each press steps one channel by one, so from (0, 255, 0), two red plus, one green minus
        // and three blue plus give (2, 254, 3).
        assertRgb(2, 254, 3);
    }

    /**
     * Reads the last colour frame: the amplitude frames of the music page share the light's rgb.
     */
    private void assertRgb(int r, int g, int b) {
        String last = "none";
        for (byte[] f : light.frames) {
            // Byte 2 is the command byte, as in CommandSender's frames; bytes 3 to 5 are read as
            // unsigned red, green and blue, and a later frame replaces an earlier one.
            if (f[2] == 0x05) {
                last = (f[3] & 0xff) + "," + (f[4] & 0xff) + "," + (f[5] & 0xff);
            }
        }
        assertEquals(r + "," + g + "," + b, last);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0; the event is recycled once dispatched, and the
        // looper then runs whatever the touch posted.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
