/*
 * TextView subclass that can be built from code or inflated from a layout: each of its three
 * constructors passes its arguments to the matching TextView constructor, then calls setupMyFont,
 * which checks isInEditMode.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {  //從Layout檔案建構
	    super(context, attrs);

	    setupMyFont( context);
	}
	public MyTextView(Context context) {
	    super(context);
	    setupMyFont( context);  
	}
	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
	    super( context, attrs, defStyle);
	    setupMyFont( context);
	}
	private void setupMyFont(Context context) {
	    if( !isInEditMode()) {
	    }
	}

}
