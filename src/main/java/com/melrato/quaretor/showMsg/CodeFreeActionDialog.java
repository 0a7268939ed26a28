/*
 * A non-cancelable, centered action dialog. Tapping the restore row, the suspend row or the
 * negative button dismisses it and posts a Message to the Handler given at construction, with what
 * code 1, 2 or 4. The positive button instead dismisses the dialog, interrupts the stored worker
 * thread if one is set, and calls an onPositiveClickListener. Views are looked up in onCreate, so
 * the title, icon and button setters work only once the dialog has been created, for example after
 * show(). Every button setter ends in refreshButtonsLayout, which keeps the separator and the
 * rounded backgrounds matched to the visible buttons.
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

import nfc.api.general_fun.file_stream;

public class CodeFreeActionDialog extends Dialog{

	private Context mContext;
	/**
	 * Receives every action code. GetMsgCode sends to it without a null check, so rows and the
	 * default negative button can post only on a dialog built with the Handler constructor.
	 */
	private Handler mMsg;
	private ImageView titleIcon;
	private View verticalSeperator;
	private TextView ActionText;
	private onPositiveClickListener mPositiveListener;
	private Button positiveBtn;
	private Button negativeBtn;
	private CheckBox noAskBtn;
	
	/**
	 * When set, this thread is interrupted by a positive click and by onDismiss, and each
	 * interrupt is logged to log.txt.
	 */
	private Thread dlg_thread;

	private LinearLayout ll_phone_choose, ll_password_choose, ll_card_choose;

	private String GetSyncStr;

	protected CodeFreeActionDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected CodeFreeActionDialog(Context context, int defStyle) {
		super(context, defStyle);
	}
	
	/**
	 * Applies the MyDialog style and is the only constructor that stores the Handler the action
	 * codes go to.
	 */
	public CodeFreeActionDialog(Handler msg, Context context) {
		super(context, R.style.MyDialog);	
		mContext = context;
		mMsg = msg;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_dialog_code_free_action);

		ActionText = (TextView) findViewById(R.id.titleText);		
		verticalSeperator = findViewById(R.id.verticalSeperator);
		titleIcon = (ImageView) findViewById(R.id.img_logo);
		positiveBtn = (Button) findViewById(R.id.positiveBtn);
		negativeBtn = (Button) findViewById(R.id.negativeBtn);
		
		findViewById(R.id.ll_restore).setOnClickListener(onRestoreClick);
		findViewById(R.id.ll_suspend).setOnClickListener(onSuspendClick);
		negativeBtn.setOnClickListener(onNegativeClick);
		positiveBtn.setOnClickListener(onPositiveClick);
		WindowManager.LayoutParams ly = getWindow().getAttributes();//使對話框可以靠中間對齊
		ly.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;//使對話框可以靠中間對齊
        getWindow().setAttributes(ly);//使對話框可以靠中間對齊
		// With both turned off, neither the back key nor a tap outside closes the dialog, so it
		// closes only through a row or a button.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}
	/**
	 * The dialog argument is not read. If a worker thread is held, it is interrupted and a line is
	 * appended to log.txt.
	 */
	public void onDismiss(CodeFreeActionDialog code_EvtLogDialog) {
		if(dlg_thread != null){
			dlg_thread.interrupt();
			file_stream.writeText_continue("Info", "log.txt", "onDismiss: dlg_thread.interrupt()\n", true);
		}
	}
	
	/**
	 * The dialog is dismissed before sending. The Message is queued on the Handler's looper rather
	 * than handled inline, so, for example, a suspend tap posts what=2 that the receiver handles
	 * later.
	 */
	private void GetMsgCode(int MsgCode){
		
		dismiss();
		Message msg = new Message();
		msg.what = MsgCode;
		mMsg.sendMessage(msg);
	}

	View.OnClickListener onNegativeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GetMsgCode(4);
		}
	};
	
	View.OnClickListener onPositiveClick = new View.OnClickListener() {

        public void onClick(View v) {
		
			// Steps run in this order: close, stop the thread, then report to the listener. The
			// listener gets true only when noAskBtn is non-null, visible and checked.
			dismiss();
			if (dlg_thread != null) {
				dlg_thread.interrupt();
				file_stream.writeText_continue("Info", "log.txt", "onPositive: dlg_thread.interrupt()\n", true);
			}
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
	
// 如上是點選事件
	public void setTitleText(String title) {
		ActionText.setText(title);
	}
	
	public void setTitleText(int title) {
		ActionText.setText(title);
	}
	
	/**
	 * Needs onCreate to have run, because positiveBtn is looked up there. Makes the positive
	 * button visible and re-lays out the button pair.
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
	 * isVisible shows or hides the negative button, and an ntext of 0 keeps its current label. For
	 * example, (text, listener, false, 0) leaves only the positive button, which then gets the
	 * fully rounded background.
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
	 * Replaces the default handler that posts code 4 and rebinds the button, since onCreate
	 * already attached the old one. Later clicks run only the given listener.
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
	 * Passing false hides the button, but passing true does not re-show a button hidden earlier.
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
		/**
		 * The value is true only when noAskBtn is present, visible and checked at the time of the
		 * click.
		 */
		public void onClick(boolean now); 
	}
}
