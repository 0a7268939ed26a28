/*
 * Stores server event ids in the Events table so later calls can test whether an id has been
 * recorded, going through the shared DatabaseExecutor for every read and write. Each row gets its
 * own autoincremented ID, and add does not check for an existing id, so the same server id can be
 * stored more than once.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import nfc.api.general_fun.LogException;

public class EventKeeper {
    private enum Column {ID, SERVER_EVENT_ID}

    static final String TABLE_NAME = "Events";
    private Context mContext;
    private static EventKeeper mInstance;

    public synchronized static EventKeeper singleton(Context context) {
        if (mInstance == null) {
            mInstance = new EventKeeper(context);
        }
        return mInstance;
    }

    public static String getTableCreationCommand() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Column.SERVER_EVENT_ID + " INTEGER);";
    }

    private EventKeeper(Context context) {
        mContext = context;
    }

    public synchronized boolean add(String serverEventID) {
        ContentValues values = new ContentValues();
        values.put(Column.SERVER_EVENT_ID.name(), serverEventID);
        return getDB().insert(TABLE_NAME, values);
    }

    public synchronized boolean contains(String serverEventID) {
        Cursor cursor = null;
        try {
            // single quotes are doubled so the value stays inside the SQL literal
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.SERVER_EVENT_ID + "=" +
                    "'" + String.valueOf(serverEventID).replace("'", "''") + "'" + " LIMIT 1;";
            cursor = getDB().query(query);
            if (cursor != null) {
                // moveToFirst is true only when at least one row matched; LIMIT 1 stops the search
                // after the first match.
                return cursor.moveToFirst();
            }
        } catch (Exception e) {
            new LogException(e);
        } finally {
            tryClose(cursor);
        }
        // Reached when the query returned null or threw, so any failure reads as "not contained".
        return false;
    }

    private DatabaseExecutor getDB() {
        // Resolved on each call rather than cached, so a database recreated after deleteDB is
        // picked up.
        return DatabaseExecutor.singleton(mContext);
    }

    private void tryClose(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
