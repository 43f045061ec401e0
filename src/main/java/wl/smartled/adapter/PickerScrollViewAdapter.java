/*
 * A PickerScrollView that fills itself from the modes string array when it is built, whether from
 * code or from layout XML. Each entry becomes an item whose id is its array index and whose value
 * is that index as text, so the third entry gets id 2 and value "2".
 */
package wl.smartled.adapter;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.beans.PickerItem;
import wl.smartled.chuangya.R;
import wl.smartled.views.PickerScrollView;

/**
 * 滚动选择控件的适配器
 */
public class PickerScrollViewAdapter extends PickerScrollView {

    public PickerScrollViewAdapter(Context context) {
        super(context);
        loadItems();
    }

    public PickerScrollViewAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadItems();
    }

    private void loadItems() {
        List<PickerItem> itemList = new ArrayList<>();
        String[] strings = getResources().getStringArray(R.array.modes);
        for (int index = 0; index < strings.length; index++) {
            itemList.add(new PickerItem(index, strings[index], String.valueOf(index)));
        }
        setData(itemList);
    }
}
