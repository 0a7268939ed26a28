/*
 * Shows the stored events as a list backed by a database cursor from VisibleEventKeeper, with a
 * message shown instead when the cursor has no rows. onCreateView inflates the swipe-refresh
 * layout, wires the caption buttons, builds the list, registers the fragment in
 * Controllers.eventList and posts a CoreDB.RefreshUI to the event handler. Tapping a row turns
 * that cursor row into an Event and opens a BriefingController fragment with the event passed as
 * JSON. Mark-all and delete-all each go through a confirmation dialog, update the keeper, cancel
 * notifications and rebuild the list. The static UpdateUI shows those buttons again through the
 * static rootView and activity set by the latest onCreateView.
 */
package com.melrato.keybutler.ota.controller;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.NotificationSender;

import nfc.api.general_fun.file_stream;
import nfc.api.ui.SwipeExtend;

public class EventListController extends Fragment implements View.OnClickListener {
    private final static String TAG = "EventListController";

    /**
     * Static so that the static UpdateUI can reach the views; both hold what the most recent
     * onCreateView set, so UpdateUI needs onCreateView to have run first.
     */
    private static SwipeRefreshLayout rootView;
    private static FragmentActivity activity;
    private VisibleEventKeeper mKeeper;
    private ListView mList;
    /**
     * Owned by this fragment: initList closes the previous cursor before querying a new one, and
     * onDestroy closes the last one.
     */
    private Cursor mCursor;
    private CursorAdapter mAdapter;
    private int mTopPosition; // Position of first visible list item
    /**
     * Top offset of the first visible row, negative when it is partly scrolled off; for example
     * -30 when its top sits 30 px above the list.
     */
    private int mTopY; // Position of first visible list item in pixels
    private TextView titleText, displayText, displayText_cont;
    //swipelayout
    private SwipeExtend getSwipLayoout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the static field so the dialogs, refreshForNewEvent and UpdateUI can use it
        // outside the lifecycle callbacks.
        activity = super.getActivity();
        MyLog.d(TAG, "onCreate");

        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // manager.
        rootView = (SwipeRefreshLayout) inflater.inflate(R.layout.ota_event_list, container, false);
        findViews();
        initCaptionBar();
        file_stream.writeText_continue("Info1", "Event.txt", " before initList() \n", true);
        initList();
        file_stream.writeText_continue("Info1", "Event.txt", " After initList() \n", true);

        // Lets other code reach this instance, for example to call refreshForNewEvent; onDestroy
        // clears it again.
        Controllers.eventList = this;

        InitialSet();
        file_stream.writeText_continue("Info1", "Event.txt", " After InitialSet() \n", true);
        // Posted rather than run here, so it runs from the handler's queue after this method has
        // returned.
        CoreDB.RefreshUI refreshUI = new CoreDB.RefreshUI("", true);
        MyApp.handler_event_UI.post(refreshUI);
        // Swipelayout
        getSwipLayoout = new SwipeExtend((SwipeRefreshLayout)rootView.findViewById(R.id.SwipeLayoutList),mList,activity,false);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on resume only while the page status is "Event_Brief"; StatusPage
        // must be non-null for this check.
        if (QuaretorMain_1.StatusPage.equals("Event_Brief")) {
            onRestart();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLog.d(TAG, "onStart");
    }

