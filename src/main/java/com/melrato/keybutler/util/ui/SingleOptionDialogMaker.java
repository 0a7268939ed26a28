package com.melrato.keybutler.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;

/**
 * A dialog listing one row per string resource, with the checked row marked. Each row holds its
 * label in a TextView with id text, so the click listener can tell the rows apart by their text;
 * the listener gets the row view.
 */
public class SingleOptionDialogMaker {
    private Context mContext;
    private String mTitle;
    private Integer[] mOptions;
    private int mCheckedIndex;
    private View.OnClickListener mOnRowClick;

    public SingleOptionDialogMaker(Context context, String title, Integer[] options, int checkedIndex,
                                   View.OnClickListener onRowClick) {
        mContext = context;
        mTitle = title;
        mOptions = options;
        mCheckedIndex = checkedIndex;
        mOnRowClick = onRowClick;
    }

    /**
     * Builds the dialog without showing it.
     */
    public Dialog make() {
        Dialog dialog = new Dialog(mContext, R.style.custom_dialog);
        dialog.setContentView(R.layout.access_right_options_layout);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.title)).setText(mTitle);

        LinearLayout contents = (LinearLayout) dialog.findViewById(R.id.options_contents);
        contents.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int i = 0; i < mOptions.length; i++) {
            View row = inflater.inflate(R.layout.options_content, contents, false);
            contents.addView(row);
            TextView text = (TextView) row.findViewById(R.id.text);
            text.setText(mOptions[i]);
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    i == mCheckedIndex ? R.drawable.check_button_c : R.drawable.check_button_n, 0);
            row.setOnClickListener(mOnRowClick);
        }
        return dialog;
    }
}
