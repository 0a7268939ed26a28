/*
 * Wraps one SQLite database behind a process-wide instance that the keeper classes reach through
 * singleton(), which opens and caches the writable connection on first use. onCreate builds all
 * three tables from the keepers' creation statements, and onUpgrade hands version changes to
 * DatabaseMigrator. The synchronized write helpers catch every exception, log it and return false
 * instead of throwing.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrato.keybutler.util.debug.MyLog;

import nfc.api.general_fun.LogException;

class DatabaseExecutor extends SQLiteOpenHelper {
    private final static String TAG = DatabaseExecutor.class.getSimpleName();
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so
     * DatabaseMigrator needs a matching step.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "ota.db";
    private static DatabaseExecutor mInstance;
    private Context mContext;
    SQLiteDatabase mDatabase;

    private DatabaseExecutor(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MyLog.i(TAG, "onCreate()");
        //create table
        String createEventTable = EventKeeper.getTableCreationCommand();
        db.execSQL(createEventTable);

        String createPendingRequestTable = PendingRequestKeeper.getTableCreationCommand();
        db.execSQL(createPendingRequestTable);

        String createVisibleEventTable = VisibleEventKeeper.getTableCreationCommand();
        db.execSQL(createVisibleEventTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyLog.i(TAG, "onUpgrade(), oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        new DatabaseMigrator(db, oldVersion, newVersion).migrate();
    }

    synchronized void deleteDB() {
        // The cached connection is closed and cleared before the file is removed, so the next
        // singleton() call reopens a new file and onCreate runs again.
        mDatabase.close();
        mDatabase = null;
        mContext.deleteDatabase(DB_NAME);
    }

    synchronized boolean insert(String tableName, ContentValues values) {
        try {
            // SQLiteDatabase.insert returns -1 when the row is not written, for example on a
            // duplicate primary key, which becomes false here.
            return mDatabase.insert(tableName, null, values) != -1;
        } catch (Exception e) {
            new LogException(e, "insert");
            return false;
        }
    }

    synchronized boolean insertOrReplace(String tableName, ContentValues values) {
        try {
            // replace removes any row that clashes on a unique key and inserts this one, so an
            // existing id is overwritten rather than rejected.
            return mDatabase.replace(tableName, null, values) != -1;
        } catch (Exception e) {
            new LogException(e, "insertOrReplace");
            return false;
        }
    }

    synchronized boolean delete(String tableName, String whereClauseWithoutWhere) {
        try {
            mDatabase.delete(tableName, whereClauseWithoutWhere, null);
            // true only means no exception was thrown; a clause matching zero rows also returns
            // true.
            return true;
        } catch (Exception e) {
            new LogException(e, "delete");
            return false;
        }
    }

    Cursor query(String query) {
        try {
            return mDatabase.rawQuery(query, null);
        } catch (Exception e) {
            new LogException(e, "query");
            return null;
        }
    }

    /**
     * The context from the first call is kept for the instance's lifetime, and later contexts are
     * ignored.
     */
    static synchronized DatabaseExecutor singleton(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseExecutor(context);
        }
        if (mInstance.mDatabase == null) {
            mInstance.mDatabase = mInstance.getWritableDatabase();
        }
        if (mInstance.mContext == null) {
            mInstance.mContext = context;
        }
        return mInstance;
    }
}
