/*
 * Runs events that come from the server or are created locally. Each subclass supplies execute,
 * title, message and its briefing view, while this base maps the operation string to an OTA, LOCAL
 * or WIFI category, builds display names, posts notifications and refreshes badge counts and
 * lists. An event is built from JSON and needs initTransientFields before any method that touches
 * the context or storage singletons. Events to be shown go through saveAndRefreshUI or its quiet
 * variant, which store the event in VisibleEventKeeper and then refresh the UI.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.quaretor.backup.model.BPSEvent;
import com.melrato.quaretor.backup.model.OTAEvent;
import com.melrato.quaretor.backup.model.WIFIEvent;
import com.melrato.quaretor.tabpage.a_BriefingStep;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.controller.Controllers;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.EventType;
import com.melrato.keybutler.ota.model.OdinErrorType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.EventKeeper;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.process_handle.Process_Handler;
import com.melrato.keybutler.util.ui.NotificationSender;

import java.util.Date;

import nfc.api.general_fun.LogException;

/**
 * Natural order is by creation time, oldest first, because compareTo uses getSortingDate; two
 * events created within the same whole second compare as equal.
 */
public abstract class Event implements Comparable<Event> {
    public String id;
    public BleErrorType bleErrorType;
    public OdinErrorType odinErrorType;
    public String sender_uuid;
    public String sender_name;
    public String sender_email;
    public String account_uuid;
    public String account_email;
    /**
     * Holds the name of an Operation constant; getOperation, getType and everything built on them
     * throw when it names no constant.
     */
    public String operation;
    public String message;
    /**
     * Sequence and roll numbers are kept as strings and parsed only when getSeqNumber or
     * getRollNumber is called, so a non-numeric value fails at that call.
     */
    public String seq_number;
    public String roll_number;
    public String version;
    public String DID;
    public Credential credential;
    /**
     * Creation time in seconds as a decimal string; getSortingDate parses it, so sorting throws on
     * a null or non-numeric value.
     */
    public String created_epoch;
    public long timestamp_in_millis;
    public String lock_name;
    public int sender;
    public int account;
    public int type;
    public int status;
    public boolean valid; // Even if not "Valid", we shall tell server that it's read.
    public TriBoolean isAccepted = TriBoolean.OTHER;

    public int serial;
    public int backupNum;
    public String action_url;

    public String gateway_id;
    public String gatewayNM;
    /**
     * Defaults to empty; inflateFromDB overwrites it with the BACKUP_OP column of the saved row.
     */
    public String backupOp = "";
    public boolean is_read;

    public int initiator;
    /**
     * is_Sent and isReadOnApp are set by EventInflater.inflateFromDB, from the per-event flag in
     * Infos and from the IS_READ_ON_APP column.
     */
    public boolean is_Sent;
    public boolean isReadOnApp;


    /**
     * Runtime helpers are marked transient so they are not part of the serialized event; they stay
     * null until initTransientFields runs, and every method that reaches storage or string
     * resources needs them.
     */
    transient Context mContext;
    transient Infos mInfos;
    transient CoreDB mCoreDB;
    transient EventKeeper mEventKeeper;
    transient VisibleEventKeeper mVisibleEventKeeper;
    transient PendingRequestMaker mPendingRequestMaker;

    public abstract void execute();

    /**
     * Updates the badge counts first, then asks the open event list to refresh if one exists, then
     * posts a full refresh to the app's event handler so that work runs on the handler's thread.
     */
    public static void refreshUIForAll(Context mContext) {
        refreshUIForBadgeNumbers(mContext);
        if (Controllers.eventList != null)
            Controllers.eventList.refreshForNewEvent();
        CoreDB.RefreshUI runnable_UI = new CoreDB.RefreshUI("", true);
        MyApp.handler_event_UI.post(runnable_UI);
    }

    /**
     * Counts all visible events and the unread ones, and passes both numbers to
     * CoreDB.eventsChanged.
     */
    public static void refreshUIForBadgeNumbers(Context context) {
        Thread current = Thread.currentThread();
        Thread ui = Looper.getMainLooper().getThread();
        VisibleEventKeeper visibleEventKeeper = VisibleEventKeeper.singleton(context);
        int countForAll = visibleEventKeeper.getCountForAll();
        int countForUnread = visibleEventKeeper.getCountForUnread();
        CoreDB.singleton(context).eventsChanged(countForAll, countForUnread);
    }

