/*
 * Shows and edits two device timers, an on timer and an off timer, each with a time, a weekday set
 * and an enable switch, all kept in the shared TimerSettings singleton. One Handler drives the
 * work. Message 100 polls the connected device once a second, and when that device is new or not
 * yet read it starts a chain of timed steps that request its timers and status. onDataReceived
 * parses each reply according to requestState and moves the chain on. User edits store to
 * TimerSettings and post 101 or 102 to send that timer, while hiding or destroying the fragment
 * cancels every pending step.
 */
package wl.smartled.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

import wl.smartled.beans.DeviceBean;
import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.device.DeviceManager;
import wl.smartled.device.TimerSettings;
import wl.smartled.listener.DataListener;
import wl.smartled.views.SwitchButton;
import wl.smartled.views.WeekSelectView;

public class TimingFragment_bak extends Fragment implements
        View.OnClickListener, DataListener, SwitchButton.OnSwitchListener, WeekSelectView.OnWeekSelectListener {
    /**
     * The views are rebound in each onViewCreated; the two dialogs stay null until their time row
     * is first clicked.
     */
    private WeekSelectView alarmOnWeekSelect;
    private WeekSelectView alarmOffWeekSelect;
    private LinearLayout alarmOnLayout;
    private LinearLayout alarmOffLayout;
    private TextView alarmOnTime;
    private TextView alarmOffTime;
    private SwitchButton alarmOnSwitch;
    private SwitchButton alarmOffSwitch;
    private TimePickerDialog alarmOnDialog;
    private TimePickerDialog alarmOffDialog;

    /**
     * Set on the first onViewCreated and cleared in onDestroy, so the listener and the poll start
     * once per instance even if the view is recreated.
     */
    private boolean inited;
    /**
     * Copied from the connected device when a read-back starts; onDataReceived uses it to pick
     * which reply layout to parse.
     */
    private int deviceType;
    /**
     * Address of the device whose timers are shown; replies from any other address are ignored.
     */
    private String deviceAddress;
    private boolean readBackDone;
    /**
     * The what value of the last step that set it, with 200 as the idle state between polls. A
     * reply is parsed only while this names the step that asked for it (203, 204, 206 or 207).
     */
    private int requestState = 0;
    // Polls the connected device and walks through the timer read-back sequence
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Steps 101 and 102 push one timer and leave requestState alone, so a running chain or
            // poll is not disturbed. The flags byte holds the weekdays in its low seven bits and
            // the enable flag in bit 7: enabled with week 31 gives 128 | 31 = 159. The
            // last-but-one argument is 0 for the on timer and 1 for the off timer, the values the
            // read-back expects in data[6].
            if (msg.what == 101)
                CommandSender.getInstance().sendTimer(getContext(), deviceAddress,
                        TimerSettings.getInstance().getOnHour(), TimerSettings.getInstance().getOnMinute(), 0,
                        (TimerSettings.getInstance().isOnEnabled() ? 128 : 0) | (TimerSettings.getInstance().getOnWeek() & 127), 0, true);
            else if (msg.what == 102)
                CommandSender.getInstance().sendTimer(getContext(), deviceAddress,
                        TimerSettings.getInstance().getOffHour(), TimerSettings.getInstance().getOffMinute(), 0,
                        (TimerSettings.getInstance().isOffEnabled() ? 128 : 0) | (TimerSettings.getInstance().getOffWeek() & 127), 1, true);
            else if (msg.what == 203 || msg.what == 204) {
                // Steps 203 and 204 request the timer that 201 or 202 just addressed; requestState
                // tells onDataReceived which slot the reply must carry.
                requestState = msg.what;
                CommandSender.getInstance().requestTimer(getContext(), deviceAddress, false);
                // This is the fallback if no reply arrives. A matching reply removes this 200 and
                // moves on instead. Without a reply, polling resumes with readBackDone still false,
                // so the next poll retries the read-back about 1.2 s later.
                updateHandler.sendEmptyMessageDelayed(200, 200L);
            } else if (msg.what == 201) {
                requestState = msg.what;
                // Step 201, and 202 below for the off timer, sends 255 for hour, minute and the
                // next field with false, then asks for the reply 200 ms later in 203.
                CommandSender.getInstance().sendTimer(getContext(), deviceAddress, 255, 255, 255, 0, 0, false);
                updateHandler.sendEmptyMessageDelayed(203, 200L);
                return;
            } else if (msg.what == 202) {
                requestState = msg.what;
                CommandSender.getInstance().sendTimer(getContext(), deviceAddress, 255, 255, 255, 0, 1, false);
                updateHandler.sendEmptyMessageDelayed(204, 200L);
                return;
            } else if (msg.what == 205) {
                requestState = msg.what;
                // Step 205 asks for the device status and moves to 206 after 200 ms without
                // waiting for any reply.
                CommandSender.getInstance().requestStatus(getContext(), deviceAddress, false);
                updateHandler.sendEmptyMessageDelayed(206, 200L);
                return;
            } else if (msg.what == 206) {
                // Step 206 ends the read-back: the device is marked as read and the chain returns
                // to the idle step 200.
                readBackDone = true;
                requestState = msg.what;
                updateHandler.sendEmptyMessageDelayed(200, 200L);
            } else if (msg.what == 200) {
                requestState = msg.what;
                // The idle step only schedules the next poll one second later.
                updateHandler.sendEmptyMessageDelayed(100, 1000L);
                return;
            } else if (msg.what == 100) {
                DeviceBean connectedDevice = DeviceManager.getInstance().getConnectedDevice();
                String address = connectedDevice != null ? connectedDevice.getAddress() : null;
                // A read-back starts when readBackDone is false or the connected address differs
                // from the remembered one. After a complete read-back, step 206 sets readBackDone,
                // so later polls of the same device stay idle.
                if (address != null && (!readBackDone
                        || !address.equals(deviceAddress))) {
                    deviceAddress = address;
                    deviceType = connectedDevice.getDeviceType();
                    readBackDone = false;
                    // Devices with separate timers are read one timer at a time (201, 203, 202,
                    // 204); any other type uses the single request in 207, whose reply holds both
                    // timers.
                    if (deviceType == DeviceBean.TYPE_SEPARATE_TIMERS) {
                        updateHandler.sendEmptyMessage(201);
                    } else
                        updateHandler.sendEmptyMessage(207);
                    // The queued step runs after this call returns and overwrites this value;
                    // until then 100 marks a read-back as started.
                    requestState = 100;
                    return;
                } else {
                    // A poll that arrives while requestState is not 200 ends here without
                    // rescheduling, so only the chain that passed through step 200 keeps polling.
                    if (requestState != 200)
                        return;
                    // On a disconnect, readBackDone is cleared so that reconnecting to the same
                    // address still triggers a fresh read-back.
                    if (deviceAddress != null && address == null)
                        readBackDone = false;
                    updateHandler.sendEmptyMessageDelayed(100, 1000L);
                    return;
                }
            } else if (msg.what == 207) {
                // Step 207 requests both timers and goes on to 205 after 200 ms whether or not a
                // reply came; no fallback 200 is scheduled on this path.
                requestState = 207;
                CommandSender.getInstance().requestTimer(getContext(), deviceAddress, false);
                updateHandler.sendEmptyMessageDelayed(205, 200L);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are wired each time. Setup runs only once per fragment instance: it starts
        // the listener and the once-per-second poll with no read-back done yet.
        alarmOnWeekSelect = (WeekSelectView) view.findViewById(R.id.id_ws_alarm_on);
        alarmOnWeekSelect.setWeekSelectCallback(this);
        alarmOffWeekSelect = (WeekSelectView) view.findViewById(R.id.id_ws_alarm_off);
        alarmOffWeekSelect.setWeekSelectCallback(this);
        alarmOnLayout = (LinearLayout) view.findViewById(R.id.id_ll_time_alarm_on);
        alarmOnLayout.setOnClickListener(this);
        alarmOffLayout = (LinearLayout) view.findViewById(R.id.id_ll_time_alarm_off);
        alarmOffLayout.setOnClickListener(this);
        alarmOnSwitch = (SwitchButton) view.findViewById(R.id.id_sb_alarm_on);
        alarmOnSwitch.setOnSwitchListener(this);
        alarmOffSwitch = (SwitchButton) view.findViewById(R.id.id_sb_alarm_off);
        alarmOffSwitch.setOnSwitchListener(this);
        alarmOnTime = (TextView) view.findViewById(R.id.id_tv_timing_alarm_on_time);
        alarmOffTime = (TextView) view.findViewById(R.id.id_tv_timing_alarm_off_time);
        // Shows whatever TimerSettings holds now, before any reply from the device arrives.
        updateTimeTexts();
        if (!inited) {
            inited = true;
            CommandSender.getInstance().setDataListener(this);
            // With readBackDone false, the first poll reads back the timers of whatever device is
            // already connected.
            readBackDone = false;
            requestState = 200;
            updateHandler.sendEmptyMessage(100);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment added again after this starts over in onViewCreated.
        cancelPendingMessages();
        // Cancelling steps first and then detaching means no poll restarts and CommandSender no
        // longer holds this fragment as its listener.
        CommandSender.getInstance().setDataListener(null);
        inited = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While hidden, open pickers close and polling and reply handling stop. Showing again
        // refreshes the texts and restarts polling from idle without clearing readBackDone, so the
        // same device is not read a second time.
        if (hidden) {
            if (alarmOnDialog != null && alarmOnDialog.isShowing())
                alarmOnDialog.dismiss();
            if (alarmOffDialog != null && alarmOffDialog.isShowing())
                alarmOffDialog.dismiss();
            cancelPendingMessages();
            CommandSender.getInstance().setDataListener(null);
        } else {
            updateTimeTexts();
            CommandSender.getInstance().setDataListener(this);
            requestState = 200;
            updateHandler.sendEmptyMessage(100);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == alarmOnLayout) {
            // A picker already showing is dismissed before a new one is built, so at most one
            // on-timer picker is open; it opens at the stored time in 24-hour mode.
            if (alarmOnDialog != null && alarmOnDialog.isShowing())
                alarmOnDialog.dismiss();
            alarmOnDialog = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // A chosen time is stored, shown in the label and sent to the device
                            // at once through step 101.
                            TimerSettings.getInstance().setOnHour(hour);
                            TimerSettings.getInstance().setOnMinute(minute);
                            alarmOnTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                            updateHandler.sendEmptyMessage(101);
                        }
                    }, TimerSettings.getInstance().getOnHour(), TimerSettings.getInstance().getOnMinute(), true);
            alarmOnDialog.show();
        } else if (view == alarmOffLayout) {
            if (alarmOffDialog != null && alarmOffDialog.isShowing())
                alarmOffDialog.dismiss();
            alarmOffDialog = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // Same as the on timer, but stored in the off fields and sent through
                            // step 102.
                            TimerSettings.getInstance().setOffHour(hour);
                            TimerSettings.getInstance().setOffMinute(minute);
                            alarmOffTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
                            updateHandler.sendEmptyMessage(102);
                        }
                    }, TimerSettings.getInstance().getOffHour(), TimerSettings.getInstance().getOffMinute(), true);
            alarmOffDialog.show();
        }
    }

    /**
     * Formats the stored times as two-digit hour and minute, so hour 7 and minute 5 show as 07:05.
     */
    private void updateTimeTexts() {
        alarmOnTime.setText(String.format(Locale.getDefault(), "%02d:%02d", TimerSettings.getInstance().getOnHour(), TimerSettings.getInstance().getOnMinute()));
        alarmOffTime.setText(String.format(Locale.getDefault(), "%02d:%02d", TimerSettings.getInstance().getOffHour(), TimerSettings.getInstance().getOffMinute()));
    }

    /**
     * Removes every step the handler uses, including pending 101 and 102 sends, so no chain or
     * poll resumes while hidden or destroyed.
     */
    private void cancelPendingMessages() {
        updateHandler.removeMessages(200);
        updateHandler.removeMessages(201);
        updateHandler.removeMessages(202);
        updateHandler.removeMessages(203);
        updateHandler.removeMessages(204);
        updateHandler.removeMessages(205);
        updateHandler.removeMessages(206);
        updateHandler.removeMessages(207);
        updateHandler.removeMessages(100);
        updateHandler.removeMessages(101);
        updateHandler.removeMessages(102);
    }

    @Override
    public void onWeekSelectChanged(View view, int days) {
        // The days value is stored whole and that timer is resent at once; step 101 or 102 masks
        // it to seven bits when sending.
        if (alarmOnWeekSelect == view) {
            TimerSettings.getInstance().setOnWeek(days);
            updateHandler.sendEmptyMessage(101);
        } else if (alarmOffWeekSelect == view) {
            TimerSettings.getInstance().setOffWeek(days);
            updateHandler.sendEmptyMessage(102);
        }
    }

    @Override
    public void onSwitchChanged(View view, boolean on) {
        // Toggling a switch stores the flag and resends that timer, which sets or clears bit 7 of
        // its flags byte.
        if (view == alarmOnSwitch) {
            TimerSettings.getInstance().setOnEnabled(on);
            updateHandler.sendEmptyMessage(101);
        } else if (view == alarmOffSwitch) {
            TimerSettings.getInstance().setOffEnabled(on);
            updateHandler.sendEmptyMessage(102);
        }
    }

    @Override
    public void onDataReceived(final String deviceAddress, final byte[] data) {
        // Replies are handled on the handler's looper, the thread that runs the steps, so
        // requestState and the views are read there in order with the steps.
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceType == DeviceBean.TYPE_SEPARATE_TIMERS) {
                    // A reply is used only if its address matches deviceAddress, it has at least 9
                    // bytes with the expected header and end bytes, and data[6] names slot 0.
                    // Anything else is dropped and the fallback 200 from step 203 takes over.
                    if (requestState == 203) {
                        if (deviceAddress == null || !deviceAddress.equals(TimingFragment_bak.this.deviceAddress))
                            return;
                        if (data == null || data.length < 9) return;
                        if ((data[0] != 0x7e) || (data[1] != 0x08) || (data[2] != -126) || (data[8] != (byte) 0xef))
                            return;
                        if (data[6] != 0x0) return;

                        TimerSettings.getInstance().setOnHour(data[3]);
                        TimerSettings.getInstance().setOnMinute(data[4]);
                        TimerSettings.getInstance().setOnMode(data[5]);
                        TimerSettings.getInstance().setOnWeek(data[7]);
                        // Bit 7 of the week byte is the enable flag. The byte is signed, so for
                        // (byte) 0x9F = -97, -97 >> 7 is -1 and & 0x1 gives 1, enabled. setOnWeek
                        // receives the whole byte, flag bit included.
                        TimerSettings.getInstance().setOnEnabled(((data[7] >> 7) & 0x1) == 0x1);
                        if (TimerSettings.getInstance().isOnEnabled())
                            alarmOnSwitch.switchOn();
                        else
                            alarmOnSwitch.switchOff();
                        alarmOnWeekSelect.setWeekSelectStatus(TimerSettings.getInstance().getOnWeek());
                        updateTimeTexts();
                        // Removing the fallback 200 keeps the chain from going idle; the off timer
                        // is fetched next through 202.
                        updateHandler.removeMessages(200);
                        updateHandler.sendEmptyMessageDelayed(202, 200L);
                    } else if (requestState == 204) {
                        if (deviceAddress == null || !deviceAddress.equals(TimingFragment_bak.this.deviceAddress))
                            return;
                        if (data == null || data.length < 9) return;
                        if ((data[0] != 0x7e) || (data[1] != 0x08) || (data[2] != -126) || (data[8] != (byte) 0xef))
                            return;
                        // Same checks as the on timer, but the reply must name slot 1.
                        if (data[6] != 0x1) return;
                        TimerSettings.getInstance().setOffHour(data[3]);
                        TimerSettings.getInstance().setOffMinute(data[4]);
                        TimerSettings.getInstance().setOffMode(data[5]);
                        TimerSettings.getInstance().setOffWeek(data[7]);
                        TimerSettings.getInstance().setOffEnabled(((data[7] >> 7) & 0x1) == 0x1);
                        if (TimerSettings.getInstance().isOffEnabled())
                            alarmOffSwitch.switchOn();
                        else
                            alarmOffSwitch.switchOff();
                        alarmOffWeekSelect.setWeekSelectStatus(TimerSettings.getInstance().getOffWeek());
                        updateTimeTexts();
                        updateHandler.removeMessages(200);
                        // With both timers read, the chain goes on to the status request in 205.
                        updateHandler.sendEmptyMessageDelayed(205, 200L);
                    } else if (requestState == 206) {
                        if (deviceAddress != null && deviceAddress.equals(TimingFragment_bak.this.deviceAddress)) {
                            if (data != null && data.length >= 9) {
                                if ((data[0] == 0x7e) && (data[1] == 0x07) && (data[2] == -125)) {
                                    if (data[7] == -1) {
                                        byte result = data[8];
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Combined reply: bytes 3 to 5 carry the on timer's hour, minute and week byte
                    // and bytes 6 to 8 the off timer's, each week byte with its enable flag in bit
                    // 7. Mode is not in this reply and is set to 0 for both timers.
                    if (requestState == 207) {
                        if (deviceAddress == null || !deviceAddress.equals(TimingFragment_bak.this.deviceAddress))
                            return;
                        if (data == null || data.length < 9) return;
                        if ((data[0] != 0x7e) || (data[1] != 0x09) || (data[2] != -123)) return;

                        TimerSettings.getInstance().setOnHour(data[3]);
                        TimerSettings.getInstance().setOnMinute(data[4]);
                        TimerSettings.getInstance().setOnMode(0);
                        TimerSettings.getInstance().setOnWeek(data[5]);
                        TimerSettings.getInstance().setOnEnabled(((data[5] >> 7) & 0x1) == 0x1);
                        if (TimerSettings.getInstance().isOnEnabled())
                            alarmOnSwitch.switchOn();
                        else
                            alarmOnSwitch.switchOff();
                        alarmOnWeekSelect.setWeekSelectStatus(TimerSettings.getInstance().getOnWeek());
                        updateTimeTexts();

                        TimerSettings.getInstance().setOffHour(data[6]);
                        TimerSettings.getInstance().setOffMinute(data[7]);
                        TimerSettings.getInstance().setOffMode(0);
                        TimerSettings.getInstance().setOffWeek(data[8]);
                        TimerSettings.getInstance().setOffEnabled(((data[8] >> 7) & 0x1) == 0x1);
                        if (TimerSettings.getInstance().isOffEnabled())
                            alarmOffSwitch.switchOn();
                        else
                            alarmOffSwitch.switchOff();
                        alarmOffWeekSelect.setWeekSelectStatus(TimerSettings.getInstance().getOffWeek());
                        updateTimeTexts();
                    }
                }
            }
        });
    }
}
