/*
 * Shows the LED mode screen: a tab strip of mode groups above a pager of per-group pickers, plus
 * speed and brightness sliders, and turns each choice into a command sent through CommandSender to
 * DeviceManager's current addresses. onCreateView builds one ModesGroupTabFragment per entry of
 * the group names array and gives each a listener. A pick inside any tab records which tab sent it
 * in selectedGroup and groupSelections before the command goes out. The adapter shows every group
 * only while modesLoaded is true and otherwise drops the last one; onCreateView and
 * onHiddenChanged both refresh that flag from the device's function types and then notify the
 * adapter. A scroll listener on the tab strip toggles left and right arrows, and onDestroyView
 * removes it.
 */
package wl.smartled.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import wl.smartled.beans.PickerItem;
import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.control.DeviceTypeUtil;
import wl.smartled.device.DeviceManager;
import wl.smartled.views.PickerScrollView;

public class ModeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, PickerScrollView.OnPickerSelectListener {

    private SeekBar speedSeekBar;
    private SeekBar brightnessSeekBar;
    private PickerScrollView pickerScrollView;
    private TextView brightnessText;
    private TextView speedText;
    private ImageView leftArrow;
    private ImageView rightArrow;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;
    private ModesGroupTabFragment[] groupFragments;
    private String[] groupNames;
    private int[] groupSelections;
    /**
     * Index of the tab that last reported a pick; it starts at 0 and also decides which send
     * method the outer picker's selections use.
     */
    private int selectedGroup;
    /**
     * While false, the adapter hides the last group.
     */
    private boolean modesLoaded;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    @Override
    public void onItemSelected(PickerItem item) {
        // Selections from the outer picker reuse selectedGroup from the latest tab pick, so group
        // index 8 routes to sendExtendedMode and every other index to sendMode. Integer.valueOf
        // parses the item's command string and throws NumberFormatException if it is not a decimal
        // integer.
        if (item != null) {
            if (selectedGroup != 8) {
                CommandSender.getInstance().sendMode(getContext(), DeviceManager.getInstance().getCurrentAddresses(), Integer.valueOf(item.getCommand()), true);
            } else {
                CommandSender.getInstance().sendExtendedMode(getContext(), DeviceManager.getInstance().getCurrentAddresses(), Integer.valueOf(item.getCommand()), true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout modeLayout = (LinearLayout) inflater.inflate(R.layout.fragment_mode, container, false);
        pickerScrollView = (PickerScrollView) modeLayout.findViewById(R.id.id_pickerScrollView);
        pickerScrollView.selectIndex(0, true);
        pickerScrollView.setOnSelectListener(this);
        leftArrow = (ImageView) modeLayout.findViewById(R.id.id_iv_left_arrow);
        rightArrow = (ImageView) modeLayout.findViewById(R.id.id_iv_right_arrow);
        tabLayout = (TabLayout) modeLayout.findViewById(R.id.id_tab_layout_mode_group);
        viewPager = (ViewPager) modeLayout.findViewById(R.id.id_tab_viewpager_modes);

        groupNames = getResources().getStringArray(R.array.modes_groups);
        // Zero-filled, so every tab starts at its first item; the listener below overwrites a
        // tab's entry each time that tab reports a pick.
        groupSelections = new int[groupNames.length];
        groupFragments = new ModesGroupTabFragment[groupNames.length];
        for (int i = 0; i < groupNames.length; i++) {
            groupFragments[i] = ModesGroupTabFragment.newInstance(i, groupSelections[i]);
            groupFragments[i].setListener(new ModesGroupTabFragment.OnModeChangeListener() {
                @Override
                public void onModeChanged(Fragment fragment, int select, final PickerItem selectedItem) {
                    // Finds the sending tab by comparing fragment identity; if none matches,
                    // selectedGroup keeps its previous value and the command is still sent with
                    // that group's routing.
                    for (int i = 0; i < groupFragments.length; i++) {
                        if (fragment == groupFragments[i]) {
                            selectedGroup = i;
                            groupSelections[i] = select;
                            Log.d("ModeFragment", "fragment : " + i + ", select : " +
                                    select + ", value : " + selectedItem.getCommand());
                            break;
                        }
                    }
                    if (selectedGroup != 8) {
                        CommandSender.getInstance().sendMode(getContext(), DeviceManager.getInstance().getCurrentAddresses(), Integer.valueOf(selectedItem.getCommand()), true);
                    } else {
                        CommandSender.getInstance().sendExtendedMode(getContext(), DeviceManager.getInstance().getCurrentAddresses(), Integer.valueOf(selectedItem.getCommand()), true);
                    }
                }
            });
        }
        pagerAdapter = new ModesPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current page alive, so its picker does not have to be
        // rebuilt when the user swipes next to it.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
        // The listener is kept in scrollListener so that onDestroyView can remove the same
        // instance.
        tabLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Example: with a strip child 1000 wide, a tab layout 400 wide and scrollX 600,
                // the test 1000 <= 1010 holds, so only the left arrow shows. At scrollX 0 the end
                // test fails (1000 > 410) and the start test shows only the right arrow. The
                // 10-pixel slack treats positions near an edge as at that edge.
                Log.d("ModeFragment", "onScrollChanged scroll X: " + tabLayout.getScrollX() + ", measured width : " + tabLayout.getChildAt(0).getMeasuredWidth());
                // The end test runs first, so a strip that fits entirely shows neither arrow.
                if (tabLayout.getChildAt(0).getMeasuredWidth() <= tabLayout.getScrollX() + tabLayout.getWidth() + 10) {
                    updateArrows(tabLayout.getScrollX() > 10, false);
                } else if (tabLayout.getScrollX() <= 10) {
                    updateArrows(false, true);
                } else {
                    updateArrows(true, true);
                }
            }
        });

        speedSeekBar = (SeekBar) modeLayout.findViewById(R.id.id_sb_mode_change_speed);
        brightnessSeekBar = (SeekBar) modeLayout.findViewById(R.id.id_sb_brightness_change);
        brightnessText = (TextView) modeLayout.findViewById(R.id.id_tv_brightness);
        speedText = (TextView) modeLayout.findViewById(R.id.id_tv_speed);
        brightnessText.setText(getString(R.string.string_mode_bright, brightnessSeekBar.getProgress()));
        speedText.setText(getString(R.string.string_mode_speed, speedSeekBar.getProgress()));
        speedSeekBar.setOnSeekBarChangeListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        // modesLoaded was still false when the adapter and tabs were set up above, so they were
        // built with one group fewer; notifying the adapter here makes the pager count them again
        // with the full set.
        modesLoaded = DeviceManager.getInstance().hasFunctionType(DeviceTypeUtil.DeviceType.TYPE_C);
        if (modesLoaded) {
            pagerAdapter.notifyDataSetChanged();
        }
        return modeLayout;
    }

