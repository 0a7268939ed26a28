/*
 * Builds the backup record for a lock the current user holds as a client, from the collected
 * lists. makeLockItemForClient takes the admin account from the device row and the client account
 * from the current user in Infos. It then finds the first row for this DID in tbClientList,
 * tbPRC_TID and an access-right table to fill the client entry's date, keys, access rights and
 * flags, and adds a reduced lock record. UpdateLockItemForClient builds that same reduced lock
 * record alone, dating it by the join time Infos stores for the current user. The context is kept
 * in a static field that each constructor call overwrites.
 */
package quaretor.server.backup;

import android.content.Context;

import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.backup.LockItem;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;

import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class CreateLockClient {
    private static Context mContext;

    public CreateLockClient(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * item_index selects the tbDeviceList row, and num is stored as the item's number. The admin
     * entry's DID_FID_Key is left empty because the client does not hold the admin key.
     */
    public LockItem makeLockItemForClient(Convert_collect.CollectList mCollectList, int item_index, int num) {
        String did = mCollectList.tbDeviceList.get(item_index).DID_Str;
        //admin account
        BPSAccount admin = new BPSAccount();
        admin.FID = mCollectList.tbDeviceList.get(item_index).Admin_FID_Str;
        admin.email = Infos.singleton().getEmailByFID_allTable(admin.FID);
        admin.name = mCollectList.tbDeviceList.get(item_index).Administrator;
        admin.nick_name = Infos.singleton().getUserNameByFID(admin.FID);
        admin.type = 0;

        //client account
        BPSAccount client_account = new BPSAccount();
        client_account.email = Infos.singleton().getEmail();
        client_account.FID = Infos.singleton(mContext).getFid();
        client_account.name = Infos.singleton().getUserName();
        client_account.nick_name = Infos.singleton().getUserNameByFID(client_account.FID);
        client_account.type = 0;

        //admin
        BPSAdmin mBPSAdmin = new BPSAdmin();
        mBPSAdmin.auto_DID = did;
        mBPSAdmin.auto_FID = admin.FID;
        mBPSAdmin.DID_FID_Key = "";

        //index of this lock in the client list
        int tr_date = -1;
        // tr_date ends as the index of the first tbClientList row with this DID, or -1 when there
        // is none.
        for (int i = 0; i < mCollectList.tbClientList.size(); i++) {
            if (mCollectList.tbClientList.get(i).DID_Str.equals(mBPSAdmin.auto_DID)) {
                tr_date = i;
                break;
            }
        }
        // auth_type   0:admin  1:client
        int auth_type = 0;
        // Only the first tbPRC_TID row for this DID decides the type: Admin_Client "C" gives 1. No
        // row, or a null value, keeps 0.
        for (int i = 0; i < mCollectList.tbPRC_TID.size(); i++) {
            if (mCollectList.tbPRC_TID.get(i).DID_Str.equals(mBPSAdmin.auto_DID)) {
                if (mCollectList.tbPRC_TID.get(i).Admin_Client != null) {
                    if (mCollectList.tbPRC_TID.get(i).Admin_Client.equals("C"))
                        auth_type = 1;
                }
                break;
            }
        }
        //client
        BPSClient mBPSClient = new BPSClient();
        if (tr_date > -1) {
            // JoinTime is a millisecond string, so "1500000000000" becomes 1500000000 seconds. A
            // UserID of ff ff clears the serial to empty.
            mBPSClient.create_date = (int) (Long.parseLong(mCollectList.tbClientList.get(tr_date).JoinTime) / 1000);
            mBPSClient.auto_DID = did;
            mBPSClient.auto_FID = client_account.FID;
            mBPSClient.DID_FID_SN = mCollectList.tbClientList.get(tr_date).SN_Str;
            if (Arrays.equals(mCollectList.tbClientList.get(tr_date).UserID, new byte[]{(byte) 0xff, (byte) 0xff}))
                mBPSClient.DID_FID_SN = "";
            // For a client-type entry, the key is AES-decrypted from the device row's two key
            // fields and stored as DID_TID_Key with an empty DID_FID_Key. If decryption throws,
            // the error is logged and both keys are left unset. For an admin-type entry, both keys
            // get the device row's key.
            if (auth_type == 1) {
                byte[] RSNO_byte = mCollectList.tbDeviceList.get(item_index).DID_Key_RandomSimNO;
                byte[] SDID_FID_byte = mCollectList.tbDeviceList.get(item_index).SDID_FID_Key;
                try {
                    byte[] key = AESencrypt.AES_Decrypt(RSNO_byte, SDID_FID_byte);
                    mBPSClient.DID_TID_Key = String_Byte.bytArrayToHex(key);
                    mBPSClient.DID_FID_Key = "";
                } catch (Exception e) {
                    new LogException(e);
                }
            } else {
                mBPSClient.DID_FID_Key = mCollectList.tbDeviceList.get(item_index).getDID_FID_Key(mBPSAdmin.auto_DID);
                mBPSClient.DID_TID_Key = mBPSClient.DID_FID_Key;
            }
        } else {
            // Without a client row only create_date is set here. The suspended and update flags
            // below then fall to false.
            mBPSClient.create_date = 0;
        }
        // IsCodeLock chooses between the tbAccessRight_4byte and tbAccessRight tables. The first
        // row matching this DID supplies the access right for the client's FID, and no matching
        // row leaves dec_access_right unset.
        ParamConvert param = new ParamConvert(mContext);
        //dec_access_right
        if (!param.IsCodeLock(did)) {
            //access time
            int access_right_index = -1;
            for (int i = 0; i < mCollectList.tbAccessRight.size(); i++) {
                if (mCollectList.tbAccessRight.get(i).DID_Str.equals(mBPSAdmin.auto_DID)) {
                    access_right_index = i;
                    break;
                }
            }
            if (access_right_index > -1) {
                mBPSClient.dec_access_right = mCollectList.tbAccessRight.get(access_right_index).GetAccess(did, mBPSClient.auto_FID);
            }
        } else {
            int aR4_index = -1;
            for (int i = 0; i < mCollectList.tbAccessRight_4byte.size(); i++) {
                if (mCollectList.tbAccessRight_4byte.get(i).DID_Str.equals(mBPSAdmin.auto_DID)) {
                    aR4_index = i;
                    break;
                }
            }
            if (aR4_index > -1) {
                mBPSClient.dec_access_right = mCollectList.tbAccessRight_4byte.get(aR4_index).GetAccess(did, mBPSClient.auto_FID);
            }
        }
        //enc_access_right
        int index = -1;
        for (int i = 0; i < mCollectList.tbPRC_TID.size(); i++) {
            if (mCollectList.tbPRC_TID.get(i).DID_Str.equals(mBPSAdmin.auto_DID)) {
                index = i;
                break;
            }
        }
        // The stored credential is written as hex. A null or empty credential is replaced by 80
        // zero bytes in hex, and with no tbPRC_TID row the field is not set at all.
        if (index > -1) {
            if (mCollectList.tbPRC_TID.get(index).Credential != null)
                mBPSClient.enc_access_right = String_Byte.bytArrayToHex(mCollectList.tbPRC_TID.get(index).Credential);
            if (mBPSClient.enc_access_right == null || (mBPSClient.enc_access_right != null && mBPSClient.enc_access_right.equals(""))) {

                byte[] by_params = new byte[80];
                for (int i = 0; i < by_params.length; i++) {
                    by_params[i] = (byte) 0;
                }
                mBPSClient.enc_access_right = String_Byte.bytArrayToHex(by_params);
            }
        }
        // Suspension and access-update flags are true only for the exact value "1" in the client
        // row.
        String isSuspend = (tr_date > -1) ? mCollectList.tbClientList.get(tr_date).SuspendFlag : null;
        if (isSuspend != null && isSuspend.equals("1"))
            mBPSClient.is_suspended = true;
        else
            mBPSClient.is_suspended = false;
        String isUpdateAccess= (tr_date > -1) ? mCollectList.tbClientList.get(tr_date).AccessSync : null;
        if (isUpdateAccess != null && isUpdateAccess.equals("1")) {
            mBPSClient.update_access_right = true;
        } else {
            mBPSClient.update_access_right = false;
        }
        //update lock item
        BPSLock mBPSLock = new BPSLock();
        mBPSLock.DID = did;
        mBPSLock.name = Infos.singleton(mContext).getLockNameByDID(did);
        // The lock's creation date mirrors the client's join time, and the log serial is always
        // eight zero characters, because a client record carries no lock log position.
        mBPSLock.create_date = mBPSClient.create_date;
        mBPSLock.last_log_sn = "00000000";
        if (mCollectList.tbDeviceList.get(item_index).FW_Ver.trim().equals(""))
            mBPSLock.firmware_version = "0.0.0";
        else
            mBPSLock.firmware_version = mCollectList.tbDeviceList.get(item_index).FW_Ver;
        mBPSLock.mac_address = ConvertMap.OriginalMAC(mCollectList.tbDeviceList.get(item_index).OriginalMACID);
        time_zone_handle tmz = new time_zone_handle();
        mBPSLock.country = Infos.singleton().getTimeZoneID(did);
        if (mBPSLock.country.equals("")) {

            String mTimeZone = tmz.geSystemTimeZoneID();

            mBPSLock.country = mTimeZone;
        }
        mBPSLock.roll = Infos.singleton().getClientRolling(did);

        LockItem result = new LockItem();
        result.num = num;
        result.lock = mBPSLock;
        result.admin = mBPSAdmin;
        result.client = mBPSClient;
        result.admin_account = admin;
        result.client_account = client_account;
        return result;
    }

    /**
     * Rebuilds only the reduced lock record for the device row. Its date is the join time Infos
     * holds for this DID and the current FID, divided from milliseconds to seconds.
     */
    public BPSLock UpdateLockItemForClient(Convert_collect.CollectList mCollectList, int item_index, int lock_index) {
        String did = mCollectList.tbDeviceList.get(item_index).DID_Str;
        BPSLock mBPSLock = new BPSLock();
        mBPSLock.DID = did;
        mBPSLock.name = Infos.singleton(mContext).getLockNameByDID(did);
        String mFID = Infos.singleton().getFid();
        mBPSLock.create_date = (int) (Infos.singleton().GetJoinTime(did, mFID) / 1000L);
        mBPSLock.last_log_sn = "00000000";
        if (mCollectList.tbDeviceList.get(item_index).FW_Ver.trim().equals(""))
            mBPSLock.firmware_version = "0.0.0";
        else
            mBPSLock.firmware_version = mCollectList.tbDeviceList.get(item_index).FW_Ver;
        mBPSLock.mac_address = ConvertMap.OriginalMAC(mCollectList.tbDeviceList.get(item_index).OriginalMACID);
        time_zone_handle tmz = new time_zone_handle();
        mBPSLock.country = Infos.singleton().getTimeZoneID(did);
        if (mBPSLock.country.equals("")) {

            String mTimeZone = tmz.geSystemTimeZoneID();

            mBPSLock.country = mTimeZone;
        }
        mBPSLock.roll = Infos.singleton().getClientRolling(did);
        return mBPSLock;
    }
}
