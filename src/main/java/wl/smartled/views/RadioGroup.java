package wl.smartled.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Radio buttons may sit at any depth under this layout, not only as direct children. Only one of
 * them stays checked: a tap checks the tapped button and unchecks every other RadioButton in
 * the subtree.
 */
public class RadioGroup extends LinearLayout {

    public interface OnRadioCheckedListener {
        void onRadioButtonChecked(RadioGroup group, int checkedId);
    }

    /**
     * Holds -1 when nothing is recorded as checked. Otherwise it holds the id of the RadioButton
     * reported by the last checked-state change.
     */
    private int checkedId = -1;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private HierarchyListener hierarchyListener;

    private OnRadioCheckedListener checkedListener;
    /**
     * While true, CheckedChangeListener ignores callbacks, so that setChecked calls made from
     * inside it do not re-enter it.
     */
    private boolean suppressCheck = false;

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Touch listeners are attached to the whole subtree of the added child before it is attached.
     * A nested group therefore gets listeners only for the buttons it already holds at this point.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        attachTouchListeners(child);
        super.addView(child, index, params);
    }

    private void attachTouchListeners(View v) {
        if (v instanceof RadioButton) {
            ((RadioButton) v).setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            RadioButton radioButton = (RadioButton) view;
                            // The touch listener consumes the event, because it returns true. The
                            // button never sees the touch itself, so it is checked here by hand,
                            // once the finger lifts.
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                radioButton.setChecked(true);
                                uncheckOthers(RadioGroup.this, radioButton);
                                if (checkedListener != null) {
                                    checkedListener.onRadioButtonChecked(RadioGroup.this, view.getId());
                                }
                            }
                            // Returning true also keeps this group's own onTouchEvent from running
                            // for touches on radio buttons.
                            return true;
                        }
                    }
            );
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                attachTouchListeners(vg.getChildAt(i));
            }
        }
    }

    /**
     * Buttons are compared by identity, so the button passed in keeps its state even if another
     * button shares its id.
     */
    private void uncheckOthers(View v, RadioButton ignore) {
        if (v instanceof RadioButton) {
            RadioButton rb = (RadioButton) v;
            if (rb != ignore) {
                rb.setChecked(false);
                Log.v("checkRadioButton", "setChecked false : " + rb.getId());
            }
        }else if(v instanceof ViewGroup){
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                uncheckOthers(vg.getChildAt(i), ignore);
            }
        }
    }

    public RadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
        init();
    }

    public RadioGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        checkedId = -1;
        setOrientation(VERTICAL);
        init();
    }

    private void init() {
        checkedChangeListener = new CheckedChangeListener();
        hierarchyListener = new HierarchyListener();
        // This goes to super on purpose: the override below only stores a delegate and does not
        // replace the internal listener.
        super.setOnHierarchyChangeListener(hierarchyListener);
    }


    /**
     * findViewById searches every descendant. Nothing happens if the id is not found or does not
     * belong to a RadioButton.
     */
    private void setRadioChecked(int radioId, boolean isChecked) {
        View v = findViewById(radioId);
        if (v != null && v instanceof RadioButton) {
            ((RadioButton) v).setChecked(isChecked);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof RadioGroup.LayoutParams;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * <p>
     * Returns the identifier of the selected radio button in this group. Upon
     * empty selection, the returned value is -1.
     * </p>
     *
     * @return the unique id of the selected radio button in this group
     */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    private void setCheckedId(int checkedId) {
        this.checkedId = checkedId;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // re-applies the stored checked state to its radio button
        if (checkedId != -1) {
            // While suppressCheck is set, the change callback returns early. Re-checking the
            // stored button therefore neither clears it as the previous selection nor rewrites
            // checkedId.
            suppressCheck = true;
            setRadioChecked(checkedId, true);
            suppressCheck = false;
            setCheckedId(checkedId);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(RadioGroup.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(RadioGroup.class.getName());
    }

    /**
     * <p>
     * Sets a listener to be invoked when the selected radio button changed in
     * this group.
     * </p>
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(OnRadioCheckedListener listener) {
        checkedListener = listener;
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // the user listener is delegated to our pass-through listener
        hierarchyListener.delegate = listener;
    }

    /**
     * <p>
     * This set of layout parameters defaults the width and the height of the
     * children to {@link #WRAP_CONTENT} when they are not specified in the XML
     * file. Otherwise, this class uses the value read from the XML file.
     * </p>
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * A child with no layout_width or layout_height gets WRAP_CONTENT instead of having
         * getLayoutDimension throw for the missing attribute.
         */
        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }

    }

    /**
     * <p>
     * This listener makes sure that only one radio button is selected. When the
     * selected radio button is changed, clears the previously selected radio
     * button.
     * </p>
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (suppressCheck) {
                return;
            }
            // An unchecked button only clears the record of itself.
            if (!isChecked) {
                if (buttonView.getId() == checkedId) {
                    setCheckedId(-1);
                }
                return;
            }

            // The flag covers the previous button's uncheck, so that callback does not recurse
            // back in here.
            suppressCheck = true;
            if (checkedId != -1) {
                setRadioChecked(checkedId, false);
            }
            suppressCheck = false;

            int id = buttonView.getId();
            setCheckedId(id);
        }
    }

    /**
     * <p>
     * A pass-through listener acts upon the events and dispatches them to
     * another listener. This allows the radio group to set its own internal
     * hierarchy change listener without preventing the user to setup his.
     * </p>
     */
    private class HierarchyListener implements OnHierarchyChangeListener {
        private OnHierarchyChangeListener delegate;

        private void setupChild(View child) {
            if (child instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) child;
                for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                    setupChild(vg.getChildAt(i));
                }
            } else if (child instanceof RadioButton) {

                // The id is taken from hashCode so that findViewById and checkedId can locate the
                // button.
                if (child.getId() == View.NO_ID) {
                    // Generates an id for radio buttons
                    // that don't have one
                    child.setId(child.hashCode());
                }

                // Sets up the radio button change listener on this child
                ((RadioButton) child).setOnCheckedChangeListener(checkedChangeListener);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChildViewAdded(View view, View child) {

            // Only children of this group are wired up. The user's delegate still receives every
            // event.
            if (view == RadioGroup.this) {
                setupChild(child);
            }

            if (delegate != null) {
                delegate.onChildViewAdded(view, child);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChildViewRemoved(View view, View child) {

            // Only a RadioButton removed directly loses the listener. Buttons inside a removed
            // nested group keep it.
            if (view == RadioGroup.this && child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(null);
                if (child.getId() == checkedId) {
                    setCheckedId(-1);
                }
            }

            if (delegate != null) {
                delegate.onChildViewRemoved(view, child);
            }
        }
    }


}
