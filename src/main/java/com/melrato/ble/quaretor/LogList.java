/*
 * Shows a lock's event log as a paged, dated list inside a fragment, and lets the user share it as
 * a CSV file. onCreateView reads the lock id and mode from the arguments and works out a time-zone
 * offset and DST edges. ReRun then builds the layout, and SortHandle loads the first page through
 * EventPrint. EventPrint reads rows of the lock's log table and appends to four parallel lists
 * (time, name, event, serial), inserting date header rows and gap markers; the adapter is fed
 * LogData built from those lists. The scroll listener calls ShowLog to append further pages, and
 * the static HandleDeleteList rewrites a user's delete-list entries for a lock.
 */
package com.melrato.ble.quaretor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quaretor.param.GetParam;
import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import nfc.api.API_AllActivity;
import nfc.api.Log_Service;
import nfc.api.NewShowUI;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

/**
 * The instance keeps the paging state (StartLogNO, TotalLogQty, VisibleQty) and the row lists
 * between calls, so ShowLog can keep appending. get_DID_Str is static, so every instance shares
 * the lock id last set by onCreateView.
 */
public class LogList extends Fragment {

    /**
     * Date text of the last header row added; SortHandle clears it so a fresh load starts with a
     * header.
     */
    private String KeepDate = "";
    /**
     * Raw time of the previous row seen by EventPrint, used to star times that run against the
     * sort order. ShowLog does not reset it, so the first row of a new page is compared with the
     * last row of the previous page.
     */
    private long KeepTime = 0;
    /**
     * The four lists stay parallel: every displayed row, including date headers and gap
     * duplicates, adds one entry to each, because ShowLog and SortHandle index them together up to
     * LogEvent's size.
     */
    private ArrayList<String>LogTime= new ArrayList<String>();
    private ArrayList<String>LogEvent= new ArrayList<String>();
    private ArrayList<String>LogNM= new ArrayList<String>();
    private ArrayList<String>LogSN= new ArrayList<String>();
    /**
     * 1 loads newest first (LogSN DESC) and 0 oldest first; ReRun starts at 1.
     */
    public int ASC = 0;
    /**
     * Row count of the log table, set in onResume; scrolling stops asking for pages once
     * StartLogNO reaches it.
     */
    private int TotalLogQty = 0;
    /**
     * Rows visible in the list at the last scroll event; EventPrint uses it when pulling an offset
     * back.
     */
    private int VisibleQty = 0;
    private boolean loading = true;
    /**
     * LIMIT offset of the next page to query.
     */
    private int StartLogNO = 0;
    private ListView lv;
    /**
     * Row count requested by each LIMIT query.
     */
    private int ShowLogQty = 2000;
    /**
     * True between onResume and onStop.
     */
    public static boolean onLogPage;

    /**
     * Filled by getNickNM: FID_List entry i is the user id whose display name is Name_List entry
     * i.
     */
    private ArrayList<String> FID_List = new ArrayList<String>();
    private ArrayList<String> Name_List = new ArrayList<String>();

    /**
     * Milliseconds subtracted from every stored log time; 0 when the lock's zone setting returns
     * 1.
     */
    private long TimeZomeOffset = 0L;
    /**
     * Kept so ReRun can inflate the layout again.
     */
    private LayoutInflater inflater_temp;
    private ViewGroup container_temp;

    private FragmentActivity fa;
    private LinearLayout ll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fa = super.getActivity();
        ll = (LinearLayout)inflater.inflate(R.layout.log_list, container, false);
        inflater_temp = inflater;
        container_temp = container;

        getNickNM();
        if(fa.getIntent() != null){
            Bundle bundle = getArguments();
            get_DID_Str = bundle.getString("DID");
            mode = bundle.getInt("input_mode", 0);
            int TimeZone_switch = new time_zone_handle().Show_TimeZone_Minute(get_DID_Str);
            int MyTimeZone = new time_zone_handle().getTimeZone_Offset();
            // Otherwise the minute difference becomes milliseconds: MyTimeZone 480 and
            // TimeZone_switch 540 give (480-540)*60*1000 = -3,600,000, so one hour is added to
            // each log time.
            if(TimeZone_switch == 1)
                TimeZomeOffset = 0L;
            else
                TimeZomeOffset = (MyTimeZone-TimeZone_switch)*60*1000;
        }

        // The DST edges must be read before ReRun, because ReRun's first load calls
        // NotRecommand_DST_Effect for every row.
        NotRecommand_DST();

