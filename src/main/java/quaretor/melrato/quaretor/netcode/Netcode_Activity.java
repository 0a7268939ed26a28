/*
 * Shows the current value of parameter "06" for the lock whose DID arrives in the fragment
 * arguments, and lets the user change it after a confirmation dialog. onCreateView reads the DID
 * and the optional "ChangeForm" flag. Initial_set wires five option rows and hides the ones that
 * do not apply, InitialSet sets up the header bar, and getVAlue marks the stored value. Choosing a
 * row maps it to a one-byte value and writes it into the tbModalParam row with ParamSync set to
 * "1". It then calls CoreDB.Null_dataA_temp and pops the back stack.
 */
package quaretor.melrato.quaretor.netcode;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.param.GetParam;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

public class Netcode_Activity extends Fragment {

    //View Define
    private LinearLayout ll;
    private View ll_varicode_both, ll_varicode_all, ll_varicode_one, ll_netcode_urm, ll_netcode_acc;
    private ImageView cb_netcode_both, cb_netcode_alltime, cb_netcode_one, cb_netcode_urm, cb_netcode_acc;


    private FragmentActivity fa;
    private String get_DID_Str;
    /**
     * Holds the "ChangeForm" argument; only the value "SendOption" changes anything, by hiding the
     * "both" row.
     */
    private String OneAll_Type;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_varicode, container, false);

        // get Pass Data.
        Intent in = fa.getIntent();
        Bundle b = this.getArguments();
        if (in != null) {
            get_DID_Str = b.getString("DID");
            OneAll_Type = b.getString("ChangeForm");
        }

        Initial_set();
        InitialSet();
        // getVAlue must come after Initial_set because it draws into the check images that
        // Initial_set looks up.
        getVAlue();

        return ll;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void Initial_set() {
        ll_varicode_both = (LinearLayout) ll.findViewById(R.id.ll_varicode_both);
        ll_varicode_all = (LinearLayout) ll.findViewById(R.id.ll_varicode_all);
        ll_varicode_one = (LinearLayout) ll.findViewById(R.id.ll_varicode_one);
        ll_netcode_urm = (LinearLayout) ll.findViewById(R.id.ll_netcode_urm);
        ll_netcode_acc = (LinearLayout) ll.findViewById(R.id.ll_netcode_acc);

        cb_netcode_both = (ImageView) ll.findViewById(R.id.cb_netcode_both);
        cb_netcode_alltime = (ImageView) ll.findViewById(R.id.cb_netcode_alltime);
        cb_netcode_one = (ImageView) ll.findViewById(R.id.cb_netcode_one);
        cb_netcode_urm = (ImageView) ll.findViewById(R.id.cb_netcode_urm);
        cb_netcode_acc = (ImageView) ll.findViewById(R.id.cb_netcode_acc);

        ll_varicode_both.setOnClickListener(onVaricode_both);
        ll_varicode_all.setOnClickListener(onVaricode_all);
        ll_varicode_one.setOnClickListener(onVaricode_one);
        ll_netcode_urm.setOnClickListener(onNetcode_URM);
        ll_netcode_acc.setOnClickListener(onNetcode_ACC);

        // OneAll_Type is null when the argument is absent, so it is null-checked before the
        // comparison.
        if (OneAll_Type != null && OneAll_Type.equals("SendOption")) {
            ll_varicode_both.setVisibility(View.GONE);
        }

        ParamConvert bParamConvert = new ParamConvert(fa);
        // The URM and ACC rows (stored codes "04" and "05") are offered only when ParamConvert
        // reports this DID as a code lock.
        if (!bParamConvert.IsCodeLock(get_DID_Str)) {
            ll_netcode_urm.setVisibility(View.GONE);
            ll_netcode_acc.setVisibility(View.GONE);
        }
    }


    /**
     * Each listener passes a row code from "0" to "4" to saveValue, which stores that code plus
     * one, e.g. "1" on the all-time row becomes byte 2 and string "02".
     */
    View.OnClickListener onVaricode_all = (new View.OnClickListener() {
        public void onClick(View v) {
            saveValue("1");
        }
    });
    View.OnClickListener onVaricode_one = (new View.OnClickListener() {
        public void onClick(View v) {
            saveValue("2");
        }
    });
    View.OnClickListener onVaricode_both = (new View.OnClickListener() {
        public void onClick(View v) {
            saveValue("0");
        }
    });
    View.OnClickListener onNetcode_URM = (new View.OnClickListener() {
        public void onClick(View v) {
            saveValue("3");
        }
    });

    View.OnClickListener onNetcode_ACC = (new View.OnClickListener() {
        public void onClick(View v) {
            saveValue("4");
        }
    });

    private void getVAlue() {
        GetParam bGetParam = new GetParam();
        String Value = bGetParam.GetValue(get_DID_Str, "06");

        // Reverse of saveValue's mapping: "02" checks all-time, "03" one, "04" URM, "05" ACC, and
        // anything else, such as "01", checks the both row. An empty value lands on all-time
        // because the first test already catches it. Only the matching image is set to checked;
        // the others keep what the layout gives them.
        if (Value.equals("") || Value.equals("02")) {
            cb_netcode_alltime.setImageResource(R.drawable.check_button_c);
        } else if (Value.equals("") || Value.equals("03")) {
            cb_netcode_one.setImageResource(R.drawable.check_button_c);
        } else if (Value.equals("") || Value.equals("04")) {
            cb_netcode_urm.setImageResource(R.drawable.check_button_c);
        } else if (Value.equals("") || Value.equals("05")) {
            cb_netcode_acc.setImageResource(R.drawable.check_button_c);
        } else {
            cb_netcode_both.setImageResource(R.drawable.check_button_c);
        }
    }

    /**
     * Nothing is written until the user confirms with the positive button; the database update and
     * the back-stack pop both live inside that callback.
     */
    private void saveValue(final String Type) {
        a_CustomDialog synCodeDialog;
        synCodeDialog = new a_CustomDialog(fa);
        synCodeDialog.show();
        synCodeDialog.setTitleText(R.string.changeNetCode_title);

        synCodeDialog.setMessageText(R.string.changeNetCode_cont);
        synCodeDialog.setMessageICon(R.drawable.message_warning);

        synCodeDialog.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean btnClick) {
                ContentValues cv = new ContentValues();

                // Each branch stores the value twice, as a one-element byte array under Value and
                // as a two-digit string under Value_Str; a Type outside "0" to "4" puts neither
                // and only sets ParamSync.
                if (Type.equals("0")) {//01
                    byte[] A2 = new byte[1];
                    A2[0] = 1;
                    cv.put("Value", A2);
                    cv.put("Value_Str", "01");
                } else if (Type.equals("1")) {//02
                    byte[] A2 = new byte[1];
                    A2[0] = 2;
                    cv.put("Value", A2);
                    cv.put("Value_Str", "02");
                } else if (Type.equals("2")) {//03
                    byte[] A2 = new byte[1];
                    A2[0] = 3;
                    cv.put("Value", A2);
                    cv.put("Value_Str", "03");
                } else if (Type.equals("3")) {//04
                    byte[] A2 = new byte[1];
                    A2[0] = 4;
                    cv.put("Value", A2);
                    cv.put("Value_Str", "04");
                } else if (Type.equals("4")) {//05
                    byte[] A2 = new byte[1];
                    A2[0] = 5;
                    cv.put("Value", A2);
                    cv.put("Value_Str", "05");
                }
                // ParamSync is set to "1" on every confirmed change. The update touches only the
                // row whose ParamID_Str is '06' for this DID, and the DID is bound through the
                // selection arguments.
                cv.put("ParamSync", "1");
                Infos.singleton().W_db_Open("Update", "ParamID_Str= '06' and DID_Str= ?",
                        new String[]{get_DID_Str}, fa, false, cv, "tbModalParam");
                CoreDB.Null_dataA_temp();
                // Popping the back stack closes this screen right after the write.
                fa.getSupportFragmentManager().popBackStack();

            }
        }, true, R.string.cancel);
    }

    // UI component initial setting.
    private void InitialSet() {
        // Hides the header shared through QuaretorMain_1; this fragment never shows it again.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ImageButton btRight = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        // 4 is View.INVISIBLE, so the right button is hidden but keeps its space in the bar.
        btRight.setVisibility(4);
        final ImageButton btLeft = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        btLeft.setImageResource(R.drawable.a_back_n);
        btLeft.setVisibility(View.VISIBLE);
        btLeft.setOnClickListener(onBackPress);
        TextView titleText = (TextView) ll.findViewById(R.id.titleText);
        // The title is the lock name looked up by DID, so get_DID_Str must already be read from
        // the arguments when InitialSet runs.
        titleText.setText(Infos.singleton().getLockNameByDID(get_DID_Str));
    }

    // Back button listener.
    View.OnClickListener onBackPress = new View.OnClickListener() {
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }
    };
}
