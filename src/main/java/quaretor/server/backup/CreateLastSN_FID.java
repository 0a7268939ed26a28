/*
 * Copies DID, SN and FID text from one row into a BPSLatestSnFid, reading tbDeleteList when kinds
 * is "DeleteList" and tbClientList for any other value.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSLatestSnFid;

public class CreateLastSN_FID {
    private static Context mContext;

    public CreateLastSN_FID(Context mContext) {
        this.mContext = mContext;
    }

    public BPSLatestSnFid makeBPSLatestSnFid(Convert_collect.CollectList compare, int count, int requested_index, String kinds) {
        BPSLatestSnFid resq_obj = new BPSLatestSnFid();
        // count must be a valid index into whichever list kinds selects, and a null kinds throws
        // NullPointerException.
        if(kinds.equals("DeleteList")){
            resq_obj.DID = compare.tbDeleteList.get(count).DID_Str;
            resq_obj.DID_FID_SN = compare.tbDeleteList.get(count).SN_Str;
            resq_obj.FID = compare.tbDeleteList.get(count).FID_Str;
        }else{
            resq_obj.DID = compare.tbClientList.get(count).DID_Str;
            resq_obj.DID_FID_SN = compare.tbClientList.get(count).SN_Str;
            resq_obj.FID = compare.tbClientList.get(count).FID_Str;
        }
        return resq_obj;
    }
}