        // Returning null gives no view for a denounced lock id, and the load below never runs.
        if(QuaretorMain_1.DID_Denounce(get_DID_Str)) return null;
        // ReRun inflates a fresh layout and replaces ll, so InitialSet must run after it to wire
        // the buttons on the layout actually returned.
        ReRun(true);
        InitialSet();
        return ll;
    }

    /**
     * Appends the next page in the current order without clearing the lists, then rebuilds
     * mLogList from all entries so the adapter shows everything loaded so far. The order strings
     * match the ones SortHandle uses for the same ASC value.
     */
    private void ShowLog(ListView lv) {
        if(ASC == 1)
            EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ", "LogSN DESC, EventTime DESC");
        else
            EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ", "LogSN ASC, EventTime ASC");

        mLogList = new ArrayList<LogData>();

        int logSize = LogEvent.size();
        for(int i =0; i < logSize; i++){
            mLogList.add(new LogData(LogTime.get(i), LogNM.get(i), LogEvent.get(i)));
        }

        mAdapter.notifyDataSetChanged();
        lv.setAdapter(mAdapter);
    }

    /**
     * Static flag; the share handler is the only code here that clears it.
     */
    public static boolean LogShow = false;
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Counts all rows of the lock's log table for the paging limit. This runs after
        // onCreateView, so the first page load sees whatever TotalLogQty held before, which is 0
        // for a new fragment.
        if(QuaretorMain_1.DID_Denounce(get_DID_Str)) return;
        String SQL_Code = "select * FROM tbLog_" + get_DID_Str;
        Cursor myMatrix_Logs = Infos.singleton().W_db_Open("Run", SQL_Code, null, fa, true, null, "");
        TotalLogQty = myMatrix_Logs.getCount();
        myMatrix_Logs.close();

        // The formatter is shared through MyApp and EventPrint formats with it, so it is set back
        // to the device zone on each resume.
        MyApp.mSDF.setTimeZone( TimeZone.getDefault() );

        if(MyApp.State_ReStart == null) MyApp.State_ReStart = "";
        onLogPage = true;
        MyApp.ListPage = "LogList";
        new API_AllActivity(fa);
    }

    /**
     * Ends the hosting activity, whereas the on-screen back button pops the fragment back stack
     * instead.
     */
    public void onBackPressed() {
        fa.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        onLogPage = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the page marker only if no other page has claimed it since.
        if(MyApp.ListPage.equals("LogList") || MyApp.ListPage.equals(""))
            MyApp.ListPage = "HomeLock";
    }

    /**
     * Taken from the "input_mode" argument; EventPrint builds a query only when it is 0, and the
     * title and the name alignment also depend on it.
     */
    private int mode;

    /**
     * Static, so the lock id is shared by all instances and by the static IsDID_Available.
     */
    private static String get_DID_Str = "";
    /**
     * Runs one page query and turns its rows into list entries. SQL_Code and Select_Order are
     * joined and a LIMIT of StartLogNO, qty is appended, e.g. "order by LogSN DESC, EventTime DESC
     * limit 2000, 2000". Columns used: 1 time, 2 user text, 3 event code, 6 user id, 7 serial.
     * Entries are appended, so callers clear the lists first when they want a fresh list.
     */
    public void EventPrint(String SQL_Code, String Select_Order) {
        try{
            // The lock index, code-lock flag and user code only feed NewShowUI.PrintEvent, which
            // turns an event code into its displayed text.
            int lockNumber = new ParamConvert(MyApp.mContext).getIndexByDID(get_DID_Str);
            boolean isCodeLock = new ParamConvert(MyApp.mContext).IsCodeLock(get_DID_Str);
            String UserCode = MyApp.getParam.netcode_schedule.get(lockNumber);
            Cursor myMatrix_Logs = null;
            ContentValues ExData = new ContentValues();
            StringBuilder printBuffer = new StringBuilder("");

            int qty = 0;
            if(mode == 0){
                qty = ShowLogQty;
                // Pulls an offset past the end back: with TotalLogQty 100, StartLogNO 2000 and
                // VisibleQty 10 the query becomes "limit 90, 100".
                if(TotalLogQty < StartLogNO){
                    StartLogNO = TotalLogQty - VisibleQty;
                    qty = TotalLogQty;
                }
                SQL_Code = SQL_Code + Select_Order + "  limit " + StartLogNO + ", "+ qty;
                myMatrix_Logs = Infos.singleton().W_db_Open("Run", SQL_Code, null, fa, true, null, "");

                myMatrix_Logs.moveToFirst();
            }

            // An empty page closes the hosting activity rather than showing an empty list.
            if(myMatrix_Logs.getCount() == 0) {
                myMatrix_Logs.close();
                fa.finish();
            } else {
                try {
                    myMatrix_Logs.moveToFirst();
                    // The first row's serial (column 7) must be at least -2; otherwise no rows
                    // become entries.
                    if(myMatrix_Logs.getCount() > 0 && myMatrix_Logs.getInt(7) >= -2) {
                        myMatrix_Logs.moveToFirst();

                        // PRV_Skip marks that the previous row produced no entry, so no gap is
                        // reported across it. Hide_Other marks that the row was dropped for having
                        // no event text, so the next shown time is never starred.
                        boolean PRV_Skip = false;
                        int PRV_SN = 0;
                        boolean Hide_Other = false;
                        for (int i = 0; i < myMatrix_Logs.getCount(); i++) {
                            for (int j = 1; j < myMatrix_Logs.getColumnCount(); j++) {
                                // Rows whose event text is empty are dropped entirely: the test
                                // depends only on the row, so continue fires for every column and
                                // no list gets an entry. PrintEvent is called again for each
                                // column.
                                if(NewShowUI.PrintEvent(myMatrix_Logs.getInt(3), isCodeLock, UserCode, fa).equals("")){
                                    PRV_Skip = true;
                                    Hide_Other = true;
                                    continue;
                                }else if((myMatrix_Logs.getInt(3)==129 || myMatrix_Logs.getInt(3)==7 ||myMatrix_Logs.getInt(3)==16) ||
                                        (myMatrix_Logs.getInt(3)==58 || myMatrix_Logs.getInt(3)==59  || myMatrix_Logs.getInt(3)==-1  || myMatrix_Logs.getInt(3)==132)) {
                                    PRV_Skip = true;
                                    continue;
                                }

                                if(j == 4 || j == 5 || j == 6){
                                    if(j == 7)
                                        LogEvent.set(i, LogEvent.get(i) + "," + Integer.toString(myMatrix_Logs.getInt(j)));
                                }else{
                                    // Null values become "******"; only the default branch
                                    // (columns 8 and up) reads ExData.
                                    if(!myMatrix_Logs.isNull(j)){
                                        ExData.put("", myMatrix_Logs.getString(j));
                                    }else{
                                        ExData.put("", "******");
                                    }
                                    switch (j) {
                                        case 1:  //date column
                                            // Any non-zero time is shown; a time of 0 gets
                                            // asterisks below.
                                            if (myMatrix_Logs.getLong(1) > 0 || myMatrix_Logs.getLong(1) < 0) {
                                                // Order matters: the zone offset is taken off before
                                                // the DST correction, which compares the shifted
                                                // time with the lock's DST edges.
                                                long LogTime_temp = myMatrix_Logs.getLong(1) - TimeZomeOffset;
                                                long DST_EX = NotRecommand_DST_Effect(LogTime_temp);
                                                LogTime_temp += DST_EX;
                                                // The substrings take characters 0-9 as the date and
                                                // 11-18 as the clock, so the formatter must put the
                                                // date first and the time at those positions.
                                                String LogDate = MyApp.mSDF.format(new Date(LogTime_temp)).substring(0,10);
                                                String LogClock = MyApp.mSDF.format(new Date(LogTime_temp)).substring(11,19);
                                                // A new date inserts a header entry with empty time
                                                // and name; the adapter renders any row with an
                                                // empty time as a centered blue header.
                                                if(!KeepDate.equals(LogDate)){
                                                    LogTime.add("");
                                                    LogNM.add("");
                                                    LogEvent.add(LogDate);
                                                    KeepDate = LogDate;
                                                    LogSN.add(" ");
                                                }
                                                // With ASC 1 the test reduces to KeepTime < current
                                                // time, and with ASC 0 to KeepTime > current time,
                                                // i.e. a time running against the sort order. Such a
                                                // time gets "***" unless it is the page's first row
                                                // or its serial is 0 or below; newest first,
                                                // 10:05:00 after 10:00:00 shows as "10:05:00***".
                                                if (!Hide_Other && (KeepTime > myMatrix_Logs.getLong(1) || ASC != 0) && (KeepTime < myMatrix_Logs.getLong(1) || ASC != 1)){
                                                    if(i == 0 || myMatrix_Logs.getInt(7) <= 0){
                                                        printBuffer.append(LogClock + "   ");
                                                        LogTime.add(LogClock);
                                                    }else{
                                                        printBuffer.append(LogClock + "***");
                                                        LogTime.add(LogClock + "***");
                                                    }
                                                }else{
                                                    // The time after a row dropped for empty event text
                                                    // is always plain, and Hide_Other is cleared here.
                                                    printBuffer.append(LogClock + "   ");
                                                    LogTime.add(LogClock);
                                                    Hide_Other = false;
                                                }
                                                // Stores the raw, unshifted time for the next
                                                // comparison.
                                                KeepTime = myMatrix_Logs.getLong(1);
                                            } else if (myMatrix_Logs.getLong(1) == 0) {
                                                printBuffer.append("**********");
                                                LogTime.add("***");
                                            } else {
                                                printBuffer.append("***");
                                                LogTime.add("***");
                                            }
                                        break;

                                        case 2: //user name column
                                            // Looks up the user id from column 6 in the names
                                            // built by getNickNM; indexOf returns the first match,
                                            // and -1 leaves the nickname empty.
                                            int FID_pos = FID_List.indexOf(myMatrix_Logs.getString(6));
                                            String NickStr = "";
                                            if(FID_pos > -1)
                                                NickStr = Name_List.get(FID_pos);

                                            String Name_Show = "";
                                            // Event 11 shows the app account's name, 60 and 61
                                            // show column 2 as stored, and all other events let
                                            // NoNameLog choose from the event code and nickname.
                                            if(myMatrix_Logs.getInt(3)==11){
                                                String userNM = Infos.singleton().getUserName();
                                                Name_Show = userNM;
                                            }else if(myMatrix_Logs.getInt(3) == 60 || myMatrix_Logs.getInt(3) == 61){
                                                Name_Show = myMatrix_Logs.getString(2);
                                            }else {
                                                Name_Show = NewShowUI.NoNameLog((byte) myMatrix_Logs.getInt(3), NickStr);
                                            }
                                            LogNM.add(Name_Show);
                                            break;

                                        case 3: //event column
                                            // Each kept row adds its serial here, at the same
                                            // position as its event text.
                                            printBuffer.append(NewShowUI.PrintEvent(myMatrix_Logs.getInt(3), isCodeLock, UserCode, fa));
                                            LogEvent.add(NewShowUI.PrintEvent(myMatrix_Logs.getInt(3), isCodeLock, UserCode, fa));
                                            LogSN.add(Integer.toString(myMatrix_Logs.getInt(7)));
                                            // In test mode the serial is appended to the event
                                            // text, e.g. "...,57".
                                            if(MyApp.TestMode)
                                                LogEvent.set(LogEvent.size()-1, LogEvent.get(LogEvent.size()-1) + "," + LogSN.get(LogEvent.size()-1) );
                                            break;

                                        case 7: //SN
                                            // Gap check on serials above 1, oldest first: after a
                                            // kept row with serial 5, a row with 8 moves PRV_SN to
                                            // 6, which still differs. A ":" line is written and
                                            // the entry just added is repeated in all four lists
                                            // as a gap marker; 5 then 6 adds nothing.
                                            if(mode == 0 && myMatrix_Logs.getInt(j) > 1){
                                                if(ASC == 0) {
                                                    if (!PRV_Skip && PRV_SN > 0 && PRV_SN != myMatrix_Logs.getInt(j)) {
                                                        PRV_SN++;
                                                        if (PRV_SN != myMatrix_Logs.getInt(j)){
                                                            PRV_SN = myMatrix_Logs.getInt(j);
                                                            printBuffer.append("\n" + ":" + "\n");
                                                            LogTime.add(LogTime.get(LogTime.size() - 1));
                                                            LogNM.add(LogNM.get(LogNM.size() - 1));
                                                            LogEvent.add(LogEvent.get(LogEvent.size() - 1));
                                                            String log_putData = LogSN.get(LogSN.size()-1);
                                                            LogSN.add(log_putData);
                                                        }
                                                    }
                                                }else if(i > 0 && !PRV_Skip && PRV_SN != myMatrix_Logs.getInt(j)){
                                                    PRV_SN--;
                                                    if (PRV_SN != myMatrix_Logs.getInt(j)){
                                                        printBuffer.append("\n" + ":" + "\n");
                                                        LogTime.add(LogTime.get(LogTime.size() - 1));
                                                        LogNM.add(LogNM.get(LogNM.size() - 1));
                                                        LogEvent.add(LogEvent.get(LogEvent.size() - 1));
                                                        String log_putData = LogSN.get(LogSN.size()-1);
                                                        LogSN.add(log_putData);
                                                    }
                                                }
                                            }
                                            // Rows dropped by continue never reach this, so PRV_SN
                                            // keeps the last kept serial and PRV_Skip stays set
                                            // until the next kept row.
                                            PRV_Skip = false;
                                            PRV_SN = myMatrix_Logs.getInt(j);
                                            break;
                                        default:
                                            printBuffer.append(String_Byte.GetByte(ExData.getAsString(""), 20)  + "   ");
                                            break;
                                    }
                                }
                            }
                            printBuffer.append("\n");
                            myMatrix_Logs.moveToNext();
                        }
                    }

                    if (myMatrix_Logs != null) myMatrix_Logs.close();
                }catch (Exception e){
                    new LogException(e);

                    printBuffer.append("\n");

                }

            }
        }catch (Exception e1){
            new LogException(e1);
        }
    }

    /**
     * Flips the sort: the order passed is the opposite of the current ASC, and SortHandle with
     * true then flips ASC to match, so ASC 0 queries newest first and becomes 1.
     */
    public void OnTimeClick(View v) {
        if(ASC == 0)
            SortHandle("LogSN DESC, EventTime DESC", true);
        else
            SortHandle("LogSN ASC, EventTime ASC", true);
    }

    /**
     * Reloads from the first row in the given order. Clearing the lists, StartLogNO, KeepDate and
     * KeepTime gives a fresh list with a leading date header; ASC is flipped before EventPrint
     * because its starring test reads it. Needs mAdapter and lv, so it can run only after ReRun
     * has set them.
     */
    public void SortHandle(String Order, boolean Changable){
        LogTime.clear();
        LogNM.clear();
        LogEvent.clear();
        LogSN.clear();

        StartLogNO =0;
        KeepDate = "";
        KeepTime = 0;
        if(Changable){
            if(ASC == 0)
                ASC = 1;
            else
                ASC = 0;
        }

        EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ", Order);

        mLogList = new ArrayList<LogData>();

        int logSize = LogEvent.size();
        for(int i =0; i < logSize; i++){
            mLogList.add(new LogData(LogTime.get(i), LogNM.get(i), LogEvent.get(i)));
        }

        mAdapter.notifyDataSetChanged();
        lv.setAdapter(mAdapter);
        // The first page covered rows 0 to ShowLogQty-1, so the next scrolled page starts at row
        // 2000.
        StartLogNO = ShowLogQty;
    }

    /**
     * Builds the view and loads the first page newest first. The adapter and list view must exist
     * before SortHandle, which calls notifyDataSetChanged and setAdapter on them; the scroll
     * listener is attached after the first page is in place.
     */
    private void ReRun(boolean isFirst){
        ll = (LinearLayout)inflater_temp.inflate(R.layout.log_list, container_temp, false);

        TextView logPath = (TextView)ll.findViewById(R.id.log_path);
        logPath.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/KeyButler/Logs");

        if(mode == 0){
            String NameLock = Infos.singleton().getLockNameByDID(get_DID_Str);
            TextView lockNM = (TextView)ll.findViewById(R.id.titleText);
            lockNM.setText(NameLock);
        }

        mInflater = fa.getLayoutInflater();
        mAdapter = new LogListAdapter();

        lv = (ListView) ll.findViewById(R.id.dataList);
        // ASC is set to 1 and SortHandle is told not to flip it, so the first load matches the
        // DESC order passed.
        ASC = 1;
        SortHandle("LogSN DESC, EventTime DESC", false);
        RunScroll();
    }

    /**
     * Loads another page whenever the last row is on screen and unread rows remain. With
     * TotalLogQty 4500 the first load covers rows 0-1999 and sets StartLogNO to 2000; scrolling to
     * the end then loads 2000-3999 and 4000-4499, leaving StartLogNO at 6000, so 6000 < 4500 fails
     * and loading stops.
     */
    private void RunScroll(){
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                VisibleQty = visibleItemCount;
                // loading is set to false before the test on every call, so the test below always
                // sees !loading as true.
                if (loading) {
                    loading = false;
                }
                if ( (!loading && totalItemCount <= (firstVisibleItem + visibleItemCount))&& (StartLogNO < TotalLogQty) ) {
	                ShowLog(lv);
                    try {
                        // ShowLog sets the adapter again, so this jumps back to the row that was
                        // last before the new page was appended.
                        view.setSelection(totalItemCount - 1);
                    } catch (Exception e) {
                        new LogException(e);
                    }
                    StartLogNO = StartLogNO + ShowLogQty;
                    loading = true;
	                // The count is log rows minus list rows, and list rows include date headers
	                // and gap markers.
	                Toast.makeText(view.getContext(), "more data "+Integer.toString(TotalLogQty - totalItemCount),
			                Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    // Pauses the calling thread for 10 ms on each scroll-state change.
                    Thread.sleep(10);
                } catch (Exception e) {
                    new LogException(e);
                }
            }
        });
    }


    /**
     * Builds the user id to display name lookup from tbDeleteList: the nickname when it is set and
     * non-empty, else the user name. Because "distinct" covers all three columns, one id can
     * appear more than once, and EventPrint then uses the first.
     */
    private void getNickNM(){
        FID_List.clear();
        Name_List.clear();
        String sql = "select distinct FID_Str, UserName, NickNM FROM tbDeleteList";
        Cursor result_c = Infos.singleton().W_db_Open("Run", sql, null, fa ,true, null, "");
        result_c.moveToFirst();

        for(int i =0; i < result_c.getCount(); i++){
            FID_List.add(result_c.getString(0));
            if(result_c.getString(2) == null || result_c.getString(2).equals(""))
                Name_List.add(result_c.getString(1));
            else
                Name_List.add(result_c.getString(2));
            result_c.moveToNext();
        }

        result_c.close();
    }

    /**
     * Replaces a user's delete-list entries for a lock while keeping their nickname and client
     * type. Those values are read first because the delete statements below remove the rows that
     * hold them; rows with an empty lock id for the same user are removed too, and
     * appendDeleteList then adds the new entry.
     */
    public static void HandleDeleteList(String Key_NM,String Key_DID, String Key_FID, String Key_DName, int ReuseSN, String DelEmail, int RTime){
        Cursor result_c = Infos.singleton().W_db_Open("Run", "SELECT NickNM, ClientType FROM tbDeleteList where FID_Str=? ",
                new String[]{Key_FID}, MyApp.mContext, true, null, "");
        String KeepNickNM = "";
        String KeepClient = "";
        if(result_c.getCount() > 0) {
            result_c.moveToFirst();
            KeepNickNM = result_c.getString(0) != null ? result_c.getString(0) : "";
            KeepClient = result_c.getString(1) != null ? result_c.getString(1) : "";
        }
        result_c.close();

        Infos.singleton().W_db_Open("Delete", "Delete from tbDeleteList where DID_Str= ? and FID_Str= ?",
                new String[] {Key_DID, Key_FID}, MyApp.mContext, false, null, "");
        Infos.singleton().W_db_Open("Delete", "Delete from tbDeleteList where DID_Str= ? and FID_Str= ?",
                new String[] {"", Key_FID}, MyApp.mContext, false, null, "");

        Infos.singleton().appendDeleteList(Key_NM,Key_DID, Key_DName, Key_FID, "", "", "tbDeleteList");
        ContentValues One;

        One = new ContentValues();
        // ClientType is always put, so this first update always runs, on rows matching both the
        // lock and user ids. The email is added only when non-empty, and the time only when
        // positive.
        One.put("ClientType", KeepClient);
        if(!DelEmail.equals("")) One.put("DelEmail", DelEmail);
        if(RTime > 0) One.put("RecordTime", RTime);
        if(One.size()>0) Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?",
                new String[] {Key_DID, Key_FID}, MyApp.mContext, false, One, "tbDeleteList");

        // The second update targets every row of the user id, whatever the lock, with the kept
        // nickname and a non-empty new name.
        One = new ContentValues();
        if(!KeepNickNM.equals("")) One.put("NickNM", KeepNickNM);
        if(!Key_NM.equals("")) One.put("UserName", Key_NM);
        if(One.size()>0) Infos.singleton().W_db_Open("Update", "FID_Str= ?",
                new String[] {Key_FID}, MyApp.mContext, false, One, "tbDeleteList");

        One = new ContentValues();
        // A positive ReuseSN is written to the lock's row in tbDeviceList; zero or below leaves
        // that row alone.
        if(ReuseSN >0) One.put("CommSeq_SN", ReuseSN);
        if(One.size()>0) Infos.singleton().W_db_Open("Update", "DID_Str= ?",
                new String[] {Key_DID}, MyApp.mContext, false, One, "tbDeviceList");


    }

    private LayoutInflater mInflater;
    private ArrayList<LogData> mLogList;
    private LogListAdapter mAdapter;

    /**
     * Finishes the hosting activity on click.
     */
    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fa.finish();
        }
    };
    /**
     * The lock's DST start and end and the matching standard ones, in milliseconds, set by
     * NotRecommand_DST; a 0 disables that edge in NotRecommand_DST_Effect.
     */
    private long StartDate;
    private long EndDate;
    private long StartDate_std;
    private long EndDate_std;
    private ImageButton rightMenuBtn;

    /**
     * Hides the shared header of QuaretorMain_1 and wires the share and back buttons on the
     * current ll; must run after ReRun, which replaces ll.
     */
    private void InitialSet(){
        QuaretorMain_1.ll_head.setVisibility(View.GONE);

        rightMenuBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        rightMenuBtn.setImageResource(R.drawable.icon_share);
        rightMenuBtn.setOnClickListener(onShareLog);

        final ImageButton leftMenuBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        leftMenuBtn.setImageResource(R.drawable.a_back_n);
        leftMenuBtn.setVisibility(View.VISIBLE);
        leftMenuBtn.setOnClickListener(onBackPress);

        TextView icon = (TextView)ll.findViewById(R.id.titleText);
        if(get_DID_Str != null && !get_DID_Str.equals(""))
            icon.setText(Infos.singleton().getLockNameByDID(get_DID_Str));
    }
    /**
     * Pops this fragment rather than finishing the activity, and marks the home page as current.
     */
    View.OnClickListener onBackPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
            MyApp.ListPage = "HomeLock";
        }
    };

    /**
     * Writes the lock's log to a CSV file and offers it through a share chooser.
     */
    View.OnClickListener onShareLog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            String fileName = "";
            String bad_Char[] = new String[]{"|", "\\", "?", "*", "<", "\"", ":", ">", "/"};

            String NameLock = Infos.singleton().getLockNameByDID(get_DID_Str);
            String filePath;

            // The file name is the lock name with spaces removed and the nine characters in
            // bad_Char replaced by "_": "Front Door: A" becomes "FrontDoor_A.csv".
            String[] NM = NameLock.split(" ");
            fileName = "";
            String joinFHNM = "";
            for (int i = 0; i < NM.length; i++) {
                joinFHNM += NM[i];
            }

            fileName = joinFHNM;
            for (int kk = 0; kk < 9; kk++) {
                fileName = fileName.replace(bad_Char[kk], "_");
            }

            fileName = fileName + ".csv";

            Log_Service LService = new Log_Service();
            filePath = LService.WriteLogFile(fileName, get_DID_Str, fa);

            String email = Infos.singleton().getEmail();

            File LockLogFile = new File(filePath);
            Intent TempIntent = new Intent(Intent.ACTION_SEND);
            TempIntent.setType("plain/text");


            String ccName = NameLock;

            TempIntent.putExtra(Intent.EXTRA_SUBJECT, ccName + " log");
            // From API 23 the file is shared as a content URI from the app's FileProvider
            // authority; older versions use a plain file URI.
            if(Build.VERSION.SDK_INT >= 23){
                Uri contentUri = FileProvider.getUriForFile(fa, "com.melrato.ble.quaretor.provider", LockLogFile);
                TempIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            } else {
                Uri u = Uri.fromFile(LockLogFile);
                TempIntent.putExtra(Intent.EXTRA_STREAM, u);
            }
            fa.startActivity(Intent.createChooser(TempIntent, ""));

            LogShow = false;
        }
    };

    /**
     * Serves mLogList to the list view; SortHandle sets mLogList before calling setAdapter, so the
     * list exists when rows are first requested.
     */
    class LogListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mLogList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLogList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled view carries its holder as the tag, so each row's views are looked up
            // only once, when the row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.log_list_item, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LogData _LogData = (LogData) getItem(position);

            try {
                holder.logTimeText.setText(_LogData.logTime);
                holder.logUserNameText.setText(_LogData.logUserName);
                holder.logEventText.setText(_LogData.logEvent);
                // An empty time marks a date header: the body is hidden and the date centered in
                // blue. Both branches set visibility and colour because a recycled view may have
                // been the other kind.
                if(_LogData.logTime.equals("")){
                    holder.rl_LogBody.setVisibility(View.GONE);
                    holder.logEventText.setTextColor(Color.BLUE);
                    holder.logEventText.setGravity(Gravity.CENTER);
                    holder.rl_logDate_Event.setGravity(Gravity.CENTER);
                } else {
                    holder.rl_LogBody.setVisibility(View.VISIBLE);
                    holder.logEventText.setTextColor(Color.BLACK);
                    holder.rl_logDate_Event.setGravity(Gravity.LEFT);
                }
            } catch (Exception e) {
                new LogException(e);
            }

            return convertView;
        }

    }

    /**
     * One list row; for a date header the time and name are empty and the event holds the date.
     */
    class LogData {
        String logTime;
        String logUserName;
        String logEvent;


        public LogData(String argTime, String argUserName, String argEvent ) {
            logUserName = argUserName;
            logEvent = argEvent;
            logTime = argTime;

        }
    }

    /**
     * Caches one row's views and sets fixed alignment: time left, event right, and user name left
     * unless mode is 1.
     */
    private class ViewHolder {
        TextView logTimeText;
        TextView logUserNameText;
        TextView logEventText;

        View rl_LogBody;
        RelativeLayout rl_logDate_Event;

        public ViewHolder(View rootView) {
            try {
                logTimeText =  (TextView) rootView.findViewById(R.id.logTime);
                logTimeText.setGravity(Gravity.LEFT);
                logUserNameText =  (TextView) rootView.findViewById(R.id.logUserName);

                rl_LogBody =  rootView.findViewById(R.id.rl_LogBody);
                rl_logDate_Event =  (RelativeLayout)rootView.findViewById(R.id.rl_logDate_Event);
                if(mode != 1)
                    logUserNameText.setGravity(Gravity.LEFT);
                logEventText =  (TextView) rootView.findViewById(R.id.logEvent);
                logEventText.setGravity(Gravity.RIGHT);
                rootView.setBackgroundColor(Color.TRANSPARENT);
            }catch(Exception e){
                new LogException(e);
            }
        }
    }

    // Reads the lock's DST period and drops the edges that match the standard period of its time zone
    private void NotRecommand_DST(){
        // Reads setting "33" for this lock as a hex string; "00" or a run of twelve zeros returns
        // early with the edges left at 0, so no correction is applied.
        String DST_result = new GetParam().GetValue(get_DID_Str, "33");
        byte[] DST_byte = null;
        if(DST_result != null && !DST_result.equals("") ) {
            if (DST_result.equals("00") || (DST_result.length() >= 12 && DST_result.contains("000000000000")) )
                return;

            DST_byte = String_Byte.HextoByteArray(DST_result);
        }

        // Byte 0 is skipped; bytes 1-4 and 5-8 become the lock's start and end in seconds, then
        // milliseconds, with 1000L making the product a long.
        if(DST_byte != null && DST_byte.length >= 9){
            byte[] startSec = new byte[]{DST_byte[1], DST_byte[2], DST_byte[3], DST_byte[4] };
            byte[] endSec = new byte[]{DST_byte[5], DST_byte[6], DST_byte[7], DST_byte[8] };

            int S_Time = (int) String_Byte.BytesToInt(startSec);
            int E_Time = (int) String_Byte.BytesToInt(endSec);

            StartDate = S_Time*1000L;
            EndDate = E_Time*1000L;

            String timeZoneID = Infos.singleton().getTimeZoneID(get_DID_Str);
            time_zone_handle tzHandle = new time_zone_handle();
            // The zone's standard period supplies the start in bytes 0-3 and the end in bytes 4-7;
            // byte 9 times 3600 seconds is added to the end.
            byte[] standard_start_end = tzHandle.getDST_Period(timeZoneID);
            int std_S_Time = (int) String_Byte.BytesToInt(new byte[]{standard_start_end[0], standard_start_end[1], standard_start_end[2], standard_start_end[3]} );

            int std_E_Time = (int) String_Byte.BytesToInt(new byte[]{standard_start_end[4], standard_start_end[5], standard_start_end[6], standard_start_end[7] } );
            int DST_diff = standard_start_end[9] * 3600;
            std_E_Time +=DST_diff;

            StartDate_std = std_S_Time*1000L;
            EndDate_std = std_E_Time*1000L;

            int diff_S = S_Time - std_S_Time;

            // An edge within one day (86,400 s) of the standard one is cleared on both sides: a
            // start 3,600 s off the standard start sets StartDate and StartDate_std to 0, so only
            // edges a day or more apart keep a correction.
            if(Math.abs(diff_S) < 60*60*24){
                StartDate = 0;
                StartDate_std = 0;
            }
            int diff_E = E_Time - std_E_Time;
            if(Math.abs(diff_E) < 60*60*24){
                EndDate = 0;
                EndDate_std = 0;
            }

        }

    }

    /**
     * Returns the millisecond shift for one log time where the lock's DST edges differ from the
     * standard ones. With the standard start two days after the lock start, a time one day after
     * the lock start gets +3,600,000; with the standard start earlier, times between the two
     * starts get -3,600,000. The end edge mirrors this with its own signs.
     */
    private int NotRecommand_DST_Effect(long LogTime){
        // The else below pairs with the inner if, so a time after StartDate falls through to the
        // end checks unless it is before StartDate_std.
        if(StartDate >0)
            if(LogTime <= StartDate){
                if(LogTime <= StartDate_std)
                    return 0;
                else
                    return 0 -3600*1000;
            } else {
                if(LogTime < StartDate_std)
                    return 3600*1000;
            }
        if(EndDate >0)
            if(LogTime >= EndDate){
                if(LogTime >= EndDate_std)
                    return 0;
                else
                    return 0 - 3600*1000;
            }else {
                if(LogTime >= EndDate_std)
                    return 3600*1000;
            }

        return 0;
    }

    /**
     * Runs DID_Denounce on the shared static lock id and discards its result.
     */
    public static void IsDID_Available(){
	    QuaretorMain_1.DID_Denounce(get_DID_Str);
    }
}
