/*
 * Draws a vertical wheel of PickerItem values, with the item at selectedIndex centred in orange
 * and the others stacked above and below, shrinking and fading with distance from the centre.
 * Dragging adds to scrollOffset; whenever it passes half a row spacing, the list itself is rotated
 * one place and the offset pulled back, so the centre position stays fixed while items move
 * through it. On release a Timer task posts a message every 30 ms, and the handler steps the
 * offset 60 pixels toward zero, then snaps to zero, stops the task and reports the centred item to
 * the listener. onMeasure derives the text sizes from the view height and must run before anything
 * is drawn.
 */
package wl.smartled.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import wl.smartled.beans.PickerItem;
import wl.smartled.chuangya.R;

@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class PickerScrollView extends View {

    private float maxAlpha = 255.0f;
    private float minAlpha = 100.0f;
    // Position of the centred item in items; setData sets it to the middle, and rotations, not
    // index changes, move the wheel.
    private int selectedIndex;

    private int viewHeight;
    private int viewWidth;

    private float lastTouchY;

    // Vertical displacement of the wheel in pixels, positive when dragged downward, kept within
    // about half a row spacing while dragging.
    private float scrollOffset = 0.0f;

    private float maxTextSize = 16.0f;
    private float minTextSize = 8.0f;

    private Paint paint;
    private Timer timer;

    private boolean measured = false;
    private List<PickerItem> items;

    private ScrollTask scrollTask;

    // Receives each ScrollTask tick on this Handler's looper, the thread that built the view, so
    // the offset and invalidate are changed there rather than on the timer thread. Example: offset
    // −130 becomes −70, then −10, then 0 with the listener notified.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Math.abs(scrollOffset) < 60) {
                scrollOffset = 0.0f;
                // Checking the task means the listener is told once per settle; a late tick after
                // cancellation only redraws.
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                // Dividing the offset by its absolute value gives ±1, so the step always moves
                // toward zero.
                scrollOffset -= ((scrollOffset) / Math.abs(scrollOffset)) * 60;
            }
            invalidate();
        }
    };

    public PickerScrollView(Context context) {
        super(context);
        init(context);
    }

    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Gives 1 at the centre falling to 0 at distance w, as 1 − (x/w)². With a 400-pixel view, w =
    // 100, so an offset of 50 gives 0.75 and anything at or beyond 100 gives 0.
    private float computeScale(float w, float x) {
        float v = (float) (1 - Math.pow(x / w, 2));
        return v < 0 ? 0.0f : v;
    }

    private OnPickerSelectListener selectListener;

    private void notifySelected() {
        if (selectListener != null) {
            selectListener.onItemSelected(items.get(selectedIndex));
        }
    }

    private Context context;

    private void init(Context context) {
        this.timer = new Timer();
        this.context = context;
        items = new ArrayList<PickerItem>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(ContextCompat.getColor(context, R.color.colorTextNormal));
    }

    private void drawItems(Canvas canvas) {
        //绘制所有item
        float scale = computeScale(viewHeight / 4.0f, scrollOffset);
        // Text size and alpha are interpolated between their minimum and maximum by the same
        // scale.
        float size = (maxTextSize - minTextSize) * scale + minTextSize;

        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + scrollOffset);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // top is negative and bottom positive, so subtracting their average places the text's
        // vertical centre on y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        String valueShow = items.get(selectedIndex).getValue();
        paint.setColor(ContextCompat.getColor(context, android.R.color.holo_orange_dark));
        canvas.drawText(valueShow, x, baseline, paint);

        paint.setColor(ContextCompat.getColor(context, R.color.colorTextNormal));
        for (int j = 1; selectedIndex - j >= 0; j++) {
            drawItem(canvas, j, -1);
        }
        for (int j = 1; selectedIndex + j < items.size(); j++) {
            drawItem(canvas, j, 1);
        }
    }

    /**
     * @param direction 方向: -1 绘制在选中项上方, 1 绘制在选中项下方
     */
    private void drawItem(Canvas canvas, int j, int direction) {
        // Row spacing: 2.8 times the smallest text size, the same constant handleMove uses to
        // decide when to rotate.
        float d = minTextSize * 2.8f;
        float offset = j * d + scrollOffset * direction;
        float scale = computeScale(viewHeight / 4.0f, offset);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        float y = (float) (viewHeight / 2.0 + direction * offset);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        // direction is −1 for rows above and +1 for rows below, so it selects both the list index
        // and the screen side.
        int indexBefore = selectedIndex + direction * j;
        PickerItem pi = items.get(indexBefore);
        String valueShow = pi.getValue();
        canvas.drawText(valueShow, (float) (viewWidth / 2.0), baseline, paint);
    }

    private void handleDown(MotionEvent event) {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void moveFirstToEnd() {
        PickerItem first = items.get(0);
        items.remove(0);
        items.add(first);
    }

    private void handleMove(MotionEvent event) {
        float currentY = event.getY();
        // Offset grows by the finger movement since the last event. With a 50-pixel spacing,
        // reaching 30 rotates the last item to the front and leaves −20, so the item above has
        // just become the centre.
        scrollOffset += (currentY - lastTouchY);
        if (scrollOffset > minTextSize * 2.8f / 2) {
            moveLastToFront();
            scrollOffset -= minTextSize * 2.8f;
        } else if (scrollOffset < -minTextSize * 2.8f / 2) {
            moveFirstToEnd();
            scrollOffset += minTextSize * 2.8f;
        }
        lastTouchY = currentY;
        invalidate();
    }

    private void moveLastToFront() {
        PickerItem last = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, last);
    }

    private void handleUp(MotionEvent event) {
        // 偏移接近0时直接归零,否则启动回弹动画
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0.0f;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        scrollTask = new ScrollTask(handler);
        // Ticks start immediately and repeat every 30 ms until the handler cancels the task.
        timer.schedule(scrollTask, 0, 30);
    }

    /**
     * 选中项
     */
    public void selectIndex(int itemIndex, boolean notify) {
        // Compares against the centred item's own index so a request for the current item skips
        // rotation.
        PickerItem first = items.get(selectedIndex);
        // itemIndex is an item's own getIndex(). Its position in the rotated list is found below.
        if (itemIndex == first.getIndex()) {
            if (notify) notifySelected();
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIndex() == itemIndex) {
                selectedIndex = i;
            }
        }
        // The list is rotated until the requested item sits in the middle (size / 2). With 10
        // items and the item at position 8, step is −3: the list rotates forward three times and
        // selectedIndex ends at 5.
        int step = (items.size() / 2 - selectedIndex);
        if (step < 0) {
            for (int i = 0; i < -step; i++) {
                moveFirstToEnd();
                selectedIndex--;
            }
        } else if (step > 0) {
            for (int i = 0; i < step; i++) {
                moveLastToFront();
                selectedIndex++;
            }
        }
        invalidate();
        if (notify) {
            notifySelected();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onMeasure has supplied sizes, since positions come from
        // viewHeight and viewWidth.
        if (!measured) return;
        if (items == null || items.size() <= 0) return;
        drawItems(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // A 464-pixel view gives text sizes 40 and about 18.2, so rows are about 50.9 pixels
        // apart.
        maxTextSize = viewHeight / 11.6f;
        minTextSize = maxTextSize / 2.2f;
        measured = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for an empty list ignores the gesture; otherwise true keeps the
        // following move and up events coming.
        if (items == null || items.size() <= 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;
            case MotionEvent.ACTION_UP:
                handleUp(event);
                break;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Replaces the timer cancelled by an earlier detach; the first one comes from init.
        if (timer == null) {
            timer = new Timer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The timer's thread ends here. A view attached again gets a new timer.
        timer.cancel();
        timer = null;
    }

    public interface OnPickerSelectListener {
        void onItemSelected(PickerItem item);
    }

    // Runs on the timer thread and does nothing but post an empty message to the handler.
    class ScrollTask extends TimerTask {
        Handler handler;

        public ScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }

    public void setData(List<PickerItem> itemsV) {
        // The list is kept by reference and rotated in place, so the caller's list order changes
        // as the wheel moves.
        items = itemsV;
        selectedIndex = itemsV.size() / 2;
        invalidate();
    }

    public void setOnSelectListener(OnPickerSelectListener listener) {
        this.selectListener = listener;
    }

    // Uses the first item whose value equals the argument and always notifies the listener; an
    // unmatched value does nothing.
    public void setSelected(String pickerItemValue) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getValue().equals(pickerItemValue)) {
                selectIndex(items.get(i).getIndex(), true);
                break;
            }
        }
    }

}
