/*
 * Edits the list of time-window access-right entries (start and end time, a seven-day mask and a
 * suspend flag) for one device DID and client FID, and saves them by a path chosen by
 * Command_Type. onCreateView runs Setting to read the arguments and views, then InitialSet for the
 * header, then ReRun, which fills parallel row lists from the passed AR_Data or from
 * tbAccessRight_4byte and installs MyAdapter. Click listeners toggle suspend flags, open
 * Day_LockOut for one row, or call SaveAR. SaveAR packs the entries into bytes and hands them to a
 * shared static buffer, to tbModalParam with a Wi-Fi parameter sync, or to the client records,
 * possibly through background cloud calls. Much state is static, so the static helpers
 * GetPublicKey and OTA_AR_toClient_Cred read whatever the most recent instance stored there.
 */
package code.free.quaretor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.param.GetParam;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.password_class;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.cloud_centric.API_GetBPSClient;
import com.melrato.quaretor.cloud_centric.API_Suspend_Client;
import com.melrato.quaretor.cloud_centric.API_Update_Client;
import com.melrato.quaretor.cloud_centric.Data_Add_Client;
import com.melrato.quaretor.showMsg.CodeFreeActionDialog;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateCredential;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Needs an arguments Bundle, because Setting reads it without a null check, and the edited entries
 * live in the static AR_Data rather than in the instance.
 */
