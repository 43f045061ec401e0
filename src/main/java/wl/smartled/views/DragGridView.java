package wl.smartled.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose items can be reordered: a long press picks an item up (its cell is hidden), moving
 * the finger over another cell moves the item there, and releasing puts it down. The changes go to
 * the adapter when it implements OnItemChangeListener. A plain tap still reaches the
 * OnItemClickListener.
 */
public class DragGridView extends GridView {
    private OnItemChangeListener itemChangeListener;
    /**
     * Position of the dragged item, or -1 when nothing is being dragged.
     */
    private int dragPosition = -1;

    public interface OnItemChangeListener {
        void onItemMoved(int from, int to);

        void onItemHidden(int position);

        void onItemRemoved(int position);
    }

    public DragGridView(Context context) {
        super(context);
        init();
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemChangeListener == null) {
                    return false;
                }
                dragPosition = position;
                // Keeps a scrolling parent (such as a ViewPager) from taking the drag over.
                getParent().requestDisallowInterceptTouchEvent(true);
                itemChangeListener.onItemHidden(position);
                return true;
            }
        });
    }

    /**
     * The adapter becomes the OnItemChangeListener when it implements the interface.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        itemChangeListener = adapter instanceof OnItemChangeListener ? (OnItemChangeListener) adapter : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == -1) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && position != dragPosition) {
                    itemChangeListener.onItemMoved(dragPosition, position);
                    dragPosition = position;
                    itemChangeListener.onItemHidden(position);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = -1;
                itemChangeListener.onItemHidden(-1);
                // The grid sees the end of the gesture too; a long press already done makes no
                // click.
                return super.onTouchEvent(ev);
            default:
                return true;
        }
    }
}
