/*
 * A screen that lists known clients from the local tbDeleteList table in one of two modes, chosen
 * by the "input_mode" argument: 8 lists distinct e-mails, and 15 lists client cards of ClientType
 * 2. onCreateView runs Setting, which queries the table and fills three parallel lists, then
 * InitialSet, which sets up the header buttons, then ReRun, which turns the lists into row maps
 * and binds the adapter. That order matters because InitialSet uses the titleText that Setting
 * looks up, and ReRun reads the lists Setting fills. Tapping a row copies that row's values into
 * the now* fields. In mode 8 it then hands the e-mail to ChooseClient_Activity.GoLockList if Wi-Fi
 * is up, and in mode 15 it opens a QuaretorActivity fragment for the chosen card. It also reads
 * and writes static state held in QuaretorMain_1 (StatusPage, ll_head, mMsg).
 */
package nfc.ota;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.ble.quaretor.SectionedListAdapter;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.Check_Wifi;

public class Client_Email_List extends Fragment {

    /**
     * Static, assigned in each onCreateView and used by every listener below, so it holds the
     * activity of the most recently created view.
     */
    private static FragmentActivity fa;
    private LinearLayout ll;
    /**
     * Row maps built by getData from the three lists; the adapter reads it on every getCount and
     * getView.
     */
    private List<HashMap<String, Object>> mData;
    /**
     * Only 8 and 15 are handled; any other value leaves the query empty.
     */
    private int mode;
    private MyAdapter adapter;

    private ListView listView;

    private TextView titleText;
    ListView lv;
    /**
     * ClientNM, Email and Card_FID are parallel: index i in each describes the same row, and that
     * index is also the list position.
     */
    private List<String> ClientNM = new ArrayList<String>();
    private List<String> Email = new ArrayList<String>();
    private List<String> Card_FID = new ArrayList<String>();
    /**
     * Set by itemClicked just before it calls onSelectLock or onSelectCard, which read them.
     */
    private String nowEmail = "";
    private String nowCardFID = "";
    private String nowClientName = "";

    View.OnClickListener itemClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The click lands on the row's listItemBG, so its parent, the row view, is what
            // ListView can map back to a position.
            View parentv = (View) v.getParent();
            int position = listView.getPositionForView(parentv);