public class Code_FreeMode extends Fragment{
    /**
     * Opens Day_LockOut for one row, passing the same DID, FID and AR_Data plus the row index, so
     * that fragment edits the entry this list shows.
     */
    View.OnClickListener itemClicked = new View.OnClickListener() {
        public void onClick(View v) {
            // The listener sits on a view inside the row, so the row index is looked up from its
            // parent at click time; this stays correct when rows are recycled.
            int position = listView.getPositionForView((View) v.getParent());
            Bundle bundle = new Bundle();
            bundle.putString("DID", get_DID_Str);
            bundle.putString("FID_Str", get_FID_Str);
            // Command_Type can be null when the argument was absent; only ChannelMode is forwarded
            // as is, and every other case becomes OTA_Client under the same key, trailing space
            // included, that Setting reads back.
            if(Command_Type!=null&&Command_Type.equals("ChannelMode"))
                bundle.putString("Command_OTA_IPA ", "ChannelMode");
            else
                bundle.putString("Command_OTA_IPA ", "OTA_Client");
            bundle.putSerializable("4byte_AR_Data", AR_Data);
            bundle.putInt("4byte_AR_Position", position);
            Fragment_Initial.Initial_FragParam(fa, new Day_LockOut(), bundle, true, "Code_FreeModeFragmentFragment");
        }
    };
    /**
     * Flips one row between "0" (active, shown with check_button_c) and "1" (suspended); any value
     * other than "0" becomes "0".
     */
    View.OnClickListener EnableCheck = new View.OnClickListener() {
        public void onClick(View v) {
            int position = listView.getPositionForView((View) v.getParent());
            if(WeekSuspend.get(position).equals("0"))
                WeekSuspend.set(position, "1");
            else
                WeekSuspend.set(position, "0");
            // AR_Data.SuspendFlag must follow WeekSuspend, because SaveAR, onDestroy and
            // CloudCentric_Handle read only AR_Data.
            AR_Data.SuspendFlag.set(position, WeekSuspend.get(position));
            // The rebuild is needed because getData stores the drawable under c_ckButton or
            // n_ckButton depending on the flag, and getView reads the key that matches the current
            // flag; a stale map would lack that key.
            mData = getData(WeekSuspend, WeekValue, TimeTitle, AR_Data);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Only toggles the in-memory flag and redraws; the value reaches tbModalParam only when SaveAR
     * runs the ChannelMode branch for a kic device.
     */
    View.OnClickListener OnPassage_check = new View.OnClickListener() {
        public void onClick(View v) {
            if(PassageEnable)
                PassageEnable=false;
            else
                PassageEnable=true;
            ShowPassageUI();
        }
    };
    /**
     * The 1st-man option is visible only while PassageEnable is true, because ShowPassageUI hides
     * it otherwise.
     */
    View.OnClickListener On1st_Man_check = new View.OnClickListener() {
        public void onClick(View v) {
            if(Man_Enable)
                Man_Enable=false;
            else
                Man_Enable=true;

            ShowPassageUI();
        }
    };
    View.OnClickListener OnActionClick = new View.OnClickListener() {
        public void onClick(View v) {
            // A new handler is built on each click, but action_dlg is created only on the first
            // click and keeps that first handler.
            mMsg_action= new ActionHandler();
            if(action_dlg==null)
                action_dlg= new CodeFreeActionDialog(mMsg_action,fa);

            action_dlg.show();
        }
    };
    View.OnClickListener onConfirm = new View.OnClickListener() {
        public void onClick(View v) {
            SaveAR();
        }
    };

    /**
     * Leaves without saving, but flag changes already written to the static AR_Data remain, and
     * onDestroy still packs them for the IPA and ChooseCard commands.
     */
    View.OnClickListener onBackPress = new View.OnClickListener() {
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Replaced by Setting with the argument object, which is null if absent, and again by
     * getAR_fromDB on the database path; being static, it outlives the fragment.
     */
    private static AccessRight_4byte.temp_AR_4byte AR_Data = new AccessRight_4byte.temp_AR_4byte();
    private static String get_DID_Str = "";
    private static String get_FID_Str = "";
    /**
     * Chooses both the load path in ReRun and the save path in SaveAR; some checks use equals and
     * others contains, so a value such as one that merely contains Command_IPA loads like
     * Command_IPA but saves through the last branch.
     */
    private static String Command_Type = "";
    private static String Account="";
    private static String UserNM="";
    /**
     * Set from ParamConvert.IsCodeLock_KIC; "kic" caps the bulk action at 3 rows and the
     * ChannelMode buffer at 12 bytes, and "codelocks" changes the titles.
     */
    private static String codelock_kic ="";
    /**
     * Created in onCreateView after ReRun and used later by SaveAR and by the cloud threads to
     * show and dismiss a wait message.
     */
    private static a_CustomDialog dlg_wait;
    private MyAdapter adapter;
    private CodeFreeActionDialog action_dlg;
    private API_DBHelper helper;
    private LinearLayout ll;
    private static FragmentActivity fa;
    /**
     * WeekValue, WeekSuspend, TimeTitle and Number_title are parallel lists indexed by row;
     * getData and getView assume they are the same length.
     */
    private List<String> WeekValue = new ArrayList<String>();
    private List<String> WeekSuspend = new ArrayList<String>();
    private List<String> TimeTitle = new ArrayList<String>();
    private List<String> Number_title = new ArrayList<String>();
    /**
     * Set only for ClientShow_AR; it makes the screen read-only and makes getAR_fromDB keep only
     * active entries.
     */
    private boolean IsClientShow = false;
    private boolean PassageEnable=false;
    private boolean Man_Enable=false;
    /**
     * Static guard for the two-pass cloud save: true between a successful suspend call and the
     * re-entered SaveAR.
     */
    private static boolean HasDone = false;
    /**
     * Number of rows the bulk action touches; AssignSuspend lowers it to 3 for kic devices, and
     * the row lists must hold at least this many entries.
     */
    private int LimitQty=10;

    /**
     * Receives the bulk choice from CodeFreeActionDialog: what 1 marks every row active ("0"),
     * what 2 suspends every row ("1"), and other values change nothing.
     */
    class ActionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AssignSuspend("0");
                    break;
                case 2:
                    AssignSuspend("1");
                    break;
            }
            super.handleMessage(msg);
        }
    }
    /**
     * Writes the same flag into the first LimitQty rows of both WeekSuspend and
     * AR_Data.SuspendFlag, then rebuilds mData so the check images follow.
     */
    private void AssignSuspend(String value) {
        if(codelock_kic.equals("kic"))
            LimitQty=3;
        for(int i=0;i<LimitQty;i++){
            if (value.equals("0")) {
                WeekSuspend.set(i,"0");
            }
            else {
                WeekSuspend.set(i,"1");
            }
            AR_Data.SuspendFlag.set(i,WeekSuspend.get(i));
        }
        mData = getData(WeekSuspend,WeekValue,TimeTitle,AR_Data);
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
    private ActionHandler mMsg_action;
    private LinearLayout ll_passage_check,ll_1st_man;
    private RelativeLayout rl_action;
    private FrameLayout list_Frame;
    private ImageView cb_passage_check,cb_1st_man;
    private List<HashMap<String, Object>> mData;
    ListView lv;
    private ListView listView;
    private ImageView saveBtn;
    private int BODY_TEXT_COLOR;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup comes from the arguments instead.
     */
    public Code_FreeMode() {
    }
    /**
     * Setting has to run first, because it sets get_DID_Str before DID_Denounce checks it and
     * finds the views that InitialSet and ReRun use.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.activity_code_free, container, false);
        Setting();
        // When DID_Denounce returns true, no view is returned and the rest of the setup is
        // skipped.
        if(QuaretorMain_1.DID_Denounce(get_DID_Str))
            return null;
        InitialSet();
        ReRun();
        dlg_wait=new a_CustomDialog(fa);
        return ll;
    }
    @Override
    public void onDestroy() {
        // For IPA and ChooseCard commands, leaving the screen by any route publishes the current
        // entries to AccessRight_4byte.temp_AccessData, packed with Other4_To_Byte.
        if(Command_Type!=null) {
            if(Command_Type.contains("Command_IPA")||Command_Type.contains("Command_ChooseCard")) {
                AccessRight_4byte ar_byfun = new AccessRight_4byte();
                AccessRight_4byte.temp_AccessData = ar_byfun.Other4_To_Byte(AR_Data);
            }
        }
        super.onDestroy();
    }
    /**
     * A "1" draws the day highlighted (white text on the colored fill); any other value draws it
     * black on white.
     */
    private void SetWeekView(TextView TextView,String value){
        if(value.equals("1")) {
            TextView.setTextColor(Color.WHITE);
            TextView.setBackgroundColor(Color.parseColor("#FF379CBB"));
        }else{
            TextView.setTextColor(Color.BLACK);
            TextView.setBackgroundColor(Color.WHITE);
        }
    }
    /**
     * Builds one map per WeekValue entry, so the other lists must be at least as long; each map
     * holds the same temp_ar reference and exactly one check-image key, for example c_ckButton for
     * flag "0" and n_ckButton for anything else.
     */
    private List<HashMap<String, Object>> getData(List<String> SuspendValue,List<String> WeekValue,List<String> TimeTitle,AccessRight_4byte.temp_AR_4byte temp_ar) {
        List<HashMap<String, Object>>
                mData = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < WeekValue.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("suspend",SuspendValue.get(i));
            map.put("value",WeekValue.get(i));
            map.put("TimeTitle",TimeTitle.get(i));
            map.put("temp_AR", temp_ar);
            if(SuspendValue.get(i).equals("0"))
               map.put("c_ckButton", R.drawable.check_button_c);
            else
                map.put("n_ckButton", R.drawable.check_button_n);
            mData.add(map);
        }
        return mData;
    }
    public void showInfo(int postion) {
        List<HashMap<String, Object>> ls = getData(null,null,null,null);
    }
    @Override
    public void onResume() {
        super.onResume();
        API_AllActivity sc = new API_AllActivity(fa);
    }
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Caches the row's child views and is stored as the row tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        View rl_mainCode;
        ImageView cbImg_day_lockout,enter_btn;
        TextView   tv_mon, tv_tue,tv_wed,tv_thu,tv_fri,tv_sat,tv_sun, tv_week_title,tv_number;
        public ViewHolder(View layout) {
            rl_mainCode= layout.findViewById(R.id.rl_mainCode);
            cbImg_day_lockout=(ImageView) layout.findViewById(R.id.cbImg_day_lockout);
            enter_btn=(ImageView) layout.findViewById(R.id.enter_btn);
            tv_mon= (TextView) layout.findViewById(R.id.tv_mon);
            tv_tue= (TextView) layout.findViewById(R.id.tv_tue);
            tv_wed= (TextView) layout.findViewById(R.id.tv_wed);
            tv_thu= (TextView) layout.findViewById(R.id.tv_thu);
            tv_fri= (TextView) layout.findViewById(R.id.tv_fri);
            tv_sat= (TextView) layout.findViewById(R.id.tv_sat);
            tv_sun= (TextView) layout.findViewById(R.id.tv_sun);
            tv_week_title= (TextView) layout.findViewById(R.id.tv_week_title);
            tv_number= (TextView) layout.findViewById(R.id.tv_number);
        }
    }
    /**
     * Row count comes from mData, while getView reads each row's values straight from the
     * fragment's parallel lists by position.
     */
    public class MyAdapter extends BaseAdapter {
        private int selectedItem;
        private LayoutInflater mInflater;
        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            BODY_TEXT_COLOR = context.getResources().getColor(
                    R.color.table_content_text_color);
        }
        @Override
        public int getCount() {
            return mData.size();
        }
        public void setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
        }
        @Override
        public Object getItem(int arg0) {
            return null;
        }
        @Override
        public long getItemId(int arg0) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.week_param, parent,false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Listeners are rebound on every bind, which is harmless because both find the row
            // position at click time.
            holder.rl_mainCode.setOnClickListener(itemClicked);
            holder.cbImg_day_lockout.setOnClickListener(EnableCheck);
            // Only the last row gets list_btn_bg; with 3 rows, position 2 matches getCount() == 3
            // and the others get list_body_bg.
            if (getCount() == position+1)
                holder.rl_mainCode.setBackgroundResource(R.drawable.list_btn_bg);
            else
                holder.rl_mainCode.setBackgroundResource(R.drawable.list_body_bg);

            holder.rl_mainCode.setPadding(0,0,0,0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rl_mainCode.getLayoutParams();
            params.setMargins(0, 0, 0, 0); //left,top,right,bottom
            holder.rl_mainCode.setLayoutParams(params);

            holder.tv_number.setVisibility(View.VISIBLE);
            holder.tv_number.setText(Number_title.get(position));
            // A flag that is neither "1" nor "0" leaves whatever background the recycled view
            // already had.
            if(WeekSuspend.get(position).equals("1"))
                holder.cbImg_day_lockout.setBackgroundResource((int) mData.get(position).get("n_ckButton"));
            else if(WeekSuspend.get(position).equals("0"))
                holder.cbImg_day_lockout.setBackgroundResource((int) mData.get(position).get("c_ckButton"));
            // Read-only mode hides the suspend toggle and enter arrow and disables the row click
            // that would open Day_LockOut.
            if(IsClientShow){
                holder.cbImg_day_lockout.setVisibility(View.INVISIBLE);
                holder.enter_btn.setVisibility(View.INVISIBLE);
                holder.rl_mainCode.setEnabled(false);
            }
            holder.tv_week_title.setText(TimeTitle.get(position));

            // Each week-mask string needs at least seven characters, with index 0 as Monday
            // through index 6 as Sunday; for "1100000" only Mon and Tue are highlighted.
            for (int i = 0; i < 7; i++) {
                switch (i) {
                    case 0:
                        SetWeekView(holder.tv_mon,WeekValue.get(position).substring(i,i+1));
                        break;
                    case 1:
                        SetWeekView(holder.tv_tue,WeekValue.get(position).substring(i,i+1));
                        break;
                    case 2:
                        SetWeekView(holder.tv_wed,WeekValue.get(position).substring(i,i+1));
                        break;
                    case 3:
                        SetWeekView(holder.tv_thu,WeekValue.get(position).substring(i,i+1));
                        break;
                    case 4:
                        SetWeekView(holder.tv_fri,WeekValue.get(position).substring(i,i+1));
                        break;
                    case 5:
                        SetWeekView(holder.tv_sat,WeekValue.get(position).substring(i,i+1));
                        break;
                    case 6:
                        SetWeekView(holder.tv_sun,WeekValue.get(position).substring(i,i+1));
                        break;
                }
            }
            return convertView;
        }
    }
    /**
     * Rebuilds the row lists from scratch and installs a fresh adapter; Setting must already have
     * set Command_Type, AR_Data and listView.
     */
    private void ReRun(){
        WeekSuspend.clear();
        WeekValue.clear();
        TimeTitle.clear();

        // These commands edit the AR_Data passed in the arguments, which must be non-null with
        // StartTime, EndTime, WeekMark and SuspendFlag of equal length.
        if(Command_Type!=null&&(Command_Type.contains("Command_IPA")||Command_Type.equals("Add_Client")||Command_Type.equals("ChannelMode")||Command_Type.contains("Command_ChooseCard"))) {
            String Suspend_Value="",LockValue="";
            int start;
            int end;
            for(int i=0;i<AR_Data.StartTime.size();i++){
                Suspend_Value = AR_Data.SuspendFlag.get(i);
                start = AR_Data.StartTime.get(i);
                end = AR_Data.EndTime.get(i);
                LockValue = AR_Data.WeekMark.get(i);
                AccessRight_4byte ar_byfun = new AccessRight_4byte();
                // Row title is the start and end times formatted by TimeDescription and joined
                // with " ~ ".
                String TimeTitle_comb = ar_byfun.TimeDescription(start) + " ~ " + ar_byfun.TimeDescription(end);
                WeekSuspend.add(i, Suspend_Value);
                WeekValue.add(i, LockValue);
                TimeTitle.add(i, TimeTitle_comb);
                Number_title.add(i, Integer.toString(i));
            }
        }
        else{
            // ClientShow_AR hides the bulk action, both passage options and the save button's
            // parent; this runs after InitialSet made that button visible, so the hiding wins.
            if(Command_Type!=null&&Command_Type.contains("ClientShow_AR")){
                IsClientShow=true;
                rl_action.setVisibility(View.GONE);
                ll_passage_check.setVisibility(View.GONE);
                ll_1st_man.setVisibility(View.GONE);
                ((View) ll.findViewById(R.id.rightMenuBtn).getParent()).setVisibility(View.INVISIBLE);
            }
            // Any other command, including null, loads this DID and FID's entries from the
            // database and replaces AR_Data.
            getAR_fromDB("SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str});
        }

        mData=getData(WeekSuspend,WeekValue,TimeTitle,AR_Data);
        adapter=new MyAdapter(fa);
        listView.setAdapter(adapter);
        // Multiple choice mode is set, but selection is not read by the adapter; per-row state
        // comes from WeekSuspend.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    }
    /**
     * Reads the arguments into the static fields, finds the views and wires their listeners, and
     * for kic devices in ChannelMode loads the passage settings.
     */
    private void Setting(){
        Bundle bundle = getArguments();
        get_DID_Str = bundle.getString("DID");
        // A missing DID becomes an empty string so later equals and lookups have a non-null value.
        if(get_DID_Str==null)
            get_DID_Str="";
        // A missing FID leaves the static get_FID_Str with the value from the previous instance
        // rather than clearing it.
        if(bundle.getString("FID_Str")!=null)
            get_FID_Str = bundle.getString("FID_Str");
        Command_Type = bundle.getString("Command_OTA_IPA ");
        // May be null when the argument is absent; ReRun's database branch replaces it with a new
        // object.
        AR_Data=(AccessRight_4byte.temp_AR_4byte) bundle.getSerializable("4byte_AR_Data");
        rl_action=(RelativeLayout) ll.findViewById(R.id.rl_action);
        ll_passage_check=(LinearLayout) ll.findViewById(R.id.ll_passage_check);
        ll_1st_man=(LinearLayout) ll.findViewById(R.id.ll_1st_man);
        cb_passage_check=(ImageView) ll.findViewById(R.id.cb_passage_check);
        cb_1st_man=(ImageView) ll.findViewById(R.id.cb_1st_man);
        rl_action.setOnClickListener(OnActionClick);
        ll_passage_check.setOnClickListener(OnPassage_check);
        ll_1st_man.setOnClickListener(On1st_Man_check);
        listView = (ListView) ll.findViewById(R.id.dataList_CodeFree);
        list_Frame=(FrameLayout) ll.findViewById(R.id.list_Frame);
        if (!QuaretorMain_1.StatusPage.contains("Day_LockOut")) {
            if (Command_Type != null && Command_Type.equals("Add_Client")) {
                Account = bundle.getString("email_mode");
                UserNM = bundle.getString("ClientNM");
            }
        }

        ParamConvert p_class = new ParamConvert(MyApp.mContext);
        codelock_kic=p_class.IsCodeLock_KIC(get_DID_Str);
        if(codelock_kic.equals("kic")&&Command_Type.equals("ChannelMode")){
            ll.findViewById(R.id.ll_action).setVisibility(View.INVISIBLE);
            ll_passage_check.setVisibility(View.VISIBLE);
            ll_1st_man.setVisibility(View.VISIBLE);
            list_Frame.setVisibility(View.VISIBLE);
            GetParam getparam = new GetParam();
            // A parameter counts as enabled when its value is present, non-empty and not "00";
            // "01" gives true, while null, "" or "00" give false; the same rule applies to 4c
            // below.
            String Value = getparam.GetValue(get_DID_Str, "03");
            if(Value!=null&&!Value.equals("")&&!Value.equals("00"))
                PassageEnable=true;
            else
                PassageEnable=false;

            Value = getparam.GetValue(get_DID_Str, "4c");
            if(Value!=null&&!Value.equals("")&&!Value.equals("00"))
                Man_Enable=true;
            else
                Man_Enable=false;

            ShowPassageUI();
        }
        else{
            ll_passage_check.setVisibility(View.GONE);
            ll_1st_man.setVisibility(View.GONE);
        }



    }
    /**
     * Passage off hides the list, its frame and the 1st-man option; passage on shows them and
     * draws the 1st-man checkbox from Man_Enable.
     */
    private void ShowPassageUI(){
        if(!PassageEnable) {
            cb_passage_check.setImageResource(R.drawable.check_button_n);
            listView.setVisibility(View.GONE);
            list_Frame.setVisibility(View.GONE);
            ll_1st_man.setVisibility(View.GONE);
        }
        else{
            cb_passage_check.setImageResource(R.drawable.check_button_c);
            listView.setVisibility(View.VISIBLE);
            list_Frame.setVisibility(View.VISIBLE);
            ll_1st_man.setVisibility(View.VISIBLE);
            if(Man_Enable)
                cb_1st_man.setImageResource(R.drawable.check_button_c);
            else
                cb_1st_man.setImageResource(R.drawable.check_button_n);
        }
    }
    /**
     * Saves by one of three routes chosen by Command_Type, then closes the screen and calls
     * MakeDeviceChange, except on the first pass of the cloud suspend path, which returns early.
     */
    private void SaveAR(){
        AccessRight_4byte by_fun=new AccessRight_4byte();
        // These commands only pack the entries into AR_Data and temp_AccessData for the caller;
        // nothing is written to the database here.
        if (Command_Type != null &&(Command_Type.equals(("Command_IPA"))||Command_Type.equals("Add_Client")||Command_Type.equals("Command_ChooseCard"))) {
            Code_FreeMode.AR_Data = by_fun.Other4_To_Byte(AR_Data);
            AccessRight_4byte.temp_AccessData=AR_Data;
        }
        else if (Command_Type != null &&Command_Type.equals(("ChannelMode"))){
            AR_Data = by_fun.Other4_To_Byte(AR_Data);
            // Room for 10 entries of 4 bytes, or 3 entries (12 bytes) for kic; AR_4byte must not
            // hold more entries than that.
            byte[] AR_Portion=new byte[40];
            if(codelock_kic.equals("kic"))
                AR_Portion=new byte[12];

            // Entry i fills bytes i*4 to i*4+3; entry 2's last byte lands at index 11, the end of
            // the kic buffer.
            for (int i = 0; i < AR_Data.AR_4byte.size(); i++) {
                for(int ii=0;ii<4;ii++)
                    AR_Portion[i*4+ii]=AR_Data.AR_4byte.get(i)[ii];
            }
            // The buffer passes through AR_Portion for this DID and FID, and that result is stored
            // both as bytes and as hex.
            AR_Portion = by_fun.AR_Portion(get_DID_Str, get_FID_Str,AR_Portion);
            String AR_Portion_Str=String_Byte.bytArrayToHex(AR_Portion);
            ContentValues data = new ContentValues();
            data.put("Value", AR_Portion);
            data.put("Value_Str", AR_Portion_Str);
            data.put("ParamSync", "1");
            // The packed value goes into this device's parameter 25 with ParamSync 1, and
            // Wifi_SyncParam is called after all parameter writes.
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= '25'",
                    new String[]{get_DID_Str}, MyApp.mContext, false, data, "tbModalParam");
            // Passage and 1st-man flags are stored as a single byte 01 or 00, which Setting reads
            // back as enabled for anything other than "00".
            if(codelock_kic.equals("kic")){
                data = new ContentValues();
                if(PassageEnable){
                    data.put("Value", new byte[]{0x01});
                    data.put("Value_Str","01");
                }else{
                    data.put("Value", new byte[]{0x00});
                    data.put("Value_Str","00");
                }
                data.put("ParamSync", "1");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= '03'",
                        new String[]{get_DID_Str}, MyApp.mContext, false, data, "tbModalParam");

                // The same ContentValues is reused; putting Value, Value_Str and ParamSync again
                // overwrites the previous parameter's values before the 4c update.
                if(Man_Enable){
                    data.put("Value", new byte[]{0x01});
                    data.put("Value_Str","01");
                }else{
                    data.put("Value", new byte[]{0x00});
                    data.put("Value_Str","00");
                }
                data.put("ParamSync", "1");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= '4c'",
                        new String[]{get_DID_Str}, MyApp.mContext, false, data, "tbModalParam");
            }

            Wifi_Sync wsc= new Wifi_Sync();
            wsc.Wifi_SyncParam(get_DID_Str,"",MyApp.mContext);
        }
        else {
            // The remaining commands write the entries through UpdateARfromDevice, then read the
            // stored access portion back into the password_class sent over Wi-Fi.
            by_fun.UpdateARfromDevice(AR_Data, get_DID_Str, get_FID_Str, true);
            AccessRight_4byte ar_byfun=new AccessRight_4byte();
            byte[] AR_Portion=ar_byfun.AR_Portion(get_DID_Str, get_FID_Str, null);
             Wifi_Sync wsC = new Wifi_Sync();
            password_class pass = new password_class();
            pass.Access_Data=AR_Portion;
            pass.FID_Str=get_FID_Str;
            // With an empty FID no client update is sent, but the AccessSync write and closing
            // below still run.
            if (!get_FID_Str.equals("")) {
                boolean IsAdmin=false;
                String user_class = Infos.singleton().getClientType(get_DID_Str,get_FID_Str);
                // Client types M and O count as admin; only admins on a cloud-centric setup take
                // the cloud route.
                if(user_class.equals("M")||user_class.equals("O"))
                    IsAdmin=true;
                if(Infos.singleton().IsCloudCentri()&&IsAdmin){
                    // The wait dialog is shown only on the first pass; on the re-entered pass it
                    // is already showing.
                    if (!HasDone) {
                        dlg_wait.show();
                        dlg_wait.setTitleText(R.string.please_wait);
                        dlg_wait.setMessageText(R.string.please_wait);
                    }
                    ParamConvert p_class = new ParamConvert(MyApp.mContext);
                    int index = p_class.getIndexByDID(get_DID_Str);
                    // When this device's ar_update_with_restore entry is 1, the client is first
                    // suspended on the server, and a successful result re-enters SaveAR with
                    // HasDone set so the second pass goes to CloudCentric_Handle.
                    if(MyApp.getParam.ar_update_with_restore.get(index).equals("1")){//reload ClientList
                        if(!HasDone){
                            new Thread(){
                                @Override
                                public void run() {
                                    String result = API_Suspend_Client.SuspendClient_V2_Post(get_DID_Str, get_FID_Str, false);
                                    if (result.equals("Success")) {
                                        // HasDone is static and is set back to false once the
                                        // re-entered SaveAR hands off to CloudCentric_Handle.
                                        HasDone = true;
                                        // The re-entered call runs on this background thread,
                                        // takes the else branch, clears HasDone and performs the
                                        // cloud update, AccessSync write and closing.
                                        SaveAR();
                                    }
                                    else if(result.contains("NOT FOUND")) {
                                        String message = "NOT FOUND_" + Infos.singleton().getUserNameByFID(get_FID_Str);
                                        dlg_wait.dismiss();
                                        MyApp.handler_event_UI.post(new CoreDB.RefreshUI(message, true));
                                    } else if (!result.contains("You are not the admin")) {
                                        LogShow.Log_Show("Auth Check", "Suspend ConnectFail :");
                                        dlg_wait.dismiss();
                                        MyApp.handler_event_UI.post(new CoreDB.RefreshUI("ConnectFail", true));
                                    }
                                    Wifi_Sync wsc = new Wifi_Sync();
                                    // Wifi_ClientSuspend runs after every result, including after
                                    // the re-entered SaveAR on success.
                                    wsc.Wifi_ClientSuspend(get_DID_Str,get_FID_Str, fa, "0");
                                }
                            }.start();
                            // Returning skips the AccessSync write and closing on this pass; they
                            // happen only in the re-entered call after a successful suspend.
                            return;
                        }
                        else {
                            HasDone = false;
                            CloudCentric_Handle(ar_byfun,dlg_wait);
                        }
                    }
                    else
                        CloudCentric_Handle(ar_byfun,dlg_wait);
                }
                else {
                    // Without the cloud route, a credential update is queued in the background by
                    // GetPublicKey and the access data is also sent with Wifi_UpdateClient2.
                    GetPublicKey(get_DID_Str, get_FID_Str);
                    wsC.Wifi_UpdateClient2(get_DID_Str, get_FID_Str, pass, fa);
                }
            }
            // Marks the client row with AccessSync 1 for this DID and FID whether or not an update
            // was sent.
            ContentValues data = new ContentValues();
            data.put("AccessSync", "1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ? ",
                    new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, false, data, "tbClientList");


        }
        fa.getSupportFragmentManager().popBackStack();
        ParamActivity_1.MakeDeviceChange(get_DID_Str);
    }
    /**
     * Replaces AR_Data with entries read from the query and appends to the row lists; columns are
     * read by position: 5 week mask, 6 start, 7 end and 10 suspend flag.
     */
    private void getAR_fromDB(String sql,String[] value){
        AR_Data=new AccessRight_4byte.temp_AR_4byte();
        Cursor C = Infos.singleton().W_db_Open("Run", sql,
                value, MyApp.mContext, true, null, "");
        int DataCount = C.getCount();
        C.moveToFirst();
        String Suspend_Value="",LockValue="";
        int start;
        int end;
        int RealIndex=0;
        for(int i=0;i<DataCount;i++){
            // The flag defaults to suspended ("1"), including when column 10 is null; any non-null
            // value other than "1" becomes active ("0").
            Suspend_Value = "1";
            if(C.getString(10)!=null&&!C.getString(10).equals("1"))
                Suspend_Value="0";
            start = C.getInt(6);
            end = C.getInt(7);
            LockValue = C.getString(5);
            AccessRight_4byte ar_byfun = new AccessRight_4byte();
            String TimeTitle_comb = ar_byfun.TimeDescription(start) + " ~ " + ar_byfun.TimeDescription(end);
            if(!IsClientShow) {
                AR_Data.StartTime.add(start);
                AR_Data.EndTime.add(end);
                AR_Data.WeekMark.add(LockValue);
                AR_Data.SuspendFlag.add(Suspend_Value);
                WeekSuspend.add(i, Suspend_Value);
                WeekValue.add(i, LockValue);
                TimeTitle.add(i, TimeTitle_comb);
                Number_title.add(i, Integer.toString(i));
            }
            else{
                // In read-only mode only active entries are kept and renumbered densely; with
                // stored flags 1, 0, 0 the screen shows rows 0 and 1 built from the second and
                // third records, and AR_Data holds only those two.
                if(Suspend_Value.equals("0")){
                    AR_Data.StartTime.add(start);
                    AR_Data.EndTime.add(end);
                    AR_Data.WeekMark.add(LockValue);
                    AR_Data.SuspendFlag.add(Suspend_Value);
                    WeekSuspend.add(RealIndex, Suspend_Value);
                    WeekValue.add(RealIndex, LockValue);
                    TimeTitle.add(RealIndex, TimeTitle_comb);
                    Number_title.add(RealIndex, Integer.toString(RealIndex));
                    RealIndex++;
                }

            }
            C.moveToNext();
        }
        C.close();
    }
    /**
     * On a new thread, advances the client's sequence number into CommSeq_SN, reads the client's
     * SN_Str, builds a credential and queues it as a Request_UpdateCredential; DID and FID are
     * read from the static fields when the thread runs, and any exception is only logged.
     */
    public static void GetPublicKey(final String d, final String f) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    int SN = Infos.singleton(MyApp.mContext).getAddCommSN(get_DID_Str, 1);
                    ContentValues CommSN = new ContentValues();
                    CommSN.put("CommSeq_SN", SN);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?",
                            new String[]{get_DID_Str,get_FID_Str}, MyApp.mContext, false,CommSN, "tbClientList");
                    String email = Infos.singleton(MyApp.mContext).GetEmailByFID(get_FID_Str);
                    Cursor c = Infos.singleton().W_db_Open("Run", "select SN_Str from tbClientList" +
                        " where DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str,get_FID_Str}, MyApp.mContext, true, null, "");
                    c.moveToFirst();
                    String SN_Str=c.getString(0);
                    // A four-character serial keeps its last two characters, so "0A1B" becomes
                    // "1B"; other lengths are used unchanged.
                    if(SN_Str.length()==4)
                        SN_Str=SN_Str.substring(2,4);
                    c.close();
                    Credential credential = OTA_AR_toClient_Cred(SN_Str,MyApp.mContext);
                    Request_UpdateCredential toS = new Request_UpdateCredential(MyApp.mContext, email,
                            credential, get_FID_Str);
                    PendingRequestMaker.singleton(MyApp.mContext).put(toS);

                } catch (Exception e) {
                    LogException Ex = new LogException(e);
                }
            }
        }).start();
    }
    /**
     * Builds the over-the-air credential for the current static DID and FID from the stored
     * entries; it throws to the caller if any step fails, except fetching the DID/FID key.
     */
    private static Credential OTA_AR_toClient_Cred(String SN, Context context) throws Exception {
        byte[] AR_Portion_key = null, FID_test = null, AR_Total = null;
        Credential credential = new Credential();
        Infos db = Infos.singleton(context);
        AccessRight_4byte ar = new AccessRight_4byte();
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?",
                new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, true, null, "");
        // The full access-right bytes come from every stored entry of this DID and FID and are
        // also sent unencrypted as dec_access_right.
        AR_Total = ar.TransferDB_ToByte(c, get_DID_Str);
        c.close();
        byte[] DID_FID_Key = null;
        try {
            // A failure here is only logged, and DID_FID_Key stays null for the encryption calls
            // below.
            DID_FID_Key = db.getDID_FID_Key(get_DID_Str);
        } catch (Exception e) {
            LogException Ex = new LogException(e);
        }

        FID_test = String_Byte.HextoByteArray(get_FID_Str);

        // The access portion is cut out for this FID and then masked before it goes into both
        // credential formats.
        AR_Portion_key = ar.AR_Portion(get_DID_Str, get_FID_Str, AR_Total);
        AR_Portion_key=ar.AR_Portion_Mask(AR_Portion_key);

        byte[] cred_v1 =P2P_Activity.CredentialData(AR_Portion_key, null, FID_test, get_DID_Str, db);
        byte[] cred_tid =P2P_Activity.TID_Credential(AR_Portion_key,get_DID_Str,get_FID_Str,db);

        // Keeps only the first cred_v1.length bytes of the ciphertext, so the encoded result is as
        // long as the plain credential; the TID credential is trimmed the same way.
        byte[] cred_v1_C=new byte[cred_v1.length];
        byte[] cred_v1_crypt = NDKactivity.CallAesEncrypt(cred_v1,DID_FID_Key);
        for(int i=0;i<cred_v1_C.length;i++)
            cred_v1_C[i]=cred_v1_crypt[i];

        byte[] cred_tid_C=new byte[cred_tid.length];
        byte[] cred_tid_crypt = NDKactivity.CallAesEncrypt(cred_tid,DID_FID_Key);
        for(int i=0;i<cred_tid_C.length;i++)
            cred_tid_C[i]=cred_tid_crypt[i];

        // The 16 bytes at offsets 20 to 35 of the encrypted TID credential become the key sent as
        // S2_DID_TID_Key, so that credential must be at least 36 bytes long.
        byte[] key=new byte[16];
        for(int i=0;i<key.length;i++)
            key[i]=cred_tid_C[20+i];


       byte[] K_s= new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(K_s);
        byte[] EncMessage=NDKactivity.CallAesEncrypt(key, DID_FID_Key);
        credential.DID = get_DID_Str;
        credential.S2_DID_TID_Key = String_Byte.bytArrayToHex(EncMessage);
        credential.DID_TID_SN = SN;
        // seq_number calls getAddCommSN again, separately from the call in GetPublicKey that
        // stored CommSeq_SN.
        credential.rolling_number = Integer.toString(Infos.singleton(context).getAdminRollingNO(get_DID_Str));
        credential.seq_number = Integer.toString(Infos.singleton(context).getAddCommSN(get_DID_Str, 1));
        credential.enc_access_right = String_Byte.bytArrayToHex(cred_tid_C);
        credential.enc_access_right_v2=String_Byte.bytArrayToHex(cred_v1_C);
        credential.dec_access_right = String_Byte.bytArrayToHex(AR_Total);
        credential.message = "";
        ParamConvert p_class=new ParamConvert(fa);
        int LockVersion=p_class.getLockVersion(get_DID_Str);
        // Lock version 7 or higher gives version 2, lower gives 1, and a kic device overrides
        // either with 3; lock version 6 on a kic device gives 3.
        if(LockVersion>=7)
            credential.version="2";
        else
            credential.version="1";
        if(codelock_kic.equals("kic"))
            credential.version="3";
        return credential;
    }
    /**
     * Hides the shared header, wires the back button and turns the right button into the save
     * button; ReRun may hide that button's parent again for ClientShow_AR.
     */
    private void InitialSet(){
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ImageButton Edit_btn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        ImageButton back_btn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        back_btn.setImageResource(R.drawable.a_back_n);
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener(onBackPress);
        TextView tv_title = (TextView) ll.findViewById(R.id.titleText);
        // Access-right commands get the access-pattern or access-right title; other commands, such
        // as ChannelMode, get the code-free or channel-mode title, each depending on codelock_kic.
        if (Command_Type.equals("Add_Client") || Command_Type.equals("Update_AR") || Command_Type.contains("Command_IPA") || Command_Type.equals("ClientShow_AR")) {
            if(codelock_kic.equals("codelocks"))
                tv_title.setText(R.string.access_pattern);
            else
                tv_title.setText(R.string.UI_AccessRight);
        } else {
            if(codelock_kic.equals("codelocks"))
                tv_title.setText(R.string.param_code_free);
            else
                tv_title.setText(R.string.Param3_ChannelMode);
        }
        Edit_btn.setVisibility(View.VISIBLE);
        Edit_btn.setImageResource(R.drawable.a_save_n);
        Edit_btn.setOnClickListener(onConfirm);

    }
    public static void IsDID_Available() {
        if(QuaretorMain_1.DID_Denounce(get_DID_Str))
            return;
    }
    // V2 ,CloudCentric
    private void CloudCentric_Handle(AccessRight_4byte ar_byfun,a_CustomDialog dlg_wait){
        // Converts every AR_Data entry into the cloud request model; StartTime, EndTime and
        // WeekMark must be at least as long as SuspendFlag.
        Data_Add_Client.Add_Client_V2_Data AddClient = new Data_Add_Client.Add_Client_V2_Data();
        AddClient.AR_Data_CodeLock = new Data_Add_Client.AccessRight_Data_CodeLock[AR_Data.SuspendFlag.size()];
        AddClient.DID_Str = get_DID_Str;
        AddClient.FID_Str = get_FID_Str;
        for(int i =0;i<AR_Data.SuspendFlag.size();i++){
            Data_Add_Client.AccessRight_Data_CodeLock  model = new Data_Add_Client.AccessRight_Data_CodeLock ();
            Data_Add_Client.AR_Sub_CodeLock SubModel = new Data_Add_Client.AR_Sub_CodeLock();
            // The cloud model uses an enabled flag, the inverse of the suspend flag, so "0" maps
            // to true.
            SubModel.enabled = !AR_Data.SuspendFlag.get(i).equals("1");
            String s = ar_byfun.TimeDescription(AR_Data.StartTime.get(i));
            String e = ar_byfun.TimeDescription(AR_Data.EndTime.get(i));
                SubModel.starts = s;
                SubModel.ends = e;
            String ws = AR_Data.WeekMark.get(i);
            // Week-mask characters map Monday through Sunday in order; "0000011" sets only sat and
            // sun.
            SubModel.mon = ws.substring(0, 1).equals("1") ? true : false;
            SubModel.tue = ws.substring(1, 2).equals("1") ? true : false;
            SubModel.wed = ws.substring(2, 3).equals("1") ? true : false;
            SubModel.thu = ws.substring(3, 4).equals("1") ? true : false;
            SubModel.fri = ws.substring(4, 5).equals("1") ? true : false;
            SubModel.sat = ws.substring(5, 6).equals("1") ? true : false;
            SubModel.sun = ws.substring(6, 7).equals("1") ? true : false;
            model.AR_NO = Integer.toString(i);
            model.AR_SubData = SubModel;
            AddClient.AR_Data_CodeLock[i] = model;
        }
       // Posts the request on a new thread and dismisses the wait dialog before looking at the
       // result; Success maps to AddClient_Result, CONFLICT first runs a synchronous GetBPSClient
       // add for this FID and also maps to AddClient_Result, and anything else maps to
       // ConnectFail.
       new Thread(){
           @Override
           public void run() {
               String result = API_Update_Client.AddClient_V2_Post(AddClient,"codelock");
               dlg_wait.dismiss();
               if (result.equals("Success")) {
                   result="AddClient_Result";
               }
               else {
                   if(result.equals("CONFLICT")) {
                       String FID_Str_another_phone=get_FID_Str;
                       API_GetBPSClient.GetBPSClient_V2_Post dowork = new API_GetBPSClient.GetBPSClient_V2_Post(AddClient.DID_Str,FID_Str_another_phone,"add");
                       dowork.run();
                       result="AddClient_Result";
                   }
                   else{
                       result="ConnectFail";
                   }
               }
               // The outcome reaches the screen only through a RefreshUI posted to
               // MyApp.handler_event_UI.
               CoreDB.RefreshUI ui = new CoreDB.RefreshUI(result, true);
               MyApp.handler_event_UI.post(ui);
           }
       }.start();
    }
}
