/*
 * TextView subclass usable both from code and from layout inflation; each of its three
 * constructors forwards its arguments to the matching TextView constructor and then calls
 * setupMyFont, which checks isInEditMode.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextViewMB extends TextView {

	public MyTextViewMB(Context context, AttributeSet attrs) {  //從佈局檔案建置(layout)
	    super(context, attrs);

	    setupMyFont( context);
	}
	public MyTextViewMB(Context context) {
	    super(context);
	    setupMyFont( context);  
	}
	public MyTextViewMB(Context context, AttributeSet attrs, int defStyle) {
	    super( context, attrs, defStyle);
	    setupMyFont( context);
	}
	private void setupMyFont(Context context) {
	    if( !isInEditMode()) {
	    }
	}

}
