/*
 * A themed, centered message box built from the message_box layout, with a title, message, note,
 * sub-message, icons, an optional progress bar, an optional "no ask" checkbox and up to two
 * buttons. Callers configure it through setters after show(), because the views those setters use
 * are looked up in onCreate. Neither Back nor an outside tap closes it, so the user leaves through
 * a button. The positive button dismisses it, stops any polling thread, zeroes
 * API_Device_Oriented.Total_Log_Qty and reports the checkbox to a listener. CallThread starts a
 * background poll of the log counters in API_Device_Oriented that runs until it is interrupted or
 * the total drops to 8 or fewer.
 */
package com.melrato.ble.quaretor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nfc.api.API_Device_Oriented;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class CustomDialog extends Dialog {
    private Context mContext;
    /**
     * Number of consecutive polling ticks in which GetLogQty has not moved while still short of
     * Total_Log_Qty; it resets to 0 on any tick that shows progress and at the start of
     * CallThread.
     */
    private int CountTime = 0;
    /**
     * GetLogQty as seen at the end of the previous polling tick, compared with the current value
     * to detect a stall.
     */
    private int Original_GetLogQty = 0;
    /**
     * Created when the class loads, so it posts to the looper of whichever thread loaded the
     * class; every polling tick runs its checks through it.
     */
    static Handler mHandlerTime = new Handler();
    static int ProgressStatus = 0;
    /**
     * Set by CallThread; the button listeners and onDismiss interrupt it so the polling loop ends.
     */
    private Thread dlg_thread;
    private ProgressBar ProBar;
    private CheckBox noAskBtn;
    private TextView titleText;
    private TextView messageText;
    private TextView noteText;
    private Button positiveBtn;
    private Button negativeBtn;
    private ImageView messageIcon;
    private ImageView img_granted;
    private View verticalSeperator;
    private onPositiveClickListener mPositiveListener;
    private ImageView titleIcon;
    private MyTextView sub_msg;
    private String GetSyncStr;

    public CustomDialog(Context context) {
        this(context, R.style.MyDialog);
        mContext = context;
    }

    protected CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    protected CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view field is assigned here, so any setter called before show() or create() has
        // run onCreate works on null fields.
        setContentView(R.layout.message_box);
        titleText = (TextView) findViewById(R.id.titleText);
        messageText = (TextView) findViewById(R.id.messageText);
        noteText = (TextView) findViewById(R.id.noteText);
        positiveBtn = (Button) findViewById(R.id.positiveBtn);
        negativeBtn = (Button) findViewById(R.id.negativeBtn);
        noAskBtn = (CheckBox) findViewById(R.id.noAskBtn);
        messageIcon = (ImageView) findViewById(R.id.messageIcon);
        img_granted = (ImageView) findViewById(R.id.img_granted);
        verticalSeperator = findViewById(R.id.verticalSeperator);
        titleIcon = (ImageView) findViewById(R.id.img_logo);
        sub_msg = (MyTextView) findViewById(R.id.sub_messageText);

        negativeBtn.setOnClickListener(onNegativeClick);
        positiveBtn.setOnClickListener(onPositiveClick);

        // Centers the dialog window on the screen, whatever the theme's default gravity.
        WindowManager.LayoutParams WMLP = getWindow().getAttributes();
        WMLP.gravity = Gravity.CENTER;
        getWindow().setAttributes(WMLP);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Interrupts the polling thread if CallThread has started one and appends notes to log.txt; it
     * does not dismiss the dialog.
     */
    public void onDismiss(CustomDialog dialog) {
        if (dlg_thread != null) {
            dlg_thread.interrupt();
            file_stream.writeText_continue("Info", "log.txt", "onDismiss: dlg_thread.interrupt()\n", true);
        }
        file_stream.writeText_continue("Info", "log.txt", "Out side Dismiss\n", true);
    }

    View.OnClickListener onNegativeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The interrupt ends CallThread's loop at its next sleep, whether it arrives during
            // that sleep or before it.
            dismiss();

            if (dlg_thread != null) {
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt", "onNegative: dlg_thread.interrupt()\n", true);
            }
        }
    };

    View.OnClickListener onPositiveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (dlg_thread != null) {
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt", "onPositive: dlg_thread.interrupt()\n", true);
            }

            // Besides resetting the shared counter, this makes CallThread's loop condition (more
            // than 8) false, so polling stops even without the interrupt.
            API_Device_Oriented.Total_Log_Qty = 0;
            if (mPositiveListener != null) {
                // A checked box counts only while visible; if setNoAskButton hid it, the listener
                // receives false.
                boolean isNoAskChecked = (noAskBtn.getVisibility() == View.VISIBLE && noAskBtn.isChecked()) ? true : false;
                mPositiveListener.onClick(isNoAskChecked);
            }
        }
    };

    public void setTitleText(String str) {
        titleText.setText(str);
    }

    public void setTitleText(int strId) {
        titleText.setText(strId);
    }

    public void setMessageText(String str) {
        messageText.setText(str);
        messageText.setVisibility(View.VISIBLE);

        // Short messages are centered horizontally, e.g. "Done" (4 characters) is centered, while
        // text of 20 characters or more keeps the layout's gravity.
        if (str.length() < 20) {
            messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public void setMessageText(int strId) {
        messageText.setText(strId);
        messageText.setVisibility(View.VISIBLE);

        // The length is measured on the resolved resource text, with a threshold of 16 characters,
        // not the 20 used by the String overload.
        if (messageText.getText().toString().length() < 16) {
            messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public void setNoteText(String str) {
        noteText.setText(str);
        noteText.setVisibility(View.VISIBLE);
    }

    public void setNoteText(int strId) {
        noteText.setText(strId);
        noteText.setVisibility(View.VISIBLE);
    }

    public void setSubMsgText(String str) {
        sub_msg.setText(str);
    }

    public void setNoAskButton(int state) {
        noAskBtn.setVisibility(state);
    }

    public void setPositiveButton(String text, onPositiveClickListener listener) {
        mPositiveListener = listener;
        positiveBtn.setText(text);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    public void setPositiveButton(int resId, onPositiveClickListener listener) {
        mPositiveListener = listener;
        positiveBtn.setText(resId);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    /**
     * Visible decides whether the negative button shows next to the positive one; a resIdCancel of
     * 0 keeps the negative button's current label.
     */
    public void setPositiveButton(int resId, onPositiveClickListener listener, boolean Visible, int resIdCancel) {
        mPositiveListener = listener;
        positiveBtn.setText(resId);
        if (!Visible) {
            negativeBtn.setVisibility(View.GONE);
        } else {
            negativeBtn.setVisibility(View.VISIBLE);
        }
        if (resIdCancel != 0)
            negativeBtn.setText(resIdCancel);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    public void setNegativeButton(String text) {
        negativeBtn.setText(text);
        refreshButtonsLayout();
    }

    public void setNegativeButton(int resId) {
        negativeBtn.setText(resId);
        refreshButtonsLayout();
    }

    /**
     * Replacing the field drops the default negative handler, so the new listener must dismiss the
     * dialog itself if that is wanted.
     */
    public void setNegativeButton(int resId, View.OnClickListener listener) {
        negativeBtn.setText(resId);
        onNegativeClick = listener;
        negativeBtn.setOnClickListener(onNegativeClick);
        refreshButtonsLayout();
    }

    /**
     * Passing true leaves the current visibility as it is, so it does not bring back a button that
     * was hidden earlier.
     */
    public void setNegativeButton(int resId, boolean Visible) {
        negativeBtn.setText(resId);
        if (!Visible)
            negativeBtn.setVisibility(View.GONE);
        refreshButtonsLayout();
    }

    public void setMessageICon(int resId) {
        messageIcon.setImageResource(resId);
        messageIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The image is set in both cases; Granted only decides whether it is shown.
     */
    public void setGrantedICon(int resId, boolean Granted) {
        img_granted.setImageResource(resId);
        if (Granted)
            img_granted.setVisibility(View.VISIBLE);
        else
            img_granted.setVisibility(View.GONE);
    }

    public void DisableLeftICon() {
        View v = findViewById(R.id.img_title_left);
        v.setVisibility(View.GONE);
    }

    public void setICon(int resId) {
        titleIcon.setImageResource(resId);
        titleIcon.setVisibility(View.VISIBLE);
    }


    public void setProgressBar(boolean b) {
        // The progress bar is looked up only here, so ProBar stays null until the first call.
        ProBar = (ProgressBar) findViewById(R.id.ProBar);
        if (b)
            ProBar.setVisibility(View.VISIBLE);
        else {
            ProBar.setVisibility(View.GONE);
        }
    }

    public void DisableNegativeButton() {
        negativeBtn.setVisibility(View.GONE);
        refreshButtonsLayout();
    }


    /**
     * Picks backgrounds so the rounded bottom corners match what is visible: with both buttons,
     * the separator shows and the positive button takes the right corner and the negative the
     * left; with one button, that button takes the fully rounded bottom.
     */
    private void refreshButtonsLayout() {
        boolean positiveVisible = (positiveBtn.getVisibility() == View.VISIBLE);
        boolean negativeVisible = (negativeBtn.getVisibility() == View.VISIBLE);

        if (positiveVisible && negativeVisible) {
            verticalSeperator.setVisibility(View.VISIBLE);
            positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
        } else if (positiveVisible) {
            positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        } else if (negativeVisible) {
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        }
    }


    /**
     * Receives whether the "no ask" checkbox was visible and checked when the positive button was
     * pressed.
     */
    public interface onPositiveClickListener {
        public void onClick(boolean isNoAskChecked);
    }

    public void CallThread() {
        dlg_thread = new Thread() {
            @Override
            public void run() {

                CountTime = 0;
                // Takes the starting value of GetLogQty so the first tick can tell whether it has
                // moved.
                Original_GetLogQty = API_Device_Oriented.GetLogQty;

                // Polls every 500 ms while more than 8 log entries are expected; an interrupt
                // during the sleep is logged and ends the loop.
                while (API_Device_Oriented.Total_Log_Qty > 8) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        new LogException(e);
                        break;
                    }

                    // Each pass posts one check to mHandlerTime, so the counter comparisons run on
                    // that handler's thread and not on this worker thread.
                    mHandlerTime.post(new Runnable() {
                        public void run() {
                            if (API_Device_Oriented.Total_Log_Qty > 8) {

                                // A count within one entry of the total is treated as complete,
                                // e.g. total 20 and GetLogQty 19 gives 21 > 20, so GetLogQty
                                // becomes 20.
                                if ((API_Device_Oriented.GetLogQty + 2) > API_Device_Oriented.Total_Log_Qty) {
                                    API_Device_Oriented.GetLogQty = API_Device_Oriented.Total_Log_Qty;
                                }

                                // Example: with a previous value of 5 and a total of 20, two ticks
                                // that both still see 5 bring CountTime to 2, which passes the ">
                                // 1" test below; any change resets it to 0.
                                if (API_Device_Oriented.GetLogQty != API_Device_Oriented.Total_Log_Qty) {
                                    if (API_Device_Oriented.GetLogQty == Original_GetLogQty) {
                                        CountTime++;
                                    } else {
                                        CountTime = 0;
                                    }
                                }

                                if (API_Device_Oriented.TapAgain == 100 || CountTime > 1) {

                                } else {
                                    int getLogQty = API_Device_Oriented.GetLogQty;
                                    int totalLogQty = API_Device_Oriented.Total_Log_Qty;
                                }
                            }

                            // Runs on every tick, even once the total is 8 or fewer, so the next
                            // comparison uses this tick's value.
                            Original_GetLogQty = API_Device_Oriented.GetLogQty;
                        }
                    });
                }


            }
        };
        dlg_thread.start();
    }


}// end of class
