/*
 * Static factories that each create a CustomDialog, show it, fill its title and message from
 * string resources or given text, wire its buttons, and return it so the caller can close it
 * later. Every method calls show before setting text and buttons. The button wrappers dismiss the
 * dialog and forward to the caller's listener only when that listener is non-null. In the
 * single-confirm dialogs the listener runs before dismiss; in the confirm-or-retry plus cancel
 * dialogs it runs after dismiss.
 */
package com.melrato.keybutler.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.R;

public class Dialogs {
    /**
     * yesCallback goes straight to setPositiveButton without a dismiss wrapper, and the cancel
     * button gets no listener of its own; the title and the message both use R.string.Warning.
     */
    public static Dialog showModifyWarningDialog(Context context, CustomDialog.onPositiveClickListener yesCallback){
        CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.Warning);
        cd.setMessageText(R.string.Warning);
        cd.setPositiveButton(R.string.confirm,yesCallback);
        cd.setNegativeButton(R.string.cancel);
        return cd;
    }

    /**
     * The only button is the negative slot labelled confirm; onConfirm receives the clicked view
     * and runs before the dialog closes.
     */
    public static Dialog showConfirmDialog(Context context, String titleText, String messageText, final View.OnClickListener onConfirm){
        final CustomDialog cd = new CustomDialog(context);
        cd.show();

        cd.setTitleText(titleText);
        cd.setMessageText(messageText);
        cd.setNegativeButton(R.string.confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onConfirm!=null){onConfirm.onClick(view);}
                cd.dismiss();
            }
        });
        return cd;
    }

    // -------------------- 連接中視窗 --------------------
    public static Dialog showConnectingDialog(Context context, final View.OnClickListener cancelCallback){
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.connecting);
        cd.setMessageText(R.string.please_wait);
        cd.setProgressBar(true);
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cd.dismiss();
                if(cancelCallback!=null) {cancelCallback.onClick(view);}
            }
        });
        return cd;
    }
    // -------------------- 連接失敗視窗 --------------------
    public static Dialog showConnectionFailedDialog(Context context,final CustomDialog.onPositiveClickListener retryCallback, final View.OnClickListener cancelCallback){
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.connection_failed);
        cd.setMessageText(R.string.check_network_availability);
        cd.setPositiveButton(R.string.retry, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean more) {
                cd.dismiss();
                if(retryCallback!=null){retryCallback.onClick(more);}
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cd.dismiss();
                if(cancelCallback!=null){cancelCallback.onClick(view);}
            }
        });
        return cd;
    }
    // -------------------- 資料寫入失敗視窗 --------------------
    public static Dialog showWritingFailedDialog(Context context, final CustomDialog.onPositiveClickListener retryCallback, final View.OnClickListener cancelCallback){
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.data_writing_failed);
        cd.setMessageText(R.string.try_again);
        cd.setPositiveButton(R.string.retry, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean more) {
                cd.dismiss();
                if(retryCallback!=null){retryCallback.onClick(more);}
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cd.dismiss();
                if(cancelCallback!=null) {cancelCallback.onClick(view);}
            }
        });
        return cd;
    }

    // -------------------- 動作即將取消視窗 --------------------
    public static Dialog showAbortActionDialog(Context context, final View.OnClickListener onConfirm){
        final CustomDialog cd = new CustomDialog(context);
        cd.show();

        cd.setTitleText(R.string.abort_action);
        cd.setMessageText(R.string.abort_action_content);
        cd.setNegativeButton(R.string.confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onConfirm!=null){onConfirm.onClick(view);}
                cd.dismiss();
            }
        });
        return cd;
    }
    // ==============================================================
    // --------------------      Ghost feature     ------------------
    // ==============================================================

    // -------------------- 幽靈變身確認視窗 --------------------
    public static Dialog showBecomingGhostDialog(Context context, final CustomDialog.onPositiveClickListener retryCallback, final View.OnClickListener cancelCallback){
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.Warning);
        cd.setMessageText(R.string.Warning);
        cd.setPositiveButton(R.string.confirm, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean more) {
                cd.dismiss();
                if(retryCallback!=null){retryCallback.onClick(more);}
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cd.dismiss();
                if(cancelCallback!=null){cancelCallback.onClick(view);}
            }
        });
        return cd;
    }
    /**
     * Single confirm button over the briefing message; onConfirm runs before the dialog closes.
     */
    public static Dialog showGhostExplanationDialog(Context context, final View.OnClickListener onConfirm){
        final CustomDialog cd = new CustomDialog(context);
        cd.show();

        cd.setTitleText(R.string.Warning);
        cd.setMessageText(R.string.becoming_ghost_briefing_content);
        cd.setNegativeButton(R.string.confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onConfirm!=null){onConfirm.onClick(view);}
                cd.dismiss();
            }
        });
        return cd;
    }
}
