/*
 * Button whose three constructors pass their arguments to Button and then call setupMyFont; that
 * method returns at once in layout-editor preview and applies no change otherwise.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButtonMB extends Button {
	public MyButtonMB(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyButtonMB(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyButtonMB(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		if (isInEditMode()) {
			return;
		}
	}
}
