/*
 * Starts AboutActivity and taps the logo, checking that a RotateAnimation is attached to it. It
 * then taps the back icon and checks that the activity is finishing.
 */
package wl.smartled.activity;

import android.view.View;
import android.view.animation.RotateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wl.smartled.chuangya.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void logoSpinsAndBackCloses() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        View logo = activity.findViewById(R.id.id_iv_about_main);

        logo.performClick();
        assertTrue(logo.getAnimation() instanceof RotateAnimation);

        activity.findViewById(R.id.id_iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