    /**
     * Stores a displayable event, then posts its notification and refreshes the UI on a new
     * thread, so the caller waits for neither.
     */
    public void saveAndRefreshUI() {

        // OTA events are refused before anything is stored; getType also throws here when the
        // operation is not mapped.
        if (getType() == EventType.OTA)
            throw new IllegalArgumentException("OTA event is not allowed here");

        // The event is stored only if its title is usable: a null title, an empty one, or one
        // containing "null" (as text built from a missing name would) is skipped without any
        // error.
        if (title() != null) if (!title().equals("")) if (!title().contains("null")) {
            mVisibleEventKeeper.add(this);
            new Thread() {
                @Override
                public void run() {
                    sendNotification();
                    refreshUIForAll(mContext);
                }
            }.start();
        }
    }

    /**
     * Same guards and storage as saveAndRefreshUI, but no notification is sent and the UI refresh
     * runs on the calling thread.
     */
    public void saveAndRefreshUI_noNotify() {

        if (getType() == EventType.OTA)
            throw new IllegalArgumentException("OTA event is not allowed here");

        if (title() != null) if (!title().equals("")) if (!title().contains("null")) {
            mVisibleEventKeeper.add(this);
            refreshUIForAll(mContext);
        }
    }

    public abstract String title();

    public abstract String message();

    @Override
    public int compareTo(Event another) {
        Date date0 = this.getSortingDate();
        Date date1 = another.getSortingDate();
        return date0.compareTo(date1);
    }

    public Operation getOperation() {
        return Operation.valueOf(operation);
    }

    public int getSeqNumber() {
        return Integer.parseInt(seq_number);
    }

    public int getRollNumber() {
        return Integer.parseInt(roll_number);
    }

    /**
     * Prefers the name stored in Infos for the sender id, falls back to the name carried in the
     * event, and returns empty if both are missing.
     */
    public String getLatestSenderName() {
        String name = mInfos.getUserNameByFID(sender_uuid);
        if (name == null || name.length() == 0)
            if (sender_name == null)
                name = "";
            else name = sender_name;
        //force to delete first and last blanks for matching admin name
        return name.trim();
    }

    /**
     * Same lookup order as getLatestSenderName, keyed by the lock's DID, so a name saved in Infos
     * wins over the one in the event.
     */
    public String getLatestLockName() {
        String name = mInfos.getLockNameByDID(DID);
        if (name == null || name.length() == 0)
            if (lock_name == null)
                name = "";
            else name = lock_name;
        //force to delete first and last blanks
        return name.trim();
    }

    /**
     * Uses only the name carried in the event and never consults Infos.
     */
    public String getOriginalLockName() {
        String name = lock_name;
        if (name == null)
            name = "";
        return name.trim();
    }

    public Date getSortingDate() {
        // The cast applies to the parsed double before the multiply, so fractions of a second are
        // dropped: "12.7" becomes 12 and then 12000 ms.
        long epoch = (long) Double.parseDouble(this.created_epoch) * 1000;
        return new Date(epoch);
    }

    /**
     * Sorts operations into OTA, LOCAL or WIFI, which drives the backup conversion, the database
     * key and the refusal of OTA events in saveAndRefreshUI. Any operation not listed, such as
     * NOTIFY_ONE_TIME_USED or ADD_ENCRYPTED_LOGS, makes this throw.
     */
    public EventType getType() {
        switch (this.getOperation()) {
            case ADD_CLIENT_ACCEPTED:
            case ADD_CLIENT_REJECTED:
            case ADD_CLIENT:
            case ADD_LOG:
            case CLAIM_LOCK:
            case BECOME_GHOST:
            case DELETE_CLIENT:
            case DELETE_CLIENT_RECEIVED:
            case CONFIRM_CLIENT:
            case CONFIRM_CLIENT_RESULT:
            case FIRST_CREDENTIAL:
            case UPDATE_CREDENTIAL:
            case UPDATE_CREDENTIAL_RECEIVED:
            case UPDATE_ACCOUNT:
            case UPDATE_LOCK:
            case CLIENT_BECOME_GHOST_ON_SERVER:
            case CLIENT_BECOME_GHOST_ON_APP:
            case SYNC_CLIENTS:
            case SUSPEND_RESTORE:
            case SUSPEND_RESTORE_RECEIVED:

            case GATEWAY_PAIRED_BY_OTHERS:
            case CHECK_APP:
            case LOCK_QUERY:
                return EventType.OTA;
            // __________________________________________________________________________________
            case LOCAL_CLAIM_LOCK:
            case LOCAL_AUTO_UNLOCK:
            case LOCAL_GPS_AUTO_UNLOCK:
            case LOCAL_OutOfRange:
            case LOCAL_TempDenial:
            case LOCAL_OverridePassageMode:
            case LOCAL_LowBattery:
            case LOCAL_DENOUNCE_LOCK:
            case LOCAL_CLIENT_BECOME_GHOST_ON_SERVER:

            case LOCAL_GATEWAY_PAIRED_BY_OTHERS:
            case LOCAL_SuspendRestore:
            case LOCAL_SuspendRestoreReceived:

            case NOTIFY_FIRST_CREDENTIAL:
            case NOTIFY_UPDATE_CREDENTIAL:
            case NOTIFY_SUSPEND_CLIENT:
            case NOTIFY_RESTORE_CLIENT:
            case NOTIFY_DELETE_CLIENT:
            case FIRMWARE_AVAILABLE:
            case NEW_APP_AVAILABLE:
                return EventType.LOCAL;
            //=================================
            case WIFIGatewayOp_FWUPGResult:
            case GATEWAY_GET_FW:
            case WIFI_ADD_PASSWORD:
            case WIFI_SEND_LOG_V2:
                return EventType.WIFI;
            // __________________________________________________________________________________

            default:
                throw new IllegalArgumentException("Unknown type");
        }
    }

