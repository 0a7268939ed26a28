/*
 * Non-cancelable, centered dialog with restore-all, suspend-all and delete-all rows plus a
 * negative button. Each of these dismisses the dialog and posts a Message with what code 1, 2, 3
 * or 4 to the Handler given at construction, carrying the DID string under the key putDID_Str. The
 * positive button dismisses and calls an onPositiveClickListener instead of posting. Views are
 * bound in onCreate, so the setters need the dialog to be created first. Every button setter ends
 * in refreshButtonsLayout to match the separator and backgrounds to the visible buttons.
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
import android.widget.TextView;

import com.melrato.ble.quaretor.R;

/**
 * 客製化的dialog
 *
 */

public class LockActionDialog extends Dialog {
	
	private Context mContext;
	private Handler mMsg;
	private ImageView titleIcon;
	private View verticalSeperator;
	private TextView ActionText;
	private onPositiveClickListener mPositiveListener;
	private Button positiveBtn;
	private Button negativeBtn;
	private CheckBox noAskBtn;
	/**
	 * Echoed back in every posted Message so the receiver knows which DID the action applies to. A
	 * null value is stored in the Bundle as null.
	 */
	private String DID_Str;

	private String GetSyncStr;


	protected LockActionDialog(Context context, boolean cancelable,
                               OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected LockActionDialog(Context context, int defStyle) {
		super(context, defStyle);
	}


	/**
	 * Only this constructor sets the Handler and the DID that GetMsgCode relies on.
	 */
	public LockActionDialog(Handler msg, String DID_Str, Context context) {
		super(context, R.style.MyDialog);		
		mContext = context;
		mMsg = msg;
		this.DID_Str = DID_Str;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_dialog_lock_action);

		ActionText = (TextView) findViewById(R.id.titleText);		
		verticalSeperator = findViewById(R.id.verticalSeperator);
		titleIcon = (ImageView) findViewById(R.id.img_logo);
		positiveBtn = (Button) findViewById(R.id.positiveBtn);
		negativeBtn = (Button) findViewById(R.id.negativeBtn);
		
		findViewById(R.id.ll_restore_all).setOnClickListener(onRestoreClick);
		findViewById(R.id.ll_suspend_all).setOnClickListener(onSuspendClick);
		findViewById(R.id.ll_del_all).setOnClickListener(onDeleteClick);
		negativeBtn.setOnClickListener(onNegativeClick);
		positiveBtn.setOnClickListener(onPositiveClick);
		WindowManager.LayoutParams ly = getWindow().getAttributes();//使對話框可以靠中間對齊
		ly.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;//使對話框可以靠中間對齊
        getWindow().setAttributes(ly);//使對話框可以靠中間對齊
		// The back key and outside taps cannot close the dialog, so it ends only through a row or
		// a button.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Builds a fresh Bundle per click. For example, delete-all with DID_Str "A1" posts what=3 with
	 * data putDID_Str=A1 after the dialog has been dismissed.
	 */
	private void GetMsgCode(int MsgCode){

		dismiss();

		// 傳選的是哪個DID
		Bundle bundle = new Bundle();
		bundle.putString("putDID_Str", DID_Str);
		Message msg = new Message();
		msg.what = MsgCode;
		msg.setData(bundle);
		mMsg.sendMessage(msg);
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
			// Unlike the row clicks, this posts nothing to the Handler. The listener gets true
			// only when noAskBtn exists, is visible and is checked.
			dismiss();
            if (mPositiveListener != null) {
                mPositiveListener.onClick(noAskBtn != null
                        && noAskBtn.getVisibility() == View.VISIBLE
                        && noAskBtn.isChecked());
            }
		}
	};
	
	View.OnClickListener onRestoreClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GetMsgCode(1);
		}
	};
	
	View.OnClickListener onSuspendClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GetMsgCode(2);
		}
	};
	
	View.OnClickListener onDeleteClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GetMsgCode(3);
		}
	};
// 如上是點選事件
	public void setTitleText(String title) {
		ActionText.setText(title);
	}
	
	public void setTitleText(int title) {
		ActionText.setText(title);
	}
	
	/**
	 * Needs onCreate to have run. Makes the positive button visible and re-lays out the pair.
	 */
	public void setPositiveButton(String text, onPositiveClickListener listener) {
		this.mPositiveListener = listener;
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
	 * isVisible shows or hides the negative button, and an ntext of 0 leaves its label unchanged.
	 */
	public void setPositiveButton(int text, onPositiveClickListener listener, boolean isVisible, int ntext){
		mPositiveListener = listener;
		positiveBtn.setText(text);
		if (!isVisible) {
			negativeBtn.setVisibility(View.GONE);
		} else {
			negativeBtn.setVisibility(View.VISIBLE);
		}	
		if (ntext != 0){
			negativeBtn.setText(ntext);
		}
		positiveBtn.setVisibility(View.VISIBLE);
		refreshButtonsLayout();
	}
	public void setNegativeButton(String text) {
		if (negativeBtn != null) {
			negativeBtn.setText(text);
			refreshButtonsLayout();
		}
	}
	public void setNegativeButton(int text) {
		if (negativeBtn != null) {
			negativeBtn.setText(text);
			refreshButtonsLayout();
		}
	}
	/**
	 * Replaces the default code-4 handler and rebinds it, because onCreate already attached the
	 * old listener to the button.
	 */
	public void setNegativeButton(int text , View.OnClickListener listener) {
		if (negativeBtn != null) {
			negativeBtn.setText(text);
			onNegativeClick = listener;
			negativeBtn.setOnClickListener(onNegativeClick);
			refreshButtonsLayout();
		}
	}
	/**
	 * false hides the button, but true does not bring back a button hidden earlier.
	 */
	public void setNegativeButton(int text, boolean isVisible) {
		if (negativeBtn != null) {
			negativeBtn.setText(text);
			if (!isVisible){
				negativeBtn.setVisibility(View.GONE);
			}
			refreshButtonsLayout();
		}
	}
	
	
	/**
	 * 隱藏左方Icon
	 */
	public void DisableLeftICon(){
		findViewById(R.id.img_title_left).setVisibility(View.GONE);
		
	}

	public void setICon(int Icon) {
		titleIcon.setImageResource(Icon);
		titleIcon.setVisibility(View.VISIBLE);
	}
	/**
	 * update buttons layout
	 */
	private void refreshButtonsLayout() {
		boolean hasPositive = positiveBtn.getVisibility() == View.VISIBLE;
		boolean hasNegative = negativeBtn.getVisibility() == View.VISIBLE;
		verticalSeperator.setVisibility(hasPositive && hasNegative ? View.VISIBLE : View.GONE);
		if (hasPositive && hasNegative) {
			positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
			negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
		} else if (hasPositive) {
			positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
		} else if (hasNegative) {
			negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
		}
	}

	public static interface onPositiveClickListener {
		public void onClick(boolean now); 
	}
}
