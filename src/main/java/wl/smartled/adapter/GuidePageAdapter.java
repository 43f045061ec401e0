/*
 * Pages a ViewPager through caller-supplied ImageViews, each showing a help image chosen by
 * position and current language. instantiateItem decodes a fresh bitmap into the view and adds the
 * view to the container. destroyItem recycles that bitmap and removes the view, so a page that
 * comes back is decoded again. Every entry in pages must be an ImageView, and the list may hold at
 * most nine, the length of each image table.
 */
package wl.smartled.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import wl.smartled.chuangya.R;
import wl.smartled.control.LocaleUtil;

/**
 * 引导页的适配器
 */
public class GuidePageAdapter extends PagerAdapter {

    private List<View> pages;
    private Context context;

    /**
     * Three tables indexed by page position, each with nine entries in matching order.
     */
    private static final int[] helpImagesEn = new int[]{
            R.drawable.ic_help_en1_s8,
            R.drawable.ic_help_en2_s8,
            R.drawable.ic_help_en3_s8,
            R.drawable.ic_help_en4_s8,
            R.drawable.ic_help_en5_s8,
            R.drawable.ic_help_en6_s8,
            R.drawable.ic_help_en7_s8,
            R.drawable.ic_help_en8_s8,
            R.drawable.ic_help_en9_s8,
    };
    private static final int[] helpImagesCn = new int[]{
            R.drawable.ic_help_cn1_s8,
            R.drawable.ic_help_cn2_s8,
            R.drawable.ic_help_cn3_s8,
            R.drawable.ic_help_cn4_s8,
            R.drawable.ic_help_cn5_s8,
            R.drawable.ic_help_cn6_s8,
            R.drawable.ic_help_cn7_s8,
            R.drawable.ic_help_cn8_s8,
            R.drawable.ic_help_cn9_s8,
    };

    private static final int[] helpImagesJp = new int[]{
            R.drawable.ic_help_jp1_s8,
            R.drawable.ic_help_jp2_s8,
            R.drawable.ic_help_jp3_s8,
            R.drawable.ic_help_jp4_s8,
            R.drawable.ic_help_jp5_s8,
            R.drawable.ic_help_jp6_s8,
            R.drawable.ic_help_jp7_s8,
            R.drawable.ic_help_jp8_s8,
            R.drawable.ic_help_jp9_s8,
    };

    public GuidePageAdapter(List<View> pages, Context context) {
        this.pages = pages;
        this.context = context;
    }

    private int getHelpImageRes(int position) {
        // The language is read on every call, so a change shows the next time a page is
        // instantiated. Chinese and Japanese use their own tables; any other code falls back to
        // English.
        int language = LocaleUtil.getLanguageCode();
        int res = helpImagesEn[position];
        if (language == LocaleUtil.LANG_ZH) {
            res = helpImagesCn[position];
        } else if (language == LocaleUtil.LANG_JA) {
            res = helpImagesJp[position];
        }
        return res;
    }

    private void recycleImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        // Only bitmap drawables are recycled. The view is cleared first so it never draws a
        // recycled bitmap, and the isRecycled check skips bitmaps already freed.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                imageView.setImageDrawable(null);
                bmp.recycle();
            }
        }
        // Asks the runtime to run a garbage collection after the bitmap is freed.
        System.gc();

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        if (view == null) {
            return;
        }
        // The object is the ImageView that instantiateItem returned.
        recycleImage((ImageView) view);
        container.removeView(view);
    }

    @Override
    public int getCount() {
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own view, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) pages.get(position);
        // Position is always below pageCount, so position % pageCount equals position; for
        // example, page 3 of 9 uses image index 3.
        int pageCount = getCount();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Decoded anew each time, because destroyItem recycled the earlier bitmap.
        imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                getHelpImageRes(position % pageCount)));
        imageView.setLayoutParams(layoutParams);
        container.addView(imageView, 0);
        return imageView;
    }
}
