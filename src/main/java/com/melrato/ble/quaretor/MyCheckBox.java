/*
 * CheckBox whose three constructors pass their arguments to CheckBox and then call setupMyFont,
 * which returns at once in layout-editor preview and otherwise changes nothing.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class MyCheckBox extends CheckBox {
	public MyCheckBox(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		if (isInEditMode()) {
			return;
		}
	}
}
