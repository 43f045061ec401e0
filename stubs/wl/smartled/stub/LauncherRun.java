/*
 * Runs the app's launcher under Robolectric, its host, with the stand-ins of stubs/: two lights
 * advertising, the host's bindings for both services, a microphone, an accelerometer and two songs
 * on the phone. The launcher scans, a tap on a row of the device panel connects one light, the
 * screen is saved to target/launcher.png, and the panel's rows and the lights' state are printed.
 * Not a test (its name does not end in Test): run it with
 * mvn -B test -Dtest=LauncherRun -Dsurefire.failIfNoSpecifiedTests=false
 */

package wl.smartled.stub;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import wl.smartled.activity.MainActivity;
import wl.smartled.beans.DeviceBean;
import wl.smartled.beans.DeviceGroup;
import wl.smartled.chuangya.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {
    private static final String[] STATES = {"idle", "discovered", "connected", "ready", "disconnected"};

    @Test
    public void run() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        StubHost.addSong("Morning", "Band A", 180000);
        StubHost.addSong("Evening", "Band B", 240000);
        StubHost.microphone((short) 3000);
        StubLight[] lights = {new StubLight("MELK-OA10", "00:00:00:00:00:01", 1),
                new StubLight("MELK_OC20", "00:00:00:00:00:02", 2)};

        MainActivity activity = StubHost.launch(app).get();
        for (StubLight light : lights) {
            light.advertise();
        }
        idle();

        View decor = activity.getWindow().getDecorView();
        layout(decor);
        ExpandableListView list = activity.findViewById(R.id.id_elv_devices);
        list.expandGroup(0);
        layout(decor);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
        layout(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        System.out.println("Device panel:");
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println("  " + ((DeviceGroup) adapter.getGroup(g)).getName());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                DeviceBean device = (DeviceBean) adapter.getChild(g, c);
                System.out.println("    " + ((TextView) child.findViewById(R.id.id_tv_device_name)).getText()
                        + "  " + ((TextView) child.findViewById(R.id.id_tv_device_address)).getText()
                        + "  " + STATES[device.getState()]);
            }
        }
        System.out.println("Lights:");
        for (StubLight light : lights) {
            System.out.println("  " + light.name + "  power " + (light.power ? "on" : "off")
                    + "  colour " + light.red + "," + light.green + "," + light.blue + "  mode " + light.mode);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the view out at 1080x1920 when the host has not given it a size.
     */
    private static void layout(View view) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        } else {
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        }
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
