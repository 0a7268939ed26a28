/*
 * Shows a centred, non-cancelable dialog for acting on an access key and reports the user's choice
 * through a Handler supplied at construction. onCreate inflates the layout, finds the views and
 * wires the click handlers. The generate row and the cancel row dismiss the dialog and post a
 * Message with what 1 or 2, while the positive button calls an onPositiveClickListener instead.
 * The setters reach views found in onCreate, so they must run after the dialog has been created,
 * for example after show(). Each setter that changes a button calls refreshButtonsLayout, so the
 * separator and corner backgrounds follow which buttons are visible.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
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

import com.melrato.ble.quaretor.R;

public class AccessKeyActionDialog extends Dialog {

    private TextView ActionText;
    private LinearLayout ll_cancel_accessKey;
    private Button positiveBtn;
    private Button negativeBtn;
    private CheckBox noAskBtn;
    private ImageView titleIcon;

    private onPositiveClickListener mPositiveListener;

    private String GetSyncStr;

    private Handler mMsg;
    private Context mContext;
    private View verticalSeperator;


    /**
     * The Handler receives every code that GetMsgCode posts; it must not be null, or a click on a
     * row throws a NullPointerException.
     */
    public AccessKeyActionDialog(Handler msg, Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
        mMsg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_dialog_accesskey_action);
        ActionText = findViewById(R.id.titleText);
        verticalSeperator = findViewById(R.id.verticalSeperator);
        titleIcon = findViewById(R.id.img_logo);

        positiveBtn = findViewById(R.id.positiveBtn);
        negativeBtn = findViewById(R.id.negativeBtn);
        ll_cancel_accessKey = (LinearLayout)findViewById(R.id.ll_cancel_accessKey);

        findViewById(R.id.ll_generateKey).setOnClickListener(onGenerateClick);
        findViewById(R.id.ll_cancel_accessKey).setOnClickListener(onCancelClick);
        negativeBtn.setOnClickListener(onNegativeClick);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPositiveListener != null) {
                    // Passes true only when noAskBtn exists and is checked; a null noAskBtn yields
                    // false.
                    mPositiveListener.onClick(noAskBtn != null && noAskBtn.isChecked());
                }
            }
        });


        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        // With both calls set to false, Back and taps outside the dialog do not close it, so it
        // ends only through a row or a button.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    View.OnClickListener onNegativeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the dialog without posting a Message, so the Handler receives no code for
            // this choice.
            dismiss();
        }
    };

    View.OnClickListener onGenerateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(1);
        }
    };

    View.OnClickListener onCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(2);
        }
    };

    // Closes the dialog and reports the chosen action to the handler
    private void GetMsgCode(int CodeID){
        // Dismisses before posting, so the dialog is already closing when the Handler reads what.
        // The attached Bundle is empty and carries no data.
        dismiss();
        Bundle data = new Bundle();
        Message msg = new Message();
        msg.what=CodeID;
        msg.setData(data);
        mMsg.sendMessage(msg);
    }

    public void setTitleText(String text) {
        ActionText.setText(text);
    }

    public void setTitleText(int resId) {
        ActionText.setText(resId);
    }

    /**
     * Hides the whole cancel row, so code 2 can no longer be sent from this dialog.
     */
    public void HideCancelKey(){
        ll_cancel_accessKey.setVisibility(View.GONE);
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
     * It_is_OTA sets the negative button's visibility: false hides it and true shows it. A
     * non-zero KIdx is used as a string resource id for the negative text, while 0 keeps the
     * current text.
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
        // negativeBtn is null until onCreate runs, so an earlier call is silently skipped rather
        // than throwing as setPositiveButton would.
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

    public void setNegativeButton(int resId, boolean It_is_OTA) {
        if (negativeBtn != null) {
            negativeBtn.setText(resId);
            // Only hides the button; passing true leaves its current visibility unchanged rather
            // than showing it.
            if(It_is_OTA==false) {
                negativeBtn.setVisibility(View.GONE);
            }
            refreshButtonsLayout();
        }
    }

    public interface onPositiveClickListener{
        public void onClick(boolean checked);
    }

    /**
     * Call after any visibility change so the corner shapes and the separator match the visible
     * buttons.
     */
    private void refreshButtonsLayout() {
        // Example: when the positive button is visible and the negative one is GONE, the separator
        // is hidden and the positive button gets the fully rounded bottom background. When neither
        // button is visible, only the separator changes and both backgrounds stay as they were.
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
