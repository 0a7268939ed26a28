/*
 * Keeps the events the app shows in one SQLite table, VisibleEvents, with one row per event keyed
 * by its idForDB. The whole event is stored as JSON in DATA, and its operation, read flag and
 * sorting time are copied into their own columns for filtering and ordering. When the Infos backup
 * flag is on, writes do not change rows outright; they tag them in BACKUP_OP as createOrUpdate or
 * delete, and getAllCreateOrUpdatable and getAllDeletable fetch them in batches from there. Rows
 * tagged delete are left out of most reads. Some writes are queued on a single writer thread and
 * return before they run, while others run at once on the caller's thread, so a read made right
 * after a queued write may not see it yet. Query helpers log failures and return empty results or
 * zero instead of throwing.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

/**
 * Instances come only from singleton(). The one instance holds the application context taken from
 * MyApp and the Infos object that supplies the backup flag.
 */
public class VisibleEventKeeper {
    static final String TAG = "VisibleEventKeeper";
    static final String TABLE_NAME = "VisibleEvents";
    /**
     * The constant names are used verbatim as SQL column names, both in the SQL strings and
     * through name() in toContentValues. Renaming a constant therefore renames a column that
     * existing tables still have under the old name.
     */
    public enum Column {ID, OPERATION, IS_READ_ON_APP, SORTING_DATE, DATA, BACKUP_OP }
    /**
     * Created lazily by singleton() under the class lock, so concurrent first calls still build
     * only one instance.
     */
    private static VisibleEventKeeper mInstance = null;
    /** Runs the writes that return before they are done, one at a time in the order asked. */
    private static final ExecutorService WRITES = Executors.newSingleThreadExecutor();
    private Context mContext;
    private Infos mInfos;

    /**
     * The first call builds the instance from MyApp.mContext, so that field must already be set.
     */
    public static synchronized VisibleEventKeeper singleton() {
        if (mInstance == null) {
            mInstance = new VisibleEventKeeper(MyApp.mContext);
        }
        return mInstance;
    }
    /**
     * The context argument is not used; the instance is always built from MyApp.mContext.
     */
    public static synchronized VisibleEventKeeper singleton(Context context) {
        return singleton();
    }
    private VisibleEventKeeper(Context context) {
        mContext = context;
        mInfos = Infos.singleton(mContext);
    }

    /**
     * The columns have no declared types, so SQLite keeps each value with the type it was put
     * with: text for ID, OPERATION, DATA and BACKUP_OP, and integers for the read flag and the
     * millisecond date. IF NOT EXISTS makes repeated calls leave an existing table alone.
     */
    static String getTableCreationCommand() {
        return
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + Column.ID                 + " PRIMARY KEY, "
                + Column.OPERATION          + ", "
                + Column.IS_READ_ON_APP     + ", "
                + Column.SORTING_DATE       + ", "
                + Column.DATA               + ", "
                + Column.BACKUP_OP          + ");";
    }

    /**
     * Adds BACKUP_OP to a table that lacks it. Rows that already exist get '' there, as events
     * added without backup do, so the reads that filter on BACKUP_OP still find them.
     */
    static String migrateForBackup() {
        return
                "ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + Column.BACKUP_OP + " DEFAULT ''"
                        + ";";
    }

    /**
     * The insert runs on the writer thread after the writes asked before it, so the lock only
     * covers queuing it and the row may not exist yet when this returns. The event's backupOp is
     * also set on that thread.
     */
    public synchronized void add(final Event event) {
        // hasBackup() is read when the task runs, not when add is called, so a backup toggle made
        // in between decides the tag. The same Event object is captured, so changes the caller
        // makes before the task runs are what gets stored.
        WRITES.execute(new Runnable() {
            public void run() {
                if (hasBackup()) {
                    event.backupOp = CREATE_OR_UPDATE;
                }
                ContentValues values = toContentValues(event);
                getDB().insert(TABLE_NAME, values);
            }
        });
    }
    /**
     * Runs at once on the caller's thread rather than on the writer thread, so it can reach the
     * table before queued writes that were asked for earlier. The empty tag keeps the row out of
     * both backup batches.
     */
    public synchronized void add_withoutBackup(Event event) {
        event.backupOp = "";
        ContentValues values = toContentValues(event);
        getDB().insert(TABLE_NAME, values);
    }
    public synchronized void add_withoutBackup_noGatewayFW(Event event) {
        // if the operation is GATEWAY_GET_FW, do nothing.(do not to display in app)
        if (event.operation.equals("GATEWAY_GET_FW")) return;
        //if this event is send log v2 and title() is null or empty. Do not to save event.
        if (event.operation.equals("WIFI_SEND_LOG_V2")) {
            if (event.title() == null) return;
            else if (event.title().equals("")) return;
        }

        event.backupOp = "";
        ContentValues values = toContentValues(event);
        getDB().insert(TABLE_NAME, values);
    }

