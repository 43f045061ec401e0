/*
 * Shows one mode group as a scrolling picker and reports each pick to the listener set by the
 * parent screen. newInstance stores the group index and the starting selection as arguments, and
 * onCreate reads them back. onCreateView builds the picker items from two string arrays looked up
 * by that index. setUserVisibleHint and onCreateView share pendingScroll, so a tab that becomes
 * visible before its view exists still scrolls to its selection once the view is built.
 */
package wl.smartled.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.beans.PickerItem;
import wl.smartled.chuangya.R;
import wl.smartled.views.PickerScrollView;

public class ModesGroupTabFragment extends Fragment implements PickerScrollView.OnPickerSelectListener {

    private int groupIndex = 0;
    private int selectedIndex = 0;
    private PickerScrollView pickerView;
    private List<PickerItem> modes;
    private OnModeChangeListener listener;
    private boolean pendingScroll = false;

    public static ModesGroupTabFragment newInstance(int groupIndex, int selectedIndex) {
        ModesGroupTabFragment fragment = new ModesGroupTabFragment();
        Bundle argument = new Bundle();
        argument.putInt("mode", groupIndex);
        argument.putInt("select", selectedIndex);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onItemSelected(PickerItem item) {
        // Remembers the picked index so that later calls to selectIndex restore it; passing this
        // lets the parent tell which tab sent the pick.
        selectedIndex = item.getIndex();
        if (listener != null) {
            listener.onModeChanged(this, selectedIndex, item);
        }
    }

    public void setListener(OnModeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null){
            groupIndex = args.getInt("mode");
            selectedIndex = args.getInt("select");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_modes_group_tab, container, false);
        pickerView = (PickerScrollView) view.findViewById(R.id.id_modes_group_pickerScrollView);
        // The resource arrays are found by name, so group 2 uses modes_group2 and
        // modes_group2_command. getIdentifier returns 0 when a name is missing, and getStringArray
        // then throws Resources.NotFoundException.
        String[] groupNames = getResources().getStringArray(
                getResources().getIdentifier("modes_group"+groupIndex, "array", getContext().getPackageName()));
        String[] groupCommands = getResources().getStringArray(
                getResources().getIdentifier("modes_group"+groupIndex+"_command", "array", getContext().getPackageName()));
        modes = new ArrayList<>();
        // Names and commands pair up by position, so the command array must be at least as long as
        // the names array. Labels are numbered from 1, while item indexes start at 0.
        for (int i = 0; i < groupNames.length; i++) {
            modes.add(new PickerItem(i, (i + 1) + " " + groupNames[i], groupCommands[i]));
        }
        pickerView.setOnSelectListener(this);
        pickerView.setData(modes);
        pickerView.selectIndex(selectedIndex, pendingScroll);
        // The flag is used up here, so a rebuilt view scrolls only if the tab became visible again
        // before the rebuild.
        pendingScroll = false;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may call this before onCreateView, while pickerView is still null;
        // pendingScroll then defers the scroll to onCreateView.
        if (isVisibleToUser) {
            if (pickerView == null) {
                pendingScroll = true;
            } else {
                pickerView.selectIndex(selectedIndex, true);
                pendingScroll = false;
            }
        }
    }

    /**
     * ModeFragment implements this and compares the fragment argument against its array of tabs.
     */
    public interface OnModeChangeListener {
        void onModeChanged(Fragment fragment, int select, PickerItem item);
    }
}
