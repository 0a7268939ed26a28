/*
 * Fragment for managing the gateway link of one lock, whose DID arrives in the "DID" argument.
 * When the view is created, it first prunes stale tbGatewayList rows. It then finds the lock's
 * linked gateway and shows or hides the new, existing and delete options based on what
 * tbGatewayList holds. The options either open ParamActivity_1 or Gateway_List, or, after
 * confirmation, clear the lock's gateway data, call Wifi_DeleteLock_Gateway and leave the page.
 * The DID and the handler are static, so the listeners and ClosePage use whatever the most recent
 * instance stored there.
 */
package quaretor.wifi.gateway;

import android.content.ContentValues;
import android.database.Cursor;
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

import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.LogException;

public class Gateway_Activity extends Fragment{
    private LinearLayout rootLayout,ll_set_new_gateway,ll_exist_gateway,ll_del_gateway;
    private TextView tv_del_gateway;
    private FragmentActivity fa;
    /**
     * Static, so it keeps the last DID set by any instance. It is only overwritten when arguments
     * are present.
     */
    private static String get_DID_Str = "";
    private String GatewayNM = "";
    /**
     * Stays empty until InitialSetting finds a linked gateway. The delete queries and
     * Wifi_DeleteLock_Gateway use whatever value it holds.
     */
    private String GatewayID = "";
    /**
     * Assigned in onCreateView, so ClosePage can only deliver its message after a view has been
     * created.
     */
    private static MyHandler_Back mMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = super.getActivity();
        rootLayout = (LinearLayout) inflater.inflate(R.layout.gateway_manage, container, false);
        mMsg = new MyHandler_Back();
        InitialSetting();
        InitialSet();

        return rootLayout;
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

    private void InitialSetting(){
        // Pruning runs before any lookup, so the visibility queries below only see gateways that
        // still have a lock or an app key.
        DeleteExtraGateway();
        ll_set_new_gateway = (LinearLayout)rootLayout.findViewById(R.id.ll_set_new_gateway);
        ll_exist_gateway = (LinearLayout)rootLayout.findViewById(R.id.ll_exist_gateway);
        ll_del_gateway = (LinearLayout)rootLayout.findViewById(R.id.ll_del_gateway);
        tv_del_gateway=(TextView)rootLayout.findViewById(R.id.tv_del_gateway);
        // onClick Listener 的設定
        ll_set_new_gateway.setOnClickListener(onNewGateway);
        ll_exist_gateway.setOnClickListener(onExistGateway);
        ll_del_gateway.setOnClickListener(onDeleteGateway);
        Bundle bundle=getArguments();
        if (bundle != null) {
            get_DID_Str = bundle.getString("DID");
        }
        //Check Delete All Gateway
        CheckAllDeleteGateway();

        //get GatewayID
        Cursor cbol=Infos.singleton().W_db_Open("Run","select GatewayID, GatewayNM from tbGatewayList where MACID<> '' and DID_Str= ? and GatewayID<>'' "
                ,new String[]{get_DID_Str},MyApp.mContext,true,null,"");
        // Only the first matching row is used. With none, GatewayID and GatewayNM stay empty.
        if(cbol.getCount()>0) {
            cbol.moveToFirst();
            GatewayID = cbol.getString(0);
            GatewayNM = cbol.getString(1);
        }
        cbol.close();

        // Counts gateway groups other than this lock's, plus any flagged 'D'. With GatewayID
        // empty, every group counts. No rows hides the choose-existing option.
        Cursor c_List=Infos.singleton().W_db_Open("Run","select GatewayID, GatewayModel, GatewayNM, " +
                        "MACID, count(DID_Str), DID_Str from tbGatewayList  where (GatewayID <> ? or Flag='D') group by GatewayID "
                ,new String[]{GatewayID},MyApp.mContext,true,null,"");
        if(c_List.getCount() == 0)
        {
            ll_exist_gateway.setVisibility(LinearLayout.GONE);   //隱藏舊的顯示區域
        }
        c_List.close();
        //若本bipass已連結gateway，則不顯示此按鈕
        Cursor c_have_gateway = Infos.singleton().W_db_Open("Run","select GatewayID from tbGatewayList where DID_Str= ? and MACID<> '' and (Flag is null or Flag<>'D') "
                ,new String[]{get_DID_Str},MyApp.mContext,true,null,"");
        // A lock already linked to a gateway that has a MAC and no 'D' flag cannot pick an
        // existing one.
        if(c_have_gateway.getCount()>0){
            ll_exist_gateway.setVisibility(LinearLayout.GONE);    //已有gateway
        }
        c_have_gateway.close();
        //若本bipass已連結gateway，顯示刪除按鈕
        Cursor c_del_gateway = Infos.singleton().W_db_Open("Run","select GatewayID, GatewayModel, GatewayNM, MACID, DID_Str, Flag from tbGatewayList  where DID_Str= ? and MACID <> ''" +
                " and GatewayID = ? and GatewayID<>'' ", new String[]{get_DID_Str, GatewayID},MyApp.mContext,true,null,"");
        // With GatewayID empty this query matches nothing, so the delete option stays hidden until
        // a linked gateway is found.
        if(c_del_gateway.getCount() == 0)
        {
            ll_del_gateway.setVisibility(LinearLayout.GONE);   //沒有可刪除的gateway
        }else {
            c_del_gateway.moveToFirst();
            // Column 5 is Flag. A 'D' flag dims the delete option, makes it unclickable and hides
            // it.
            String delflag = c_del_gateway.getString(5);
            if(delflag != null){
                if(delflag.equals("D")){
                    tv_del_gateway.setTextColor(tv_del_gateway.getTextColors().withAlpha(100));
                    ll_del_gateway .setClickable(false);
                    ll_del_gateway.setVisibility(LinearLayout.GONE);
                }
            }
        }
        c_del_gateway.close();




    }

