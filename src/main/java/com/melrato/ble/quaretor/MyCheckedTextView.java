/*
 * CheckedTextView whose three constructors forward their arguments to CheckedTextView and then
 * call setupMyFont; that method returns at once in layout-editor preview and applies no change
 * otherwise.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class MyCheckedTextView extends CheckedTextView {
	public MyCheckedTextView(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		if (isInEditMode()) {
			return;
		}
	}
}
