/*
 * Shows a color picker dialog with red, green and blue seek bars and step buttons, previews the
 * mix in a swatch, and reports the final choice to a listener. Starting values travel from
 * newInstance to onCreate through the arguments bundle, and onCreateView wires the views and
 * pushes those values into the bars. Every bar change, whether dragged or set by a step button,
 * goes through onProgressChanged, which owns the channel fields, labels and swatch. OK and Cancel
 * set buttonPressed before dismissing so that onDismiss does not report a second cancel, while any
 * other dismissal reports onCancel.
 */
package wl.smartled.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import wl.smartled.chuangya.R;

public class RGBAdjustDialogFragment extends DialogFragment implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{
    private int screenWidth;
    /**
     * Channel values from 0 to each bar's max. onProgressChanged keeps them equal to the bars'
     * progress, and OK hands them to the listener as they stand.
     */
    private int red, green, blue;//rgb
    private SeekBar redSeekBar, greenSeekBar, blueSeekBar;
    private TextView redPercent, greenPercent, bluePercent, redText, greenText, blueText;
    private View redMinus, redPlus, greenPlus, greenMinus, bluePlus, blueMinus, colorIndicator;
    private Button okButton, cancelButton;
    /**
     * True between an OK or Cancel click and the onDismiss that follows it. onDismiss clears it,
     * so a later dismissal again counts as a cancel.
     */
    private boolean buttonPressed;
    private OnColorChangeListener colorListener;
    /**
     * Values are stored under the keys "r", "g" and "b", which onCreate reads back. They are not
     * range-checked here.
     */
    public static RGBAdjustDialogFragment newInstance(int r,int g,int b){
        RGBAdjustDialogFragment instance=new RGBAdjustDialogFragment();
        Bundle args= new Bundle();
        args.putInt("r",r);
        args.putInt("g",g);
        args.putInt("b",b);
        instance.setArguments(args);
        return instance;
    }
    public void setOnColorChangeListener(OnColorChangeListener listener){
        colorListener=listener;
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.id_cb_ok:
                // Set before dismiss so onDismiss sees a button close and skips its own onCancel
                // call. The listener gets only onConfirm.
                buttonPressed=true;
                dismiss();
                if(colorListener!=null){
                    colorListener.onConfirm(red,green,blue);
                }
                break;
            case R.id.id_cb_cancel:
                buttonPressed=true;
                dismiss();
                if(colorListener!=null){
                    colorListener.onCancel();
                }
                break;
            case R.id.id_fl_r_plus:
                // Steps red up by one and clamps at the bar's max. With max 255, a click at 255
                // gives 256, which resets to 255 and leaves the bar alone. Below the max,
                // setProgress fires onProgressChanged, which refreshes the label and swatch.
                red++;
                if(red>redSeekBar.getMax()){
                    red=redSeekBar.getMax();
                }else{
                    redSeekBar.setProgress(red);
                }
                break;
            case R.id.id_fl_r_minus:
                // Steps down by one with a floor of 0. A click at 0 gives -1, which resets to 0
                // without touching the bar.
                red--;
                if(red<0){
                    red=0;
                }else{
                    redSeekBar.setProgress(red);
                }
                break;
            case R.id.id_fl_g_plus:
                green++;
                if(green>greenSeekBar.getMax()){
                    green=greenSeekBar.getMax();
                }else{
                    greenSeekBar.setProgress(green);
                }
                break;
            case R.id.id_fl_g_minus:
                green--;
                if(green<0){
                    green=0;
                }else{
                    greenSeekBar.setProgress(green);
                }
                break;
            case R.id.id_fl_b_plus:
                blue++;
                if(blue>blueSeekBar.getMax()){
                    blue=blueSeekBar.getMax();
                }else{
                    blueSeekBar.setProgress(blue);
                }
                break;
            case R.id.id_fl_b_minus:
                blue--;
                if(blue<0){
                    blue=0;
                }else{
                    blueSeekBar.setProgress(blue);
                }
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all three channels stay 0.
        Bundle args = getArguments();
        if (args != null) {
            red = args.getInt("r");
            green = args.getInt("g");
            blue = args.getInt("b");
        }
        // The screen width is captured once here and used in onResume to size the dialog window.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth= outMetrics.widthPixels;
        // The style is set in onCreate so it is in place when the dialog is built.
        setStyle(STYLE_NORMAL, R.style.rgb_ajust_dialog_fragment);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_rgb_adjust,container,false);
        okButton=view.findViewById(R.id.id_cb_ok);
        cancelButton=view.findViewById(R.id.id_cb_cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        redSeekBar=view.findViewById(R.id.id_sb_r_change);
        greenSeekBar=view.findViewById(R.id.id_sb_g_change);
        blueSeekBar=view.findViewById(R.id.id_sb_b_change);
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        redPercent=view.findViewById(R.id.id_tv_r_percent);
        greenPercent=view.findViewById(R.id.id_tv_g_percent);
        bluePercent=view.findViewById(R.id.id_tv_b_percent);
        redText=view.findViewById(R.id.id_tv_r_text);
        greenText=view.findViewById(R.id.id_tv_g_text);
        blueText=view.findViewById(R.id.id_tv_b_text);
        redMinus=view.findViewById(R.id.id_fl_r_minus);
        greenMinus=view.findViewById(R.id.id_fl_g_minus);
        blueMinus=view.findViewById(R.id.id_fl_b_minus);
        redPlus=view.findViewById(R.id.id_fl_r_plus);
        greenPlus=view.findViewById(R.id.id_fl_g_plus);
        bluePlus=view.findViewById(R.id.id_fl_b_plus);
        redMinus.setOnClickListener(this);
        greenMinus.setOnClickListener(this);
        blueMinus.setOnClickListener(this);
        redPlus.setOnClickListener(this);
        greenPlus.setOnClickListener(this);
        bluePlus.setOnClickListener(this);
        colorIndicator=view.findViewById(R.id.id_v_color_indicator);
        // Each call that changes a bar's progress fires onProgressChanged. That sets the label
        // text, the label colors and the swatch from the starting values.
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        return view;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // No button was pressed, so the dialog closed some other way, such as back or a touch
        // outside, and the listener is told it was cancelled.
        if(!buttonPressed){
            if(colorListener!=null){
                colorListener.onCancel();
            }
        }else{
            buttonPressed=false;
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Copies the moved bar's value into its channel and tints that channel's label and number
        // with the pure channel color. For example, red progress 128 shows "128" in
        // argb(255,128,0,0).
        if(seekBar==redSeekBar){
            red=progress;
            redPercent.setText(red+"");
            int color=Color.argb(255,red,0,0);
            redPercent.setTextColor(color);
            redText.setTextColor(color);
        }else if(seekBar==greenSeekBar){
            green=progress;
            greenPercent.setText(green+"");
            int color=Color.argb(255,0,green,0);
            greenPercent.setTextColor(color);
            greenText.setTextColor(color);
        }else if(seekBar==blueSeekBar){
            blue=progress;
            bluePercent.setText(blue+"");
            int color=Color.argb(255,0,0,blue);
            bluePercent.setTextColor(color);
            blueText.setTextColor(color);
        }
        // The swatch shows all three channels together, whichever bar moved.
        colorIndicator.setBackgroundColor(Color.argb(255,red,green,blue));
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // The window width is 96% of the screen, truncated: a 1080-pixel-wide screen gives 1036
        // pixels. The height wraps the content.
        window.setLayout((int) (screenWidth * 0.96f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * onConfirm receives the three channel values when OK is clicked. onCancel runs for Cancel or
     * for any dismissal without a button.
     */
    public interface OnColorChangeListener{
        void onConfirm(int r,int g,int b);
        void onCancel();
    }
}