            if (mode == 8) {
                nowEmail = Email.get(position);
                // The listeners ignore their View argument, so null is passed.
                onSelectLock.onClick(null);
            } else if (mode == 15) {
                nowCardFID = Card_FID.get(position);
                nowClientName = ClientNM.get(position);
                onSelectCard.onClick(null);
            }

        }
    };

    View.OnClickListener onSelectLock = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Check_Wifi.isWifiConnected(fa)) {
                // On true the title switches to the access text; on false a dialog with the
                // field-wrong title and message is shown instead.
                if (ChooseClient_Activity.GoLockList(nowEmail)) {
                    titleText.setText(R.string.UI_OTA_access_1);
                } else {
                    a_CustomDialog customDialog = new a_CustomDialog(fa);
                    customDialog.show();
                    customDialog.setProgressBar(false);
                    customDialog.setTitleText(R.string.Msg_FieldWrong_title);
                    customDialog.setMessageText(R.string.Msg_FieldWrong_cont);
                }
            } else {
                // Without Wi-Fi it builds a MyHandler, stores its instance in QuaretorMain_1.mMsg,
                // and shows the connection-failed message with a cancel button.
                new MyHandler(fa, null, "", "");
                QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(fa.getString(R.string.connection_failed),
                        fa.getString(R.string.check_network_availability),
                        fa.getString(R.string.cancel), true, fa);
            }
        }

    };

    View.OnClickListener onSelectCard = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sends mode 15 with the selected card's FID and name as fragment arguments, then
            // pushes the new fragment under the tag "QuaretorActivityFragment".
            Bundle bundle = new Bundle();
            // start bipassactivity
            bundle.putInt("input_mode", 15);
            bundle.putString("FID_Str", nowCardFID);
            bundle.putString("ClientNM", nowClientName);
            Fragment fa1 = new QuaretorActivity();
            Fragment_Initial.Initial_FragParam(fa, fa1, bundle, true, "QuaretorActivityFragment");

        }

    };

    View.OnClickListener onBackPress = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Pops the top entry of the activity's fragment back stack.
            fa.getSupportFragmentManager().popBackStack();
        }

    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // fa must be set before Setting, which uses it for the fragment manager and the intent
        // check.
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.gateway_list, container, false);

        Setting();
        InitialSet();
        ReRun();
        return ll;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds one map per index, keyed "ClientNM", "Email" and "Card_FID". The loop length comes
     * from ClientNM, so the other two lists must be at least as long, which Setting ensures by
     * adding to all three together.
     */
    private List<HashMap<String, Object>> getData(List<String> ClientNM, List<String> Email,
                                                  List<String> Card_FID) {
        List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < ClientNM.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ClientNM", ClientNM.get(i));
            map.put("Email", Email.get(i));
            map.put("Card_FID", Card_FID.get(i));
            listItems.add(map);
        }

        return listItems;
    }

    public void showInfo(int num) {
        getData(null, null, null);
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

    /**
     * mData is assigned before setAdapter so the adapter's first getCount sees the rows; selection
     * is driven by itemClicked on each row, not by the list's choice mode.
     */
    private void ReRun() {
        // 得到要顯示的資料
        mData = getData(ClientNM, Email, Card_FID);

        // 繫結介面卡
        adapter = new MyAdapter(fa);
        listView = (ListView) ll.findViewById(R.id.dataList_gateway);

        // 繫結資料
        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    private void Setting() {

        titleText = (TextView) ll.findViewById(R.id.titleText);

        // On returning from lock selection the status is still "Client_SelectLock", so this screen
        // pops itself off the back stack; otherwise it records itself as "EmailList". The query
        // below still runs either way.
        if (QuaretorMain_1.StatusPage.equals("Client_SelectLock")) {
            fa.getSupportFragmentManager().popBackStack();
        } else {
            QuaretorMain_1.StatusPage = "EmailList";
        }

        // The lists are fields that persist while the fragment instance lives, so each new view
        // clears them first to avoid duplicate rows.
        ClientNM.clear();
        Email.clear();
        Card_FID.clear();

        // Rows whose FID equals this account's own FID are skipped below.
        String my_fid = Infos.singleton().getFid();

        // mode is read from the fragment arguments only when the activity has an intent; otherwise
        // it keeps its earlier value, which starts at 0.
        if (fa.getIntent() != null) {
            mode = getArguments().getInt("input_mode");
        }

        String sql = "";

        // Columns by index: 0 the e-mail, 1 UserName, 2 FID_Str, 3 NickNM. Grouping by e-mail
        // gives one row per address, in e-mail order.
        if (mode == 8) {
            sql = " SELECT tbDeleteList.DelEmail as eMail, tbDeleteList.UserName, tbDeleteList.FID_Str, tbDeleteList.NickNM FROM tbDeleteList " +
                    " where eMail is not null and eMail<>'' " +
                    " group by eMail order by eMail ";
        } else if (mode == 15) {
            // Columns by index: 0 UserName, 1 NickNM, 2 FID_Str. Grouping by FID_Str gives one row
            // per card, ordered by UserName.
            sql = " SELECT UserName, NickNM, FID_Str FROM tbDeleteList " +
                    "where ClientType=2 " +
                    " group by FID_Str order by (UserName)  ";
        }

        Cursor cursor = Infos.singleton().W_db_Open("Run", sql, null, MyApp.mContext, true, null, "");

        cursor.moveToFirst();
        String SL_NM = "";
        String SL_Email = "";
        String SL_FID = "";
        int num = 0;

        // The cursor is advanced once per pass with moveToNext, so getCount passes visit each row
        // once.
        for (int i = 0; i < cursor.getCount(); i++) {
            String FID = cursor.getString(2);
            // skip rows without an FID and the own account
            if (FID != null && !FID.equals(my_fid)) {
                // In mode 8 a non-empty NickNM replaces UserName as the shown name, and the FID is
                // left empty. For example, UserName "u1" with NickNM "n1" shows "n1" above the
                // row's e-mail.
                if (mode == 8) {
                    SL_FID = "";

                    if (cursor.getString(0) != null && !cursor.getString(0).equals("")) {
                        SL_Email = cursor.getString(0);
                    } else {
                        SL_Email = "";
                    }

                    if (cursor.getString(1) != null && !cursor.getString(1).equals("")) {
                        SL_NM = cursor.getString(1);
                    } else {
                        SL_NM = "";
                    }

                    if (cursor.getString(3) != null && !cursor.getString(3).equals("")) {
                        SL_NM = cursor.getString(3);
                    }
                } else if (mode == 15) {
                    // In mode 15 the "Email" list actually holds UserName, and the name falls back
                    // to it when NickNM is empty. For example, NickNM null, UserName "u1" and FID
                    // "F1" give ClientNM "u1", Email "u1" and Card_FID "F1".
                    if (cursor.getString(1) != null && !cursor.getString(1).equals("")) {
                        SL_NM = cursor.getString(1);
                    } else {
                        SL_NM = "";
                    }
                    if (cursor.getString(0) != null && !cursor.getString(0).equals("")) {
                        SL_Email = cursor.getString(0);
                    } else {
                        SL_Email = "";
                    }
                    if (SL_NM.equals("")) {
                        SL_NM = SL_Email;
                    }
                    SL_FID = cursor.getString(2);
                }

                // num always equals the current list size, so add(num, …) appends.
                ClientNM.add(num, SL_NM);
                Email.add(num, SL_Email);
                Card_FID.add(num, SL_FID);
                num++;
            }

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Hides the shared header from QuaretorMain_1 and turns this layout's left menu button into a
     * back button, with the right button hidden.
     */
    private void InitialSet() {
        //toptitle
        QuaretorMain_1.ll_head.setVisibility(LinearLayout.GONE);

        ImageButton rightBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        rightBtn.setVisibility(View.INVISIBLE);
        ImageButton leftBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        leftBtn.setImageResource(R.drawable.a_back_n);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(onBackPress);
        titleText.setText(R.string.from_known_clients);
    }

    public void setOnItemClickListener(SectionedListAdapter.onItemClickListener onwItemClick) {

    }

    /**
     * Binds mData to rows; getItem and getItemId return placeholders because clicks find their
     * data through the position index instead.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int selectedItem;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        public void setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
        }

        /**
         * Reuses a recycled row through its ViewHolder tag. The click listener, background,
         * padding and margins are reset on every bind, so a recycled row never keeps stale
         * settings.
         */
        @Override
        public View getView(int position, View convertView,
                            ViewGroup paramViewGroup) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.a_client_list_item, paramViewGroup, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.listItemBG.setOnClickListener(itemClicked);
            holder.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
            holder.listItemBG.setPadding(0, 0, 0, 0);
            // The cast requires listItemBG's parent in a_client_list_item to be a RelativeLayout,
            // or this throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listItemBG
                    .getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.listItemBG.setLayoutParams(params);
            holder.tv_ClientNM.setText(mData.get(position).get("ClientNM")
                    .toString());
            holder.tv_Email.setText(mData.get(position).get("Email").toString());

            return convertView;
        }

    }

    /**
     * Caches a row's background view and its two text views so getView does not repeat
     * findViewById; it is stored as the row's tag.
     */
    private class ViewHolder { // 自定義的一個類，不同於MyAdapter

        View listItemBG;
        TextView tv_ClientNM;
        TextView tv_Email;

        public ViewHolder(View base) {
            listItemBG = base.findViewById(R.id.listItemBG);

            tv_ClientNM = (TextView) base.findViewById(R.id.tv_ClientNM);
            tv_Email = (TextView) base.findViewById(R.id.tv_Client_Email);
        }

    }
}