    /**
     * insertOrReplace writes the row whether or not one with this ID exists, so updating an event
     * that was never added creates it.
     */
    public synchronized void update(final Event event) {
        WRITES.execute(new Runnable() {
            public void run() {
                if (hasBackup()) {
                    event.backupOp = CREATE_OR_UPDATE;
                }
                getDB().insertOrReplace(TABLE_NAME, toContentValues(event));
            }
        });
    }
    public synchronized void updateWithoutBackup(final Event event) {
        WRITES.execute(new Runnable() {
            public void run() {
                event.backupOp = "";
                getDB().insertOrReplace(TABLE_NAME, toContentValues(event));
            }
        });
    }

    /**
     * With backup on, the row is kept and retagged delete, which hides it from the filtered reads
     * until getAllDeletable hands it out. With backup off, the row is removed at once.
     */
    public synchronized void delete(final Event event) {
        WRITES.execute(new Runnable() {
            public void run() {
                if (hasBackup()) {
                    event.backupOp = DELETE;
                    getDB().insertOrReplace(TABLE_NAME, toContentValues(event));
                } else {
                    getDB().delete(TABLE_NAME, Column.ID + "='" + event.idForDB() + "'");
                }
            }
        });
    }
    public synchronized void deleteWithoutBackup(Event event) {
        getDB().delete(TABLE_NAME, Column.ID + "='" + event.idForDB() + "'");
    }
    /**
     * Picks every live event for this DID except LOCAL_DENOUNCE_LOCK ones and passes each to
     * delete(). That call only queues the work, so the rows may still be in the table when the
     * array returns. Example: three events for the DID, one of them LOCAL_DENOUNCE_LOCK, gives two
     * returned events and two queued deletions. A null DID gives an empty array and changes
     * nothing.
     */
    public synchronized Event[] deleteForDenouncing(String DID) {
        if (DID == null)
            return new Event[0];

        Event[] result = getAll();
        List<Event> denounceEvents = new ArrayList<>();
        for (Event event : result) {
            if (DID.equals(event.DID)) {
                if(event.getOperation() != Operation.LOCAL_DENOUNCE_LOCK){
                    denounceEvents.add(event);
                    delete(event);
                }
            }
        }
        return denounceEvents.toArray(new Event[0]);
    }