    private void CheckIfDeleteGateway()
    {
        Cursor c_if_del_gateway = Infos.singleton().W_db_Open("Run", "select * from tbGatewayList where DID_Str is not null and DID_Str<>'' " +
                        "and GatewayID= ? and (Flag is null or Flag<>'D') ",
                new String[]{GatewayID}, MyApp.mContext, true, null, "");
        // Called after the lock's rows are deleted. If no row with a DID and without the 'D' flag
        // remains for this gateway, all of its remaining rows are removed too.
        if (c_if_del_gateway.getCount() == 0) {
            Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID= ?", new String[]{GatewayID}, MyApp.mContext, false, null, "");


        }
        c_if_del_gateway.close();
    }

    private void CheckAllDeleteGateway()
    {
        Cursor c_if_del_gateway = Infos.singleton().W_db_Open("Run", "select GatewayID from tbGatewayList group by GatewayID ",
                null, MyApp.mContext, true, null, "");
        // Walks each distinct GatewayID, advancing the outer cursor once per pass.
        c_if_del_gateway.moveToFirst();
        for(int i = 0 ; i < c_if_del_gateway.getCount() ; i++){
            String gateid = c_if_del_gateway.getString(0);
            Cursor c_g_c_d_g = null;
            try {
                c_g_c_d_g = Infos.singleton().W_db_Open("Run", "select * from tbGatewayList where GatewayID= ? and DID_Str is not null and DID_Str<>'' " +
                        " and (Flag is null or Flag<>'D') and (MACID is not null and MACID<>'') ",
                        new String[]{gateid}, MyApp.mContext, true, null, "");
            }catch (Exception ex){
                new LogException(ex);
            }
            // A gateway with no row that has a DID, a MACID and no 'D' flag is removed entirely.
            if (c_g_c_d_g.getCount() == 0) {
                Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID= ?", new String[]{gateid}, MyApp.mContext, false, null, "");
            }
            c_g_c_d_g.close();
            c_if_del_gateway.moveToNext();
        }
        c_if_del_gateway.close();
    }


