/*
 * Lists music items with title, info and formatted duration, marking one row as selected. The
 * adapter holds the selected position: setSelectedIndex changes it and redraws, and getView shows
 * the marker only on the matching row.
 */
package wl.smartled.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import wl.smartled.beans.MusicItem;
import wl.smartled.chuangya.R;
import wl.smartled.control.ProgressUtil;

public class MusicListAdapter extends BaseAdapter {

    private List<MusicItem> items;
    /**
     * The row that shows the marker. The constructor accepts any value, and a value outside the
     * list marks no row.
     */
    private int selectedIndex;
    private LayoutInflater inflater;

    public MusicListAdapter(List<MusicItem> items, Context context, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.inflater = LayoutInflater.from(context);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Negative values and the current value are ignored, so this setter cannot clear the
        // selection and repeating a selection causes no redraw. For example, with 3 selected,
        // setSelectedIndex(3) does nothing.
        if (selectedIndex >= 0 && selectedIndex != this.selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MusicRowHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.music_list_row, null, false);
            holder = new MusicRowHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.id_tv_music_row_name);
            holder.infoView = (TextView) convertView.findViewById(R.id.id_tv_music_row_info);
            holder.timeView = (TextView) convertView.findViewById(R.id.id_tv_music_row_time);
            holder.selectView = (ImageView) convertView.findViewById(R.id.id_select_music);
            convertView.setTag(holder);
        } else {
            holder = (MusicRowHolder) convertView.getTag();
        }
        // Every view in the row is set each time, so a recycled row keeps nothing from its
        // previous item.
        holder.titleView.setText(((MusicItem) getItem(position)).getTitle());
        holder.infoView.setText(((MusicItem) getItem(position)).getInfo());
        holder.timeView.setText(ProgressUtil.formatTime(((MusicItem) getItem(position)).getDuration()));
        // INVISIBLE rather than GONE keeps the marker's space in unselected rows.
        holder.selectView.setVisibility(position != selectedIndex ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    private static class MusicRowHolder {
        private TextView titleView;
        private TextView infoView;
        private TextView timeView;
        private ImageView selectView;
    }
}