    /**
     * Queued on the writer thread. It removes matching FIRMWARE_AVAILABLE rows outright, whatever
     * the backup flag, and appends one timestamped line to the DeleteEvent.txt log per removed
     * row. The writer thread takes this object's lock inside getSpecificOP and
     * deleteWithoutBackup.
     */
    public synchronized void deleteSpecificUpdateFirmware(final String DID) {
        WRITES.execute(new Runnable() {
            public void run() {
                if (DID == null)
                    return;

                Event[] result = getSpecificOP("FIRMWARE_AVAILABLE");
                for (Event event : result) {
                    if (DID.equals(event.DID)) {
                        // getSpecificOP already filtered on the OPERATION column; this check is on
                        // the operation of the inflated event.
                        if(event.getOperation() == Operation.FIRMWARE_AVAILABLE){
                            deleteWithoutBackup(event);
                            file_stream.writeText_continue("Info1", "DeleteEvent.txt", "FIRMWARE_AVAILABLE: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                        }
                    }
                }
            }
        });
    }
    /**
     * Same as deleteSpecificUpdateFirmware for LOCAL_LowBattery rows, but it runs on the caller's
     * thread and is done when it returns.
     */
    public synchronized void deleteSpecificLowBattery(String DID) {
        if (DID == null)
            return;

        Event[] result = getSpecificOP("LOCAL_LowBattery");
        for (Event event : result) {
            if (DID.equals(event.DID)) {
                if(event.getOperation() == Operation.LOCAL_LowBattery){
                    deleteWithoutBackup(event);
                    file_stream.writeText_continue("Info1", "DeleteEvent.txt", "LOCAL_LowBattery: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                }
            }
        }
    }
    /**
     * Queued like the firmware variant, but it matches on gateway_id instead of DID and writes no
     * log line.
     */
    public synchronized void deleteSpecificGW_Firmware(final String GatewayID) {
        WRITES.execute(new Runnable() {
            public void run() {
                if (GatewayID == null)
                    return;

                Event[] result = getSpecificOP("GATEWAY_GET_FW");
                for (Event event : result) {
                    if (GatewayID.equals(event.gateway_id)) {
                        if(event.getOperation() == Operation.GATEWAY_GET_FW){
                            deleteWithoutBackup(event);
                        }
                    }
                }
            }
        });
    }

    /**
     * Answers false as soon as a live FIRMWARE_AVAILABLE event for this DID carries the same
     * version. It answers true when none does, including when there are no such events. Example: a
     * stored "2.1" with "2.1" asked gives false, and with "2.2" asked gives true. A null DID gives
     * false.
     */
    public synchronized boolean IsNewLockFirmware(String DID, String version){
        if (DID == null)
            return false;

        Event[] result = getSpecificOP("FIRMWARE_AVAILABLE");
        for (Event event : result) {
            if (DID.equals(event.DID)) {
                if(event.version.equals(version)){
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Same rule as IsNewLockFirmware, applied to GATEWAY_GET_FW events and matched on gateway_id.
     */
    public synchronized boolean IsNewGW_Firmware(String GatewayID, String version){
        if (GatewayID == null)
            return false;

        Event[] result = getSpecificOP("GATEWAY_GET_FW");
        for (Event event : result) {
            if (GatewayID.equals(event.gateway_id)) {
                if(event.version.equals(version)){
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * True only when no NEW_APP_AVAILABLE row that isn't tagged delete exists.
     */
    public synchronized boolean IsNewAppVersion() {
            Event[] result = getSpecificOP("NEW_APP_AVAILABLE");
        return result.length > 0 ? false:true;
    }
    /**
     * Removes read rows of the three update-notice operations directly, leaving no delete tag for
     * backup. Unread ones stay.
     */
    public synchronized void deleteSpecificOperation() {
        getDB().delete(TABLE_NAME,""+Column.OPERATION+"= 'FIRMWARE_AVAILABLE'  and "+ Column.IS_READ_ON_APP +" = 1");
        getDB().delete(TABLE_NAME,""+Column.OPERATION+"= 'NEW_APP_AVAILABLE'  and "+ Column.IS_READ_ON_APP +" = 1");
        getDB().delete(TABLE_NAME,""+Column.OPERATION+"= 'GATEWAY_GET_FW'  and "+ Column.IS_READ_ON_APP +" = 1");
    }
    /**
     * Like deleteSpecificOperation, but it removes these rows whether read or not.
     */
    public synchronized void deleteSpecificOperation_AllCondition() {
        getDB().delete(TABLE_NAME,""+Column.OPERATION+"= 'FIRMWARE_AVAILABLE' ");
        getDB().delete(TABLE_NAME,""+Column.OPERATION+"= 'NEW_APP_AVAILABLE' ");
        getDB().delete(TABLE_NAME,""+Column.OPERATION+"= 'GATEWAY_GET_FW' ");
    }
    public synchronized void deleteSpecificDID(String DID) {
        // Matches the DID as a substring anywhere in the JSON. For example, "AB1" also matches
        // rows whose data contains "AB12". Quotes are doubled, but % and _ in the DID still act as
        // LIKE wildcards.
        getDB().delete(TABLE_NAME,Column.DATA+" like '%"+escapeQuotes(DID)+"%'  and "+ Column.OPERATION+"= 'FIRMWARE_AVAILABLE' ");
    }
    /**
     * Both branches first tag every row, including rows already tagged, as delete. With backup on,
     * the rows stay to be handed out by getAllDeletable. With backup off, the tagged rows are then
     * removed.
     */
    public synchronized void deleteAll() {
        if (hasBackup()) {
            setAllBackupOpAsDelete();
        } else {
            setAllBackupOpAsDelete();
            deleteAllBackupOpAsDeleted();
        }
    }

    /**
     * After marking rows read, backup retags every row not tagged delete, not just those whose
     * flag changed.
     */
    public synchronized void setAllAsRead() {
        executeSQL(
                "UPDATE "        + TABLE_NAME
                + " SET "        + Column.IS_READ_ON_APP + " = 1"
                + " WHERE "      + Column.IS_READ_ON_APP + " = 0;");
        if (hasBackup()) {
            setAllBackupOpAsCreateOrUpdate();
        }
    }
    public synchronized void setAll_UnreadAsRead() {
        // The tagging runs before the update because its IS_READ_ON_APP = 0 filter must still find
        // the rows about to be marked read. Reversed, it would tag nothing.
        if (hasBackup()) {
            setAllBackupOpAsCreateOrUpdate_forRead();
        }
        executeSQL(
                "UPDATE "        + TABLE_NAME
                        + " SET "        + Column.IS_READ_ON_APP + " = 1"
                        + " WHERE "      + Column.IS_READ_ON_APP + " = 0;");
    }
    /**
     * Queues every row not tagged delete for upload; rows already tagged delete keep that tag.
     */
    public synchronized void enableBackup() {
        setAllBackupOpAsCreateOrUpdate();
    }
    /**
     * Pending deletions are applied first, and the remaining rows then leave the backup queues
     * with an empty tag.
     */
    public synchronized void disableBackup() {
        deleteAllBackupOpAsDeleted();
        setAllBackupOpAsEmpty();
    }
    /**
     * The parameter named Operation hides the Operation enum type inside this method. The value is
     * quoted with doubled quotes, and rows tagged delete are excluded.
     */
    public synchronized  Event[] getSpecificOP(String Operation){
        Event[] result = getEventsWithSQL(
                "SELECT *"
                        + " FROM "  + TABLE_NAME
                        + " WHERE " + Column.OPERATION + "= '"+escapeQuotes(Operation)+"' AND "
                        + Column.BACKUP_OP  + " != '" + DELETE   + "'"
                        + ";");
        return result;
    }
    /**
     * Unlike getSpecificOP, this includes rows tagged delete.
     */
    public synchronized  Event[] getSpecificOP_DID_Str(String Operation){
        Event[] result = getEventsWithSQL(
                "SELECT *"
                        + " FROM "  + TABLE_NAME
                        + " WHERE " + Column.OPERATION + "= '"+escapeQuotes(Operation)+"'"
                        + ";");
        return result;
    }
    /**
     * The _id alias is the column name Android cursor adapters expect. This method is not
     * synchronized and returns an open cursor that the caller must close. Rows are ordered by
     * their millisecond SORTING_DATE. On a query error it logs and returns null.
     */
    public Cursor getAllToCursor(boolean oldestFirst) {
        Cursor result = null;
        try {
            String order = oldestFirst ? "ASC" : "DESC";
            String SQL =
                    "SELECT "   + Column.ID + " as _id, *"
                            + " FROM "  + TABLE_NAME
                            + " WHERE " + Column.BACKUP_OP + " != '" + DELETE      + "'"
                            + " ORDER BY "
                            + Column.SORTING_DATE + " " + order + ";";
            result = getDB().query(SQL);
        } catch (Exception e) {
            new LogException(e, "getAllToCursor");
            return result;
        }

        return result;
    }
    /**
     * Returns only the IDs of rows with read flag 0 that are not tagged delete.
     */
    public synchronized String[] getAllUnreadIDs() {
        return getEventIDsWithSQL(
                "SELECT " + Column.ID
                        + " FROM "  + TABLE_NAME
                        + " WHERE " + Column.IS_READ_ON_APP + " = 0 AND "
                        + Column.BACKUP_OP  + " != '" + DELETE   + "'"
                        + ";");
    }
    public synchronized Event[] getAll() {
        Event[] result = getEventsWithSQL(
                "SELECT *"
                        + " FROM "  + TABLE_NAME
                        + " WHERE " + Column.BACKUP_OP  + " != '" + DELETE   + "'"
                        + ";");
        return result;
    }
    public synchronized Event[] getAllWithDeleted() {
        Event[] result = getEventsWithSQL(
                "SELECT *"
                        + " FROM "  + TABLE_NAME
                        + ";");
        return result;
    }
    public synchronized Event[] getEventsByOperation(Operation op) {
        Event[] result = getEventsWithSQL(
                "SELECT * FROM " + TABLE_NAME
                        + " WHERE " + Column.OPERATION + " ='" + op + "' AND "
                        + Column.BACKUP_OP + " != '" + DELETE + "'"
                        + ";");
        return result;
    }
    /**
     * Not synchronized. It returns 0 both for an empty table and after a query error.
     */
    public int getCountForAll() {
        return getCountWithSQL(
                "SELECT COUNT(*) FROM " + TABLE_NAME
                        + " WHERE " + Column.BACKUP_OP  + " != '" + DELETE   + "'"
                        + ";");
    }
    public int getCountForUnread() {
        return getCountWithSQL(
                "SELECT COUNT(*) FROM " + TABLE_NAME
                        + " WHERE " + Column.IS_READ_ON_APP + " = 0 AND "
                        + Column.BACKUP_OP  + " != '" + DELETE   + "'"
                        + ";");
    }
    /**
     * limit caps the batch size; a limit of 0 returns nothing. Rows are picked regardless of read
     * state.
     */
    public synchronized Event[] getAllCreateOrUpdatable(int limit) {
        Event[] result = getEventsWithSQL(
                "SELECT *"
                        + " FROM "  + TABLE_NAME
                        + " WHERE " + Column.BACKUP_OP + " = '" + CREATE_OR_UPDATE + "'"
                        + " limit " +  Integer.toString(limit)
                        + ";");
        return result;
    }
    public synchronized Event[] getAllDeletable(int limit) {
        Event[] result = getEventsWithSQL(
                "SELECT *"
                        + " FROM "  + TABLE_NAME
                        + " WHERE " + Column.BACKUP_OP + " = '" + DELETE + "'"
                        + " limit " +  Integer.toString(limit)
                        + ";");
        return result;
    }
    /**
     * Touches only unread rows not tagged delete; setAll_UnreadAsRead depends on that.
     */
    private void setAllBackupOpAsCreateOrUpdate_forRead() {
        executeSQL(
                "UPDATE "        + TABLE_NAME
                        + " SET "        + Column.BACKUP_OP + " = '" + CREATE_OR_UPDATE + "'"
                        + " WHERE "      + Column.BACKUP_OP + " != '" + DELETE          + "'"
                        + " and "        + Column.IS_READ_ON_APP + " = 0;");
    }

    private void setAllBackupOpAsCreateOrUpdate() {
        executeSQL(
                "UPDATE "        + TABLE_NAME
                        + " SET "        + Column.BACKUP_OP + " = '" + CREATE_OR_UPDATE + "'"
                        + " WHERE "      + Column.BACKUP_OP + " != '" + DELETE          + "'"
                        + ";");
    }
    private void setAllBackupOpAsEmpty() {
        executeSQL(
                "UPDATE "        + TABLE_NAME
                        + " SET "        + Column.BACKUP_OP + " = '"  + ""      + "'"
                        + " WHERE "      + Column.BACKUP_OP + " != '" + DELETE  + "'"
                        + ";");
    }
    /**
     * Has no WHERE clause, so it also rewrites rows already tagged delete.
     */
    private void setAllBackupOpAsDelete() {
        executeSQL(
                "UPDATE "   + TABLE_NAME
                        + " SET "   + Column.BACKUP_OP + " = '" + DELETE + "'"
                        + ";");
    }
    private void deleteAllBackupOpAsDeleted() {
        executeSQL(
                "DELETE FROM " + TABLE_NAME
                + " WHERE "    + Column.BACKUP_OP + " = '" + DELETE + "'"
                + ";");
    }
    /**
     * Errors are logged and swallowed, so callers cannot tell that a statement failed.
     */
    private void executeSQL(String SQL){
        try {
            getDB().mDatabase.execSQL(SQL);
        } catch (Exception e) {
            new LogException(e, "executeSQL");
        }
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeQuotes(String value) {
        // Example: O'Neil becomes O''Neil. A null value stays null, and string concatenation then
        // writes the text null into the SQL.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * On failure it returns 0, which callers cannot tell apart from an empty count.
     */
    private int getCountWithSQL(String SQL) {
        Cursor cursor = null;
        try {
            cursor = getDB().query(SQL);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            new LogException(e, "getCountWithSQL");
            return 0;
        } finally {
            tryClose(cursor);
        }
    }

    /**
     * The cursor is closed in finally only after getEventsWithCursor has read every row. Any query
     * failure yields an empty array.
     */
    private Event[] getEventsWithSQL(String SQL) {
        Cursor cursor = null;
        try {
            cursor = getDB().query(SQL);
            return getEventsWithCursor(cursor);
        } catch (Exception e) {
            new LogException(e, "getEventsWithSQL");
        } finally {
            tryClose(cursor);
        }
        return new Event[0];
    }

    /**
     * A row that fails to inflate or inflates to null is skipped, so the result can be shorter
     * than the row count. On an empty cursor, moveToFirst leaves isAfterLast true and the loop
     * does not run.
     */
    private Event[] getEventsWithCursor(Cursor cursor) {
        if (cursor == null)
            return new Event[0];

        List<Event> result = new ArrayList<>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            try {
                Event event = EventInflater.inflateFromDB(mContext, cursor);
                if (event != null)
                    result.add(event);
            } catch (Exception e) {
                new LogException(e, "getEventsWithCursor");
            }
            cursor.moveToNext();
        }
        return result.toArray(new Event[0]);
    }

    private String[] getEventIDsWithSQL(String SQL) {
        Cursor cursor = null;
        try {
            cursor = getDB().query(SQL);
            return getEventIDsWithCursor(cursor);
        } catch (Exception e) {
            new LogException(e, "getEventIDsWithSQL");
        } finally {
            tryClose(cursor);
        }
        return new String[0];
    }

    private String[] getEventIDsWithCursor(Cursor cursor) {
        if (cursor == null)
            return new String[0];

        List<String> result = new ArrayList<>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            // Reads the ID column by name, which getAllUnreadIDs selects as its only column.
            result.add(cursor.getString(cursor.getColumnIndex(Column.ID.name())));
            cursor.moveToNext();
        }
        return result.toArray(new String[0]);
    }

    private DatabaseExecutor getDB() {
        // Looked up on every call rather than kept in a field.
        return DatabaseExecutor.singleton(mContext);
    }

    /**
     * ID comes from idForDB, so the same event always maps to the same row, and SORTING_DATE is
     * stored as epoch milliseconds. A null backupOp would be stored as NULL, which the != 'delete'
     * filters do not match, so such a row would drop out of those reads.
     */
    private ContentValues toContentValues(Event event) {
        String jsonString = Json.toString(event);

        ContentValues values = new ContentValues();
        values.put(Column.ID.name(),             event.idForDB());
        values.put(Column.OPERATION.name(),      event.getOperation().name());
        values.put(Column.IS_READ_ON_APP.name(), event.isReadOnApp); // boolean is stored as an integer (0 or 1)
        values.put(Column.SORTING_DATE.name(),   event.getSortingDate().getTime());
        values.put(Column.DATA.name(),           jsonString);
        values.put(Column.BACKUP_OP.name(),      event.backupOp);
        return values;
    }

    private void tryClose(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private boolean hasBackup() {
        // Read on every call, so a change to the flag affects the next write.
        return mInfos.getIsBackup();
    }

    /**
     * These literal strings are what BACKUP_OP holds; an empty string means no pending backup
     * work. Changing them leaves rows that carry the old values outside every filter that uses
     * them.
     */
    private static final String CREATE_OR_UPDATE = "createOrUpdate";
    private static final String DELETE = "delete";
}
