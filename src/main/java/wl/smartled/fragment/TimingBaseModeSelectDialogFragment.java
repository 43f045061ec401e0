/*
 * Shows a dialog with a scrolling picker for a timing mode index and reports the choice to a
 * listener. The starting index comes from the "mode" argument and is selected in the picker. Each
 * picker selection updates selectedMode, which OK passes to onConfirm. Cancel, or any dismissal
 * without a button, reports onCancel, and buttonPressed prevents a duplicate report. The window is
 * sized to 96% of the screen width in onResume.
 */
package wl.smartled.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import wl.smartled.beans.PickerItem;
import wl.smartled.chuangya.R;
import wl.smartled.views.PickerScrollView;

public class TimingBaseModeSelectDialogFragment extends DialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener, PickerScrollView.OnPickerSelectListener {
    private PickerScrollView modePicker;
    private TextView okButton, cancelButton;
    private int screenWidth;
    private OnModeSelectListener listener;
    private boolean buttonPressed;
    private int selectedMode=0;
    @Override
    public void onItemSelected(PickerItem item) {
        if(item!=null){
            // The item value must be a decimal integer string, or Integer.valueOf throws
            // NumberFormatException. A null item leaves the previous mode.
            selectedMode=Integer.valueOf(item.getValue());
        }
    }

    @Override
    public void onClick(View view) {
        if(view==okButton){
            // Set before dismiss so onDismiss treats this as a button close and sends no extra
            // onCancel.
            buttonPressed=true;
            dismiss();
            if(listener!=null){
                listener.onConfirm(selectedMode);
            }
        }else if(view==cancelButton){
            buttonPressed=true;
            dismiss();
            if(listener!=null){
                listener.onCancel();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing "mode" key, or no arguments at all, leaves 0.
            selectedMode= args.getInt("mode");
        }
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth= outMetrics.widthPixels;
        setStyle(STYLE_NORMAL, R.style.rgb_ajust_dialog_fragment);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout layout= (RelativeLayout) inflater.inflate(R.layout.fragment_mode_select_dialog,container,false);
        modePicker= layout.findViewById(R.id.id_pickerScrollView_timing_mode);
        modePicker.setOnSelectListener(this);
        // The starting mode is used directly as the picker index.
        modePicker.selectIndex(selectedMode,true);
        okButton= layout.findViewById(R.id.id_tv_mode_set_ok);
        okButton.setOnClickListener(this);
        cancelButton= layout.findViewById(R.id.id_tv_mode_set_cancel);
        cancelButton.setOnClickListener(this);
        return layout;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Back or an outside touch ends here without a button press, so it counts as a cancel.
        if(!buttonPressed){
            if(listener!=null){
                listener.onCancel();
            }
        }else{
            buttonPressed =false;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        window.setLayout((int) (screenWidth * 0.96f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public void setOnModeSelectListener(OnModeSelectListener listener) {
        this.listener = listener;
    }
    public interface OnModeSelectListener {
        void onConfirm(int selectedMode);
        void onCancel();
    }
}
