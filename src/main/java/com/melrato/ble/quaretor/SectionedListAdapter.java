/*
 * Turns one or two sections of user or lock entries into ListView rows, treating all items as one
 * run of positions with no header rows. getView reuses or inflates a row through ViewHolder and
 * resolves the position with getSelectedSectionData. It then sets flags from the item's status
 * codes, decides which action buttons are visible, and calls updateIconMode to choose the row icon
 * and the delete-mode check mark. Each tappable view carries its SelectedSectionData as a tag, so
 * shared click listeners can forward the row to the registered listener with a per-button code.
 * setSectionList must run before rows are bound so Check_List has a slot per position. Lock icons
 * per model are decoded from app files and cached in ModelList and icon_drawables.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

/**
 * Holds the section list, the drawables loaded once in the constructor, and the mutable state that
 * getView and the listeners share: actionMode, LOCK_BTN, DataIndex and Check_List.
 */
public class SectionedListAdapter extends BaseAdapter {

    /**
     * Items of this type make updateIconMode clear the compound drawables and return before any
     * icon or check-mark work.
     */
    private final int IDT_DUMMY = -1;

    /* Define Modal Type */
    public static final int IDT_USER = 0;
    public static final int IDT_ADMIN_LOCK = 1;
    public static final int IDT_GUEST_LOCK = 2;
    public static final int IDT_DELETED_USER = 3;
    public static final int IDT_ADMIN_DELETE = 4;

    /**
     * These two values have no single-letter suffix and are matched by the _2 cases of the
     * switches in updateIconMode.
     */
    public static final int IDT_USER_2 = 9;
    public static final int IDT_DELETED_USER_2 = 14;

    /**
     * Credential-specific user types; updateIconMode picks a MARK_, ADD_MARK_ or Suspend_ drawable
     * for each one, depending on the row's flags.
     */
    public static final int IDT_USER_C = 5;
    public static final int IDT_USER_M = 6;
    public static final int IDT_USER_P = 7;
    public static final int IDT_USER_F = 8;
    public static final int IDT_USER_OTA = 22;
    public static final int IDT_USER_Question = 24;

    /**
     * The deleted-branch test in updateIconMode lists C, M, P, F, plain and _2, but not OTA or
     * Question, so those two reach their DELETE_MARK cases only when the item's IsDelete flag is
     * true.
     */
    public static final int IDT_DELETED_USER_C = 10;
    public static final int IDT_DELETED_USER_M = 11;
    public static final int IDT_DELETED_USER_P = 12;
    public static final int IDT_DELETED_USER_F = 13;
    public static final int IDT_DELETED_USER_OTA = 23;
    public static final int IDT_DELETED_USER_Question = 25;

    /**
     * updateIconMode always shows iModal_0 for this type, whatever icon its switches computed.
     */
    public static final int IDT_Modal_0 = 15;

    /* Battery Icon */
    public static final int BATTERY_UNKNOWN = 0;
    public static final int BATTERY_ZERO = 1;
    public static final int BATTERY_33 = 2;
    public static final int BATTERY_66 = 3;
    public static final int BATTERY_FULL = 4;
    /**
     * Only BATTERY_NONE is compared in this class: a lock with batteryType below it gets the
     * status-icon path in getView, and any other lock takes the button-flag path.
     */
    public static final int BATTERY_NONE = 5;

    /**
     * Row kinds stored in SelectedSectionData.itemType; every click listener ignores TYPE_HEADER,
     * and getSelectedSectionData marks each row it finds as TYPE_GENERAL.
     */
    private int TYPE_HEADER = 0;
    private int TYPE_GENERAL = 1;
    private int TYPE_FOOTER = 2;

    private LayoutInflater mInflater;
    private ArrayList<SectionData> sectionsList;
    private Context mContext;
    /**
     * Applied first on each bind, then replaced by black or red near the end of getView.
     */
    private final int BODY_TEXT_COLOR;
    private final Drawable DELETE_BTN;
    private onItemClickListener mListener;
    private onLongItemClickListener mLong_Listener;
    private onDeleteModeListener mDelListener;
    /**
     * Right padding of CentralButton, in pixels, read from a dimension resource in the
     * constructor.
     */
    private int marginSize;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    /**
     * Left padding used by the first setPadding in getView; a later call in the same bind replaces
     * it with 40.
     */
    private int marginLeft = 10;
    /**
     * Set to dataIndex + 1 when a row is tapped in delete mode, and reset to -1 by updateIconMode
     * whenever actionMode is 1.
     */
    private int DataIndex = -1;

    /**
     * Current lock icon, shared by every row. getXML_Icon overwrites it, and updateIconMode reads
     * it for plain user and lock types, so it holds whatever the most recent lookup produced.
     */
    private Drawable LOCK_BTN;

    /**
     * Icons for rows that updateIconMode treats as deleted, chosen by itemDataType.
     */
    private final Drawable DELETE_MARK_C;
    private final Drawable DELETE_MARK_M;
    private final Drawable DELETE_MARK_P;
    private final Drawable DELETE_MARK_F;
    private final Drawable DELETE_MARK_2;
    private final Drawable DELETE_MARK_OTA;
    private final Drawable DELETE_MARK_Question;

    /**
     * Icons for ordinary user rows that are not known cards; C, M, P and OTA can be swapped for a
     * Suspend_ drawable.
     */
    private final Drawable MARK_C;
    private final Drawable MARK_M;
    private final Drawable MARK_P;
    private final Drawable MARK_F;
    private final Drawable MARK_2;
    private final Drawable MARK_OTA;
    private final Drawable MARK_Question;

    /**
     * Icons used when updateIconMode receives keepBtn, which getView passes as its knownCard flag.
     */
    private final Drawable ADD_MARK_C;
    private final Drawable ADD_MARK_M;
    private final Drawable ADD_MARK_P;
    private final Drawable ADD_MARK_F;
    private final Drawable ADD_MARK_2;
    private final Drawable ADD_MARK_OTA;
    private final Drawable ADD_MARK_Question;

    /**
     * Replace the MARK_ icons for card, phone, OTA and password types when the row's suspend code
     * is R or RF.
     */
    private final Drawable Suspend_Card;
    private final Drawable Suspend_Code;
    private final Drawable Suspend_Phone;
    private final Drawable Suspend_Lock;

    /**
     * iModal_0 is shown for IDT_Modal_0 rows; iModal_none is the fallback whenever a model icon
     * file is missing, fails to decode or the model string is too short.
     */
    private final Drawable iModal_0;
    private final Drawable iModal_none;

    /**
     * Check-mark drawables used in delete mode; Check_List decides which one a row gets.
     */
    private final Drawable DELETE_Check;
    private final Drawable DELETE_Uncheck;

    /**
     * Parallel cache: ModelList.get(i) is the file name whose decoded icon is icon_drawables[i].
     * getXML_Icon grows both together, and only on a successful decode.
     */
    private ArrayList<String> ModelList = new ArrayList<String>();
    private Drawable[] icon_drawables;

    /**
     * 2 means delete mode (see getDeleteMode), 1 makes updateIconMode reset DataIndex, and other
     * values are treated as normal mode.
     */
    private int actionMode = 0;
    /**
     * Chosen once per setSectionList from the first item of the first section; when true, every
     * row is cast to LockItemData and laid out as a lock row.
     */
    private boolean showBattery = false;
    /**
     * getView sets this to false on every bind, so itemClicked looks up CentralBtn rather than
     * mainButton.
     */
    private boolean ShowMainBtn = true;

