/*
 * Lets the user pick an order for the red, green and blue channels on a 3×3 grid of pins, then
 * sends that order to the current devices. Each row is a colour and each column a step of the
 * sequence: selectedPins records which row fills each column, and pinStates records every pin as
 * down (chosen), up (choosable) or invalid. A click on a pin goes through onPinPressed, which
 * updates both arrays and then redraws the pins, the send button and the preview. The send button
 * works by touch: it sends on press and closes the screen 600 ms after release.
 */
package wl.smartled.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import wl.smartled.chuangya.R;
import wl.smartled.control.CommandSender;
import wl.smartled.device.DeviceManager;

/**
 * 引脚时序控制页.
 */
public class PinSequenceActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener {

    /**
     * Pins of every channels.
     */
    private static final int[][] pinIds = {
            {
                    R.id.id_iv_pin_r00,
                    R.id.id_iv_pin_r01,
                    R.id.id_iv_pin_r02
            },
            {
                    R.id.id_iv_pin_r10,
                    R.id.id_iv_pin_r11,
                    R.id.id_iv_pin_r12
            },
            {
                    R.id.id_iv_pin_r20,
                    R.id.id_iv_pin_r21,
                    R.id.id_iv_pin_r22
            }
    };

    /**
     * 0:downed;
     * 1:up;
     * 2:invalid;
     */
    private static final int[][] pinDrawables = {
            {
                    R.drawable.ic_pin_r_down,
                    R.drawable.ic_pin_r_up,
                    R.drawable.ic_pin_r_invalid
            },
            {
                    R.drawable.ic_pin_g_down,
                    R.drawable.ic_pin_g_up,
                    R.drawable.ic_pin_g_invalid
            },
            {
                    R.drawable.ic_pin_b_down,
                    R.drawable.ic_pin_b_up,
                    R.drawable.ic_pin_b_invalid
            }
    };

    private static final int[]
            sequenceDrawables = {
            R.drawable.ic_pin_sequence_pr,
            R.drawable.ic_pin_sequence_pg,
            R.drawable.ic_pin_sequence_pb,
            R.drawable.ic_pin_sequence_pn
    };

    /**
     * Entry j is the row chosen for column j, or -1 when the column is empty. Being static, the
     * choice outlives a single activity instance within the process.
     */
    private static final int[] selectedPins = {
            -1, -1, -1

    };

    /**
     * In the starting state every pin of column 0 is choosable and all later columns are invalid,
     * because a column opens only after the one before it is filled.
     */
    private static final int[][] pinStates = {
            {1, 2, 2},
            {1, 2, 2},
            {1, 2, 2}
    };

    private final ImageView[][] pinViews = new ImageView[3][3];

    private final ImageView[] displayViews = new ImageView[3];

    private ImageView backButton;

    private ImageView sendButton;

