/*
 * Brings an older schema up to the current version, one step per version.
 */
package com.melrato.keybutler.ota.storage;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseMigrator {

    private SQLiteDatabase mDB;
    private int mOldVersion;

    DatabaseMigrator(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDB = db;
        mOldVersion = oldVersion;
    }

    public void migrate() {
        // The cases fall through, so a version 1 database runs toV2 then toV3, version 2 runs only
        // toV3, and any other old version runs nothing.
        switch (mOldVersion) {
            case 1:
                toV2();
            case 2:
                toV3();
                break;
        }
    }

    private void toV2() {
        String createVisibleEventTable = VisibleEventKeeper.getTableCreationCommand();
        mDB.execSQL(createVisibleEventTable);
    }

    private void toV3() {
        String addAutoLink = VisibleEventKeeper.migrateForBackup();
        mDB.execSQL(addAutoLink);
    }
}