    /**
     * One group of rows; only dataList is read here, and its items are counted into the adapter's
     * flat positions.
     */
    public static class SectionData {
        public String sectionHeader;
        public ArrayList<BaseItemData> dataList;

        public SectionData() {
            dataList = new ArrayList<BaseItemData>();
        }
    }

    /**
     * getView calls equals on item_OTA_delete, item_ClientStatus, item_LockStatus,
     * item_ClientSuspend and item_Model, so these must not be null; item_AccessSync and
     * item_unRead are null-checked before use.
     */
    public static class BaseItemData {
        public String itemString;
        public int itemDataType;
        public boolean IsDelete;

        /* for SubItem */
        public String itemVersion;
        public String itemSyncDate;
        public String item_NewVer;
        public String item_OTA_delete;
        public String item_AccessSync;
        public String item_unRead;
        public String item_ClientStatus;
        public String item_Model;
        public String item_LockStatus;
        public String item_ClientSuspend;

        public BaseItemData(String string, int dataType, boolean delete, String verString, String sync,
                            String NewVer, String Info_OTA_delete, String Info_AccessSync, String unRead,
                            String Client_Status, String ModelName, String iStatus, String sStatus) {
            this.itemString = string;
            this.itemDataType = dataType;
            this.IsDelete = delete;
            this.itemVersion = verString;
            this.itemSyncDate = sync;
            this.item_NewVer = NewVer;
            this.item_OTA_delete = Info_OTA_delete;
            this.item_AccessSync = Info_AccessSync;
            this.item_unRead = unRead;
            this.item_ClientStatus = Client_Status;
            this.item_Model = ModelName;
            this.item_LockStatus = iStatus;
            this.item_ClientSuspend = sStatus;
        }
    }

    /**
     * Declares its own item_LockStatus, item_Model and item_ClientSuspend, which hide the base
     * fields. The constructor passes the same strings to super, so both copies match, and getView
     * reads the base copies through BaseItemData.
     */
    public static class LockItemData extends BaseItemData {
        public String DID_modal;
        public int batteryType;
        public String item_LockStatus;

        String show_sync, Ver_Str, Bett_SyncDate, OTA_delete, Access_Sync, OTA_On, un_Read;
        String Client_Status, item_Model, item_ClientSuspend;
        String Ver_New;

        boolean GINPermission, Mute_On;
        String Wifi_On;

        /**
         * IsDelete is always false for locks; Ver_Str becomes itemVersion, Bett_SyncDate becomes
         * itemSyncDate, and OTA_delete becomes item_OTA_delete in the base class.
         */
        public LockItemData(String string, int type, int battery, boolean canGin, String show_sync,
                            String DID_modal, String Ver_Str, String Bett_SyncDate, boolean Mute_On,
                            String Ver_New, String OTA_delete, String Access_Sync, String OTA_On,
                            String Wifi_On, String un_Read, String Client_Status, String item_Model,
                            String item_LockStatus, String item_ClientSuspend) {
            super(string, type, false, Ver_Str, Bett_SyncDate, Ver_New, OTA_delete, Access_Sync,
                    un_Read, Client_Status, item_Model, item_LockStatus, item_ClientSuspend);

            this.batteryType = battery;
            this.GINPermission = canGin;
            this.show_sync = show_sync;
            this.DID_modal = DID_modal;
            this.Ver_Str = Ver_Str;
            this.Bett_SyncDate = Bett_SyncDate;
            this.Mute_On = Mute_On;
            this.Ver_New = Ver_New;
            this.OTA_delete = OTA_delete;
            this.Access_Sync = Access_Sync;
            this.OTA_On = OTA_On;
            this.un_Read = un_Read;
            this.Client_Status = Client_Status;
            this.item_Model = item_Model;
            this.item_LockStatus = item_LockStatus;
            this.item_ClientSuspend = item_ClientSuspend;
        }
    }

    /**
     * The no-argument-code form fires on a plain row tap outside delete mode; the boolean form
     * reports check changes in delete mode; the int form carries a button code from 0 to 6 set by
     * the button listeners below.
     */
    public interface onItemClickListener {
        void onItemClick(SelectedSectionData data);
        void onItemClick(SelectedSectionData data, boolean isCheck);
        void onItemClick(SelectedSectionData data, int select);
    }

    /**
     * onLockClick(data) is sent by LockHideClicked when the info area is long-pressed.
     */
    public interface onLongItemClickListener {
        void onLockClick(SelectedSectionData data);
        void onLockClick(SelectedSectionData data, boolean isCheck);
    }

    /**
     * Called by itemLongClicked only while the adapter is not already in delete mode.
     */
    public interface onDeleteModeListener {
        void enterDeleteMode();
    }

    /**
     * A flat position resolved to its section and its index inside that section; getView attaches
     * it as the tag of every tappable view in the row.
     */
    public static class SelectedSectionData {
        public int sectionIndex, dataIndex;
        public BaseItemData item;
        public int itemType;
    }

