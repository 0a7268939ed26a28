/*
 * Lets the user pick one of three options for the lock whose DID arrives in the fragment
 * arguments, and keeps the pick in the static AssignValue as "1", "2" or "3". onCreateView reads
 * the DID and sets AssignValue to "1" when it is unset. Initial_set then marks the matching check
 * image and wires the rows, and InitialSet sets up the header bar. A row click stores its code in
 * AssignValue, calls CoreDB.Null_dataA_temp and pops the fragment back stack, so any choice closes
 * the screen.
 */
package quaretor.melrato.quaretor.netcode;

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

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

public class AutoTAD_Activity extends Fragment {
    /**
     * Static, so the last choice survives popping this fragment and is shown checked when the
     * screen is opened again.
     */
    public static String AssignValue=null;  //Global variable

    //View Define
    private LinearLayout ll;
    private LinearLayout  ll_TAD_disable, ll_TAD_Day, ll_TAD_Week;
    private ImageView  cb_TAD_disable, cb_TAD_Day, cb_TAD_Week;


    private FragmentActivity fa;
    private String get_DID_Str;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_auto_tad, container, false);

        // get Pass Data.
        Intent in = fa.getIntent();
        // The DID comes from the fragment arguments; the activity intent is only tested for null
        // and is not read.
        Bundle b = this.getArguments();
        if (in != null) {
            get_DID_Str =b.getString("DID");

            // Default to disabled
            if(AssignValue==null||AssignValue.equals("")) AssignValue="1";
        }

        // Order matters: Initial_set reads AssignValue, which must already be defaulted above, and
        // InitialSet uses get_DID_Str for the title.
        Initial_set();
        InitialSet();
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
        ll_TAD_disable = (LinearLayout) ll.findViewById(R.id.ll_TAD_disable);
        ll_TAD_Day = (LinearLayout) ll.findViewById(R.id.ll_TAD_Day);
        ll_TAD_Week = (LinearLayout) ll.findViewById(R.id.ll_TAD_Week);

        cb_TAD_disable = (ImageView) ll.findViewById(R.id.cb_TAD_disable);
        cb_TAD_Day = (ImageView) ll.findViewById(R.id.cb_TAD_Day);
        cb_TAD_Week = (ImageView) ll.findViewById(R.id.cb_TAD_Week);

        ll_TAD_disable.setOnClickListener(onTAD_disable);
        ll_TAD_Day.setOnClickListener(onll_TAD_Day);
        ll_TAD_Week.setOnClickListener(onll_TAD_Week);

        // All three images are reset to unchecked first so exactly one ends up checked; any value
        // other than "2" or "3" falls through to the disabled row, e.g. "1" checks cb_TAD_disable.
        cb_TAD_disable.setImageResource(R.drawable.check_button_n);
        cb_TAD_Day.setImageResource(R.drawable.check_button_n);
        cb_TAD_Week.setImageResource(R.drawable.check_button_n);
        if (AssignValue.equals("2")) {
            cb_TAD_Day.setImageResource(R.drawable.check_button_c);
        } else if (AssignValue.equals("3")) {
            cb_TAD_Week.setImageResource(R.drawable.check_button_c);
        }else {
            cb_TAD_disable.setImageResource(R.drawable.check_button_c);
        }
    }


    View.OnClickListener onTAD_disable = (new View.OnClickListener() {
        public void onClick(View v) {
            saveValue("1");
        }
    });
    View.OnClickListener onll_TAD_Day = (new View.OnClickListener() {
        public void onClick(View v) {
            saveValue("2");
        }
    });
    View.OnClickListener onll_TAD_Week = (new View.OnClickListener() {
        public void onClick(View v) {
            saveValue("3");
        }
    });


    /**
     * The check images are not redrawn here because the fragment is popped right away; the new
     * mark appears when Initial_set runs on the next opening.
     */
    private void saveValue(String Type) {
        AssignValue=Type;

        CoreDB.Null_dataA_temp();
        fa.getSupportFragmentManager().popBackStack();
    }


    private void InitialSet() {
        // Hides the header shared through QuaretorMain_1; this fragment never shows it again.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ImageButton btRight = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        // 4 is View.INVISIBLE, so the right button is hidden but still takes its space in the bar.
        btRight.setVisibility(4);
        final ImageButton btLeft = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        btLeft.setImageResource(R.drawable.a_back_n);
        btLeft.setVisibility(View.VISIBLE);
        btLeft.setOnClickListener(onBackPress);
        TextView titleText = (TextView) ll.findViewById(R.id.titleText);
        titleText.setText(Infos.singleton().getLockNameByDID(get_DID_Str));
    }

    View.OnClickListener onBackPress = new View.OnClickListener() {
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }

    };
}
