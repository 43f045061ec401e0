/*
 * Checks the guide's pager and its row of page dots: there are nine pages and nine dots, and the
 * white dot follows the current page while the others turn black. Each dot is identified by the
 * drawable resource its background was created from.
 */
package wl.smartled.activity;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wl.smartled.chuangya.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void ninePagesAndTheWhiteDotFollowsThePage() {
        GuideActivity activity = Robolectric.setupActivity(GuideActivity.class);
        ViewPager pager = activity.findViewById(R.id.guide_vp);
        ViewGroup dots = activity.findViewById(R.id.guide_ll_point);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(9, dots.getChildCount());
        assertEquals(R.drawable.guide_dot_white, dotOf(dots, 0));

        // Keeps the first page's view so it can be inspected after moving away.
        ImageView first = (ImageView) pager.getChildAt(0);
        // Passing false turns off smooth scrolling, so the jump to page 4 happens at once.
        pager.setCurrentItem(4, false);
        // The pages left behind let go of their pictures.
        assertNull(first.getDrawable());
        assertEquals(R.drawable.guide_dot_white, dotOf(dots, 4));
        assertEquals(R.drawable.guide_dot_black, dotOf(dots, 0));
        assertEquals(R.drawable.guide_dot_black, dotOf(dots, 8));
    }

    /**
     * Reads which drawable resource a dot's background was loaded from, through Robolectric's
     * drawable shadow.
     */
    private static int dotOf(ViewGroup dots, int index) {
        return shadowOf(dots.getChildAt(index).getBackground()).getCreatedFromResId();
    }
}
