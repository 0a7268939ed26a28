/*
 * Downloads every page of the server's BPSAccount backup and copies each account's type into the
 * ClientType column of matching tbDeleteList rows. The download runs only when no delete-list row
 * has a ClientType yet. Pages are gathered into one JSON array, parsed into the accounts field,
 * then written one account at a time.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.Page;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import nfc.api.general_fun.LogException;

public class Down_Account {
    public BPSAccount[] accounts;

    public void Download_Account() {
        String Query_str = " SELECT FID_Str FROM tbDeleteList where ClientType is not null and ClientType <>'' ";
        Cursor c_DeleteList = Infos.singleton().W_db_Open("Run", Query_str, null, MyApp.mContext, true, null, "");
        // The count is read before closing the cursor; a count of zero means no row has a
        // non-empty ClientType yet.
        int iCount_Del = c_DeleteList.getCount();
        c_DeleteList.close();
        // Only fill client types when no delete-list row has one yet
        if (iCount_Del == 0) {
            Down_Account down_account = new Down_Account();
            ResultWithData result = null;
            int pageNO = 1;
            JsonArray datas = new JsonArray();
            // Page numbers start at 1. A failed page returns at once, so accounts keeps its
            // previous value and no rows are updated.
            while (true) {
                result = BackupApi.download(Infos.singleton().getToken(), "BPSAccount", pageNO);
                if (result.result != Result.SUCCESS) {
                    return;
                }
                Page page = (Page) result.data;
                datas.addAll(page.getResults());
                // A null or empty next link marks the last page; otherwise the loop asks for the
                // following page number.
                if (page.getNext() != null && page.getNext().length() != 0) {
                    pageNO++;
                } else {
                    break;
                }
            }
            accounts = Json.toObject(datas.toString(), BPSAccount[].class);
            try {
                // Any exception during the row updates is logged and swallowed, and updates
                // already issued are not undone here.
                UpdateDeleteList(this);
            } catch (Exception e) {
                new LogException(e);
            }
        }
    }


    private void UpdateDeleteList(Down_Account download) {
        for (int j = 0; j < download.accounts.length; j++) {
            ConvertDeleteList(download, j);
        }
    }

    /**
     * Writes the account's integer type as text into ClientType for tbDeleteList rows whose
     * FID_Str equals that account's FID.
     */
    private void ConvertDeleteList(final Down_Account joDeleteList, int ii) {
        ContentValues cv_aa = new ContentValues();
        cv_aa.put("ClientType", Integer.toString(joDeleteList.accounts[ii].type));
        String selection_dd = "FID_Str= ?";
        String[] selectionArgs_dd = {joDeleteList.accounts[ii].FID};
        Infos.singleton().W_db_Open("Update", selection_dd, selectionArgs_dd, MyApp.mContext, false, cv_aa, "tbDeleteList");
    }

}
