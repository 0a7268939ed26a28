/*
 * Queues one claim request for each lock that DB_Operation.WaitClaimLock returns, passing the
 * notification flag to each. The work runs on a new thread, so the caller returns at once.
 */
package nfc.ota;

import android.content.Context;

import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;

import java.util.List;

import nfc.api.DB_Operation;
import nfc.api.general_fun.LogException;

public class ClaimLock {
    public static void Prepare_ClaimLock(final Context mContext,final boolean ShowNotification){
        new Thread(new Runnable() {
            // Captures the flag in the runnable so each Request_ClaimLock gets the same value.
            boolean IsShow =ShowNotification;
            public void run() {
                try {
                    DB_Operation mDB = new DB_Operation(mContext);
                    List<String> list = mDB.WaitClaimLock();
                    // An empty list queues nothing.
                    for(int i=0;i<list.size();i++){
                        Request_ClaimLock mrequest = new Request_ClaimLock(mContext, list.get(i),IsShow);
                        PendingRequestMaker makarequest = PendingRequestMaker.singleton(mContext);
                        makarequest.put(mrequest);
                    }
                }catch (Exception e){
                    // Any exception ends the loop, so entries after a failing one are not queued.
                    new LogException(e, "Prepare_ClaimLock");
                }
            }
        }).start();
    }
}
