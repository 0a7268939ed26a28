/*
 * Resizes an ImageView from design dimensions using the GlobalVar x and y ratios. There is a
 * variant for a RelativeLayout parent and one for a LinearLayout parent.
 */
package nfc.api;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class API_ScaleAdjust {
	/**
	 * One-slot holders that are replaced on every call, so each view gets its own new params
	 * object.
	 */
	static RelativeLayout.LayoutParams[] RL_param = new RelativeLayout.LayoutParams[1];
	static LinearLayout.LayoutParams[] LN_param = new LinearLayout.LayoutParams[1];
	
	public static void Adjust_Relative(ImageView ScaleView, int height_origian, int width_origian) {
		RL_param[0] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		// The cast truncates: height 101 with y_ratio 0.75 gives 75.75, stored as 75.
		RL_param[0].height = (int) (height_origian * GlobalVar.y_ratio);
		RL_param[0].width = (int) (width_origian * GlobalVar.x_ratio);
		ScaleView.setLayoutParams(RL_param[0]);
	}

	public static void Adjust_Linear(ImageView ScaleView, int height_origian, int width_origian) {
		LN_param[0] = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LN_param[0].height = (int) (height_origian * GlobalVar.y_ratio);
		LN_param[0].width = (int) (width_origian * GlobalVar.x_ratio);
		ScaleView.setLayoutParams(LN_param[0]);
	}
}
