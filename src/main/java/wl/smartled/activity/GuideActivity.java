/*
 * Shows a swipeable series of nine full-screen guide pages with a row of dots marking the current
 * page, plus a back arrow that closes the screen. initPages must run before initDots, because the
 * dot array is sized from the page list that initPages builds. Selecting a page through the pager
 * listener whites out that page's dot and turns the rest black.
 */
package wl.smartled.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.adapter.GuidePageAdapter;
import wl.smartled.chuangya.R;

public class GuideActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * 引导页数量
     */
    private static int pageCount = 9;
    private ViewGroup pointContainer;
    /**
     * 引导页视图列表
     */
    private List<View> pageViews;
    /**
     * 引导页
     */
    private ViewPager viewPager;
    private ImageView backButton;
    /**
     * 底部小点图片
     */
    private ImageView dotView;
    /**
     * 底部小点图片
     */
    private ImageView[] dotViews;

    private void initDots() {
        pointContainer = (ViewGroup) findViewById(R.id.guide_ll_point);
        // One dot per page with the same indexing, so dotViews[i] belongs to page i.
        this.dotViews = new ImageView[this.pageViews.size()];
        for (int i = 0; i < this.pageViews.size(); i++) {
            this.dotView = new ImageView(this);
            // These sizes are raw pixels rather than density-independent units: each dot is 20 by
            // 20 with a 10 pixel margin on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.setMarginStart(10);
            params.setMarginEnd(10);
            this.dotView.setLayoutParams(params);
            this.dotViews[i] = this.dotView;
            // The pager opens on page 0, so only the first dot starts white.
            if (i == 0) {
                this.dotView.setBackgroundResource(R.drawable.guide_dot_white);
            } else {
                this.dotView.setBackgroundResource(R.drawable.guide_dot_black);
            }
            this.pointContainer.addView(this.dotViews[i]);
        }
    }

    /**
     * 初始化引导图片列表
     */
    private void initPages() {
        viewPager = (ViewPager) findViewById(R.id.guide_vp);
        pageViews = new ArrayList<View>();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < pageCount; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageViews.add(imageView);
        }
        viewPager.setAdapter(new GuidePageAdapter(pageViews, this));
        // Asks the pager to keep one page on either side of the current one.
        viewPager.setOffscreenPageLimit(1);
        // Sends page changes to onPageSelected, which moves the white dot.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_iv_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE has to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);

        initPages();
        initDots();

        backButton = (ImageView) findViewById(R.id.id_iv_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * 设置底部小点选中状态
     */
    @Override
    public void onPageSelected(int position) {
        // The loop runs over pageCount, so dotViews must hold at least that many entries, which it
        // does when built from the same nine pages. For position 2, dot 2 ends white and every
        // other dot ends black.
        for (int i = 0; i < pageCount; i++) {
            dotViews[position].setBackgroundResource(R.drawable.guide_dot_white);
            if (position != i) {
                dotViews[i].setBackgroundResource(R.drawable.guide_dot_black);
            }
        }
    }
}