    /**
     * Message 100 closes the activity. It is posted after a send and removed when the user leaves
     * by the back button or in onDestroy.
     */
    private Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                finish();
            }
        }
    };

    /**
     * True if the row already fills any column, which keeps one colour from being used twice.
     */
    private boolean isSelected(int row) {
        boolean b = false;
        for (int i = 0; i < selectedPins.length; i++) {
            if (selectedPins[i] == row) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Finds the clicked pin's row and column by scanning pinIds, and returns false when the id is
     * not a pin. A down pin is released; an up pin is chosen, and any other down pin in its column
     * is raised. An invalid pin changes nothing, though the method still returns true.
     */
    private boolean onPinPressed(int pinId) {
        int pressedRow;
        int i = 0;
        boolean processed = false;
        while (true) {
            int j;
            if (i < pinIds.length) {
                pressedRow = i;
            } else {
                return false;
            }
            for (j = 0; j < pinIds[pressedRow].length; j++) {
                if (pinIds[pressedRow][j] == pinId) {
                    switch (pinStates[pressedRow][j]) {
                        case 0:
                            processed = true;
                            selectedPins[j] = -1;
                            pinStates[pressedRow][j] = 1;
                            break;
                        case 1:
                            processed = true;
                            selectedPins[j] = pressedRow;
                            pinStates[pressedRow][j] = 0;
                            int k = 0;
                            while (k < pinIds.length) {
                                if ((k != pressedRow) && (pinStates[k][j] == 0)) {
                                    pinStates[k][j] = 1;
                                }
                                k++;
                            }
                            break;
                    }
                    // After a change, every column to the right is cleared and rebuilt: a later
                    // pin is invalid if the column before it is empty or its row is already used,
                    // and choosable otherwise. Choosing row 0 in column 0 gives {0,-1,-1}, so
                    // column 1 offers rows 1 and 2 and column 2 stays invalid. Then choosing row 2
                    // in column 1 gives {0,2,-1}, and column 2 offers only row 1.
                    if (processed) {
                        int row = 0;
                        for (int m = j + 1; m < selectedPins.length; m++) {
                            selectedPins[m] = -1;
                        }
                        while (row < pinIds.length) {
                            int k = j + 1;
                            while (k < pinIds[row].length) {
                                if ((selectedPins[k - 1] == -1) || (isSelected(row))) {
                                    pinStates[row][k] = 2;
                                } else {
                                    pinStates[row][k] = 1;
                                }
                                k++;
                            }
                            row++;
                        }
                        refreshPins();
                        refreshSendButton();
                        refreshDisplay();
                    }
                    return true;
                }
            }
            i++;
        }
    }

    private void refreshPins() {
        for (int i = 0; i < pinIds.length; i++) {
            for (int j = 0; j < pinIds[i].length; j++) {
                // The state value 0, 1 or 2 indexes straight into the drawable row for that pin's
                // colour.
                pinViews[i][j].setImageResource(pinDrawables[i][pinStates[i][j]]);
            }
        }
    }

    private void refreshDisplay() {
        for (int i = 0; i < selectedPins.length; i++) {
            if (selectedPins[i] == -1) {
                // Slot i shows the colour of the row chosen for column i, and index 3 is the image
                // for an empty column.
                displayViews[i].setImageResource(sequenceDrawables[3]);
            } else {
                displayViews[i].setImageResource(sequenceDrawables[selectedPins[i]]);
            }
        }
    }

    private void refreshSendButton() {
        if (allPinsSelected()) {
            sendButton.setImageResource(R.drawable.ic_pin_sequence_send_up);
        } else {
            sendButton.setImageResource(R.drawable.ic_pin_sequence_send_invalid);
        }
    }

    private boolean allPinsSelected() {
        for (int i = 0; i < selectedPins.length; i++) {
            if (selectedPins[i] == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.id_iv_back) {
            exitHandler.removeMessages(100);
            finish();
        } else {
            // Every other view with this listener is a pin, so its id is passed on for lookup.
            onPinPressed(viewId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_sequence);

        backButton = (ImageView) findViewById(R.id.id_iv_back);
        backButton.setOnClickListener(this);

        sendButton = (ImageView) findViewById(R.id.id_iv_pin_sequence_send);
        sendButton.setOnTouchListener(this);

        displayViews[0] = (ImageView) findViewById(R.id.id_iv_pin_sequence_display_r);
        displayViews[1] = (ImageView) findViewById(R.id.id_iv_pin_sequence_display_g);
        displayViews[2] = (ImageView) findViewById(R.id.id_iv_pin_sequence_display_b);

        for (int i = 0; i < pinIds.length; i++) {
            for (int j = 0; j < pinIds[i].length; j++) {
                pinViews[i][j] = (ImageView) findViewById(pinIds[i][j]);
                pinViews[i][j].setOnClickListener(this);
            }
        }

        refreshPins();
        refreshSendButton();
        refreshDisplay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exitHandler.removeMessages(100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.id_iv_pin_sequence_send) {
            // Touches are consumed but ignored until all three columns are filled.
            if (allPinsSelected()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        sendButton.setImageResource(R.drawable.ic_pin_sequence_send_down);
                        // Columns are sent as 1-based row numbers, so the selection {0,2,1} sends
                        // 1, 3, 2.
                        CommandSender.getInstance().sendColor(this,
                                DeviceManager.getInstance().getCurrentAddresses(),
                                selectedPins[0] + 1,
                                selectedPins[1] + 1,
                                selectedPins[2] + 1,
                                true);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // The release restores the enabled image, and the exit is scheduled only
                        // once even if several releases arrive within 600 ms.
                        refreshSendButton();
                        /**
                         * 如果还没有触发退出消息则延时退出界面.
                         */
                        if (!exitHandler.hasMessages(100)) {
                            exitHandler.sendEmptyMessageDelayed(100, 600L);
                        }
                        break;
                    }
                }
            }
            // Returning true consumes every event on the send button, including moves and the
            // touches ignored above.
            return true;
        }
        return false;
    }
}
