/*
 * Shows six colour swatches in a single table row, each inflated from the color_row layout, tagged
 * with its index and clicked through this class. On the first layout the cells are sized from the
 * table width, and on each layout the subclass's loadColors fills the index-to-colour map once and
 * every swatch background is tinted from it. Selection runs through the subclass hook
 * onColorChanging and then the optional listener: a click moves the visible indicator only when
 * the listener accepts it, while setSelect moves it unconditionally.
 */
package wl.smartled.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;

import wl.smartled.chuangya.R;

public abstract class ColorSelector extends TableLayout implements View.OnClickListener {

    // Circle.
    private HashMap<Integer, RelativeLayout> layouts = new HashMap<Integer, RelativeLayout>();
    /**
     * Colours by swatch index; empty until loadColors succeeds, and most colour operations do
     * nothing while it stays empty.
     */
    private HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();

    // Select
    private OnColorSelectListener selectListener;
    private int select;
    private boolean firstLayout = true;

    public interface OnColorSelectListener {
        /**
         * 颜色被选择时的回调函数,当用户尝试选择颜色时,会触发回调函数.
         * 返回false表示该用户的选择非法.
         *
         * @param index 被选颜色的序号.
         * @return true表示选择合法,false表示选择非法.
         */
        boolean onItemSelect(View v, int index);
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer index set in initRows, so the cast always matches a swatch.
        int index = (Integer) v.getTag();
        onColorChanging(this, index);
        int last = select;
        // The old indicator is looked up before select changes, because select is overwritten on
        // the next line.
        ImageView lastIndicator = findColorIndicator(last);
        // select already holds the new index while the listener runs, so getSelect and
        // getSelectColor report the attempted choice inside onItemSelect.
        select = index;
        if (selectListener != null && selectListener.onItemSelect(this, index)) {
            lastIndicator.setVisibility(View.INVISIBLE);
            ImageView newColorIndicator = index == last ? lastIndicator : findColorIndicator(index);
            newColorIndicator.setVisibility(View.VISIBLE);
        } else {
            // With no listener, or one that returns false, the earlier index is restored and the
            // indicators are left unchanged.
            select = last;
        }
    }

    @SuppressWarnings("unused")
    private Context context;

    public ColorSelector(Context context) {
        super(context);
        initRows(context);
        this.context = context;
    }

