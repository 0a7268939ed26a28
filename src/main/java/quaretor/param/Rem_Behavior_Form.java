/*
 * Lets the user pick one of four behaviours for a device, stored as parameter "45": 0x10, 0x22,
 * 0x32 or 0x40. The view is built once in onCreateView, and the stored value decides which check
 * image is visible. Each row's click hides every check, shows its own, writes its byte through
 * GetParam.SetParamValue and pops the fragment. A choice is therefore saved as soon as it is
 * tapped, and the save button stays hidden.
 */
package quaretor.param;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.R;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.String_Byte;

public class Rem_Behavior_Form extends Fragment {
    /**
     * Static and shared with IsDID_Available; if the arguments or the activity intent are null, it
     * keeps whatever DID was stored before.
     */
    private static String get_DID_Str = "";

    private LinearLayout ll;
    private RelativeLayout rl_remote_release, rl_sensor_mode, rl_sensor_alert, rl_unlock_lockdown;
    private ImageView img_remote_release, img_sensor_mode, img_sensor_alert, img_unlock_lockdown;
    private FragmentActivity fa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_rem_behavior, container, false);
        InitialSetting();
        // For a rejected DID, onCreateView returns null, so no view is shown and InitialSet is
        // skipped.
        if (QuaretorMain_1.DID_Denounce(get_DID_Str))
            return null;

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

        rl_remote_release = (RelativeLayout) ll.findViewById(R.id.rl_remote_release);
        rl_sensor_mode = (RelativeLayout) ll.findViewById(R.id.rl_sensor_mode);
        rl_sensor_alert = (RelativeLayout) ll.findViewById(R.id.rl_sensor_alert);
        rl_unlock_lockdown = (RelativeLayout) ll.findViewById(R.id.rl_unlock_lockdown);

        img_remote_release = (ImageView) ll.findViewById(R.id.img_remote_release);
        img_sensor_mode = (ImageView) ll.findViewById(R.id.img_sensor_mode);
        img_sensor_alert = (ImageView) ll.findViewById(R.id.img_sensor_alert);
        img_unlock_lockdown = (ImageView) ll.findViewById(R.id.img_unlock_lockdown);

        rl_remote_release.setOnClickListener(on_remote_release);
        rl_sensor_mode.setOnClickListener(on_sensor_mode);
        rl_sensor_alert.setOnClickListener(on_sensor_alert);
        rl_unlock_lockdown.setOnClickListener(on_unlock_lockdown);

        // All checks start hidden so that at most one is shown after the value below is read; none
        // is shown if the arguments or intent are null.
        ClearImgCheck();
        Intent intent = fa.getIntent();
        Bundle bd = this.getArguments();
        if ((intent != null) && (bd != null)) {
            get_DID_Str = bd.getString("DID");
            GetParam Property_Obj = new GetParam();
            String nowValue = Property_Obj.GetValue(get_DID_Str, "45");
            // Stored hex text maps "22", "32" and "40" to their rows; any other value, "10"
            // included, marks remote release.
            if (nowValue.equals("22"))
                img_sensor_mode.setVisibility(View.VISIBLE);
            else if (nowValue.equals("32"))
                img_sensor_alert.setVisibility(View.VISIBLE);
            else if (nowValue.equals("40"))
                img_unlock_lockdown.setVisibility(View.VISIBLE);
            else
                img_remote_release.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Used by setup and by all four click handlers to keep at most one check visible.
     */
    private void ClearImgCheck() {
        img_remote_release.setVisibility(View.GONE);
        img_sensor_mode.setVisibility(View.GONE);
        img_sensor_alert.setVisibility(View.GONE);
        img_unlock_lockdown.setVisibility(View.GONE);
    }

    View.OnClickListener on_remote_release = new View.OnClickListener() {
        public void onClick(View v) {
            ClearImgCheck();
            img_remote_release.setVisibility(View.VISIBLE);
            byte[] DIDbyte = new byte[1];
            GetParam Property_Obj = new GetParam();
            // The four handlers differ only in image and byte: remote release 0x10, sensor mode
            // 0x22, sensor alert 0x32, unlock lockdown 0x40. The hex text, for example "10", is
            // passed along with the byte.
            DIDbyte[0] = 0x10;
            String DIDStr = String_Byte.bytArrayToHex(DIDbyte);
            Property_Obj.SetParamValue(get_DID_Str, "45", DIDStr, DIDbyte, fa, null, null);
            // onBackPress never reads its View argument, so null is passed; this closes the form
            // right after saving.
            onBackPress.onClick(null);
        }
    };

    View.OnClickListener on_sensor_mode = new View.OnClickListener() {
        public void onClick(View v) {
            ClearImgCheck();
            img_sensor_mode.setVisibility(View.VISIBLE);
            byte[] DIDbyte = new byte[1];
            GetParam Property_Obj = new GetParam();
            DIDbyte[0] = 0x22;
            String DIDStr = String_Byte.bytArrayToHex(DIDbyte);
            Property_Obj.SetParamValue(get_DID_Str, "45", DIDStr, DIDbyte, fa, null, null);
            onBackPress.onClick(null);
        }
    };

    View.OnClickListener on_sensor_alert = new View.OnClickListener() {
        public void onClick(View v) {
            ClearImgCheck();
            img_sensor_alert.setVisibility(View.VISIBLE);
            byte[] DIDbyte = new byte[1];
            GetParam Property_Obj = new GetParam();
            DIDbyte[0] = 0x32;
            String DIDStr = String_Byte.bytArrayToHex(DIDbyte);
            Property_Obj.SetParamValue(get_DID_Str, "45", DIDStr, DIDbyte, fa, null, null);
            onBackPress.onClick(null);
        }
    };

    View.OnClickListener on_unlock_lockdown = new View.OnClickListener() {
        public void onClick(View v) {
            ClearImgCheck();
            img_unlock_lockdown.setVisibility(View.VISIBLE);
            byte[] DIDbyte = new byte[1];
            GetParam Property_Obj = new GetParam();
            DIDbyte[0] = 0x40;
            String DIDStr = String_Byte.bytArrayToHex(DIDbyte);
            Property_Obj.SetParamValue(get_DID_Str, "45", DIDStr, DIDbyte, fa, null, null);
            onBackPress.onClick(null);
        }
    };

    private void InitialSet() {
        QuaretorMain_1.ll_head.setVisibility(View.GONE);//titlebar
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ImageButton right_MenuBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        ImageButton left_MenuBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);

        left_MenuBtn.setImageResource(R.drawable.a_back_n);
        left_MenuBtn.setVisibility(View.VISIBLE);
        left_MenuBtn.setOnClickListener(onBackPress);

        TextView titleText = (TextView) ll.findViewById(R.id.titleText);
        titleText.setText(R.string.REM_Behavior);

        // Stays hidden because each choice is saved when tapped.
        right_MenuBtn.setVisibility(View.INVISIBLE);
        right_MenuBtn.setImageResource(R.drawable.a_save_n);
    }

    /**
     * Runs DID_Denounce on the static DID; nothing follows, whichever way it returns.
     */
    public static void IsDID_Available() {
        if (QuaretorMain_1.DID_Denounce(get_DID_Str))
            return;
    }

    /**
     * The click handlers read this field only when clicked, so declaring it after them causes no
     * problem.
     */
    View.OnClickListener onBackPress = new View.OnClickListener() {
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }
    };
}
