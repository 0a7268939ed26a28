/*
 * Copies app-wide settings from the first tbParam row into a backup parameter record. Each flag is
 * true only when its column is "1", and a null column gives false, or an empty key. The
 * cloud-centric value is also appended to Param.txt under Info1. An empty tbParam makes get(0)
 * throw IndexOutOfBoundsException, which is not caught.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSParameter;

import nfc.api.general_fun.file_stream;

public class CreateParameter {
    private static Context mContext;

    public CreateParameter(Context mContext) {
        this.mContext = mContext;
    }

    public BPSParameter makeParameter(Convert_collect.CollectList mCollectList, int item_index, int lock_index) {
        BPSParameter mBPSParameter = new BPSParameter();
        if (mCollectList.tbParam.get(0).TutorialShow != null)
            mBPSParameter.is_lock_list_tutorial_showed = mCollectList.tbParam.get(0).TutorialShow.equals("1");
        else mBPSParameter.is_lock_list_tutorial_showed = false;
        if (mCollectList.tbParam.get(0).IFTTT_Lock != null)
            mBPSParameter.maker_channel_self_unlocking = mCollectList.tbParam.get(0).IFTTT_Lock.equals("1");
        else mBPSParameter.maker_channel_self_unlocking = false;
        if (mCollectList.tbParam.get(0).IFTTT_Denied != null)
            mBPSParameter.maker_channel_access_denied = mCollectList.tbParam.get(0).IFTTT_Denied.equals("1");
        else mBPSParameter.maker_channel_access_denied = false;
        if (mCollectList.tbParam.get(0).SecretKey != null)
            mBPSParameter.maker_channel_key = mCollectList.tbParam.get(0).SecretKey;
        else mBPSParameter.maker_channel_key = "";
        if (mCollectList.tbParam.get(0).DiagnosisLog != null)
            mBPSParameter.upload_diagnosis_logs = mCollectList.tbParam.get(0).DiagnosisLog.equals("1");
        else mBPSParameter.upload_diagnosis_logs = false;
        // The log line records true or false when CloudCentric is present and a fixed 0 when it is
        // null, so Param.txt grows by one line per call.
        if (mCollectList.tbParam.get(0).CloudCentric != null) {
            mBPSParameter.let_cloud_manage_phone_clients = (mCollectList.tbParam.get(0).CloudCentric.equals("1"))?true:false;
            file_stream.writeText_continue("Info1","Param.txt","CloudCentric: "+mCollectList.tbParam.get(0).CloudCentric.equals("1")+"\n",true);
        }else {
            mBPSParameter.let_cloud_manage_phone_clients = false;
            file_stream.writeText_continue("Info1","Param.txt","CloudCentric: 0 \n",true);
        }
        return mBPSParameter;
    }
}