    /**
     * Not a Fragment lifecycle callback; onResume calls it to re-query and then return to the
     * scroll position that onStop saved.
     */
    public void onRestart() {
        MyLog.d(TAG, "onRestart");
        initList();
        restorePosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.d(TAG, "onStop");
        storePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "onDestroy");
        // Cleared before the cursor is closed, so nothing reaches this instance through
        // Controllers.eventList once its cursor is gone.
        Controllers.eventList = null;
        tryCloseCursor();
        rootView.findViewById(R.id.list_head).setVisibility(View.VISIBLE);
    }

    /**
     * Callers may be on any thread; initList touches views, so the work is moved onto the UI
     * thread.
     */
    public void refreshForNewEvent() {
        MyLog.d(TAG, "refresh");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initList();
            }
        });
    }

    private void findViews() {
        mList = (ListView) rootView.findViewById(R.id.dataList);
    }

    private void initCaptionBar() {

        // InitialSet later sets the same listener on this view again.
        rootView.findViewById(R.id.markAllText).setOnClickListener(onMarkAllClick);

        TextView markAllBtn = (TextView) rootView.findViewById(R.id.markAllText);
        markAllBtn.setTextColor(Color.parseColor("#0000FF"));
        TextView delAllBtn = (TextView) rootView.findViewById(R.id.DelAllBtn);
        delAllBtn.setTextColor(Color.parseColor("#0000FF"));
    }

    /**
     * Order matters: the old cursor is closed before the field is replaced, and the adapter is
     * rebuilt even when the query returns 0 rows. With 0 rows both message views become visible
     * and the list is GONE; otherwise the reverse.
     */
    public void initList() {
        MyLog.d(TAG, "initList");
        mKeeper = VisibleEventKeeper.singleton(activity);
        tryCloseCursor(); // close previous
        mCursor = mKeeper.getAllToCursor(false);
        file_stream.writeText_continue("Info1", "Event.txt", " After mKeeper.getAllToCursor \n", true);

        if (mCursor.getCount() == 0) {
            displayText =(TextView)rootView.findViewById(R.id.displayText);
            displayText.setVisibility(View.VISIBLE);
            displayText_cont =(TextView)rootView.findViewById(R.id.displayText_cont);
            displayText_cont.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dataList).setVisibility(View.GONE);
        }else{
            rootView.findViewById(R.id.displayText).setVisibility(View.GONE);
            rootView.findViewById(R.id.displayText_cont).setVisibility(View.GONE);
            rootView.findViewById(R.id.dataList).setVisibility(View.VISIBLE);

        }

        mAdapter = new EventCursorAdapter(activity, mCursor, 0);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mOnItemClick);
        file_stream.writeText_continue("Info1", "Event.txt", " After mList.setOnItemClickListener \n", true);
    }

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is built on this same cursor, so the clicked position is also the cursor
            // row.
            mCursor.moveToPosition(position);
            Event event = EventInflater.inflateFromDB(activity.getApplicationContext(), mCursor);
            // A row that cannot be turned into an Event is ignored.
            if (event == null) {
                return;
            }

            // Events with a DID must first pass CheckCodelock_Alarm; if it returns false the list
            // stays open.
            if (event.DID != null) {
                if(!QuaretorActivity.CheckCodelock_Alarm(event.DID)){
                    return;
                }
            }
            Bundle bundle = new Bundle();
            // The event travels as a JSON string, and "BriefingHideHead" set to "Hide" is passed
            // along with it.
            bundle.putString("EVENT", Json.toString(event));
            bundle.putString("BriefingHideHead", "Hide");
            Fragment SubFrag = new BriefingController();
            Fragment_Initial.Initial_FragParam(activity, SubFrag, bundle, true, "a_BriefingActivityFragment");
        }
    };



    private void storePosition() {
        mTopPosition = mList.getFirstVisiblePosition();
        View topView = mList.getChildAt(0);
        // getChildAt(0) is null when the list shows no rows, so the offset falls back to 0.
        mTopY = (topView == null) ? 0 : topView.getTop();
    }

    private void restorePosition() {
        // For example, position 5 with mTopY -30 puts row 5 30 px above the list top, matching the
        // saved scroll.
        mList.setSelectionFromTop(mTopPosition, mTopY);
    }

    private void tryCloseCursor() {
        // Lets this run when no cursor exists yet or when it is already closed.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    private View.OnClickListener onMarkAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMarkAllConfirmDialog();
        }

    };


    public void showMarkAllConfirmDialog() {
        final CustomDialog cd = new CustomDialog(activity);
        cd.show();
        cd.setTitleText(R.string.mark_all);
        cd.setMessageText(R.string.mark_all_content);
        // Confirming dismisses the dialog, marks everything read and then posts a RefreshUI.
        cd.setPositiveButton(R.string.confirm, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean isChecked) {
                cd.dismiss();
                onMarkAllConfirm();
                CoreDB.RefreshUI refreshUI = new CoreDB.RefreshUI("", true);
                MyApp.handler_event_UI.post(refreshUI);
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd.dismiss();
            }
        });
    }

    public void showDeleteAllConfirmDialog() {
        final CustomDialog cd = new CustomDialog(activity);
        cd.show();
        cd.setTitleText(R.string.del_all_event);
        cd.setMessageText(R.string.delete_all_content);
        cd.setPositiveButton(R.string.confirm, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean isChecked) {
                cd.dismiss();
                onDeleteAllConfirm();
                // Notification channels exist only from API level 26 (O), so the channel is
                // removed only on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationSender.delete_chanel(MyApp.mContext);
                }
                CoreDB.RefreshUI refreshUI = new CoreDB.RefreshUI("", true);
                MyApp.handler_event_UI.post(refreshUI);
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd.dismiss();
            }
        });
    }

    /**
     * Cancels each unread event's notification, using the hash of its ID as the notification id,
     * then marks the events read, updates the badges, rebuilds the list and hides the mark-all
     * button.
     */
    private void onMarkAllConfirm() {
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(activity);
        // cancel the notifications of all unread events
        for (String id : keeper.getAllUnreadIDs()) NotificationSender.cancel(activity, id.hashCode());

        // Must come after the loop, because once this runs no IDs are unread any more.
        keeper.setAll_UnreadAsRead(); // mark all as read at DB
        Event.refreshUIForBadgeNumbers(activity);
        initList(); // refresh
        // Nothing is unread now; UpdateUI shows the button again once the unread count goes above
        // 0.
        rootView.findViewById(R.id.markAllText).setVisibility(View.GONE);
        NotificationSender.cancel_all(activity);
    }

    private void onDeleteAllConfirm() {
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(activity);
        // Removes every event; the list is then rebuilt and shows its empty message, and the
        // delete-all button is hidden.
        keeper.deleteAll();
        Event.refreshUIForBadgeNumbers(activity);
        initList(); // refresh
        rootView.findViewById(R.id.DelAllBtn).setVisibility(View.GONE);
        NotificationSender.cancel_all(activity);
    }

    /**
     * Empty; the caption buttons use onMarkAllClick and onDelAllClick instead.
     */
    @Override
    public void onClick(View v) {

    }

    private View.OnClickListener onDelAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteAllConfirmDialog();
        }

    };

    /**
     * Only ever makes buttons visible and never hides them. For example, with 3 events and 0
     * unread, delete-all is shown and mark-all keeps its current visibility.
     */
    public static void UpdateUI() {
        Button btn;
        btn = (Button) rootView.findViewById(R.id.markAllText);
        Button DelAllBtn;
        DelAllBtn = (Button) rootView.findViewById(R.id.DelAllBtn);
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(activity);
        if (keeper.getCountForAll() > 0)
            DelAllBtn.setVisibility(View.VISIBLE);

        if (keeper.getCountForUnread() > 0)
            btn.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the shared caption bar in QuaretorMain_1 and the right and left menu buttons, sets the
     * title and wires both action buttons. Delete-all is shown only when at least one event
     * exists, while mark-all is shown here whatever the unread count.
     */
    private void InitialSet() {
        // Hide Up Caption Bar

        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        // Up caption bar
        rootView.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ImageButton rightBtn = (ImageButton) rootView.findViewById(R.id.rightMenuBtn);
        ImageButton leftBtn = (ImageButton) rootView.findViewById(R.id.leftMenuBtn);

        leftBtn.setImageResource(R.drawable.a_back_n);
        leftBtn.setVisibility(View.INVISIBLE);

        titleText = (TextView) rootView.findViewById(R.id.titleText);
        titleText.setText(R.string.menu_title_event);
        Button MarkBtn = (Button) rootView.findViewById(R.id.markAllText);
        MarkBtn.setOnClickListener(onMarkAllClick);

        Button DelBtn = (Button) rootView.findViewById(R.id.DelAllBtn);
        DelBtn.setOnClickListener(onDelAllClick);

        file_stream.writeText_continue("Info1", "Event.txt", " Before VisibleEventKeeper keeper \n", true);
        VisibleEventKeeper keeper = VisibleEventKeeper.singleton(activity);
        if (keeper.getCountForAll() > 0)
            DelBtn.setVisibility(View.VISIBLE);

        MarkBtn.setVisibility(View.VISIBLE);
        file_stream.writeText_continue("Info1", "Event.txt", " After VisibleEventKeeper keeper \n", true);
    }
}
