/*
 * Works as a two-state on/off switch built from an inflated layout, a background view and a thumb
 * view. The state lives in status as 0 for off or 1 for on, and each state changes both
 * backgrounds and pins the thumb to the left or right edge. A press toggles the state and tells
 * the listener, while switchOn and switchOff change it silently.
 */
package wl.smartled.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import wl.smartled.chuangya.R;

public class SwitchButton extends RelativeLayout {
    private RelativeLayout bgLayout;
    private View thumb;

    private int initialState;
    /**
     * Starts at the int default of 0, so an initial attribute other than 0 or 1 leaves the switch
     * off with no backgrounds applied.
     */
    private int status;
    private TypedArray attributes;
    private OnSwitchListener switchListener;


    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_switch,this);
        attributes = context.obtainStyledAttributes(attrs,R.styleable.SwitchButton);
        findViews();
        applyInitialState();
        // After this the attributes field holds a recycled array and must not be read.
        attributes.recycle();
    }

    /**
     * Align the button view
     */
    private void alignThumb(View view,int rule) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

        if(rule == RelativeLayout.ALIGN_PARENT_LEFT){
            // removeRule exists only from API 17, so on older versions only the new alignment rule
            // is added.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }else if(rule == RelativeLayout.ALIGN_PARENT_RIGHT){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
            lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        lp.addRule(rule);
        view.setLayoutParams(lp);
    }

    private void findViews() {
        bgLayout = (RelativeLayout) findViewById(R.id.relative_layout_bg);
        thumb = findViewById(R.id.view_scroll);
    }

    /**
     * Init the state of the switchButton.
     */
    private void applyInitialState(){
        // Attribute index 0 of the SwitchButton styleable, defaulting to 1, so an unset switch
        // starts on.
        initialState = attributes.getInt(0,1);
        if(initialState==0){
            bgLayout.setBackgroundResource(R.drawable.bg_switch_bottom);
            thumb.setBackgroundResource(R.drawable.bg_switch_top);
            alignThumb(thumb,RelativeLayout.ALIGN_PARENT_LEFT);
            status =0;
        }else if(initialState==1){
            bgLayout.setBackgroundResource(R.drawable.bg_switch_bottom_open);
            thumb.setBackgroundResource(R.drawable.bg_switch_top_open);
            alignThumb(thumb,RelativeLayout.ALIGN_PARENT_RIGHT);
            status =1;
        }

    }

    /**
     * The listener is told the new state after the flip. switchOn and switchOff on their own
     * notify nobody.
     */
    private void onToggle() {
        if (status == 1) {
            switchOff();
        } else if (status == 0) {
            switchOn();
        }
        if (switchListener != null) {
            switchListener.onSwitchChanged(this, status == 1);
        }
    }

    /**
     * Does nothing if already off, and it never calls the listener.
     */
    public void switchOff() {
        if (status != 0) {
            bgLayout.setBackgroundResource(R.drawable.bg_switch_bottom);
            thumb.setBackgroundResource(R.drawable.bg_switch_top);
            alignThumb(thumb,RelativeLayout.ALIGN_PARENT_LEFT);
            status =0;
        }
    }

    public void switchOn() {
        if (status != 1) {
            bgLayout.setBackgroundResource(R.drawable.bg_switch_bottom_open);
            thumb.setBackgroundResource(R.drawable.bg_switch_top_open);
            alignThumb(thumb,RelativeLayout.ALIGN_PARENT_RIGHT);
            status =1;
        }
    }

    public int getCurrentStatus(){
        return status;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Toggles once on press, so later move and up events of the same touch do not flip it
        // again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onToggle();
        }
        return super.onTouchEvent(event);
    }


    public interface OnSwitchListener {
        void onSwitchChanged(View switchButton, boolean newStatus);
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        switchListener = listener;
    }


}
