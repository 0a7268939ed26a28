/*
 * Rebuilds the combined tbLog table from the per-source log tables. CombineLog deletes every row
 * of tbLog, asks sqlite_master for tables named like tbLog_%, and copies each one except
 * tbLog_Trigger into tbLog through InsertLogTable. The constructor's context goes into a static
 * field, so the latest instance sets it for all.
 */
package quaretor.server.backup.log_handle;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.TransferDB;

public class Log_Combine {

	private static Context mContext;

	public Log_Combine(Context context) {
		mContext = context;
	}

	/**
	 * Combine data from tbLog_X to tbLog
	 */

	public void CombineLog() {
		Infos.singleton().W_db_Open("Delete", " delete from tbLog", null,
				mContext, false, null, "");
		String temp = "tbLog_%";
		// In SQL LIKE the underscore matches any one character, so a name such as tbLogs_1 also
		// matches.
		String mSQL = "SELECT name FROM sqlite_master WHERE name like '"
				+ temp + "' and type='table' ";
		Cursor cur = Infos.singleton().W_db_Open("Run", mSQL, null, mContext,
				true, null, "");
		if (cur.moveToFirst()) {

			while (!cur.isAfterLast()) {
				String TableNM = cur.getString(0);
				if (!TableNM.equals("tbLog_Trigger"))
					InsertLogTable(TableNM);
				cur.moveToNext();
			}
		}
		cur.close();

	}

	/**
	 * Insert data to tbLog from tbLog_X
	 * 
	 * @param table
	 *            Table name
	 */
	public void InsertLogTable(String table) {
		TransferDB mTransferDB = new TransferDB(mContext);
		mTransferDB.InsertTable(table, "tbLog", 1);
	}

}
