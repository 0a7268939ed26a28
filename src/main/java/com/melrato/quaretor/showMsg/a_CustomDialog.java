/*
 * A modal message box that loads its views in onCreate and then lets callers fill in the title,
 * message, note, icons, progress bar and buttons. Both button handlers dismiss the dialog and
 * interrupt dlg_thread if it is set. The negative handler then resets shared BLE state in
 * GlobalVar and MyApp before calling its listener. The positive handler zeroes a log count and
 * passes the "no ask" checkbox state to its listener. Most setters use view fields that are only
 * assigned in onCreate, so they must be called after the dialog has been created.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.ContentValues;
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

import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyTextView;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class a_CustomDialog extends Dialog {
    private onPositiveClickListener mPositiveListener;
    private CheckBox noAskBtn;
    private ImageView messageIcon;
    private ImageView img_granted;
    private ImageView img_title_left;
    private ProgressBar ProBar;

    private Context mContext;
    static Handler mHandlerTime = new Handler();
    static int ProgressStatus = 0;
    private View verticalSeperator;
    public TextView messageText, titleText, noteText;
    private MyTextView sub_msg;
    public Button positiveBtn, negativeBtn;
    private onNegativeClickListener mNegativeListener;

    private ImageView titleIcon;

    private Thread dlg_thread;
    View.OnClickListener onNegativeDoNothing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //do nothing
        }
    };
    /**
     * Order matters here. The dialog is dismissed first, which also clears the PureControl monitor
     * flags. Next the shared BLE flags are reset, and the caller's listener runs last, so it sees
     * the reset state. This field is not final: setNegativeButton(int, listener) replaces it, and
     * setNegativeButton_On reattaches whatever it currently holds.
     */
    View.OnClickListener onNegativeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (dlg_thread != null) {
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt", "onNegative: dlg_thread.interrupt()\n", true);
            }

            GlobalVar.ble_Comm = "None";
            GlobalVar.ble_Comm_Scan = "None";
            GlobalVar.Re_Connecting = "";
            GlobalVar.EverRun = true;
            MyApp.BLE_Block = false;

            MyApp.ShowRemoteUI.clear();

            // The device is marked as pairing only when the link is still up, OpenLock_DID is
            // non-empty and Infos reports that DID as not yet paired. AllClear still runs whenever
            // the link is up, even if no row was updated.
            if (!GlobalVar.BLE_DisConnected) {
                if (!GlobalVar.OpenLock_DID.equals("") && !Infos.singleton().IsPaired(GlobalVar.OpenLock_DID)) {
                    ContentValues cv = new ContentValues();
                    cv.put("IsPairing", "1");
                    Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{GlobalVar.OpenLock_DID}, MyApp.mContext, false, cv, "tbDeviceList");
                }
                PureControl.getInstance(MyApp.mContext).AllClear("ShowMsg, cancel");
            }
            if (mNegativeListener != null)
                mNegativeListener.onClick();
        }
    };

    /**
     * A hidden checkbox always gives noask = false, even if it was left checked. The log count is
     * reset even when no positive listener is registered.
     */
    View.OnClickListener onPositiveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (dlg_thread != null) {
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt", "onPositive: dlg_thread.interrupt()\n", true);
            }
            BLE_UpdateData.Total_Log_Qty = 0;
            if (mPositiveListener != null) {
                boolean noask = false;
                if (noAskBtn.getVisibility() == View.VISIBLE) {
                    if (noAskBtn.isChecked()) {
                        noask = true;
                    }
                }
                mPositiveListener.onClick(noask);
            }
        }
    };

    /**
     * This constructor keeps the context. The theme-only constructor below leaves mContext null.
     */
    protected a_CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    protected a_CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public a_CustomDialog(Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
    }

    /**
     * Cancelling is turned off for both the back key and touches outside the window, so the dialog
     * closes only through the button handlers or a direct dismiss call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * This runs on every button click as well, because both click handlers call dismiss, so the
     * two PureControl flags are cleared whichever way the dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        PureControl.MsgMonitor = false;
        PureControl.goMonitor = false;
        PureControl.PrintState("a_CustomDialog, dismiss");
    }

    /**
     * A null or blank title keeps the text already in the layout. The view is looked up again if
     * onCreate has not set titleText.
     */
    public void setTitleText(String text) {

        if (titleText == null)
            titleText = (TextView) findViewById(R.id.titleText);
        if (text != null && !text.trim().equals(""))
            titleText.setText(text);
    }

    /**
     * A zero resource ID is treated as "no message": MyHandler.CloseMsg is called instead of
     * setting text.
     */
    public void setTitleText(int text) {
        if (text != 0)
            titleText.setText(text);
        else
            MyHandler.CloseMsg();
    }

    /**
     * The text must not be null, because trim() is called on it. Blank text closes the message
     * through MyHandler.CloseMsg. Text shorter than 25 characters is centred, so "Done" (4
     * characters) is centred. Gravity is never reset for longer text, so a view that was centred
     * earlier stays centred.
     */
    public void setMessageText(String text) {
        String sInfo = "\n \nGlobalVar.ble_Comm: " + GlobalVar.ble_Comm +
                "\n GlobalVar.ble_Done: " + GlobalVar.ble_Done +
                "\n GlobalVar.EverRun: " + GlobalVar.EverRun +
                "\n GlobalVar.BLE_DisConnected: " + GlobalVar.BLE_DisConnected +
                "\n GlobalVar.ble_State: " + GlobalVar.ble_State +
                "\n nowCount: " + Integer.toString(PureControl.nowCount);

        if (!text.trim().equals("")) {
            messageText.setText("" + text);

            messageText.setVisibility(View.VISIBLE);
            if (text.length() < 25)
                messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            MyHandler.CloseMsg();
        }
    }

    /**
     * Unlike the String version, there is no empty check. The 25-character centring rule is
     * applied to the resolved string.
     */
    public void setMessageText(int text) {
        messageText.setText(text);
        messageText.setVisibility(View.VISIBLE);
        if (messageText.getText().toString().length() < 25)
            messageText.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void SetMessageColor(int color) {
        messageText.setTextColor(color);
    }

    public void SetNoteColor(int color) {
        noteText.setTextColor(color);
    }

    public void SetTitleColor(int color) {
        titleText.setTextColor(color);
    }

    public void setNoteText(String text) {
        noteText.setText(text);
        noteText.setVisibility(View.VISIBLE);
    }

    public void setNoteText(int text) {
        noteText.setText(text);
        noteText.setVisibility(View.VISIBLE);
    }

    public void setSubMsgText(String text) {
        sub_msg.setText(text);
    }

    /**
     * state is a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setNoAskButton(int state) {
        noAskBtn.setVisibility(state);
    }

    /**
     * Shows the positive button and then re-evaluates the backgrounds, because whether it is
     * visible decides which rounded corners each button gets.
     */
    public void setPositiveButton(String text, onPositiveClickListener listener) {
        mPositiveListener = listener;
        positiveBtn.setText(text);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    public void setPositiveButton(int text, onPositiveClickListener listener) {
        mPositiveListener = listener;
        positiveBtn.setText(text);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    /**
     * If switch2negative is false, the negative button is hidden and the positive button takes the
     * full-width rounded background. A NegText of 0 keeps the current negative label.
     */
    public void setPositiveButton(int text, onPositiveClickListener listener, boolean switch2negative, int NegText) {
        mPositiveListener = listener;
        positiveBtn.setText(text);
        if (!switch2negative)
            negativeBtn.setVisibility(View.GONE);
        else
            negativeBtn.setVisibility(View.VISIBLE);
        if (NegText != 0)
            negativeBtn.setText(NegText);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    /**
     * Makes both buttons visible, so refreshButtonsLayout shows the separator and gives each
     * button one rounded corner. A Neg_resID of 0 keeps the existing negative label.
     */
    public void setBothButton(int Pos_resID, onPositiveClickListener listener1, onNegativeClickListener listener2, int Neg_resID) {
        mPositiveListener = listener1;
        mNegativeListener = listener2;
        positiveBtn.setText(Pos_resID);
        if (Neg_resID != 0)
            negativeBtn.setText(Neg_resID);
        positiveBtn.setVisibility(View.VISIBLE);
        negativeBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    public void setNegativeButton(String text) {
        if (negativeBtn != null) {
            negativeBtn.setText(text);
            refreshButtonsLayout();
        }
    }

    public void setNegativeButton(int resID) {
        if (negativeBtn != null) {
            negativeBtn.setText(resID);
            refreshButtonsLayout();
        }
    }

    /**
     * The button's visibility is left unchanged. It keeps its space as an empty button that does
     * nothing, and refreshButtonsLayout still styles it as shown. Only the partition view is
     * hidden.
     */
    public void setNegativeButton_Gone() {
        if (negativeBtn != null) {
            negativeBtn.setText("");
            negativeBtn.setOnClickListener(null);
            findViewById(R.id.view_partition).setVisibility(View.GONE);
            refreshButtonsLayout();
        }
    }

    /**
     * Restores the current onNegativeClick listener and the close label, shows the partition again
     * and hides the progress bar. This makes it the counterpart of setNegativeButton_Gone while a
     * long operation runs.
     */
    public void setNegativeButton_On() {
        if (negativeBtn != null) {
            negativeBtn.setOnClickListener(onNegativeClick);
            negativeBtn.setText(R.string.close);
            findViewById(R.id.view_partition).setVisibility(View.VISIBLE);
            ProBar = (ProgressBar) findViewById(R.id.ProBar);
            ProBar.setVisibility(View.GONE);
            refreshButtonsLayout();
        }
    }

    /**
     * Overwriting onNegativeClick means the default reset logic no longer runs for this dialog,
     * including after a later setNegativeButton_On.
     */
    public void setNegativeButton(int text, View.OnClickListener listener) {
        if (negativeBtn != null) {
            negativeBtn.setText(text);
            onNegativeClick = listener;
            negativeBtn.setOnClickListener(onNegativeClick);
            refreshButtonsLayout();
        }
    }

    /**
     * A false state hides the button, but true does not make a hidden button visible again.
     */
    public void setNegativeButton(int text, boolean state) {
        if (negativeBtn != null) {
            negativeBtn.setText(text);
            if (state == false)
                negativeBtn.setVisibility(View.GONE);
            refreshButtonsLayout();
        }
    }

    public void setMessageICon(int res) {
        messageIcon.setImageResource(res);
        messageIcon.setVisibility(View.VISIBLE);
    }

    /**
     * status alone decides visibility. The image resource is set in both cases.
     */
    public void setGrantedICon(int res, boolean status) {
        img_granted.setImageResource(res);
        if (status)
            img_granted.setVisibility(View.VISIBLE);
        else
            img_granted.setVisibility(View.GONE);
    }

    /**
     * The same image is placed on the left but made INVISIBLE. It still takes up layout space
     * while not being drawn.
     */
    public void setICon(int res) {
        titleIcon.setImageResource(res);
        titleIcon.setVisibility(View.VISIBLE);
        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setImageResource(res);
        img_title_left.setVisibility(View.INVISIBLE);
    }

    /**
     * The progress bar is looked up again on each call rather than cached from onCreate.
     */
    public void setProgressBar(boolean state) {
        ProBar = (ProgressBar) findViewById(R.id.ProBar);
        if (state)
            ProBar.setVisibility(View.VISIBLE);
        else
            ProBar.setVisibility(View.GONE);
    }

    /**
     * The backgrounds follow which buttons are currently visible. For example, with positive
     * visible and negative gone, the separator is hidden and the positive button gets the
     * background rounded on both bottom corners. If neither button is visible, nothing is changed.
     */
    private void refreshButtonsLayout() {
        boolean show_positive = positiveBtn.getVisibility() == View.VISIBLE;
        boolean show_negative = negativeBtn.getVisibility() == View.VISIBLE;

        if (show_positive && show_negative) {
            verticalSeperator.setVisibility(View.VISIBLE);
            positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
        } else if (show_positive) {
            verticalSeperator.setVisibility(View.GONE);
            positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        } else if (show_negative) {
            verticalSeperator.setVisibility(View.GONE);
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        }
    }

    /**
     * noask is true only when the checkbox was visible and checked at the moment of the click.
     */
    public interface onPositiveClickListener {
        void onClick(boolean noask);
    }

    /**
     * Called after the dialog is dismissed and the shared BLE state has been reset.
     */
    public interface onNegativeClickListener {
        void onClick();
    }
}
