/*
 * Builds a row of seven equal-width TextViews, one per weekday from Monday to Sunday, and keeps
 * the selection in a single int bitmask. A tap flips one bit and passes the new mask to the
 * listener, while setWeekSelectStatus replaces the mask without notifying anyone. Both paths end
 * in refreshDays, which repaints all seven views from the mask, so the mask alone decides how the
 * days look.
 */
package wl.smartled.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Seven day toggles, Monday to Sunday. The selection is a bitmask: bit i is day i, Monday being
 * bit 0 and Sunday bit 6.
 */
public class WeekSelectView extends LinearLayout implements View.OnClickListener {
    /**
     * Maps view index to Calendar constants, because getShortWeekdays indexes its names by
     * Calendar day number (SUNDAY is 1); this lets the names be read in Monday-first order.
     */
    private static final int[] DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
    private static final int COLOR_SELECTED = Color.rgb(0x21, 0x96, 0xF3);
    private static final int COLOR_NORMAL = Color.rgb(0xDD, 0xDD, 0xDD);

    private TextView[] dayViews = new TextView[7];
    private int days;
    private OnWeekSelectListener listener;

    public interface OnWeekSelectListener {
        /**
         * Called when the user toggles a day, with the whole new bitmask.
         */
        void onWeekSelectChanged(View view, int days);
    }

    public WeekSelectView(Context context) {
        super(context);
        init(context);
    }

    public WeekSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        // Converts dp to pixels, truncating the result: at density 2.0 the margin is 4 px and the
        // vertical padding is 16 px.
        int margin = (int) (2 * getResources().getDisplayMetrics().density);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 7; i++) {
            TextView dayView = new TextView(context);
            dayView.setText(names[DAYS[i]]);
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(0, padding, 0, padding);
            // The tag is the bit index that onClick reads back.
            dayView.setTag(i);
            dayView.setOnClickListener(this);
            // Zero width with weight 1 gives each of the seven days an equal share of the row.
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(margin, margin, margin, margin);
            addView(dayView, lp);
            dayViews[i] = dayView;
        }
        // Paints the initial empty mask, so every day starts in the unselected colours.
        refreshDays();
    }

    public void setWeekSelectCallback(OnWeekSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the days of the bitmask (bits above 6 are ignored) without telling the listener.
     */
    public void setWeekSelectStatus(int days) {
        // Masking with 0x7f keeps only bits 0 to 6: for example, 0x85 becomes 0x05, which is
        // Monday and Wednesday.
        this.days = days & 0x7f;
        refreshDays();
    }

    @Override
    public void onClick(View v) {
        // XOR toggles just the tapped day: with days 0b0000101, a tap on Tuesday (tag 1) gives
        // 0b0000111, and a second tap clears that bit again.
        days ^= 1 << (Integer) v.getTag();
        refreshDays();
        // The listener is optional; the repaint has already happened either way.
        if (listener != null) {
            listener.onWeekSelectChanged(this, days);
        }
    }

    private void refreshDays() {
        for (int i = 0; i < 7; i++) {
            boolean selected = (days & (1 << i)) != 0;
            dayViews[i].setSelected(selected);
            dayViews[i].setBackgroundColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            dayViews[i].setTextColor(selected ? Color.WHITE : Color.DKGRAY);
        }
    }
}