    /**
     * Picks the backup model that matches getType; toDeletable uses the same three factories, so
     * the two conversions always agree on the model.
     */
    public CreateOrUpdatable toCreateOrUpdatable() {
        Thread current = Thread.currentThread();
        Thread ui = Looper.getMainLooper().getThread();
        switch (getType()) {
            case OTA:
                return OTAEvent.fromEvent(this);
            case LOCAL:
                return BPSEvent.fromEvent(this);
            case WIFI:
                return WIFIEvent.fromEvent(this);
            default:
                throw new IllegalArgumentException("Unknown type");
        }
    }

    public Deletable toDeletable() {
        switch (getType()) {
            case OTA:
                return OTAEvent.fromEvent(this);
            case LOCAL:
                return BPSEvent.fromEvent(this);
            case WIFI:
                return WIFIEvent.fromEvent(this);
            default:
                throw new IllegalArgumentException("Unknown type");
        }
    }

    /**
     * The key is the category's text, a space, then the id, so the same id under two categories
     * gives two distinct keys.
     */
    public String idForDB() {
        return getType() + " " + id;
    }

    public abstract void setBriefing(BriefingController controller);

    /**
     * Must run after the event is built from JSON and before execute, title, message or any
     * storage call; EventInflater calls it for every event it inflates.
     */
    void initTransientFields(Context context) {
        mContext = context;
        mInfos = Infos.singleton(context);
        mCoreDB = CoreDB.singleton(context);
        mEventKeeper = EventKeeper.singleton(context);
        mVisibleEventKeeper = VisibleEventKeeper.singleton(context);
        mPendingRequestMaker = PendingRequestMaker.singleton(context);
    }

    /**
     * Reports the event as read to the server with the stored login token; an id that is not an
     * integer makes parseInt throw before any request is made.
     */
    void trySetEventAsRead(String eventId) {
        EventApi.setEventAsRead(mInfos.getToken(), Integer.parseInt(eventId));
    }

    /**
     * Builds a notification that opens the briefing screen and carries this whole event,
     * serialized to JSON, as the EVENT extra.
     */
    void sendNotification() {
        String tID = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID())
                + "/" + Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel()) + ": ";
        Intent intent1 = new Intent(mContext, a_BriefingStep.class);
        intent1.putExtra("EVENT", Json.toString(this));

        NotificationSender.Data data = new NotificationSender.Data();
        data.context = mContext;
        data.intent = intent1;
        // Derived from idForDB, so the same event always produces the same notification id.
        data.notificationId = idForDB().hashCode();
        data.mainText = title();
        // If message() throws, only the sub text is lost; the notification is still sent with its
        // title.
        try {
            data.subText = message();
        } catch (Exception e) {
            new LogException(e);
        }

        data.cancellable = true;

        // Devices on Android O or newer use send; older ones use send_older.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationSender.send(data);
        } else {
            NotificationSender.send_older(data);
        }
    }

    String clientTileAndName() {
        return mContext.getString(R.string.client) + ": " + getLatestSenderName();
    }

    String adminTitleAndName() {
        return mContext.getString(R.string.pure_admin) + ": " + getLatestSenderName();
    }

    String lockTitleAndName() {
        return mContext.getString(R.string.lock_name) + ": " + getLatestLockName();
    }

    /**
     * Unlike lockTitleAndName, this uses the stored lock_name as it is, with no Infos lookup and
     * no trimming.
     */
    String Original_lockTitleAndName() {
        return mContext.getString(R.string.lock_name) + ": " + lock_name;
    }
}
