/*
 * Runs a pad of four direction buttons plus save and reset, which send timed commands to the
 * current device addresses. A quick tap sends one command on release. Holding a direction
 * schedules a TimedSendTask that sends the same command after one second and then every second,
 * and sets longPressFired so the release sends nothing more. Release, cancel or hiding the
 * fragment cancels the pending task. One Timer per instance runs all tasks; it is created in
 * onViewCreated and cancelled in onDestroy.
 */
package wl.smartled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.device.DeviceManager;

public class TimingFragment extends Fragment implements View.OnTouchListener {
    private TimedSendTask pendingTask;
    private View topButton, bottomButton, leftButton, rightButton, saveButton, resetButton;
    private Timer timer;
    private boolean initialized;
    /**
     * Written on the timer thread and read on the UI thread, hence volatile. It becomes true once
     * a held press's task has first run.
     */
    private volatile boolean longPressFired;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The buttons are wired in onViewCreated. Its timer is made only the first time it runs
        // for this instance.
        return inflater.inflate(R.layout.fragment_save, container, false);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding mid-press would otherwise leave the task repeating with no release to stop it.
        if(hidden&&pendingTask!=null){
            pendingTask.cancel();
            pendingTask=null;
        }
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                boolean doSchedule=false;
                // Defaults for a press are command type 2 and brightness 255. With the
                // fall-throughs, left gives type 2 brightness 0, bottom type 1 brightness 255 and
                // right type 2 brightness 255. Save and reset schedule nothing.
                int commandType=2;
                int brightness = 255;
                longPressFired=false;
                switch (view.getId()) {
                    case R.id.id_iv_top:
                        doSchedule=true;
                        commandType=1;
                        // falls through: top also uses brightness 0
                    case R.id.id_iv_left:
                        doSchedule=true;
                        brightness = 0;
                        break;
                    // Falls through into the right case, so bottom keeps command type 1 and takes
                    // brightness 255.
                    case R.id.id_iv_bottom:
                        doSchedule=true;
                        commandType=1;
                    case R.id.id_iv_right:
                        doSchedule=true;
                        brightness = 255;
                        break;
                }
                if(doSchedule){
                    // A task left from an earlier press is cancelled so two repeating sends never
                    // run at once.
                    if(pendingTask!=null){
                        pendingTask.cancel();
                        pendingTask=null;
                    }
                    pendingTask=new TimedSendTask(commandType,brightness);
                    // The first run comes after 1000 ms, then every 1000 ms until cancelled.
                    timer.schedule(pendingTask,1000,1000);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A short tap sends the same type and brightness pairs as a long press. Save and
                // reset act only here, on a tap.
                if(!longPressFired){
                    switch (view.getId()){
                        case R.id.id_iv_top:
                            CommandSender.getInstance().sendTimedCommand(getContext(), DeviceManager.getInstance().getCurrentAddresses(), 1, 0, false);
                            break;
                        case R.id.id_iv_bottom:
                            CommandSender.getInstance().sendTimedCommand(getContext(), DeviceManager.getInstance().getCurrentAddresses(), 1, 255, false);
                            break;
                        case R.id.id_iv_left:
                            CommandSender.getInstance().sendTimedCommand(getContext(), DeviceManager.getInstance().getCurrentAddresses(), 2, 0, false);
                            break;
                        case R.id.id_iv_right:
                            CommandSender.getInstance().sendTimedCommand(getContext(), DeviceManager.getInstance().getCurrentAddresses(), 2, 255, false);
                            break;
                        case R.id.id_iv_save:
                            CommandSender.getInstance().sendSave(getContext(), DeviceManager.getInstance().getCurrentAddresses(), false);
                            break;
                        case R.id.id_iv_reset:
                            CommandSender.getInstance().sendReset(getContext(), DeviceManager.getInstance().getCurrentAddresses(), false);
                            break;
                    }
                }
                // falls through: release also clears the long-press state
            case MotionEvent.ACTION_CANCEL:
                longPressFired=false;
                if(pendingTask!=null){
                    pendingTask.cancel();
                    pendingTask=null;
                }
                break;
        }
        // Returning false leaves the event to the view's own touch handling. The following
        // ACTION_UP reaches this listener only if the view takes the gesture, as a clickable view
        // does.
        return false;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view can be recreated for the same instance, so this guard keeps one timer per
        // instance.
        if(!initialized){
            timer=new Timer();
            initialized=true;
        }
        leftButton=view.findViewById(R.id.id_iv_left);
        leftButton.setOnTouchListener(this);
        rightButton=view.findViewById(R.id.id_iv_right);
        rightButton.setOnTouchListener(this);
        topButton=view.findViewById(R.id.id_iv_top);
        topButton.setOnTouchListener(this);
        bottomButton=view.findViewById(R.id.id_iv_bottom);
        bottomButton.setOnTouchListener(this);
        saveButton=view.findViewById(R.id.id_iv_save);
        saveButton.setOnTouchListener(this);
        resetButton=view.findViewById(R.id.id_iv_reset);
        resetButton.setOnTouchListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment added again after this makes a new timer in onViewCreated.
        if(timer!=null){
            timer.cancel();
            initialized=false;
        }
    }

    /**
     * A TimerTask can be scheduled only once, so each press builds a new one.
     */
    class TimedSendTask extends TimerTask{
        int commandType,brightness;
        public TimedSendTask(int commandType,int brightness){
            this.commandType=commandType;
            this.brightness=brightness;
        }

        @Override
        public void run() {
            // Set before sending, so a release after the first repeat skips the tap command.
            longPressFired=true;
            Log.d("TimingFragment", "run: "+commandType+", "+brightness);
            CommandSender.getInstance().sendTimedCommand(getContext(), DeviceManager.getInstance().getCurrentAddresses(), commandType, brightness, false);
        }
    }
}
