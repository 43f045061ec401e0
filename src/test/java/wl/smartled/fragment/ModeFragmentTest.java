/*
 * Opens the Modes page of a StubHost activity with one connected stub light and checks that picker
 * drags and seek bar taps reach the light. A picker is dragged up three quarters of a row, so the
 * next item, mode 1, settles in the middle and sends its frame, and pickNext waits for that frame.
 * The ninth mode group tab exists only while the selected group holds a type C light, and its
 * picker sets the extended mode rather than the mode. showModesAgain leaves the page and comes
 * back, which rebuilds the tabs from the current devices.
 */
package wl.smartled.fragment;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import wl.smartled.Lights;
import wl.smartled.Singletons;
import wl.smartled.chuangya.R;
import wl.smartled.device.DeviceManager;
import wl.smartled.stub.StubHost;
import wl.smartled.stub.StubLight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wl.smartled.fragment.ColorFragmentTest.idle;
import static wl.smartled.fragment.ColorFragmentTest.touch;

@RunWith(RobolectricTestRunner.class)
public class ModeFragmentTest {
    private AppCompatActivity activity;
    private StubLight light;

    @Before
    public void setUp() {
        Singletons.reset();
        activity = StubHost.launch(RuntimeEnvironment.getApplication()).get();
        light = Lights.connected("MELK-OA10", "00:11:22:33:44:55", 1);
        activity.findViewById(R.id.id_btn_page_modes).performClick();
        idle();
    }

    @Test
    public void tabPickSendsThatMode() throws InterruptedException {
        View tabs = activity.findViewById(R.id.id_tab_viewpager_modes);
        // This is the picker inside the view pager's current tab page.
        pickNext(tabs.findViewById(R.id.id_modes_group_pickerScrollView), light);
        assertEquals(1, light.mode);
    }

    @Test
    public void ownPickerSendsItsMode() throws InterruptedException {
        pickNext(activity.findViewById(R.id.id_pickerScrollView), light);
        assertEquals(1, light.mode);
    }

    @Test
    public void ninthGroupShowsOnlyForTypeCAndSendsExtendedModes() throws InterruptedException {
        TabLayout tabs = activity.findViewById(R.id.id_tab_layout_mode_group);
        assertEquals(8, tabs.getTabCount());
        // Once this light is connected into group 1, the selected group includes a type C light,
        // but the tabs change only after the page is shown again.
        StubLight typeC = Lights.connected("MELK-OC20", "00:11:22:33:44:66", 1);
        showModesAgain();
        assertEquals(9, tabs.getTabCount());

        tabs.getTabAt(8).select();
        // A second of idling lets the pager scroll to the selected tab's page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // "page2" is the Modes page's fragment, and FragmentPagerAdapter tags each page
        // "android:switcher:" followed by the pager id and the position, here 8.
        Fragment ninth = activity.getSupportFragmentManager().findFragmentByTag("page2").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.id_tab_viewpager_modes + ":8");
        pickNext(ninth.getView().findViewById(R.id.id_modes_group_pickerScrollView), typeC);
        assertEquals(1, typeC.extendedMode);
        // The ordinary mode stays untouched at 0.
        assertEquals(0, typeC.mode);

        // A group with no type C light selected: the ninth tab goes, and the others still work.
        DeviceManager.getInstance().selectGroup(DeviceManager.getInstance().addGroup("Plain"));
        showModesAgain();
        assertEquals(8, tabs.getTabCount());
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.id_tab_viewpager_modes)).getCurrentItem());
    }

    /**
     * Leaves the Modes page and comes back, so that it re-reads the current devices.
     */
    private void showModesAgain() {
        activity.findViewById(R.id.id_btn_page_color).performClick();
        idle();
        activity.findViewById(R.id.id_btn_page_modes).performClick();
        idle();
    }

    @Test
    public void barsSendOnRelease() {
        SeekBar speed = activity.findViewById(R.id.id_sb_mode_change_speed);
        SeekBar brightness = activity.findViewById(R.id.id_sb_brightness_change);
        tap(speed, 0.3f);
        tap(brightness, 0.7f);
        // A tap at 0.3 gives a nonzero progress below the one from the 0.7 tap, which shows both
        // bars moved and differ.
        assertTrue(speed.getProgress() > 0 && brightness.getProgress() > speed.getProgress());
        // The light holds the progress values themselves, sent when the finger lifts.
        assertEquals(speed.getProgress(), light.speed);
        assertEquals(brightness.getProgress(), light.brightness);
    }

    /**
     * A tap at the given fraction of the bar's width, the way a finger sets it.
     */
    static void tap(SeekBar bar, float fraction) {
        // Both events land at mid height; on a 400 pixel bar, for example, fraction 0.3 is x =
        // 120.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * fraction, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * fraction, bar.getHeight() / 2f);
    }

    /**
     * Drags a picker up three quarters of a row, which brings the next item to the middle, and
     * waits for the frame its settling sends to the light.
     */
    private static void pickNext(View picker, StubLight light) throws InterruptedException {
        // One row is 2.8 times the small text size (height / 11.6 / 2.2).
        float row = picker.getHeight() / 11.6f / 2.2f * 2.8f;
        // The drag starts at the picker's vertical middle, at x = 50.
        float y = picker.getHeight() / 2f;
        // Counts the frames so far, to tell when the settled pick has been sent.
        int sent = light.frames.size();
        touch(picker, MotionEvent.ACTION_DOWN, 50, y);
        // With a 1160 pixel picker, a row is 1160 / 11.6 / 2.2 * 2.8 ≈ 127 pixels, so the drag
        // moves about 95 pixels upward.
        touch(picker, MotionEvent.ACTION_MOVE, 50, y - row * 0.75f);
        touch(picker, MotionEvent.ACTION_UP, 50, y - row * 0.75f);
        // Tries up to 10 times with 50 ms of real time each, half a second at most, and stops once
        // a frame arrives. It does not fail if no frame comes, leaving that to the caller's
        // assertion.
        for (int i = 0; i < 10 && light.frames.size() == sent; i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
