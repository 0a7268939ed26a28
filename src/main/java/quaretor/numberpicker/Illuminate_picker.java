/*
 * Shows a number picker dialog and receives the picked value back through a message handler.
 * callPicker builds a NumberPickerHandler, passes it to number_picker along with the given data
 * string and the stored context, and shows the dialog.
 */
package quaretor.numberpicker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melrato.quaretor.showMsg.number_picker;

public class Illuminate_picker {
	private NumberPickerHandler mMsg_picker; //Picker
	private Context mContext;

	public Illuminate_picker(Context context){
		mContext = context;
	}
	
	private void callPicker(String dataA){
		mMsg_picker = new NumberPickerHandler();
		final number_picker number = new number_picker(
				mMsg_picker,
                dataA,
	              0,mContext);
		number.show();
	}
	
	class NumberPickerHandler extends Handler {
		public void handleMessage(Message msg) {
			// The picked integer arrives in the message bundle under number_picker.setValue.
			int setDate = msg.getData().getInt(number_picker.setValue);
			if (msg.what == 2) {
				int record =  msg.getData().getInt(number_picker.setValue);
			}
			super.handleMessage(msg);
		}
	}
}
