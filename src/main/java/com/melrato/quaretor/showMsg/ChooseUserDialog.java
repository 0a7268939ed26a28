/*
 * Shows a centred, non-cancelable dialog that lets the user pick a user type and reports the pick
 * through a Handler. onCreate asks Infos.SupportClientType whether each type is supported, hides
 * the row and separator of each unsupported type, and wires every row to GetMsgCode. GetMsgCode
 * dismisses the dialog and posts a Message whose what is 1 for phone, 2 for card, 3 for password,
 * 5 for net code, 6 for vari code or 7 for tad code; the default negative button posts 4. The
 * positive button instead interrupts dlg_thread when it is set, resets
 * BLE_UpdateData.Total_Log_Qty and calls an onPositiveClickListener. The setters touch views found
 * in onCreate, so they belong after the dialog has been created.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.file_stream;

public class ChooseUserDialog extends Dialog {

    private TextView titleText;
    private LinearLayout ll_phone_choose;
    private LinearLayout ll_password_choose;
    private LinearLayout ll_card_choose;
    private Button positiveBtn;
    private Button negativeBtn;
    private CheckBox noAskBtn;
    private ImageView titleIcon;

    private onPositiveClickListener mPositiveListener;

    private Handler mMsg;
    private Context mContext;
    private View verticalSeperator;

    /**
     * These two constructors leave mMsg and mContext unset; only the Handler constructor supplies
     * the Handler that every row click posts to through mMsg.sendMessage.
     */
    protected ChooseUserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected ChooseUserDialog(Context context, int theme) {
        super(context, theme);
    }
    /**
     * When it is not null, it is interrupted with a log line on a positive click and in
     * onDismiss(ChooseUserDialog).
     */
    private Thread dlg_thread;

    public ChooseUserDialog(Handler msg, Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
        mMsg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_dialog_choose_user);
        titleText = (TextView) findViewById(R.id.titleText);
        verticalSeperator = findViewById(R.id.verticalSeperator);
        titleIcon = (ImageView) findViewById(R.id.img_logo);

        positiveBtn = (Button) findViewById(R.id.positiveBtn);
        negativeBtn = (Button) findViewById(R.id.negativeBtn);

        // Each flag from MyApp.getParam is checked by SupportClientType together with a type
        // label, which is empty for some checks. A false result hides the matching row below.
        boolean IsBLE_Eable = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsBLE,"");
        boolean IsCode = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsCode,"Code");
        boolean IsGateWay = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsGateWay,"");
        boolean IsNetCode = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNetCode,"NetCode");
        boolean IsNFC_Card = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNFC_Card,"Card");
        boolean IsNFC_Phone = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNFC_Phone,"");
        // Copies the IsNetCode setting into the shared IsVariCode field before it is checked. Vari
        // code is therefore tested with the net code flag, and the overwrite stays in
        // MyApp.getParam for any later reader.
        MyApp.getParam.IsVariCode = MyApp.getParam.IsNetCode;
        boolean IsVariCode = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsVariCode,"VariCode");
        // The tad code check uses the IsNFC_Phone flag together with the "TadCode" label.
        boolean IsTadCode = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNFC_Phone,"TadCode");

        // Each separator is hidden together with its row so no stray divider remains. For example,
        // with card unsupported, both ll_card_choose and view_partition_card become GONE.
        if (!IsBLE_Eable){
            findViewById(R.id.ll_phone_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_phone).setVisibility(View.GONE);
        }

        if (!IsCode){
            findViewById(R.id.ll_password_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_code).setVisibility(View.GONE);
        }

        if (!IsNFC_Card){
            findViewById(R.id.ll_card_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_card).setVisibility(View.GONE);
        }

        if (!IsNetCode){
            findViewById(R.id.ll_netcode_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_netcode).setVisibility(View.GONE);
        }

        if (!IsVariCode){
            findViewById(R.id.ll_varicode_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_varicode).setVisibility(View.GONE);
        }

        if (!IsTadCode){
            findViewById(R.id.ll_tadcode_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_tadcode).setVisibility(View.GONE);
        }


        // Listeners are set on every row, hidden or not. A GONE row receives no taps, so only
        // visible types can send their code.
        findViewById(R.id.ll_phone_choose).setOnClickListener(onPhoneClick);
        findViewById(R.id.ll_card_choose).setOnClickListener(onCardClick);
        findViewById(R.id.ll_password_choose).setOnClickListener(onPasswordClick);
        findViewById(R.id.ll_netcode_choose).setOnClickListener(onNetCodeClick);
        findViewById(R.id.ll_varicode_choose).setOnClickListener(onVaricodeClick);
        findViewById(R.id.ll_tadcode_choose).setOnClickListener(onTadCodeClick);
        negativeBtn.setOnClickListener(onNegativeClick);
        positiveBtn.setOnClickListener(onPositiveClick);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        // With both calls set to false, Back and taps outside the dialog do not close it; only a
        // row or a button ends it.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    View.OnClickListener onNegativeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(4);
        }
    };
    View.OnClickListener onPositiveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses first, then stops dlg_thread and appends a line to log.txt through
            // file_stream, all before the listener is notified.
            dismiss();
            if(dlg_thread!=null){
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt", "onPositive: dlg_thread.interrupt()\n", true);
            }
            // Total_Log_Qty is a static counter in BLE_UpdateData. It is zeroed on every positive
            // click, even when no listener is set.
            BLE_UpdateData.Total_Log_Qty = 0;
            if (mPositiveListener != null) {
                boolean noAsk = false;
                // noAsk is true only when the checkbox exists, is visible and is checked; a null
                // or hidden checkbox yields false.
                if (noAskBtn != null && noAskBtn.getVisibility() == View.VISIBLE) {
                    if (noAskBtn.isChecked()) {
                        noAsk = true;
                    }
                }
                mPositiveListener.onClick(noAsk);
            }
        }
    };

    /**
     * Takes the dialog as an argument rather than implementing a dismiss listener, so it
     * interrupts dlg_thread only when a caller invokes it directly.
     */
    public void onDismiss(ChooseUserDialog ad){
        if(dlg_thread!=null){
            dlg_thread.interrupt();
            file_stream.writeText_continue("Info", "log.txt", "onDismiss: dlg_thread.interrupt()\n", true);
        }
    }

    View.OnClickListener onPhoneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(1);
        }
    };

    View.OnClickListener onCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(2);
        }
    };

    View.OnClickListener onPasswordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            GetMsgCode(3);
        }
    };

    View.OnClickListener onNetCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(5);
        }
    };

    View.OnClickListener onVaricodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(6);
        }
    };

    View.OnClickListener onTadCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(7);
        }
    };

    // Closes the dialog and reports the chosen user type to the handler
    private void GetMsgCode(int CodeID){
        // Dismisses before posting, so the dialog is already closing when the Handler reads what.
        // No Bundle is attached, so what is the only information sent.
        dismiss();
        Message msg = new Message();
        msg.what=CodeID;
        mMsg.sendMessage(msg);
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setTitleText(int resId) {
        titleText.setText(resId);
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
     * When It_is_OTA is false the negative button is hidden, and when it is true the button is
     * shown. A non-zero KIdx replaces the negative text as a string resource id, while 0 keeps the
     * existing text.
     */
    public void setPositiveButton(int resId, onPositiveClickListener listener, boolean It_is_OTA , int KIdx) {
        mPositiveListener = listener;
        positiveBtn.setText(resId);
        if(It_is_OTA==false) {
            negativeBtn.setVisibility(View.GONE);
        }else {
            negativeBtn.setVisibility(View.VISIBLE);
        }

        if(KIdx!=0) {
            negativeBtn.setText(KIdx);
        }
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    public void setNegativeButton(String text) {
        // negativeBtn is null until onCreate runs, so an earlier call is silently skipped, unlike
        // setPositiveButton, which would throw.
        if (negativeBtn != null) {
            negativeBtn.setText(text);
            refreshButtonsLayout();
        }
    }

    public void setNegativeButton(int resId) {
        if (negativeBtn != null) {
            negativeBtn.setText(resId);
            refreshButtonsLayout();
        }
    }

    public void setNegativeButton(int resId, View.OnClickListener listener) {
        if (negativeBtn != null) {
            negativeBtn.setText(resId);
            // Replaces the default handler that posted code 4. After this call the negative button
            // runs only the given listener, and the Handler receives no code from it.
            onNegativeClick = listener;
            negativeBtn.setOnClickListener(onNegativeClick);
            refreshButtonsLayout();
        }
    }

    public void setNegativeButton(int resId, boolean It_is_OTA) {
        if (negativeBtn != null) {
            negativeBtn.setText(resId);
            // Only hides the button; passing true leaves its current visibility unchanged.
            if(It_is_OTA==false) {
                negativeBtn.setVisibility(View.GONE);
            }
            refreshButtonsLayout();
        }
    }

    public void DisableLeftICon(){
        // The view is looked up on each call, so this works only after onCreate has set the
        // content view.
        findViewById(R.id.img_title_left).setVisibility(View.GONE);
    }
    public void setICon(int resId) {
        titleIcon.setImageResource(resId);
        titleIcon.setVisibility(View.VISIBLE);
    }
    public interface onPositiveClickListener{
        public void onClick(boolean checked);
    }

    /**
     * When both buttons are visible, they get left and right rounded corners with the separator
     * between them. When only one is visible, it gets the fully rounded bottom. When none is
     * visible, only the separator is hidden.
     */
    private void refreshButtonsLayout() {
        boolean PositiveIsVisivle = positiveBtn.getVisibility() == View.VISIBLE;
        boolean NegativeIsVisivle = negativeBtn.getVisibility() == View.VISIBLE;

        verticalSeperator.setVisibility(PositiveIsVisivle && NegativeIsVisivle ? View.VISIBLE : View.GONE);
        if(PositiveIsVisivle && NegativeIsVisivle) {
            positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
        } else if (PositiveIsVisivle) {
            positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        } else if (NegativeIsVisivle) {
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        }
    }
}
