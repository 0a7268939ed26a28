/*
 * Shows the current access mode in a header and lets the user switch it through a single-choice
 * dialog opened from that header. The chosen option's text is mapped back to a mode. If the
 * activity has unsaved changes, a warning dialog must be accepted first. Only then is the mode
 * stored, the activity's managers rebuilt for it, and the save button shown. Whether the one-time
 * option is offered depends on a per-device flag found through the device id.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.util.ui.Dialogs;
import com.melrato.keybutler.util.ui.SingleOptionDialogMaker;

public class ModeManager {
    private AccessRightActivity mActivity;
    private Mode mMode;
    private Dialog mDialog;
    // device id used to decide whether the one-time option is hidden
    private String get_DID_Str;

    public ModeManager(AccessRightActivity activity, Mode mode, String get_DID_Str) {
        this.get_DID_Str = get_DID_Str;
        mActivity = activity;
        mMode = mode;
        listenForHeader();
        refreshHeaderText();
    }

    public void showOptions() {
        int s = 0 ;
        ParamConvert Obj = new ParamConvert(MyApp.mContext);
        // Finds the position of this device id, which indexes the without-one-time flags below.
        s = Obj.getIndexByDID(get_DID_Str);

        Integer[] options;
        int checked = getCheckedIndex();

        if(MyApp.getParam.ar_without_one_time.get(s).equals("1"))
        {
            // With BY_DURATION checked at index 2, the two-option list checks index 1.
            options = new Integer[]{R.string.all_time, R.string.by_period};
            // Without the one-time option, later options move up one place and none is checked for one-time.
            if (checked == 1)
                checked = -1;
            else if (checked > 1)
                checked--;
        }
        else
        {
            options = new Integer[]{R.string.all_time, R.string.one_time, R.string.by_period};
        }
        String title = mActivity.getString(R.string.pattern);
        mDialog = new SingleOptionDialogMaker(AccessRightActivity.fa, title, options, checked, onContentsClicked)
                .make();
        mDialog.show();
    }

    public Mode getMode() {
        return mMode;
    }

    private void refreshHeaderText() {
        TextView headerText = (TextView) mActivity.ll.findViewById(R.id.modes_text);
        // BY_WEEK and BY_MONTH fall to default and leave the header text as it was.
        switch (mMode) {
            case ALL_TIME:
                headerText.setText(R.string.all_time);
                break;
            case ONE_TIME:
                headerText.setText(R.string.one_time);
                break;
            case BY_DURATION:
                headerText.setText(R.string.by_period);
                break;
            default:
                break;
        }
    }

    private void listenForHeader() {
        mActivity.ll.findViewById(R.id.modes_header).setOnClickListener(onHeaderClicked);
    }

    private View.OnClickListener onHeaderClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOptions();
        }
    };

    private View.OnClickListener onContentsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row's text is read back and matched against localized strings, so showOptions
            // and getModeByOption must keep using the same string resources.
            TextView textView = (TextView) view.findViewById(android.support.v4.R.id.text);
            CharSequence s = textView.getText();
            final Mode newMode = getModeByOption(s);
            // Picking the mode already in use changes nothing.
            if (mMode != newMode) {
                if (mActivity.isModified())
                    alertModified(newMode);
                else {
                    mMode = newMode;
                    mActivity.resetManagersWith(mMode);
                    mActivity.showSaveButton();
                }
            }
            // The option dialog closes on every pick, including one that then waits on the
            // modified warning.
            mDialog.dismiss();
            QuaretorMain_1.StatusPage = "Client_Access_Update";
        }
    };

    private Mode getModeByOption(CharSequence s) {
        // Only the three option labels are recognized; any other text throws
        // IllegalArgumentException.
        if (s.equals(mActivity.getString(R.string.all_time)))
            return Mode.ALL_TIME;
        if (s.equals(mActivity.getString(R.string.one_time)))
            return Mode.ONE_TIME;
        if (s.equals(mActivity.getString(R.string.by_period)))
            return Mode.BY_DURATION;
        throw new IllegalArgumentException();
    }

    /**
     * Positions follow the three-option order used in showOptions.
     */
    private int getCheckedIndex() {
        switch (mMode) {
            case ALL_TIME:
                return 0;
            case ONE_TIME:
                return 1;
            case BY_DURATION:
                return 2;
            case BY_WEEK:
                return 3;
            case BY_MONTH:
                return 4;
        }
        throw new IllegalArgumentException();
    }

    private void alertModified(final Mode newMode) {
        // The mode changes only if the warning's positive button is pressed. Otherwise the earlier
        // mode and the pending modifications remain.
        Dialogs.showModifyWarningDialog(AccessRightActivity.fa, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean view) {
                mMode = newMode;
                mActivity.resetManagersWith(mMode);
                mActivity.showSaveButton();
            }
        });
    }
}
