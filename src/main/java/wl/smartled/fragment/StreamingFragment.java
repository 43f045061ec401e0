/*
 * Drives LED devices from sound by binding a local recorder service and turning its amplitude
 * callbacks into a 0 to 100 percentage. That percentage is shown on a circular progress view, a
 * voice line and a text label, and is sent to the current device addresses while recording with
 * the phone microphone. With an external microphone the fragment instead sends recording on/off,
 * effect and sensitivity commands. Amplitude reaches the views only through uiHandler, which lives
 * from onCreateView to onDestroyView. The service is bound when the view is created or the
 * fragment is shown, and unbound when it is hidden or its view is destroyed; the listener is
 * attached only in onServiceConnected.
 */
package wl.smartled.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Random;

import wl.smartled.beans.DeviceBean;
import wl.smartled.control.CommandSender;
import wl.smartled.chuangya.R;
import wl.smartled.control.DeviceTypeUtil;
import wl.smartled.device.DeviceManager;
import wl.smartled.service.AudioRecorderService;
import wl.smartled.views.CircleProgressView;
import wl.smartled.views.VoiceLineView;

public class StreamingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener ,SeekBar.OnSeekBarChangeListener, AudioRecorderService.AmplitudeListener {
    private TextView dbText;
    private ImageView sendAmplitudeButton;
    private RadioButton phoneMicRadio,externalMicRadio, classicRadio, softRadio, dynamicRadio, discoRadio, classicRadio1, softRadio1, dynamicRadio1, discoRadio1;
    private View externalMicOptions;
    private View voiceLineContainer;
    private TextView sensitiveText;
    private SeekBar sensitiveSeekBar;
    private VoiceLineView voiceLine;
    private CircleProgressView circleProgress; // 圆形进度条
    private Handler uiHandler;
    private ImageView recordButton;
    /**
     * recording is the on/off toggle shared by both icons, and usingPhoneMic picks the microphone
     * source. serviceBound records whether bindService succeeded, so unbinding happens only in
     * that case.
     */
    private boolean recording =true,usingPhoneMic=true,serviceBound;
    private AudioRecorderService recorder;
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's local binder, so the service must run in this
            // process. Registering here means amplitude arrives only once a connection exists.
            recorder=((AudioRecorderService.LocalBinder)service).getService();
            recorder.setAmplitudeListener(StreamingFragment.this);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            recorder=null;
        }
    };
    private View micModeContainer;
    @Override
    public void onAmplitudeChanged(double amplitude) {//20-83
        // Maps the expected 20 to 83 range linearly onto 0 to 100. Amplitude 51.5 gives
        // 31.5*100/63 = 50, and values outside the range are clamped: 90 gives 111, which becomes
        // 100.
        int percentage=(int)((amplitude-20)*100/63);
        // uiHandler is null once the view is destroyed. Later callbacks are then dropped entirely,
        // including the send to the devices.
        if(uiHandler!=null){
            if(percentage<0){
                percentage=0;
            }else if(percentage>100){
                percentage=100;
            }
            final Message message=Message.obtain();
            message.arg1=percentage;
            // arg2 carries the amplitude truncated to an int, which is shown as the DB figure.
            message.arg2=(int)amplitude;
            message.what= 103;
            uiHandler.sendMessage(message);
            // Only the phone microphone path streams levels from the phone. Each send carries a
            // fresh random int along with the percentage.
            if(recording&&usingPhoneMic){
                Random random = new Random();
                CommandSender.getInstance().sendAmplitude(getContext(), DeviceManager.getInstance().getCurrentAddresses(), random.nextInt(), percentage, true);
            }
        }
    }
    /**
     * Effect index from 0 to 7, sent with setEffect. The starting value 3 matches the disco radio.
     */
    private int mode=3;
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking also fires this callback, but only the newly checked button acts.
        if(isChecked){
            switch (buttonView.getId()){
                // Phone mic re-enables recording and its icons if paused, shows the voice line,
                // and tells the devices that external recording is off. It returns early, so no
                // effect command is sent.
                case R.id.id_rb_phone_mic:
                    usingPhoneMic=true;
                    if(!recording){
                        recording =true;
                        sendAmplitudeButton.setImageResource(R.drawable.ic_hop_n);
                        recordButton.setImageResource(R.drawable.ic_microphone);
                    }
                    voiceLineContainer.setVisibility(View.VISIBLE);
                    externalMicOptions.setVisibility(View.GONE);
                    CommandSender.getInstance().setRecording(getContext(), DeviceManager.getInstance().getCurrentAddresses(),!usingPhoneMic, true);
                    return;
                // External mic does the same re-enabling and shows the external options. It sends
                // recording true, then breaks out to setEffect with the current mode.
                case R.id.id_rb_external_mic:
                    usingPhoneMic=false;
                    if(!recording){
                        recording =true;
                        sendAmplitudeButton.setImageResource(R.drawable.ic_hop_n);
                        recordButton.setImageResource(R.drawable.ic_microphone);
                    }
                    voiceLineContainer.setVisibility(View.GONE);
                    externalMicOptions.setVisibility(View.VISIBLE);
                    CommandSender.getInstance().setRecording(getContext(), DeviceManager.getInstance().getCurrentAddresses(),!usingPhoneMic, true);
                    break;
                // The eight effect buttons map in order to modes 0 to 7, and each check resends
                // the effect.
                case R.id.id_rb_classic:
                    mode=0;
                    break;
                case R.id.id_rb_soft:
                    mode=1;
                    break;
                case R.id.id_rb_dynamic:
                    mode=2;
                    break;
                case R.id.id_rb_disco:
                    mode=3;
                    break;
                case R.id.id_rb_classic1:
                    mode=4;
                    break;
                case R.id.id_rb_soft1:
                    mode=5;
                    break;
                case R.id.id_rb_dynamic1:
                    mode=6;
                    break;
                case R.id.id_rb_disco1:
                    mode=7;
                    break;
                // Any other id sends nothing.
                default:
                    return;
            }
            CommandSender.getInstance().setEffect(getContext(), DeviceManager.getInstance().getCurrentAddresses(), mode, true);
        }
    }
    @Override
    public void onClick(View v) {
        // Both icons toggle the same state. With the phone microphone only the local flag changes,
        // which starts or stops the per-amplitude sends. With the external one the devices get the
        // new recording state, and turning it on also resends the current effect.
        switch (v.getId()){
            case R.id.id_iv_start_recording:
                recording = !recording;
                sendAmplitudeButton.setImageResource(recording ? R.drawable.ic_hop_n : R.drawable.ic_hop_u);
                recordButton.setImageResource(recording ? R.drawable.ic_microphone : R.drawable.ic_microphone_pause);
                if (usingPhoneMic) {
                    return;
                }
                CommandSender.getInstance().setRecording(getContext(), DeviceManager.getInstance().getCurrentAddresses(), recording, true);
                if (!recording) {
                    return;
                }
                CommandSender.getInstance().setEffect(getContext(), DeviceManager.getInstance().getCurrentAddresses(), mode, true);
                break;
            case R.id.id_iv_send_amplitude:
                recording = !recording;
                sendAmplitudeButton.setImageResource(recording ? R.drawable.ic_hop_n : R.drawable.ic_hop_u);
                recordButton.setImageResource(recording ? R.drawable.ic_microphone : R.drawable.ic_microphone_pause);
                if (usingPhoneMic) {
                    return;
                }
                CommandSender.getInstance().setRecording(getContext(), DeviceManager.getInstance().getCurrentAddresses(), recording, true);
                if (!recording) {
                    return;
                }
                CommandSender.getInstance().setEffect(getContext(), DeviceManager.getInstance().getCurrentAddresses(), mode, true);
                break;
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.fragment_streaming, container, false);
        dbText=content.findViewById(R.id.id_tv_recording_db);
        sendAmplitudeButton= content.findViewById(R.id.id_iv_send_amplitude);
        sendAmplitudeButton.setOnClickListener(this);

        phoneMicRadio= content.findViewById(R.id.id_rb_phone_mic);
        externalMicRadio= content.findViewById(R.id.id_rb_external_mic);
        phoneMicRadio.setOnCheckedChangeListener(this);
        externalMicRadio.setOnCheckedChangeListener(this);

        classicRadio= content.findViewById(R.id.id_rb_classic);
        softRadio= content.findViewById(R.id.id_rb_soft);
        dynamicRadio= content.findViewById(R.id.id_rb_dynamic);
        discoRadio= content.findViewById(R.id.id_rb_disco);
        classicRadio.setOnCheckedChangeListener(this);
        softRadio.setOnCheckedChangeListener(this);
        dynamicRadio.setOnCheckedChangeListener(this);
        discoRadio.setOnCheckedChangeListener(this);

        classicRadio1= content.findViewById(R.id.id_rb_classic1);
        softRadio1= content.findViewById(R.id.id_rb_soft1);
        dynamicRadio1= content.findViewById(R.id.id_rb_dynamic1);
        discoRadio1= content.findViewById(R.id.id_rb_disco1);
        classicRadio1.setOnCheckedChangeListener(this);
        softRadio1.setOnCheckedChangeListener(this);
        dynamicRadio1.setOnCheckedChangeListener(this);
        discoRadio1.setOnCheckedChangeListener(this);

        externalMicOptions=content.findViewById(R.id.id_ll_external_mic_options);
        sensitiveText=content.findViewById(R.id.id_tv_sensitive);
        sensitiveSeekBar=content.findViewById(R.id.id_sb_sensitive);
        sensitiveSeekBar.setOnSeekBarChangeListener(this);
        voiceLineContainer=content.findViewById(R.id.id_fl_vlv_container);
        voiceLine =content.findViewById(R.id.id_vlv_voice);
        circleProgress =content.findViewById(R.id.id_cpv_amplitude);
        recordButton=content.findViewById(R.id.id_iv_start_recording);
        recordButton.setOnClickListener(this);
        micModeContainer=content.findViewById(R.id.id_rg_mic_mode_container);
        // Runs before the service is bound, so a device without the mic chooser is forced to the
        // phone mic from the start.
        refreshMicModeVisibility();
        setRecorderBound(true);
        // The handler is created on the main thread in onCreateView, so its messages run there and
        // may touch views.
        uiHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what== 103){// amplitude update
                    // Clears any other queued amplitude updates so a backlog is not replayed one
                    // by one.
                    uiHandler.removeMessages(103);
                    int percentage=msg.arg1;
                    int db=msg.arg2;
                    circleProgress.setProgress(percentage);
                    dbText.setText("Brightness="+String.valueOf(percentage)+"\nDB="+String.valueOf(db));
                    voiceLine.setVolume(percentage);
                }
            }
        };
        return content;
    }
    @Override
    public void onDestroyView() {
        // Detaching the listener first stops further callbacks before the handler is cleared and
        // the service unbound.
        if(recorder!=null){
            recorder.setAmplitudeListener(null);
        }
        uiHandler.removeMessages(103);
        uiHandler=null;
        setRecorderBound(false);
        super.onDestroyView();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding detaches the listener, drops queued updates and unbinds. uiHandler is kept
        // because the view still exists.
        if(hidden){
            if(recorder!=null){
                recorder.setAmplitudeListener(null);
            }
            uiHandler.removeMessages(103);
            setRecorderBound(false);
        }else{
            // On showing again, the mic chooser is re-evaluated for the connected device, and the
            // external recording state and effect are resent if active. The service is then
            // rebound, which re-attaches the listener on connect.
            refreshMicModeVisibility();
            if(!usingPhoneMic&&recording){
                CommandSender.getInstance().setRecording(getContext(), DeviceManager.getInstance().getCurrentAddresses(),true, false);
                CommandSender.getInstance().setEffect(getContext(), DeviceManager.getInstance().getCurrentAddresses(), mode, false);
            }
            setRecorderBound(true);
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label follows the bar continuously, but the sensitivity command is sent only when
        // the touch ends, so one drag sends one value.
        sensitiveText.setText(progress+"");
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        CommandSender.getInstance().setSensitivity(getContext(), DeviceManager.getInstance().getCurrentAddresses(), seekBar.getProgress(), true);
    }
    /**
     * Only a connected device of TYPE_A or TYPE_C shows the phone/external chooser. Any other
     * case, including no device, hides it and forces the phone microphone. Checking that radio
     * fires onCheckedChanged when it was not already checked.
     */
    private void refreshMicModeVisibility(){
        DeviceBean deviceBean= DeviceManager.getInstance().getConnectedDevice();
        if(deviceBean != null && (deviceBean.getDeviceFunctionType() == DeviceTypeUtil.DeviceType.TYPE_A || deviceBean.getDeviceFunctionType() == DeviceTypeUtil.DeviceType.TYPE_C)){
            micModeContainer.setVisibility(View.VISIBLE);
        }else{
            micModeContainer.setVisibility(View.GONE);
            phoneMicRadio.setChecked(true);
            usingPhoneMic = true;
        }
    }

    /**
     * Binding is skipped while a recorder is already held, and the intent action is resolved only
     * inside this app's own package.
     */
    private void setRecorderBound(boolean bound){
        if(bound){
            if(recorder==null){
                Intent intent=new Intent("wl.action.service.RecorderService");
                intent.setPackage(getActivity().getPackageName());
                serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }else{
            // Unbinding happens only after a successful bind, since unbinding a connection that
            // was never registered throws.
            if(serviceBound){
                getActivity().unbindService(serviceConnection);
                serviceBound=false;
            }
            // recorder is cleared here because onServiceDisconnected is not called for a normal
            // unbind.
            recorder=null;
        }
    }
}
