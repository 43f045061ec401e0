/*
 * A PickerScrollView that fills itself, from code or layout XML, with pin sequence labels paired
 * by index with a parallel command array. Item i takes label i as its text and command i as its
 * value. The command array must be at least as long as the label array, and any extra commands are
 * ignored.
 */
package wl.smartled.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.beans.PickerItem;
import wl.smartled.chuangya.R;
import wl.smartled.views.PickerScrollView;

/**
 * 滚动选择控件的适配器
 */
public class PinSequenceScrollViewAdapter extends PickerScrollView {

    public PinSequenceScrollViewAdapter(Context context) {
        super(context);
        loadItems();
    }

    public PinSequenceScrollViewAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadItems();
    }

    private void loadItems() {
        List<PickerItem> itemList = new ArrayList<>();
        Resources resources = getResources();
        String[] strings = resources.getStringArray(R.array.pin_sequence);
        String[] values = resources.getStringArray(R.array.pin_sequence_command);
        // The loop runs over the labels; a shorter command array would throw
        // ArrayIndexOutOfBoundsException here.
        for (int index = 0; index < strings.length; index++) {
            itemList.add(new PickerItem(index, strings[index], values[index]));
        }
        setData(itemList);
    }
}
