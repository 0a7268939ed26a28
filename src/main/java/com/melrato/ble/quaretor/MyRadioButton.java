/*
 * RadioButton whose three constructors pass their arguments to RadioButton and then call
 * setupMyFont, which returns at once in layout-editor preview and otherwise changes nothing.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MyRadioButton extends RadioButton {
	public MyRadioButton(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		if (isInEditMode()) {
			return;
		}
	}
}
