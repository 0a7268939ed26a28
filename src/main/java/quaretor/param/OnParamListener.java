package quaretor.param;

import android.widget.ImageView;

/**
 * A lock parameter shown as check boxes: onShow draws them from the value, onClick toggles the
 * one named by Method and returns the new value.
 */
public interface OnParamListener {
	byte onClick(ImageView Img, String Method, byte ParamValue, String DID_Str);

	boolean onShow(ImageView Img_card, ImageView Img_code, ImageView Img_other, byte ParamValue);
}
