/*
 * TextView that, after each measure pass, cuts any text longer than 14 characters down to its
 * first 14 plus "...". A private helper can also shrink the text size so the text fits a given
 * pixel width.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class MySingleLineTextView extends TextView {
	public MySingleLineTextView(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MySingleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MySingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		if (isInEditMode()) {
			return;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Truncate long text to 14 characters followed by an ellipsis
		String temp=getText().toString();
		if(temp!=null&&!temp.equals(""))
		{
			if(temp.length()>14)
			{
				String temp1=temp.substring(0, 14);
				// Stops repeated resets: a 20-character text becomes 14 characters plus "...", and
				// on the next pass that string equals its own prefix plus "...", so setText is not
				// called again.
				if(!temp.equals(temp1+"..."))
					setText(temp1+"...");
			}
		}
	}

	/**
	 * Scales the size by the width ratio, e.g. text measuring 250 px at size 40 with testWidth 200
	 * becomes 200*40/250 = 32 px; text that already fits is left unchanged.
	 */
	private void refineTextSize(float testWidth) {
		Paint testPaint = getPaint();
		float originalTextWidth  = testPaint.measureText(getText().toString());
		float originalTextSize = testPaint.getTextSize();
		if (originalTextWidth > testWidth)
		{
			float newTextSize = testWidth * originalTextSize / originalTextWidth;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		}
	}
}
