/*
 * Shows and edits one device's auto relock delay, kept as parameter "0a" in tbModalParam. On each
 * resume it reads the DID from the fragment arguments and the per-device limits, stops early if
 * QuaretorMain_1.DID_Denounce rejects the DID, and otherwise shows the stored value and sets up
 * the title bar. Picking a number only changes the text view. The confirm or save button writes
 * that text to the database as one byte, marks the device changed, starts a Wi-Fi sync and pops
 * the fragment.
 */
package quaretor.param;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.String_Byte;

public class ReLock_Delay_Form extends Fragment {
    /**
     * Static, so every instance and IsDID_Available share it; it holds the DID of the last form
     * set up.
     */
    private static String get_DID_Str = "";
    /**
     * nowValue is the decimal text read from the database, not the current pick.
     */
    private String nowValue = "00", Last4_Str = "";
    private int MaxValue, MinValue;

    private LinearLayout ll, ll_relock_delay;
    private TextView tv_lock_delay;
    private MyButton ConfirmBtn;

    private GetParam Property_Obj;
    private FragmentActivity fa;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.b_relock_delay, container, false);
        return ll;
    }

    public void onResume() {
        super.onResume();
        // Setup runs here rather than in onCreateView, so values and listeners are reloaded each
        // time the fragment comes back to the front.
        Property_Obj = new GetParam();
        InitialSetting();
        // For a rejected DID, neither the stored value nor the title bar buttons are set up.
        if (QuaretorMain_1.DID_Denounce(get_DID_Str))
            return;

        GetDB_Value();
        InitialSet();
        new API_AllActivity(fa);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void InitialSetting() {
        Bundle bd = this.getArguments();
        // Arguments must be present and hold a "DID" entry; a null bundle throws here.
        get_DID_Str = bd.getString("DID");
        tv_lock_delay = (TextView) ll.findViewById(R.id.tv_lock_delay);
        ll_relock_delay = (LinearLayout) ll.findViewById(R.id.ll_relock_delay);
        ll_relock_delay.setOnClickListener(onPickTimeClick);

        ParamConvert pcInfo = new ParamConvert(fa);
        // The max and min delay come from per-model lists, at the index ParamConvert finds for
        // this DID.
        int iIndex = pcInfo.getIndexByDID(get_DID_Str);
        MaxValue = MyApp.getParam.auto_locking_delay_max.get(iIndex);
        MinValue = MyApp.getParam.auto_locking_delay_min.get(iIndex);

        ConfirmBtn = (MyButton) ll.findViewById(R.id.ConfirmBtn);
        ConfirmBtn.setOnClickListener(onConfirm);
    }

    private void GetDB_Value() {

        nowValue = Property_Obj.GetValue(get_DID_Str, "0a");
        if ((null != nowValue) && (!nowValue.equals(""))) {
            // Stored hex is turned into bytes, then an int, then decimal text for display; a
            // missing or empty value falls back to "05".
            nowValue = Integer.toString((int) String_Byte.BytesToInt(String_Byte.HextoByteArray(nowValue)));
            tv_lock_delay.setText(nowValue);
        } else {
            nowValue = "05";
            tv_lock_delay.setText(nowValue);
        }
    }


    private void callPicker(String Title) {
        number_picker numberpicker;
        // The picker starts at the stored value if it is numeric, otherwise at MinValue. A pick
        // doesn't update nowValue, so reopening the picker starts from the stored value again.
        if (Number_Check.isNumeric(nowValue) == true)
            numberpicker = new number_picker(new NumberPickerHandler(), Title, Integer.parseInt(nowValue), MaxValue, MinValue, fa);
        else
            numberpicker = new number_picker(new NumberPickerHandler(), Title, MinValue, MaxValue, MinValue, fa);
        numberpicker.show();
    }

    class NumberPickerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String numberpicker_value = Integer.toString(b.getInt(number_picker.setValue));
            // Pads one digit to two, so 7 becomes "07"; parseInt on confirm reads it back as 7.
            if (numberpicker_value.length() == 1) numberpicker_value = "0" + numberpicker_value;
            tv_lock_delay.setText(numberpicker_value);
            super.handleMessage(msg);
        }
    }

    View.OnClickListener onPickTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callPicker("1000");
        }
    };

    View.OnClickListener onConfirm = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            int HexValue;
            // Text that isn't numeric is saved as 5.
            if (Number_Check.isNumeric(tv_lock_delay.getText().toString()) == true)
                HexValue = Integer.parseInt(tv_lock_delay.getText().toString());
            else HexValue = 5;
            ContentValues cv = new ContentValues();
            byte[] Value_Byte = new byte[1];
            // Only element 3 of the IntToBytes array is kept, so a single byte is stored.
            Value_Byte[0] = String_Byte.IntToBytes(HexValue)[3];
            String Value_Str = String_Byte.bytArrayToHex(Value_Byte);
            cv.put("Value", Value_Byte);
            cv.put("Value_Str", Value_Str);
            cv.put("ParamSync", "1");
            Infos.singleton().W_db_Open("Update",
                    "DID_Str= ? and ParamID_Str= '0a'",
                    new String[]{get_DID_Str},
                    MyApp.mContext,
                    false,
                    cv,
                    "tbModalParam");
            // The order is database update, then MakeDeviceChange, then Wifi_SyncParam, then the
            // fragment leaves.
            ParamActivity_1.MakeDeviceChange(get_DID_Str);
            new Wifi_Sync().Wifi_SyncParam(get_DID_Str, "", MyApp.mContext);
            fa.getSupportFragmentManager().popBackStack();
        }
    };

    private void InitialSet() {
        // Hides the shared header of QuaretorMain_1 because this layout has its own title bar; the
        // save button reuses onConfirm.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);//titlebar
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ImageButton right_MenuBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        ImageButton left_MenuBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);

        left_MenuBtn.setImageResource(R.drawable.a_back_n);
        left_MenuBtn.setVisibility(View.VISIBLE);
        left_MenuBtn.setOnClickListener(onBackPress);
        TextView titleText = (TextView) ll.findViewById(R.id.titleText);
        titleText.setText(R.string.Param_auto_relock_delay);

        right_MenuBtn.setVisibility(View.VISIBLE);
        right_MenuBtn.setImageResource(R.drawable.a_save_n);
        right_MenuBtn.setOnClickListener(onConfirm);

    }

    /**
     * Runs DID_Denounce on the static DID; nothing follows, whichever way it returns.
     */
    public static void IsDID_Available() {
        if (QuaretorMain_1.DID_Denounce(get_DID_Str))
            return;
    }

    View.OnClickListener onBackPress = new View.OnClickListener() {
        public void onClick(View v) {
            // Leaves without writing anything.
            fa.getSupportFragmentManager().popBackStack();
        }
    };
}
