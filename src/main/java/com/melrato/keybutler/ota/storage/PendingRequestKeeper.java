/*
 * Persists outgoing requests in the PendingRequests table, one row per request id, holding the
 * operation name, a creation time string and the request serialized to JSON. add and update write
 * the same four columns; add fails on an existing id while update overwrites it. Reads rebuild
 * Request objects from each row's operation and JSON through RequestInflater, and deletes remove
 * rows by id or by operation name.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.request.Request;
import com.melrato.keybutler.ota.model.request.RequestInflater;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.Json;

import java.util.ArrayList;
import java.util.List;

import nfc.api.general_fun.LogException;

/**
 * An embedded database to keep pending requests.
 */
public class PendingRequestKeeper {
    public static final String TAG = PendingRequestKeeper.class.getSimpleName();
    private static PendingRequestKeeper mInstance;
    static final String TABLE_NAME = "PendingRequests";

    private enum Column {ID, OPERATION, CREATE_DATE, DATA}

    private Context mContext;

    public synchronized static PendingRequestKeeper singleton(Context context) {
        if (mInstance == null) {
            mInstance = new PendingRequestKeeper(context);
        }
        return mInstance;
    }

    public static String getTableCreationCommand() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                Column.ID + " TEXT PRIMARY KEY, " +
                Column.OPERATION + ", " +
                Column.CREATE_DATE + "," +
                Column.DATA + ");";
    }

    private PendingRequestKeeper(Context context) {
        mContext = context;
    }

    public synchronized boolean add(Request request) {
        ContentValues values = new ContentValues();
        values.put(Column.ID.name(), request.id);
        values.put(Column.OPERATION.name(), request.operation.name());
        // This fixed format sorts as text in time order and is one datetime() can parse, which
        // getAllRequestsOrderByCreateDate relies on.
        values.put(Column.CREATE_DATE.name(), Dates.toString(request.createDate, "yyyy-MM-dd HH:mm:ss"));
        values.put(Column.DATA.name(), Json.toString(request));
        return getDB().insert(TABLE_NAME, values);
    }

    public synchronized boolean update(Request request) {
        ContentValues values = new ContentValues();
        values.put(Column.ID.name(), request.id);
        values.put(Column.OPERATION.name(), request.operation.name());
        values.put(Column.CREATE_DATE.name(), Dates.toString(request.createDate, "yyyy-MM-dd HH:mm:ss"));
        values.put(Column.DATA.name(), Json.toString(request));
        return getDB().insertOrReplace(TABLE_NAME, values);
    }

    @SuppressWarnings("all")
    public synchronized Request[] getAll() {
        Cursor cursor = null;
        // Starts empty so a failed query or conversion still returns an array, never null.
        Request[] result = new Request[0];
        try {
            String query = "SELECT * FROM " + TABLE_NAME + ";";
            cursor = getDB().query(query);
            if (cursor != null) {
                result = dumpRequests(cursor);
            }
        } catch (Exception e) {
            new LogException(e);
        } finally {
            tryClose(cursor);
        }
        return result;
    }

    public synchronized Request[] getAllRequestsOrderByCreateDate(boolean isASC) {
        Cursor cursor = null;
        Request[] result = new Request[0];
        String order;
        if (isASC) {
            order = "ASC";
        } else {
            order = "DESC";
        }
        try {
            // datetime() normalizes the stored string; for example "2020-01-02 03:04:05" sorts
            // after "2020-01-01 23:59:59" in ASC order.
            String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY datetime(" + Column.CREATE_DATE + ") " + order + ";";
            cursor = getDB().query(query);
            // dumpRequests returns an empty array itself when the cursor is null.
            result = dumpRequests(cursor);
        } catch (Exception e) {
            new LogException(e);
        } finally {
            tryClose(cursor);
        }
        return result;
    }

    public synchronized void delete(String id) {
        // single quotes are doubled so the value stays inside the SQL literal
        String where = Column.ID + "=" + "'" + String.valueOf(id).replace("'", "''") + "'";
        getDB().delete(TABLE_NAME, where);
    }

    public synchronized void delete_Pendding() {
        // Four operation types are removed by four separate statements, each logging its own
        // failure without stopping the rest.
        String where = Column.OPERATION + "=" + "'LOCK_QUERY'";
        getDB().delete(TABLE_NAME, where);

        where = Column.OPERATION + "=" + "'UPDATE_LOCK'";
        getDB().delete(TABLE_NAME, where);

        where = Column.OPERATION + "=" + "'CLAIM_LOCK'";
        getDB().delete(TABLE_NAME, where);

        where = Column.OPERATION + "=" + "'UPDATE_ACCOUNT'";
        getDB().delete(TABLE_NAME, where);
    }

    public synchronized void delete_SyncClient_Pendding() {
        String where = Column.OPERATION + "=" + "'SYNC_CLIENTS'";
        getDB().delete(TABLE_NAME, where);
    }

    private DatabaseExecutor getDB() {
        return DatabaseExecutor.singleton(mContext);
    }

    private Request[] dumpRequests(Cursor cursor) {
        if (cursor == null) {
            return new Request[0];
        }
        List<Request> requests = new ArrayList<Request>();
        // Starting at the first row and looping until isAfterLast visits each row once, and an
        // empty cursor leaves the loop at once.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                // A row that cannot be rebuilt is logged and skipped, so the result may hold fewer
                // requests than the table has rows.
                Request r = inflate(cursor);
                requests.add(r);
            } catch (Exception e) {
                new LogException(e);
            }
            cursor.moveToNext();
        }
        return requests.toArray(new Request[0]);
    }

    private Request inflate(Cursor cursor) {
        // Operation.valueOf throws for a name not in the enum, which dumpRequests catches per row.
        Operation operation = Operation.valueOf(cursor.getString(cursor.getColumnIndex(Column.OPERATION.name())));
        String data = cursor.getString(cursor.getColumnIndex(Column.DATA.name()));
        return RequestInflater.inflate(mContext, operation, data);
    }

    private void tryClose(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
