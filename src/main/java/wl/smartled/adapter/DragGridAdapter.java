/*
 * Backs a draggable grid whose items are integer keys into the MusicSources title and icon maps;
 * DragGridView callbacks reorder, hide and remove them. The item list belongs to the caller and is
 * changed in place, so the caller sees the new order directly. A move is reported to
 * OnOrderChangedListener, while hiding and removal redraw through notifyDataSetChanged.
 */
package wl.smartled.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import wl.smartled.chuangya.R;
import wl.smartled.music.MusicSources;
import wl.smartled.views.DragGridView;

public class DragGridAdapter extends BaseAdapter implements DragGridView.OnItemChangeListener {

    private List<Integer> items;
    /**
     * The position drawn invisible during a drag; -1 matches no row.
     */
    private int hiddenPosition = -1;
    private OnOrderChangedListener listener;


    public interface OnOrderChangedListener {
        void onOrderChanged();
    }

    public DragGridAdapter(List<Integer> items) {
        this.items = items;
    }

    public Integer getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Moves one element by adjacent swaps, so each item in between shifts by one. Example: [a,
        // b, c, d] moving 0 to 2 swaps 0–1 then 1–2, giving [b, c, a, d]; moving 3 to 1 gives [a,
        // d, b, c]. Equal positions leave the list as it is.
        int fromValue = items.get(fromPosition);
        if (fromPosition < toPosition) {
            int index = fromPosition;
            while (index < toPosition) {
                Collections.swap(items, index, ++index);
            }
        } else if (fromPosition > toPosition) {
            int index = fromPosition;
            while (index > toPosition) {
                Collections.swap(items, index, --index);
            }
        }
        // After the swaps the moved value already sits at toPosition, so this writes the same
        // value back.
        items.set(toPosition, fromValue);
        // Only the listener is told; this method does not call notifyDataSetChanged.
        if(listener != null) {
            listener.onOrderChanged();
        }
    }

    public void setOnOrderChangedListener(OnOrderChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemHidden(int position) {
        // The hidden row keeps its cell but is drawn invisible; passing -1 shows every row again.
        hiddenPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public void onItemRemoved(int position) {
        // Positions at or past the end are ignored.
        if (items != null) {
            if (position < items.size()) {
                items.remove(position);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DragItemHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.online_music_item, parent, false);
            viewHolder = DragItemHolder.fromView(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DragItemHolder) convertView.getTag();
        }

        // A key missing from either map skips that update, and the view keeps its previous text or
        // icon.
        Integer strId = MusicSources.titles.get(getItemAt(position));
        if (strId != null) {
            viewHolder.labelView.setText(parent.getContext().getString(strId));
        }
        Integer iconRes = MusicSources.icons.get(getItemAt(position));
        if (iconRes != null) {
            viewHolder.iconView.setImageResource(iconRes);
        }

        // Visibility is set both ways because a recycled view may come from the hidden row.
        if (position == hiddenPosition) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private static class DragItemHolder {
        private ImageView iconView;
        private TextView labelView;

        private DragItemHolder(ImageView iconView, TextView labelView) {
            this.iconView = iconView;
            this.labelView = labelView;
        }

        /**
         * Looks up the image and text once per inflated row.
         */
        private static DragItemHolder fromView(View view) {
            ImageView iconView = (ImageView) view.findViewById(R.id.image);
            TextView labelView = (TextView) view.findViewById(R.id.text);
            return new DragItemHolder(iconView, labelView);
        }
    }
}