    /**
     * Loads every drawable and dimension once, so binding rows does no resource lookups beyond
     * model icons. select_mode is later compared with "FW_Update" to hide btn_enter.
     */
    public SectionedListAdapter(Context mContext, String select) {
        this.select_mode = select;
        this.mContext = mContext;
        this.sectionsList = new ArrayList<SectionData>();
        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.BODY_TEXT_COLOR = this.mContext.getResources().getColor(
                R.color.table_content_text_color);
        DELETE_BTN = this.mContext.getResources().getDrawable(
                R.drawable.check_button);
        marginSize = this.mContext
                .getResources()
                .getDimensionPixelOffset(R.dimen.table_content_margin_large);
        paddingTop = this.mContext.getResources().getDimensionPixelOffset(
                R.dimen.table_content_margin_small);

        // Default lock icon until getXML_Icon replaces it.
        LOCK_BTN = this.mContext.getResources().getDrawable(
                R.drawable.icon_admin_lock);

        DELETE_MARK_C = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_card_delete);
        DELETE_MARK_M = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone_delete);
        DELETE_MARK_P = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_password_delete);
        DELETE_MARK_F = this.mContext.getResources().getDrawable(
                R.drawable.icon_finger_20);
        DELETE_MARK_2 = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone_delete);
        DELETE_MARK_OTA = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone_delete);
        DELETE_MARK_Question = this.mContext.getResources().getDrawable(
                R.drawable.icon_question_30);

        MARK_C = ResourcesCompat.getDrawable(this.mContext.getResources(), R.drawable.a_user_icon_card, null);
        MARK_M = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone);
        MARK_P = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_password);
        MARK_F = this.mContext.getResources().getDrawable(
                R.drawable.icon_finger);
        MARK_2 = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone);
        MARK_OTA = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone);
        MARK_Question = this.mContext.getResources().getDrawable(
                R.drawable.icon_question);

        ADD_MARK_C = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_card_add);
        ADD_MARK_M = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone_add);
        ADD_MARK_P = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_password_add);
        ADD_MARK_F = this.mContext.getResources().getDrawable(
                R.drawable.icon_finger_20);
        ADD_MARK_2 = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone_add);
        ADD_MARK_OTA = this.mContext.getResources().getDrawable(
                R.drawable.a_user_icon_phone_add);
        ADD_MARK_Question = this.mContext.getResources().getDrawable(
                R.drawable.icon_question_30);

        Suspend_Card = this.mContext.getResources().getDrawable(
                R.drawable.a_suspend_card);
        Suspend_Code = this.mContext.getResources().getDrawable(
                R.drawable.a_suspend_code);
        Suspend_Phone = this.mContext.getResources().getDrawable(
                R.drawable.a_suspend_phone);
        Suspend_Lock = this.mContext.getResources().getDrawable(
                R.drawable.a_suspend_lock);

        // Same resource as the initial LOCK_BTN, but held in its own field, so model-icon lookups
        // never change it.
        iModal_0 = this.mContext.getResources().getDrawable(
                R.drawable.icon_admin_lock);

        iModal_none = this.mContext.getResources().getDrawable(
                R.drawable.icon_admin_lock_none);

        DELETE_Check = this.mContext.getResources().getDrawable(
                R.drawable.check_button_c);
        DELETE_Uncheck = this.mContext.getResources().getDrawable(
                R.drawable.check_button_n);

    }

    /**
     * A null argument is ignored and the previous list is kept. The list is stored by reference,
     * so later changes to it show up here.
     */
    public void setSectionList(ArrayList<SectionData> sectionList) {
        if (sectionList != null) {
            this.sectionsList = sectionList;
            PACKAGE_NAME = mContext.getApplicationContext().getPackageName();
            if (sectionsList.size() > 0)
                for (int i = 0; i < getCount(); i++) {
                    // Record_DB and Record_Now get one 0 per item of every section. In
                    // delete mode updateIconMode reads both by list position, so they must cover
                    // every position that is shown.
                    Check_List.Record_DB.add(i, 0);
                    // add(i, 0) inserts at the front, so a second call pushes older entries back
                    // and leaves positions 0..count-1 at zero. For example, sections of 3 and 2
                    // items insert five zeros at positions 0 to 4.
                    Check_List.Record_Now.add(i, 0);
                }
            // If the first section exists but is empty, showBattery keeps its previous value.
            if (sectionsList.size() > 0 && sectionsList.get(0).dataList.size() > 0)  // prevent no data exception
                showBattery = LockItemData.class.isInstance(sectionsList.get(0).dataList.get(0));
        }
    }

    public void setOnItemClickListener(onItemClickListener l) {
        mListener = l;
    }

    public void setOnLongItemClickListener(onLongItemClickListener l) {
        mLong_Listener = l;
    }

    public void setOnDeleteModeListener(onDeleteModeListener l) {
        mDelListener = l;
    }

    /**
     * Counts items only, with no header or footer rows, so positions map one-to-one onto items
     * across sections.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (SectionData section : sectionsList) {
            count += section.dataList.size();
        }
        return count;
    }

    /**
     * Returns the position itself, boxed, rather than the item; use getSelectedSectionData to
     * reach the data.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Static and shared by all adapter instances; the no-argument Handler binds to the looper of
     * the thread that first loads this class.
     */
    private static Handler handler_BlockUI = new Handler();
    private static int Count_Block = 0;

    /**
     * Clears the global refresh block; the scroll touch listener posts it with a 5-second delay.
     */
    private Runnable run_BlockUI = new Runnable() {
        @Override
        public void run() {
            MyApp.block_freshUI = false;
        }
    };

    /* 根據圖片名稱，轉換成DRAWABLE，利用自訂義數名ARRAY讓重複的圖片載入時，不多載 */
    private void getXML_Icon(String ModelName) {
        // A model name already in ModelList reuses its cached drawable. Otherwise the name is
        // opened as a file in the app's private files directory and decoded. Only a successful
        // decode is cached; a missing file, a null bitmap or an exception sets iModal_none and
        // caches nothing, so the next call for that name tries the file again.
        int pos = ModelList.indexOf(ModelName);
        if (pos > -1) {
            LOCK_BTN = icon_drawables[pos];
        } else {
            //新增一格空間
            Drawable[] icon_DrawHelp;
            // Builds a copy one slot longer. With two cached icons, icon_DrawHelp has length 3,
            // slots 0 and 1 are copied, and slot 2 is filled only if decoding succeeds; otherwise
            // the copy is dropped and both caches keep their old length.
            if (icon_drawables == null || icon_drawables.length == 0) {
                icon_DrawHelp = new Drawable[1];
            } else {
                icon_DrawHelp = new Drawable[icon_drawables.length + 1];
                for (int i = 0; i < icon_drawables.length; i++) {
                    icon_DrawHelp[i] = icon_drawables[i];
                }
            }

            try {
                //取得檔案，轉換成DRAWABLE
                File img = MyApp.mContext.getFileStreamPath(ModelName);
                if (img.exists() == false) {
                    LOCK_BTN = iModal_none;
                } else {
                    FileInputStream file = new FileInputStream(img);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel and keeps no alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    Bitmap bitmap = BitmapFactory.decodeStream(file, null, options);
                    file.close();
                    if (bitmap != null) {
                        // Tagging the bitmap as 480 dpi makes BitmapDrawable scale it to the
                        // screen density; on a 320 dpi screen a 96-pixel-wide image draws 64
                        // pixels wide (96 × 320 / 480).
                        bitmap.setDensity(480);
                        LOCK_BTN = new BitmapDrawable(mContext.getResources(), bitmap);
                        icon_DrawHelp[icon_DrawHelp.length - 1] = LOCK_BTN;
                        icon_drawables = icon_DrawHelp;
                        ModelList.add(ModelName);
                    } else {
                        LOCK_BTN = iModal_none;
                    }
                }
            } catch (Exception e) {
                // Any failure while opening or decoding falls back to the placeholder icon.
                e.printStackTrace();
                LOCK_BTN = iModal_none;
            }
        }
    }

    /**
     * Appends a line to Thread.txt on every bind, recording whether the call runs on the main
     * thread.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: SectionedList_Start******" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        } else {
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: SectionedList_Start******" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        ViewHolder holder;
        // Standard row reuse: a new row gets a ViewHolder stored as its tag, and a recycled row
        // returns the same holder, so every field below must be reset explicitly.
        if (view == null) {
            view = mInflater.inflate(R.layout.a_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        int image_width, onlyOneBtn = 0, mustShowBtn = 0;
        // img_empty is given the full display width on every bind.
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        holder.img_empty.getLayoutParams().width = size.x;
        image_width = holder.img_empty.getLayoutParams().width;

        // Cleared first so that a recycled row does not keep the previous item's listeners on
        // listItemBG.
        holder.listItemBG.setOnClickListener(null);
        holder.listItemBG.setOnLongClickListener(null);

        // sectionsList must hold one or two sections; otherwise this returns null and the field
        // reads below fail.
        SelectedSectionData secItemData = getSelectedSectionData(position);

        boolean forUse = false, changeColor = false, deleteMode = false;
        boolean addBtnVisibility = false;
        boolean knownCard = false;

        // First match wins, testing item_OTA_delete or item_ClientStatus. D sets changeColor and
        // addBtnVisibility; E sets forUse and changeColor; G sets deleteMode and changeColor; F, C
        // or a ClientStatus of KnownCard set knownCard and addBtnVisibility. For example,
        // OTA_delete "" with ClientStatus "E" gives forUse and changeColor.
        if (secItemData.item.item_OTA_delete.equals("D") ||
                secItemData.item.item_ClientStatus.equals("D"))
        {
            changeColor = true;
            addBtnVisibility = true;
        } else if (secItemData.item.item_OTA_delete.equals("E") ||
                secItemData.item.item_ClientStatus.equals("E")) //Already Delete
        {
            forUse = true;
            changeColor = true;
        } else if (secItemData.item.item_OTA_delete.equals("G") ||
                secItemData.item.item_ClientStatus.equals("G"))
        {
            deleteMode = true;
            changeColor = true;
        } else if (secItemData.item.item_OTA_delete.equals("F") ||
                secItemData.item.item_ClientStatus.equals("F")) {
            knownCard = true;
            addBtnVisibility = true;
        } else if (secItemData.item.item_OTA_delete.equals("C") ||
                secItemData.item.item_ClientStatus.equals("C")) {
            knownCard = true;
            addBtnVisibility = true;
        } else if (secItemData.item.item_OTA_delete.equals("C") ||
                secItemData.item.item_ClientStatus.equals("KnownCard")) {
            knownCard = true;
            addBtnVisibility = true;
        }
        // Every tappable view carries the row's data, so the shared listeners can tell which row
        // was touched from v.getTag().
        holder.listItemBG.setTag(secItemData);
        holder.listItemInfo.setTag(secItemData);
        holder.img_empty.setTag(secItemData);
        holder.img_info.setTag(secItemData);
        holder.img_suspend_clients.setTag(secItemData);
        holder.img_logs.setTag(secItemData);
        holder.img_sync.setTag(secItemData);
        holder.img_delete.setTag(secItemData);
        holder.img_act_lock.setTag(secItemData);

        holder.CentralButton.setText(secItemData.item.itemString);
        holder.title_btn.setText(secItemData.item.itemString);
        holder.title_btn.setVisibility(View.GONE);

        // For reset Battery icon
        holder.sync_indicate.setVisibility(View.GONE);
        // Recycled rows may have any of these shown from an earlier item, so each is hidden here
        // and turned on again only where needed.
        holder.sync_icon.setVisibility(View.GONE);

        holder.mute_icon.setVisibility(View.GONE);
        holder.OTA_icon.setVisibility(View.GONE);
        holder.customer_icon.setVisibility(View.GONE);
        holder.btn_enter.setVisibility(View.GONE);
        holder.circle_bar.setVisibility(View.GONE);  //reset
        holder.edt_Delete.setVisibility(View.GONE);  //reset
        // Starts from the item's sync date; for a lock found in MyApp.LockMac, the minute count
        // replaces it below.
        holder.sync_indicate.setText(secItemData.item.itemSyncDate);  //reset
        holder.CentralButton.setVisibility(View.VISIBLE);
        holder.LL_ShowRead.setVisibility(View.VISIBLE);

        //Attach click listeners
        if (!(changeColor && knownCard)) {
            // The status chain above sets changeColor and knownCard in separate branches, so this
            // block runs for every row.
            holder.listItemBG.setOnClickListener(itemClicked);
            holder.listItemInfo.setOnLongClickListener(LockHideClicked);
            holder.img_info.setOnLongClickListener(LockHideClicked);
            holder.img_empty.setOnClickListener(itemClicked);
            holder.img_info.setOnClickListener(itemInfoClicked);

            holder.img_suspend_clients.setOnClickListener(itemClientsClicked);
            holder.img_logs.setOnClickListener(itemLogsClicked);
            holder.img_sync.setOnClickListener(itemSyncClicked);
            holder.img_delete.setOnClickListener(itemDeleteClicked);
            holder.img_act_lock.setOnClickListener(itemActLockClicked);

        }
        // Background, padding and margins are reset because a recycled row may still carry the
        // previous item's values.
        holder.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
        holder.listItemBG.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams itemPararms = (RelativeLayout.LayoutParams) holder.listItemBG.getLayoutParams();
        itemPararms.setMargins(0, 0, 0, 0);
        holder.listItemBG.setLayoutParams(itemPararms);
        holder.CentralButton.setTextColor(BODY_TEXT_COLOR);
        holder.CentralButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        //Reset button status for redraw mode
        holder.CentralButton.setEnabled(true);
        // Re-enabled because the dimming step further down disables CentralButton on some rows,
        // and the view may be reused for an ordinary one.
        holder.listItemBG.setEnabled(true);
        holder.listItemInfo.setEnabled(true);
        holder.img_empty.setEnabled(true);
        holder.img_info.setEnabled(true);
        holder.img_suspend_clients.setEnabled(true);
        holder.img_logs.setEnabled(true);
        holder.img_sync.setEnabled(true);
        holder.img_delete.setEnabled(true);
        holder.img_act_lock.setEnabled(true);

        holder.CentralButton.setPadding(marginLeft, paddingTop, marginSize, paddingBottom);

        // Both must be non-null; status is compared with "Admin" and Modal is cut to four
        // characters for the icon lookup.
        String status = secItemData.item.item_ClientStatus, Modal = secItemData.item.item_Model;
        LockItemData Lock = null;
        boolean Read_Active = false;

        // A failed cast is logged and leaves Lock null.
        try {
            if (showBattery) {
                Lock = (LockItemData) secItemData.item;
            }
        } catch (Exception e) {
            new LogException(e);
        }
        // DID_Str and TimeCount are read as parallel lists: a lock whose DID_modal sits at index 2
        // of DID_Str shows TimeCount.get(2).
        if (Lock != null) {
            int idx = MyApp.LockMac.DID_Str.indexOf(Lock.DID_modal);
            //Show Minute
            if (idx >= 0) {
                holder.sync_indicate.setText(Integer.toString(MyApp.LockMac.TimeCount.get(idx)));
            }
        }

        // Lock-row layout: only the logs and sync buttons start visible.
        if (showBattery) {

            holder.img_suspend_clients.setVisibility(View.GONE);
            holder.img_logs.setVisibility(View.VISIBLE);
            holder.img_sync.setVisibility(View.VISIBLE);
            holder.img_delete.setVisibility(View.GONE);
            holder.img_act_lock.setVisibility(View.GONE);
            // The lock-status code picks btn_enter's image: "1" unlocked, "0" locked, G1 to G4
            // remote or gateway states, and "2", "G0" or any other code hide the button.
            if (Lock.batteryType < BATTERY_NONE) {
                holder.sync_indicate.setVisibility(View.VISIBLE);

                // Lock status icon
                if (secItemData.item.item_LockStatus.equals("2")) {
                    holder.btn_enter.setVisibility(View.GONE);
                } else if (secItemData.item.item_LockStatus.equals("1")) {
                    holder.btn_enter.setImageResource(R.drawable.a_locklist_unlock);
                } else if (secItemData.item.item_LockStatus.equals("G1")) {
                    holder.btn_enter.setImageResource(R.drawable.a_remote_unlocked);
                } else if (secItemData.item.item_LockStatus.equals("G2")) {
                    holder.btn_enter.setImageResource(R.drawable.a_remote_locked);
                } else if (secItemData.item.item_LockStatus.equals("G3")) {
                    holder.btn_enter.setImageResource(R.drawable.a_gateway_ok_no_signal);
                } else if (secItemData.item.item_LockStatus.equals("G4")) {
                    holder.btn_enter.setImageResource(R.drawable.a_no_gateway_signal);
                } else if (secItemData.item.item_LockStatus.equals("G0")) {
                    holder.btn_enter.setVisibility(View.GONE);
                } else if (secItemData.item.item_LockStatus.equals("0")) {
                    holder.btn_enter.setImageResource(R.drawable.a_locklist_lock);
                } else {
                    holder.btn_enter.setVisibility(View.GONE); //Default
                }
            } else {
                // With battery BATTERY_NONE or higher, admin-lock rows set onlyOneBtn, which hides
                // every action button at the end, and all other rows go through the key-icon block
                // further down.
                if (secItemData.item.itemDataType != SectionedListAdapter.IDT_ADMIN_LOCK)
                    mustShowBtn = 1;
                else {
                    onlyOneBtn = 1;
                }

                holder.img_suspend_clients.setVisibility(View.GONE);
                holder.img_logs.setVisibility(View.GONE);
                holder.img_sync.setVisibility(View.GONE);
            }
            // Read_Active turns the row title red later; show_sync "1" sets it, and
            // IDT_ADMIN_DELETE rows always have it set.
            Read_Active = Lock.show_sync.equals("1");

            if ((secItemData.item.itemDataType == SectionedListAdapter.IDT_ADMIN_DELETE)) {
                Read_Active = true;
            }

        } else {
            // User-row layout: delete, info and suspend buttons start visible; known cards lose
            // the suspend button.
            holder.img_delete.setVisibility(View.VISIBLE);
            holder.img_info.setVisibility(View.VISIBLE);
            holder.img_suspend_clients.setVisibility(View.VISIBLE);
            holder.img_logs.setVisibility(View.GONE);
            holder.img_sync.setVisibility(View.GONE);
            holder.img_act_lock.setVisibility(View.GONE);

            if (knownCard)
                holder.img_suspend_clients.setVisibility(View.GONE);

            // Sets the key image even though btn_enter is hidden a few lines below; the key-icon
            // block and updateIconMode decide its final visibility.
            if (secItemData.item.item_LockStatus.equals("1")) {
                holder.btn_enter.setImageResource(R.drawable.a_key_ope);
            } else {
                holder.btn_enter.setImageResource(R.drawable.a_key_close);
            }

            /* Admin row: show only the act-lock button */
            if (secItemData.item.item_ClientStatus.equals("Admin")) {
                holder.img_delete.setVisibility(View.GONE);
                holder.img_info.setVisibility(View.GONE);
                holder.img_suspend_clients.setVisibility(View.GONE);
                holder.img_act_lock.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's space in the layout, whereas the admin row's GONE
                // removes it.
                holder.top_img_empty.setVisibility(View.INVISIBLE);
            }

            holder.btn_enter.setVisibility(View.GONE);
            mustShowBtn = 1;
        }

        // The model icon file name is built from the first four characters of DID_modal, or of the
        // model for Admin rows. A string shorter than four characters throws, which is caught, so
        // "AB" ends with iModal_none.
        try {
            if (Lock != null && (Lock.DID_modal.equals("") == false)) {
                getXML_Icon("icon_admin_lock_" + Lock.DID_modal.substring(0, 4));
            } else {
                if (status.equals("Admin") && (Modal.equals("") == false)) {
                    getXML_Icon("icon_admin_lock_" + Modal.substring(0, 4));
                }
            }
        } catch (Exception e) {
            new LogException(e);
            LOCK_BTN = iModal_none;
        }

        // Disabled rows (codes D, E, G, F, C or KnownCard) have their title dimmed; withAlpha(100)
        // gives the text about 39% opacity (100 of 255).
        if (changeColor || forUse || knownCard) {
            holder.CentralButton.setClickable(false);
            holder.CentralButton.setAlpha(100);
            holder.CentralButton.setEnabled(false);

            holder.CentralButton.setTextColor(holder.CentralButton.getTextColors().withAlpha(100));
            // Known cards keep their action buttons; other dimmed rows lose them, and the
            // addBtnVisibility case then brings back only info.
            if (knownCard == false)
            {
                holder.img_info.setVisibility(View.GONE);
                holder.img_delete.setVisibility(View.GONE);
                holder.img_suspend_clients.setVisibility(View.GONE);
            }

            if (addBtnVisibility) {
                holder.img_info.setVisibility(View.VISIBLE);
            }

            holder.btn_enter.setVisibility(View.GONE);
            // Both E (forUse) and G (deleteMode) rows show the same deleted label in edt_Delete.
            if (forUse) {
                holder.edt_Delete.setVisibility(View.VISIBLE);
                holder.edt_Delete.setText(mContext.getResources().getString(R.string.UI_OTA_Deleted));
            } else if (deleteMode) {
                holder.edt_Delete.setVisibility(View.VISIBLE);
                holder.edt_Delete.setText(mContext.getResources().getString(R.string.UI_OTA_Deleted));
            }
        }

        boolean suspendMode = false;

        // R and RF show the restore icon and set suspendMode; S and SF show the suspend icon. The
        // F variants also set Read_Active and leave tv_suspend's text colour unchanged.
        if (secItemData.item.item_ClientSuspend.equals("R")) {
            holder.icon_suspend.setBackgroundResource(R.drawable.a_restore_press);
            holder.tv_suspend.setText(R.string.Client_Restore);
            holder.tv_suspend.setTextColor(Color.WHITE);
            suspendMode = true;
        } else if (secItemData.item.item_ClientSuspend.equals("RF")) {
            holder.icon_suspend.setBackgroundResource(R.drawable.a_restore_press);
            holder.tv_suspend.setText(R.string.Client_Restore);
            Read_Active = true;
            suspendMode = true;
        } else if (secItemData.item.item_ClientSuspend.equals("S")) {
            holder.icon_suspend.setBackgroundResource(R.drawable.a_suspend_press);
            holder.tv_suspend.setText(R.string.Client_Suspend);
            holder.tv_suspend.setTextColor(Color.WHITE);
        } else if (secItemData.item.item_ClientSuspend.equals("SF")) {
            holder.icon_suspend.setBackgroundResource(R.drawable.a_suspend_press);
            holder.tv_suspend.setText(R.string.Client_Suspend);
            Read_Active = true;
        }

        holder.CentralButton.setVisibility(View.VISIBLE);
        //last parameter controls whether the right button is shown
        ShowMainBtn = false;

        // Lock status "2" or "G0" sets can_OP false, which makes updateIconMode hide btn_enter.
        boolean can_OP = (secItemData.item.item_LockStatus.equals("2") == false && secItemData.item.item_LockStatus.equals("G0") == false);

        // Runs after the visibility decisions above because it sets btn_enter's visibility and the
        // user icon itself. It reads LOCK_BTN, which the lookup just above has refreshed for this
        // row.
        updateIconMode(holder.CentralButton, secItemData.item, position, holder.sync_icon, holder.customer_icon, holder.btn_enter, changeColor, knownCard, forUse, holder.badge, holder.top_img_empty, suspendMode, view.getContext(), can_OP);

        // Replaces any dimmed colour set above: the title is red when Read_Active,
        // addBtnVisibility or AccessSync "1" holds, and black otherwise; for example, a D row is
        // red.
        if (!Read_Active && !addBtnVisibility && (!(secItemData.item.item_AccessSync != null && secItemData.item.item_AccessSync.equals("1")))) {
            holder.CentralButton.setTextColor(Color.BLACK);
        } else {
            holder.CentralButton.setTextColor(Color.RED);
        }
        // Add Read Text
        if (secItemData.item.item_unRead != null && secItemData.item.item_unRead.equals("1")) {
            // An unread flag of "1" shows an "R" badge; any other value, including null, hides it.
            holder.unRead.setText("R");
            holder.unRead.show();
        } else {
            holder.unRead.hide();
        }

        // Final padding for the title, with a fixed left inset of 40 pixels.
        holder.CentralButton.setPadding(40, paddingTop, marginSize,
                paddingBottom);

        // Key-icon block for user rows and for lock rows that set mustShowBtn; lock status "2"
        // hides the button and a suspended row shows the suspend-lock image.
        if (showBattery == false || mustShowBtn == 1)
        {
            if (secItemData.item.item_LockStatus.equals("2")) {
                holder.btn_enter.setVisibility(View.GONE);
            } else if (secItemData.item.item_LockStatus.equals("1")) {
                holder.btn_enter.setImageResource(R.drawable.a_key_ope);
            } else {
                holder.btn_enter.setImageResource(R.drawable.a_key_close);

            }

            if (suspendMode) {
                holder.btn_enter.setImageResource(R.drawable.a_suspend_lock);
            }

            // User rows set the key image but never show btn_enter.
            if (showBattery == false) {
                holder.btn_enter.setVisibility(View.GONE);
            }
        }

        // Admin locks whose battery type is BATTERY_NONE or higher end with every action button
        // hidden.
        if (onlyOneBtn == 1) {
            holder.img_info.setVisibility(View.GONE);
            holder.img_logs.setVisibility(View.GONE);
            holder.img_sync.setVisibility(View.GONE);
            holder.img_delete.setVisibility(View.GONE);
            holder.img_suspend_clients.setVisibility(View.GONE);
            holder.img_act_lock.setVisibility(View.GONE);
            holder.btn_enter.setVisibility(View.GONE);
        }

        // The sync indicator is hidden on every row before the view is returned.
        holder.sync_indicate.setVisibility(View.GONE);

        return view;
    }

    /**
     * Use this function to update an item's view from outside of the adapter.
     */
    public void updateView(View convertView, int position) {
        // Rebinds an existing row view in place with a null parent; a null view is ignored.
        if (convertView == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        getView(position, convertView, null);
    }

    /**
     * Returns a new object on each call. With sections of 3 and 2 items, index 4 is not below 3,
     * so it becomes itemIndex 1 in section 1; an index past the total makes ArrayList.get throw.
     */
    public SelectedSectionData getSelectedSectionData(int index) {

        SelectedSectionData selectedData = new SelectedSectionData();

        SectionData section = null;
        int itemIndex = index;

        //default
        selectedData.dataIndex = -1;
        selectedData.sectionIndex = 0;
        selectedData.itemType = TYPE_HEADER;

        // Only one or two sections are handled; any other count falls through to the null return.
        if (sectionsList.size() == 2) {
            section = sectionsList.get(0);
            if (index < section.dataList.size()) {
                selectedData.item = section.dataList.get(index);
                selectedData.itemType = TYPE_GENERAL;
                selectedData.sectionIndex = 0;
                selectedData.dataIndex = index;
                return selectedData;
            } else {
                itemIndex = index;
                itemIndex -= sectionsList.get(0).dataList.size();

                section = sectionsList.get(1);
                selectedData.item = section.dataList.get(itemIndex);
                selectedData.itemType = TYPE_GENERAL;
                selectedData.sectionIndex = 1;
                selectedData.dataIndex = itemIndex;
                return selectedData;
            }

        }
        else if (sectionsList.size() == 1) {
            section = sectionsList.get(0);
            selectedData.item = section.dataList.get(index);
            selectedData.itemType = TYPE_GENERAL;
            selectedData.sectionIndex = 0;
            selectedData.dataIndex = index;
            return selectedData;
        }

        // return null as it comes and there's something wrong!
        return null;

    }

    /**
     * Caches the row's child views once per inflated row; the casts assume the layout's element
     * types, such as RelativeLayout for the button containers.
     */
    private class ViewHolder {
        TextView sync_indicate, FW_version, FW_New;
        View listItemBG, listItemInfo;
        TextView edt_Delete;
        ImageView sync_icon, customer_icon, mute_icon, btn_enter, OTA_icon, top_img_empty;
        View img_empty, img_info, img_suspend_clients, img_logs, img_sync, img_delete, img_act_lock;
        ImageView icon_suspend;
        TextView tv_suspend;
        CheckedTextView CentralButton, title_btn;
        LinearLayout LL_ShowRead;
        HorizontalScrollView scroller;

        // 共用部分，所以不管是哪一種類型的Adapter，都要加到ViewHolder中才能取得該View
        BadgeView badge, unRead;
        ProgressBar circle_bar;

        public ViewHolder(View view) {
            listItemBG = (RelativeLayout) view.findViewById(R.id.listItemBG);
            sync_indicate = (TextView) view.findViewById(R.id.sync_indicate);

            sync_icon = (ImageView) view.findViewById(R.id.img_icon_sync);
            FW_version = (TextView) view.findViewById(R.id.FW_version);
            FW_New = (TextView) view.findViewById(R.id.FW_New);
            mute_icon = (ImageView) view.findViewById(R.id.img_mute);
            customer_icon = (ImageView) view.findViewById(R.id.img_customer);
            CentralButton = (CheckedTextView) view.findViewById(R.id.CentralBtn);
            title_btn = (CheckedTextView) view.findViewById(R.id.title_btn);
            btn_enter = (ImageView) view.findViewById(R.id.btn_enter);
            circle_bar = (ProgressBar) view.findViewById(R.id.circle_bar);
            edt_Delete = (TextView) view.findViewById(R.id.edt_Delete);
            OTA_icon = (ImageView) view.findViewById(R.id.img_otaLock);
            LL_ShowRead = (LinearLayout) view.findViewById(R.id.LL_ShowRead);

            // Each holder wraps tv_sync and tv_unRead in its own BadgeView, so badges are created
            // once per inflated row, not once per bind.
            badge = new BadgeView(view.getContext(), (TextView) view.findViewById(R.id.tv_sync));
            unRead = new BadgeView(view.getContext(), (TextView) view.findViewById(R.id.tv_unRead));
            int color = Color.parseColor("#34b01e");
            unRead.setBadgeBackgroundColor(color);

            listItemInfo = (RelativeLayout) view.findViewById(R.id.listItemInfo);
            img_empty = (RelativeLayout) view.findViewById(R.id.img_empty);
            img_info = (RelativeLayout) view.findViewById(R.id.img_info);
            img_suspend_clients = (RelativeLayout) view.findViewById(R.id.img_suspend_clients);
            img_logs = (RelativeLayout) view.findViewById(R.id.img_logs);
            img_sync = (RelativeLayout) view.findViewById(R.id.img_sync);
            img_delete = (RelativeLayout) view.findViewById(R.id.img_delete);
            img_act_lock = (RelativeLayout) view.findViewById(R.id.img_act_lock);
            icon_suspend = (ImageView) view.findViewById(R.id.icon_suspend);
            tv_suspend = (TextView) view.findViewById(R.id.tv_suspend);
            top_img_empty = (ImageView) view.findViewById(R.id.top_img_empty);

            scroller = (HorizontalScrollView) view.findViewById(R.id.scroller);

            // Returns false so the scroll view still handles the touch normally.
            scroller.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int scrollX = v.getScrollX();
                    v.getScrollY();
                    // Pause UI refresh for a while once the row's buttons are scrolled into view
                    if (scrollX > 100) {
                        // Each touch past 100 pixels of scroll restarts the 5-second timer, so
                        // touches at 0 s and 3 s keep the block until about 8 s.
                        MyApp.block_freshUI = true;
                        handler_BlockUI.removeCallbacks(run_BlockUI);
                        handler_BlockUI.postDelayed(run_BlockUI, 5000L);
                    }
                    return false;
                }
            });

            scroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                }
            });
        }

    }

    /**
     * Set by the constructor; the value "FW_Update" hides btn_enter on every row.
     */
    private String select_mode = "";

    /**
     * Both lists are indexed by flat position. Record_DB is 1 once a row's delete-mode check state
     * has been seeded, and Record_Now holds that row's current check state (1 checked, 0 not).
     */
    public class CheckMatrixList {
        ArrayList<Integer> Record_DB = new ArrayList<Integer>();
        ArrayList<Integer> Record_Now = new ArrayList<Integer>();
    }

    /**
     * Sized by setSectionList and read or written by updateIconMode and itemClicked.
     */
    CheckMatrixList Check_List = new CheckMatrixList();
    String PACKAGE_NAME = "";

    // 點擊事件
    View.OnClickListener itemClicked = new View.OnClickListener() {
        // Outside delete mode a row tap goes to onItemClick(d). In delete mode it toggles the
        // row's check mark, reports the new state, and records it in Record_Now.
        @Override
        public void onClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();

            // Deleting mode with normal action, click any button will lead to same result
            if (getDeleteMode() == false && d.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(d);
            } else if (getDeleteMode() == true && d.itemType != TYPE_HEADER) {
                CheckedTextView mbtn;
                // findViewById searches the clicked view and its descendants, so the check-mark
                // button must sit inside whichever view was tapped.
                if (ShowMainBtn == true) {
                    mbtn = (CheckedTextView) v.findViewById(R.id.mainButton);
                } else {
                    mbtn = (CheckedTextView) v.findViewById(R.id.CentralBtn);
                }

                // Only OTA_delete "1", "F" or "" toggles the check; for other codes the listener
                // still receives the current, unchanged state.
                if (d.item.item_OTA_delete.equals("1") || d.item.item_OTA_delete.equals("F") || d.item.item_OTA_delete.equals(""))
                    mbtn.setChecked(!mbtn.isChecked());
                DataIndex = d.dataIndex + 1;
                // Recomputes the flat position getView used, so Record_Now stays aligned:
                // dataIndex 1 in section 1, after a first section of 3 items, gives 4.
                int listPos = d.dataIndex + (d.sectionIndex == 1 ? sectionsList.get(0).dataList.size() : 0);

                if (mbtn.isChecked()) {
                    mbtn.setCheckMarkDrawable(DELETE_Check);
                    mListener.onItemClick(d, true);
                    Check_List.Record_Now.set(listPos, 1);
                } else {
                    mbtn.setCheckMarkDrawable(DELETE_Uncheck);
                    mListener.onItemClick(d, false);
                    Check_List.Record_Now.set(listPos, 0);
                }

                // E and G rows lose the check mark after the listener has been told the state.
                if (d.item.item_OTA_delete.equals("E") || d.item.item_OTA_delete.equals("G"))
                    mbtn.setCheckMarkDrawable(null);

            }
        }
    };

    // 點擊事件
    View.OnClickListener itemInfoClicked = new View.OnClickListener() {
        // Button codes sent to onItemClick(data, int): 0 info, 1 clients, 2 logs, 3 sync, 4
        // delete, 5 wifi, 6 act lock. All of them are ignored in delete mode or when no listener
        // is set.
        @Override
        public void onClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();

            if (getDeleteMode() == false && d.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(d, 0);
            }
        }
    };

    // 點擊事件
    View.OnClickListener itemClientsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();
            if (getDeleteMode() == false && d.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(d, 1);
            }
        }
    };

    // 點擊記錄事件
    View.OnClickListener itemLogsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();
            if (getDeleteMode() == false && d.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(d, 2);
            }
        }
    };

    // 點擊事件
    View.OnClickListener itemSyncClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();
            if (getDeleteMode() == false && d.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(d, 3);
            }
        }
    };

    // 點擊事件
    View.OnClickListener itemDeleteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();
            if (getDeleteMode() == false && d.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(d, 4);
            }
        }
    };
    View.OnClickListener itemWifiClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();
            if (getDeleteMode() == false && d.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(d, 5);
            }
        }
    };

    // 點擊事件
    View.OnClickListener itemActLockClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();
            if (getDeleteMode() == false && d.itemType != TYPE_HEADER && mListener != null) {
                mListener.onItemClick(d, 6);
            }
        }
    };

    // 長按進入刪除模式
    View.OnLongClickListener itemLongClicked = new View.OnLongClickListener() {
        // Consumes the long press only when it switches into delete mode.
        @Override
        public boolean onLongClick(View v) {
            if (getDeleteMode() == false && mDelListener != null) {
                mDelListener.enterDeleteMode();
                return true;
            }
            return false;
        }
    };

    // 長按事件
    View.OnLongClickListener LockHideClicked = new View.OnLongClickListener() {
        // Works in any mode; returning true when a listener exists keeps the press from also
        // counting as a click.
        @Override
        public boolean onLongClick(View v) {
            SelectedSectionData d = (SelectedSectionData) v.getTag();
            if (mLong_Listener != null) {
                mLong_Listener.onLockClick(d);
                return true;
            } else
                return false;
        }
    };

    public boolean getDeleteMode() {
        return actionMode == 2;
    }

    /**
     * Only stores the mode; rows show it the next time getView binds them.
     */
    public void setActionMode(int mode) {
        this.actionMode = mode;
    }

    /**
     * getView passes its changeColor flag as Add_forUse and its knownCard flag as keepBtn. The
     * method sets the row icon on mImgUserIcon, the delete-mode check mark on btn, and btn_enter's
     * visibility.
     */
    private void updateIconMode(CheckedTextView btn, BaseItemData item, int position, ImageView sync_icon, ImageView mImgUserIcon, ImageView btn_enter, boolean Add_forUse, boolean keepBtn, boolean forUse, BadgeView badge, ImageView top_img_empty, boolean suspendMode, Context viewC, boolean can_OP) {
        // Clears any check mark left from an earlier bind, so outside delete mode a row shows
        // none.
        btn.setCheckMarkDrawable(null);
        if (item.itemDataType == IDT_DUMMY) {
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            return;
        }

        //set new drawable
        Drawable Icon = btn_enter.getDrawable();

        //set drawable and indicator mode based on item type, or if we are in delete mode
        if (actionMode == 2) {
            btn.setCheckMarkDrawable(DELETE_BTN);
        }

        btn_enter.setImageDrawable(Icon);
        // Overrides getView's earlier choice for btn_enter: it is hidden for firmware-update
        // screens, in delete mode, or when can_OP is false; getView may still hide it afterwards.
        if (select_mode.equals("FW_Update") || actionMode == 2 || !can_OP)
            btn_enter.setVisibility(View.GONE);
        else
            btn_enter.setVisibility(View.VISIBLE);

        if (actionMode == 1) {
            DataIndex = -1;
        }

        // Rows count as deleted by type or by IsDelete, and their icon comes from the DELETE_MARK
        // set; a type without a case gets no icon.
        if (item.itemDataType == IDT_DELETED_USER_C || item.itemDataType == IDT_DELETED_USER_M || item.itemDataType == IDT_DELETED_USER_P ||
                item.itemDataType == IDT_DELETED_USER_F || item.itemDataType == IDT_DELETED_USER || item.itemDataType == IDT_DELETED_USER_2 ||
                (item.IsDelete == true)) {
            switch (item.itemDataType) {
                case IDT_DELETED_USER:
                    Icon = LOCK_BTN;
                    break;
                case IDT_DELETED_USER_C:
                    Icon = DELETE_MARK_C;
                    break;
                case IDT_DELETED_USER_M:
                    Icon = DELETE_MARK_M;
                    break;
                case IDT_DELETED_USER_P:
                    Icon = DELETE_MARK_P;
                    break;
                case IDT_DELETED_USER_F:
                    Icon = DELETE_MARK_F;
                    break;
                case IDT_DELETED_USER_2:
                    Icon = DELETE_MARK_2;
                    break;
                case IDT_DELETED_USER_OTA:
                    Icon = DELETE_MARK_OTA;
                    break;
                case IDT_DELETED_USER_Question:
                    Icon = DELETE_MARK_Question;
                    break;
                default:
                    Icon = null;
                    break;
            }
            // First bind in delete mode checks deleted rows and sets Record_DB, so later binds
            // keep the user's choice. For example, position 3 is seeded as checked; if the user
            // then unchecks it, Record_Now[3] becomes 0 and later binds show it unchecked.
            if (actionMode == 2) {
                if (Check_List.Record_DB.get(position) == 0) {
                    btn.setCheckMarkDrawable(DELETE_Check);
                    btn.setChecked(true);
                    Check_List.Record_DB.set(position, 1);  // Mark checked
                    Check_List.Record_Now.set(position, 1);  // Mark checked
                }
            }
        } else {
            // Known cards use the ADD_MARK icons; other rows use MARK icons, with suspend variants
            // for card, phone, password and OTA.
            if (keepBtn) {
                switch (item.itemDataType) {
                    case IDT_USER:
                        Icon = LOCK_BTN;
                        break;
                    case IDT_USER_C:
                        Icon = ADD_MARK_C;
                        break;
                    case IDT_USER_M:
                        Icon = ADD_MARK_M;
                        break;
                    case IDT_USER_P:
                        Icon = ADD_MARK_P;
                        break;
                    case IDT_USER_F:
                        Icon = ADD_MARK_F;
                        break;
                    case IDT_USER_2:
                        Icon = ADD_MARK_2;
                        break;
                    case IDT_USER_OTA:
                        Icon = ADD_MARK_OTA;
                        break;
                    case IDT_USER_Question:
                        Icon = ADD_MARK_Question;
                        break;
                    default:
                        Icon = null;
                        break;
                }
            } else {
                switch (item.itemDataType) {
                    case IDT_USER:
                        Icon = LOCK_BTN;
                        break;
                    case IDT_USER_C:
                        Icon = MARK_C;
                        if (suspendMode)
                            Icon = Suspend_Card;
                        break;
                    case IDT_USER_M:
                        Icon = MARK_M;
                        if (suspendMode)
                            Icon = Suspend_Phone;
                        break;
                    case IDT_USER_P:
                        Icon = MARK_P;
                        if (suspendMode)
                            Icon = Suspend_Code;
                        break;
                    case IDT_USER_F:
                        Icon = MARK_F;
                        break;
                    case IDT_USER_2:
                        Icon = MARK_2;
                        break;
                    case IDT_USER_OTA:
                        Icon = MARK_OTA;
                        if (suspendMode)
                            Icon = Suspend_Phone;
                        break;
                    case IDT_USER_Question:
                        Icon = MARK_Question;
                        break;
                    default:
                        Icon = null;
                        break;
                }
            }
            // Non-deleted rows are seeded unchecked the first time they are bound in delete mode.
            if (actionMode == 2) {
                if (Check_List.Record_DB.get(position) == 0) {
                    btn.setCheckMarkDrawable(DELETE_Uncheck);
                    btn.setChecked(false);
                    Check_List.Record_DB.set(position, 1);  // Mark checked
                    Check_List.Record_Now.set(position, 0);  // Mark unchecked
                }
            }
        }
        // Rows start from Record_Now, then forUse (E) removes the mark, Add_forUse (D or G here)
        // forces it checked, and keepBtn forces it unchecked, whatever the user toggled.
        if (actionMode == 2) {
            if (Check_List.Record_Now.get(position) == 1) {
                btn.setCheckMarkDrawable(DELETE_Check);
                btn.setChecked(true);
            } else {
                btn.setCheckMarkDrawable(DELETE_Uncheck);
                btn.setChecked(false);
            }

            if (forUse) {
                btn.setCheckMarkDrawable(null);
            } else if (Add_forUse) {
                btn.setCheckMarkDrawable(DELETE_Check);
                btn.setChecked(true);
            } else if (keepBtn) {
                btn.setCheckMarkDrawable(DELETE_Uncheck);
                btn.setChecked(false);
            }
        }

        // Lock types always show LOCK_BTN. Admin locks with a model reload it and set
        // top_img_empty; with an empty model, LOCK_BTN keeps whatever the last lookup left.
        if (item.itemDataType == IDT_ADMIN_LOCK) {
            if (item.item_Model.equals("") == false) {
                try {
                    getXML_Icon("icon_admin_lock_" + item.item_Model.substring(0, 4));
                } catch (Exception e) {
                    new LogException(e);
                    LOCK_BTN = iModal_none;
                }

                if (item.item_ClientStatus.equals("Admin")) {
                    top_img_empty.setVisibility(View.GONE);
                } else {
                    top_img_empty.setVisibility(View.INVISIBLE);
                }
            }
            Icon = LOCK_BTN;
        } else if (item.itemDataType == IDT_GUEST_LOCK) {
            Icon = LOCK_BTN;
        } else if (item.itemDataType == IDT_ADMIN_DELETE) {
            Icon = LOCK_BTN;
        }

        // IDT_Modal_0 rows always show iModal_0, whatever Icon was computed.
        mImgUserIcon.setImageDrawable(item.itemDataType == IDT_Modal_0 ? iModal_0 : Icon);

        mImgUserIcon.setVisibility(View.VISIBLE);
        // Icons are shown through the separate ImageView, so the title's compound drawables are
        // cleared.
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

}