    public static void DeleteExtraGateway()
    {
        // Removes rows that name a gateway but have neither a DID nor an APP_MAC_Key.
        Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where  GatewayID <> '' and (DID_Str='' or DID_Str is null) " +
                "and (APP_MAC_Key= '' or APP_MAC_Key is null)", null, MyApp.mContext, false, null, "");
    }
    public static void ClosePage()
    {
        Message message = new Message();
        // MyHandler_Back answers what = 1 by popping the back stack.
        message.what = 1;
        mMsg.sendMessage(message);
    }

    View.OnClickListener onNewGateway=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Cursor c_have_gateway = Infos.singleton().W_db_Open("Run","select * from tbGatewayList " +
                            "where DID_Str= ? and (Flag is null or Flag<>'D') "
                    ,new String[]{get_DID_Str},MyApp.mContext,true,null,"");
            // Any non-'D' row for this lock means a gateway is already set, so the user must
            // confirm before the setup page opens. Both paths open ParamActivity_1 with the same
            // DID and Wifi_Param "Gateway".
            if(c_have_gateway.getCount()>0){

                final a_CustomDialog setupDialog=new a_CustomDialog(fa);
                setupDialog.show();
                setupDialog.setTitleText(R.string.Warm_SetupWifi_title);
                setupDialog.setMessageText(R.string.Warm_SetupWifi_cont);
                setupDialog.setPositiveButton(R.string.yes,new a_CustomDialog.onPositiveClickListener(){
                    @Override
                    public void onClick(boolean btnClick) {
                        Bundle bundle = new Bundle();
                        bundle.putString("DID", get_DID_Str);
                        bundle.putString("Wifi_Param", "Gateway");

                        ParamActivity_1 Base_Fragment=new ParamActivity_1();
                        Fragment_Initial.Initial_FragParam(fa, Base_Fragment,  bundle, true, "ParamActivity_1"+
                                "Fragment");
                    }
                },true, R.string.cancel);
            }else {
                Bundle bundle = new Bundle();
                bundle.putString("DID", get_DID_Str);
                bundle.putString("Wifi_Param", "Gateway");

                ParamActivity_1 Base_Fragment=new ParamActivity_1();
                Fragment_Initial.Initial_FragParam(fa, Base_Fragment,  bundle, true, "ParamActivity_1"+
                        "Fragment");
            }
            // The cursor is only needed for its count, so it is closed here even while the dialog
            // may still be open.
            c_have_gateway.close();


        }
    };
    View.OnClickListener onExistGateway=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("DID", get_DID_Str);

            Gateway_List Base_Fragment=new Gateway_List();
            Fragment_Initial.Initial_FragParam(fa, Base_Fragment,  bundle, true, "Gateway_List"+
                    "Fragment");
        }
    };
    View.OnClickListener onDeleteGateway=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String assignLockNM = Infos.singleton().getLockNameByDID(get_DID_Str);
            a_CustomDialog deleteDialog=new a_CustomDialog(fa);
            deleteDialog.show();
            deleteDialog.setProgressBar(false);
            deleteDialog.setTitleText(fa.getString(R.string.warning));
            // The message is filled with the lock name and the GatewayNM found in InitialSetting.
            deleteDialog.setMessageText(String.format(getString(R.string.delete_lock_gateway), assignLockNM, GatewayNM));

            deleteDialog.setPositiveButton(R.string.yes,new a_CustomDialog.onPositiveClickListener(){
                @Override
                public void onClick(boolean btnClick) {

                    ContentValues args2 = new ContentValues();
                    // Parameter 34 is set to byte 0x01 with Value_Str "01" and ParamSync "1"
                    // before Wifi_DeleteLock_Gateway is called.
                    args2.put("Value", new byte[]{0x01});
                    args2.put("Value_Str", "01");
                    args2.put("ParamSync", "1");
                    Infos.singleton().W_db_Open("Update", "ParamID_Str= '34' and DID_Str= ?", new String[]{get_DID_Str}, fa, false, args2, "tbModalParam");



                    ContentValues args = new ContentValues();
                    args.put("GatewayLockTime","");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{get_DID_Str}, fa, false, args, "tbDeviceList");

                    Wifi_Sync  Wifisync = new Wifi_Sync ();
                    // This call receives GatewayID and the DID before the local gateway rows are
                    // deleted below.
                    Wifisync.Wifi_DeleteLock_Gateway(get_DID_Str, "" , null, GatewayID,"",fa);


                    CoreDB.Null_dataA_temp();      //Clear dataA and temp
                    try {
                        // If the DID is not in MyApp.LockMac, indexOf gives -1 and only the
                        // status update is skipped; the tbGatewayList delete below still runs.
                        int CurPosition = MyApp.LockMac.DID_Str.indexOf(get_DID_Str);
                        if (CurPosition >= 0) {
                            MyApp.LockMac.GatewayLockStatus.set(CurPosition,"");
                        }
                        //移除SN Gateway資料
                        Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where DID_Str= ?"
                                , new String[]{get_DID_Str}, MyApp.mContext, false, null, "");
                        // Must follow the row delete so it can tell whether other locks still use
                        // this gateway.
                        CheckIfDeleteGateway();
                    }
                    catch (Exception ex){
                        new LogException(ex);
                    }
                    // The page is left even if a step in the try block threw, because failures
                    // there are only logged.
                    fa.getSupportFragmentManager().popBackStack();
                }
            },true, R.string.cancel);
        }

    };

    View.OnClickListener onBackPress=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }
    };

    private void InitialSet(){
        // Hides the shared header of QuaretorMain_1 and turns the left menu button into a back
        // button that pops this fragment.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ImageButton rightBtn = (ImageButton) rootLayout.findViewById(R.id.rightMenuBtn);
        rightBtn.setVisibility(View.INVISIBLE);

        ImageButton tmp_btn = (ImageButton) rootLayout.findViewById(R.id.leftMenuBtn);
        tmp_btn.setImageResource(R.drawable.a_back_n);
        tmp_btn.setVisibility(View.VISIBLE);
        tmp_btn.setOnClickListener(onBackPress);
        TextView view=(TextView)rootLayout.findViewById(R.id.titleText);
        view.setText(R.string.GatewayManage_title);
    }
    /**
     * A non-static inner class, so each handler pops the back stack of the activity held by the
     * fragment that created it.
     */
    class MyHandler_Back extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                fa.getSupportFragmentManager().popBackStack();
            }
            if (msg != null) {
                super.handleMessage(msg);
            }
        }
    }

}
