/*
 * Shows a dialog with two independent NumberPickers, each ranging from 0 to its setData value and
 * reporting changes to its own Handler. onCreate inflates the layout, finds both pickers and calls
 * setupUI, which attaches the listeners and then sets each range and starting value.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.NumberPicker;

import com.melrato.ble.quaretor.R;

public class number_picker_two extends Dialog {

    /**
     * setData_1 and setData_2 serve both as each picker's maximum and as the what of its messages.
     */
    private int setData_1, setData_2, initial_value_1=0, initial_value_2=0;
    private NumberPicker picker_num_1, picker_num_2;
    private Handler mMsg_1, mMsg_2;

    public static String setValue1="setValue1";
    public static String setValue2="setValue2";

    protected number_picker_two(Context context, int theme) {
        super(context, theme);
    }

    protected number_picker_two(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public number_picker_two(Handler mMsg_1, Handler mMsg_2, int setData_1, int setData_2, int initial_value_1, int initial_value_2, Context context){
        super(context, R.style.custom_dialog);
        this.setData_1=setData_1;
        this.setData_2=setData_2;
        this.mMsg_1=mMsg_1;
        this.mMsg_2=mMsg_2;
        this.initial_value_1=initial_value_1;
        this.initial_value_2=initial_value_2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_number_picker_two);
        picker_num_1    = (NumberPicker) findViewById(R.id.picker_num_1);
        picker_num_2    = (NumberPicker) findViewById(R.id.picker_num_2);

        setupUI(setData_1, setData_2);
    }

    /**
     * Data_1 and Data_2 supply only the messages' what; the ranges come from the fields, which
     * onCreate passes in as the same values.
     */
    public  void setupUI(final int Data_1, final int Data_2) {

        picker_num_1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Bundle data = new Bundle();
                // Picker 1 sends its value under setValue1 to mMsg_1, so a Handler shared by both
                // pickers can tell them apart by key or by what.
                data.putInt(setValue1,newVal);
                Message msg=new Message();
                msg.what=Data_1;
                msg.setData(data);
                mMsg_1.sendMessage(msg);

            }
        });
        picker_num_2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Bundle data = new Bundle();
                data.putInt(setValue2,newVal);
                Message msg=new Message();
                msg.what=Data_2;
                msg.setData(data);
                mMsg_2.sendMessage(msg);
            }
        });

        // The range is set before setValue so the starting value fits within it; setValue does not
        // fire the listeners, so opening the dialog sends no message.
        picker_num_1.setMaxValue(setData_1);
        picker_num_1.setMinValue(0);
        picker_num_1.setValue(initial_value_1);

        picker_num_2.setMaxValue(setData_2);
        picker_num_2.setMinValue(0);
        picker_num_2.setValue(initial_value_2);
    }
}
