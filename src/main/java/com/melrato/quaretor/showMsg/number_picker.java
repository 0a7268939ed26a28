/*
 * Shows a dialog with one NumberPicker whose range, labels and reported value depend on the
 * setDate mode string, and reports each change to the caller's Handler. onCreate picks one of two
 * setup paths: setupUI for plain numeric ranges, stepped numbers and the label lists of modes "5"
 * and "6", or setupUI_Varicode when IsVaricode is set or the mode is "7" or "8". setupUI_Varicode
 * builds fixed label tables and turns the caller's initial value into a list index. Both paths
 * send a Message whose what is the mode parsed as an int and whose Bundle holds the chosen value
 * under setValue.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.NumberPicker;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

public class number_picker extends Dialog {

    /**
     * Mode string that picks the range and labels in both setup methods and, parsed as an int,
     * becomes each Message's what.
     */
    private String setDate="";
    private NumberPicker picker_num;
    private Handler mMsg;
    private int MinValue = 0;
    private int MaxValue = 0;
    /**
     * Starting value; setupUI_Varicode rewrites it to the index of the label equal to it.
     */
    private int initial_value = 0;
    /**
     * Step used only by the setupUI formatter, which shows value*IntervalValue.
     */
    private int IntervalValue=1;
    private boolean IsVaricode;
    /**
     * Bundle key under which every change is sent.
     */
    public static String setValue="setValue";
    /**
     * Label tables of 37, 9 and 22 entries; setupUI_Varicode fills the first two, and setupUI
     * refills the third for mode "5".
     */
    private String[] displayedValues_day = new String[258 - 221];
    private String[] displayedValues_hour = new String[33 - 24];
    private String[] displayedValues_day_acc = new String[50 - 28];

    /**
     * Label tables of 24 and 16 entries for modes "8" and "7"; the second is replaced by a literal
     * of the same length.
     */
    private String[] kic_dura_hour = new String[48/2];
    private String[] kic_dura_hour_onetime = new String[27-11];


    protected number_picker(Context context, int theme) {
        super(context, theme);
    }

    protected number_picker(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public number_picker(Handler mMsg, String setDate, int initial_value, Context context){
        super(context, R.style.custom_dialog);
        this.setDate=setDate;
        this.mMsg=mMsg;
        this.initial_value=initial_value;
    }
    /**
     * IsVaricode is set to true whatever setVaricode holds, so onCreate always takes
     * setupUI_Varicode for dialogs built here.
     */
    public number_picker(Handler mMsg, String setDate, int initial_value,boolean setVaricode, Context context){
        super(context, R.style.custom_dialog);
        this.setDate=setDate;
        this.mMsg=mMsg;
        this.initial_value=initial_value;
        this.IsVaricode=true;
    }

    /**
     * MaxValue is read by setupUI only for modes "1000" and "6"; MinValue is the lower bound there
     * unless mode "3" replaces it with 1.
     */
    public number_picker(Handler mMsg, String setDate, int initial_value, int MaxValue, int MinValue, Context context){
        super(context, R.style.custom_dialog);
        this.setDate=setDate;
        this.mMsg=mMsg;
        this.initial_value=initial_value;
        this.MinValue=MinValue;
        this.MaxValue=MaxValue;
    }
    public number_picker(Handler mMsg, String setDate, int initial_value, int MaxValue, int MinValue, int IntervalValue, Context context){
        super(context, R.style.custom_dialog);
        this.setDate=setDate;
        this.mMsg=mMsg;
        this.initial_value=initial_value;
        this.MinValue=MinValue;
        this.MaxValue=MaxValue;
        this.IntervalValue=IntervalValue;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_number_picker);

        picker_num    = (NumberPicker) findViewById(R.id.picker_num);
        // Blocks focus on the picker's text field, so the value is changed by scrolling rather
        // than typing.
        picker_num.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        if(!IsVaricode)
        {
            // Modes "7" and "8" have label tables only in setupUI_Varicode, so they go there even
            // when IsVaricode is false.
            if(!"7".equals(setDate) && !"8".equals(setDate))
                setupUI(setDate);
            else
                setupUI_Varicode(setDate);
        }
        else
            setupUI_Varicode(setDate);
    }

    /**
     * Sets the maximum for the mode, then the minimum, the starting value and a formatter;
     * setDateType has to parse as an int because it becomes each Message's what.
     */
    public  void setupUI(final String setDateType) {

        picker_num.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Bundle data = new Bundle();

                // Mode "5" shows labels, so the index is mapped back through them: index 4 sends 5
                // and the last index, 21, sends 28. Other modes send the raw picker value, not the
                // scaled one: with IntervalValue 5, a shown 15 sends 3.
                if(setDate.equals("5"))
                {
                    int iVal=Integer.parseInt(displayedValues_day_acc[newVal]);
                    data.putInt(setValue,iVal);
                }
                else
                    data.putInt(setValue,newVal);

                Message msg=new Message();
                msg.what=Integer.parseInt(setDateType);
                msg.setData(data);
                mMsg.sendMessage(msg);
            }
        });

        picker_num.setOnScrollListener(new NumberPicker.OnScrollListener() {
            // 每 滾動時觸發
            @Override
            public void onScrollStateChange(NumberPicker picker, int scrollState) {
            }
        });

        String[] six_valuses = new String[]{"2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28",MyApp.mContext.getResources().getString(R.string.TAD_Forever)};
        String[] four_values = new String[]{"2","3","4",MyApp.mContext.getResources().getString(R.string.TAD_Forever)};

        // Only the maximum is set in this chain; the minimum is applied afterwards so mode "3" can
        // raise it to 1 first.
        if(setDate.equals("1000"))
            picker_num.setMaxValue(MaxValue);
        else if(setDate.equals("24"))
            picker_num.setMaxValue(24);
        else if(setDate.contains("free"))
        {
            // the text after the "free" prefix is the maximum value
            String SetValueS=setDate.substring(4,setDate.length());
            picker_num.setMaxValue(Integer.parseInt(SetValueS));
        }
        else if(setDate.equals("2"))
            picker_num.setMaxValue(7);
        else if(setDate.equals("3")){
            picker_num.setMaxValue(12);
            MinValue=1;
        }

        else if(setDate.equals("4"))
            picker_num.setMaxValue(23);
        else if(setDate.equals("5")) {
            // Indices 0 to 20 show 1 to 21 and index 21 shows 28, giving a range of 0 to 21.
            displayedValues_day_acc=new String[50-28];
            for(int i = 0; i < displayedValues_day_acc.length-1; i++)
                displayedValues_day_acc[i]=Integer.toString(i+1);
            displayedValues_day_acc[displayedValues_day_acc.length-1]="28";
            picker_num.setMaxValue(displayedValues_day_acc.length - 1);
            picker_num.setDisplayedValues(displayedValues_day_acc);
        }
        else if(setDate.equals("6")) {
            picker_num.setMaxValue(MaxValue);
        }
        else picker_num.setMaxValue(7);

        picker_num.setMinValue(MinValue);
        // NumberPicker's setValue does not call the change listener, so opening the dialog sends
        // no message.
        picker_num.setValue(initial_value);

        // Mode "6" swaps in a label list chosen by MaxValue, 4 or 28; any other MaxValue keeps
        // plain numbers.
        if(setDate.equals("6"))
        {
            if(MaxValue==4) {
                picker_num.setDisplayedValues(four_values);
                picker_num.setMaxValue(5);
            }
            else if(MaxValue==28){
                picker_num.setDisplayedValues(six_valuses);
                picker_num.setMaxValue(29);

            }
        }

        // Mode "6" reads the same MaxValue-chosen label list; every other mode shows the value
        // times IntervalValue, e.g. 3 with a step of 5 shows "15".
        NumberPicker.Formatter valueToStringConverter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String s;

                if(setDate.equals("6")) {
                    if (MaxValue == 4)
                        s = four_values[value];
                    else s = six_valuses[value];
                }else
                    s = value*IntervalValue + "";
                return s;
            }
        };
        picker_num.setFormatter(valueToStringConverter);
    }
    /**
     * Fills all four label tables, then sets the range and labels for the mode and moves
     * initial_value from a label's number to that label's index before applying it.
     */
    public  void setupUI_Varicode(final String setDateType) {

        picker_num.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Bundle data = new Bundle();

                // Modes "2", "3", "7" and "8" show label lists, so the index is mapped back to its
                // label's number, e.g. mode "3" index 7 sends 10; other modes send the index
                // itself.
                if(IsVaricode || "7".equals(setDate) || "8".equals(setDate))
                {
                    if(setDate.equals("2"))
                    {
                        int iVal=Integer.parseInt(displayedValues_day[newVal]);
                        data.putInt(setValue,iVal);
                    }
                    else if(setDate.equals("3"))
                    {
                        int iVal=Integer.parseInt(displayedValues_hour[newVal]);
                        data.putInt(setValue,iVal);
                    }
                    else if(setDate.equals("7"))
                    {
                        int iVal=Integer.parseInt(kic_dura_hour_onetime[newVal]);
                        data.putInt(setValue,iVal);
                    }
                    else if(setDate.equals("8"))
                    {
                        int iVal=Integer.parseInt(kic_dura_hour[newVal]);
                        data.putInt(setValue,iVal);
                    }
                    else
                        data.putInt(setValue,newVal);

                }
                else
                    data.putInt(setValue,newVal);

                Message msg=new Message();
                msg.what=Integer.parseInt(setDateType);
                msg.setData(data);
                mMsg.sendMessage(msg);
            }
        });

        picker_num.setOnScrollListener(new NumberPicker.OnScrollListener() {
            // 每 滾動時觸發
            @Override
            public void onScrollStateChange(NumberPicker picker, int scrollState) {
            }
        });

        // Day labels: indices 0 to 30 show 0 to 30, and indices 31 to 36 show 60, 90, 120, 150,
        // 180 and 360.
        for(int i = 0; i < 31; i++)
            displayedValues_day[i]=Integer.toString(i);
        String[] values4 = new String[]{"60","90","120","150","180","360"};
        for(int i = 0; i < 6; i++)
            displayedValues_day[i+31]=values4[i];

        // Hour labels: indices 0 to 5 show 1 to 6, and indices 6 to 8 show 8, 10 and 12.
        for(int i = 0; i < displayedValues_hour.length-3; i++)
            displayedValues_hour[i]=Integer.toString(i+1);
        String[] values3 = new String[]{"8","10","12"};
        for(int i = 0; i < 3; i++)
            displayedValues_hour[i+6]=values3[i];

        // Mode "8" labels: index i shows i+1, so 1 to 24.
        for(int i = 0; i < 24; i++) {
            kic_dura_hour[i]=Integer.toString(i + 1);
        }

        kic_dura_hour_onetime = new String[]{"1","2","3","4","5","6","7","8","9","10","11","12","14","16","20","24"};

        if(setDate.equals("2"))
        {
            picker_num.setMinValue(0);
            picker_num.setMaxValue(displayedValues_day.length - 1);
            picker_num.setDisplayedValues(displayedValues_day);

            // Converts the caller's number to its label index, e.g. 120 becomes 33; if no label
            // matches, initial_value is used unchanged as an index.
            for(int i = 0; i < displayedValues_day.length ; i++)
            {
                if(displayedValues_day[i].equals(Integer.toString(initial_value)))
                    initial_value=i;
            }
        }
        else if(setDate.equals("3"))
        {
            picker_num.setMaxValue(displayedValues_hour.length - 1);
            picker_num.setDisplayedValues(displayedValues_hour);

            // Same lookup for hours: 10 becomes index 7.
            for(int i = 0; i < displayedValues_hour.length ; i++)
            {
                if(displayedValues_hour[i].equals(Integer.toString(initial_value)))
                    initial_value=i;
            }
        }
        else if(setDate.equals("4")) {
            // Mode "4" has no labels, so initial_value is used directly within 0 to 23.
            picker_num.setMinValue(0);
            picker_num.setMaxValue(23);
        }
        else if(setDate.equals("7")) {
            picker_num.setMaxValue(kic_dura_hour_onetime.length-1);
            picker_num.setDisplayedValues(kic_dura_hour_onetime);
            // Same lookup: 14 becomes index 12.
            for(int i = 0; i < kic_dura_hour_onetime.length ; i++)
            {
                if(kic_dura_hour_onetime[i].equals(Integer.toString(initial_value)))
                    initial_value=i;
            }
        }
        else if(setDate.equals("8"))
        {
            picker_num.setMaxValue(kic_dura_hour.length - 1);
            picker_num.setDisplayedValues(kic_dura_hour);

            // Here a value v maps to index v-1, e.g. 24 becomes 23.
            for(int i = 0; i < kic_dura_hour.length ; i++)
            {
                if(kic_dura_hour[i].equals(Integer.toString(initial_value)))
                    initial_value=i;
            }
        }

        picker_num.setValue(initial_value);

    }
}