    /**
     * Maps the two flags onto the two arrows; INVISIBLE rather than GONE keeps each arrow's space,
     * so the tab strip does not shift when an arrow toggles.
     */
    private void updateArrows(boolean showLeft, boolean showRight) {
        if (showLeft && !showRight) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        } else if (!showLeft && showRight) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        } else if (showLeft && showRight) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener from tabLayout's observer so it stops running against a layout that
        // has been torn down.
        tabLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Rechecks on each reveal because the current devices may have changed while the
            // fragment was hidden; notifyDataSetChanged makes the pager call getCount again and
            // add or drop the last group.
            modesLoaded = DeviceManager.getInstance().hasFunctionType(DeviceTypeUtil.DeviceType.TYPE_C);
            pagerAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.id_sb_mode_change_speed) {
            speedText.setText(getString(R.string.string_mode_speed, progress));
        } else if (seekBar.getId() == R.id.id_sb_brightness_change) {
            brightnessText.setText(getString(R.string.string_mode_bright, progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (seekBar.getId() == R.id.id_sb_mode_change_speed) {
            CommandSender.getInstance().sendSpeed(getContext(), DeviceManager.getInstance().getCurrentAddresses(), progress, true);
        } else if (seekBar.getId() == R.id.id_sb_brightness_change) {
            CommandSender.getInstance().sendBrightness(getContext(), DeviceManager.getInstance().getCurrentAddresses(), progress, true);
        }
    }

    /**
     * Pages are the prebuilt groupFragments, each titled from groupNames at the same index.
     */
    private final class ModesPagerAdapter extends FragmentPagerAdapter {

        public ModesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return groupFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The manager hands back a tab it still holds from an earlier view, so the array
            // points at that one and the listener finds the sending tab.
            groupFragments[position] = (ModesGroupTabFragment) super.instantiateItem(container, position);
            return groupFragments[position];
        }

        @Override
        public int getCount() {
            // Example: with five group names there are five pages when modesLoaded is true and
            // four otherwise, which hides the last name and its tab fragment.
            return modesLoaded ? groupFragments.length : groupFragments.length - 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return groupNames[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}