    public ColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRows(context);
        this.context = context;
    }

    /**
     * Builds the single row of six cells; the cell count of 6 here must match the loops in
     * applyColors and setColorAt and the bounds check in setColorAt.
     */
    private void initRows(Context context) {
        TableRow row = new TableRow(context);
        ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        for(int i=0;i<6;i++){
            RelativeLayout item = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.color_row,row,false);
            item.setTag(i);
            item.setOnClickListener(this);
            row.addView(item);
            layouts.put(i,item);
        }
        addView(row);
    }

    private ImageView findColorIndicator(int at) {
        RelativeLayout colorItem = layouts.get(at);
        return (ImageView) colorItem.findViewById(R.id.id_select_color);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Sizing happens only on the first pass, so later layouts just re-tint.
        layoutSwatches();
        applyColors();
    }

    /**
     * Asks the subclass for colours only while the map is empty; if loadColors returns false
     * nothing is stored and the request repeats on the next layout.
     */
    private void applyColors() {
        if (colors.size() == 0) {
            int[] colors = new int[6];
            boolean loaded = loadColors(colors);
            if (loaded) {
                for (int i=0;i<6;i++) {
                    this.colors.put(i, colors[i]);
                }
            }
        }
        for (int i=0;i<6;i++) {
            RelativeLayout colorItem = layouts.get(i);
            // The swatch background from the color_row layout is tinted in place. Swatches without
            // a background, or with no colours loaded, are skipped.
            GradientDrawable bg = (GradientDrawable) colorItem.getBackground();
            if (bg != null && colors.size() > 0) {
                int color = colors.get(i);
                ((GradientDrawable) bg.mutate()).setColor(color);
            }
        }
    }

    protected abstract boolean loadColors(int[] colors);

    /**
     * Uses the width from the first layout. A 900-pixel table gives w = 100 and hw = 50, so six
     * cells with their right margins take 6 × 150 = 900 pixels. firstLayout is cleared once a
     * TableRow has been sized, so later width changes are not applied.
     */
    private void layoutSwatches() {
        int w, hw;
        if (firstLayout) {
            w = getWidth();
            // 每个色块宽度为总宽度的1/9,右边距为色块宽度的一半
            w = w / 9;
            hw = w / 2;
            int rows = getChildCount();
            for (int i = 0; i < rows; i++) {
                View temp = getChildAt(i);
                if (temp instanceof TableRow) {
                    TableRow row = (TableRow) temp;
                    int cellCount = row.getChildCount();
                    for (int ii = 0; ii < cellCount; ii++) {
                        ViewGroup cell = (ViewGroup) row.getChildAt(ii);
                        if (cell instanceof RelativeLayout) {
                            MarginLayoutParams lp = (MarginLayoutParams) cell.getLayoutParams();
                            lp.rightMargin = hw;
                            lp.width = w;
                            lp.height = w;
                            cell.setLayoutParams(lp);
                        }
                    }
                    firstLayout = false;
                }
            }
        }
    }

    public void setOnSelectListener(OnColorSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Reads the colour stored for the current index, so colours must already be loaded by
     * applyColors or setColorAt.
     */
    public int getSelectColor() {
        return colors.get(select);
    }

    /**
     * Changes only the stored index; neither indicator nor the onColorChanging hook is touched.
     */
    public void setSelectWithoutHint(int select) {
        this.select = select;
    }

    /**
     * Unlike onClick, consults no listener: the hook runs, then the old indicator is hidden and
     * the new one shown.
     */
    public void setSelect(int index) {
        onColorChanging(this, index);
        int last = select;
        ImageView colorIndicator = findColorIndicator(last);
        select = (index);
        colorIndicator.setVisibility(View.INVISIBLE);
        ImageView newColorIndicator = index == last ? colorIndicator : findColorIndicator(index);
        newColorIndicator.setVisibility(View.VISIBLE);
    }

    protected abstract void onColorChanging(View v, int index);

    public int getSelect() {
        return select;
    }

    public void hideIndicator() {
        findColorIndicator(select).setVisibility(INVISIBLE);
    }

    /**
     * 在指定颜色上显示提示文本.
     *
     * @param at 颜色索引.
     * @param hint 显示的提示文本.
     * @param color 提示文本的颜色.
     */
    public void showHint(int at, String hint, int color) {
        RelativeLayout colorItem = layouts.get(at);
        TextView hintView = (TextView) colorItem.findViewById(R.id.id_hint_text);
        hintView.setText(hint);
        // color is a colour resource id, resolved here to the actual colour value.
        int colorInt = getResources().getColor(color);
        hintView.setTextColor(colorInt);
        hintView.setVisibility(View.VISIBLE);
    }

    protected void setColorAt(int index, int color) {
        // Ignores indexes outside 0 to 5 and any call made before colours are loaded, so it only
        // edits an existing palette.
        if (index < 0 || index >= 6 || colors.size() == 0) return;
        colors.put(index, color);
        // All six swatches are re-tinted, not just the changed one.
        for(int i=0;i<6;i++){
            RelativeLayout colorItem = layouts.get(i);
            GradientDrawable bg = (GradientDrawable) colorItem.getBackground();
            if (bg != null) {
                int ct = colors.get(i);
                ((GradientDrawable) bg.mutate()).setColor(ct);
            }
        }
    }

    public void showIndicator() {
        findColorIndicator(select).setVisibility(VISIBLE);
    }

}
