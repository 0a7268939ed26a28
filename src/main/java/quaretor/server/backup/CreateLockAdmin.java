/*
 * Builds the backup record for a lock the current user administers, from one row of a collected
 * device list plus values kept by Infos and GetParam. makeLockItemForAdmin assembles the admin
 * account from the current user's stored profile and the admin entry from the device row, then
 * takes the lock record from UpdateLockItemForAdmin, which can also be called alone. When
 * Test_upload_Update.IsDelete is true the lock record gets only identity and version fields.
 * Otherwise each lock setting is read by its parameter ID, given a default when empty, and mapped
 * to a boolean, number or string. The context is kept in a static field, so the latest constructor
 * call sets it for every instance.
 */
package quaretor.server.backup;

import android.content.Context;

import quaretor.param.GetParam;
import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.backup.LockItem;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Calendar;

import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Create LockItem information for administrators.
 * Only create lock information from local DB.
 * Use Convert_collect.CollectList as source.
 */
public class CreateLockAdmin {
    private static Context mContext;

    public CreateLockAdmin(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * admin_index selects the tbDeviceList row, and num is both stored as the item's number and
     * passed on as lock_index. Client and client_account stay null because the current user is the
     * admin here.
     */
    public LockItem makeLockItemForAdmin(Convert_collect.CollectList mCollectList, int admin_index, int num) {

        BPSAccount mAdmin_Account = new BPSAccount();
        mAdmin_Account.email = Infos.singleton().getParamEmail();
        mAdmin_Account.FID = Infos.singleton(mContext).getFid();
        mAdmin_Account.name = Infos.singleton().getUserName();
        mAdmin_Account.nick_name = "";
        mAdmin_Account.type = 0;
        mAdmin_Account.code = "";
        String did = mCollectList.tbDeviceList.get(admin_index).DID_Str;
        BPSAdmin mBPSAdmin = new BPSAdmin();
        mBPSAdmin.auto_DID = did;
        mBPSAdmin.auto_FID = mAdmin_Account.FID;
        // The key comes from the same device row's getDID_FID_Key for this DID, and the serial
        // comes from Infos by DID, so both must already be stored for the lock.
        mBPSAdmin.DID_FID_Key = mCollectList.tbDeviceList.get(admin_index).getDID_FID_Key(mBPSAdmin.auto_DID);
        mBPSAdmin.DID_FID_SN = Infos.singleton().getSN_Str(did);
        BPSLock mBPSLock = new BPSLock();
        mBPSLock = UpdateLockItemForAdmin(mCollectList, admin_index, num);

        LockItem result = new LockItem();
        result.num = num;
        result.lock = mBPSLock;
        result.admin = mBPSAdmin;
        result.client = null;
        result.admin_account = mAdmin_Account;
        result.client_account = null;
        return result;
    }


    /**
     * Builds the lock record for tbDeviceList row item_index. Everything after the version range
     * is filled only while Test_upload_Update.IsDelete is false, so a record made for deletion
     * carries just DID, names and versions.
     */
    public BPSLock UpdateLockItemForAdmin(Convert_collect.CollectList mCollectList, int item_index, int lock_index) {
        BPSLock mBPSLock = new BPSLock();
        String did = mCollectList.tbDeviceList.get(item_index).DID_Str;
        mBPSLock.DID = did;
        mBPSLock.name = mCollectList.tbDeviceList.get(item_index).DeviceNM;
        mBPSLock.nick_name = mCollectList.tbDeviceList.get(item_index).Lock_NickNM;
        mBPSLock.start_version = "06";
        // The protocol number is padded to two digits: nowProtocol 7 gives "7", then "07"; 12
        // stays "12".
        mBPSLock.end_version = Integer.toString(GlobalVar.nowProtocol);
        if (mBPSLock.end_version.length() == 1)
            mBPSLock.end_version = "0" + mBPSLock.end_version;
        if(Test_upload_Update.IsDelete==false) {
            byte[] time_byte = Infos.singleton().getPairTime_DID(mBPSLock.DID);
            // The creation date is the first four bytes of the stored pairing time combined by
            // String_Byte.BytesToInt, so the stored value must hold at least four bytes.
            mBPSLock.create_date = (int) String_Byte.BytesToInt(new byte[]{time_byte[0], time_byte[1], time_byte[2], time_byte[3]});
            // An empty LowBattery keeps 4. A value of "5" is rewritten to "0" in the device row
            // itself, which changes the source list. Any other value is parsed as a decimal
            // number, passed through ConvertMap.LowBattery_up, and that result is parsed again. A
            // non-numeric value throws NumberFormatException, which is not caught here.
            int low_bat = 4;
            if (!mCollectList.tbDeviceList.get(item_index).LowBattery.equals("")) {
                if(mCollectList.tbDeviceList.get(item_index).LowBattery.equals("5")) mCollectList.tbDeviceList.get(item_index).LowBattery="0";
                low_bat = Integer.parseInt(mCollectList.tbDeviceList.get(item_index).LowBattery);
            }
            mBPSLock.battery_status = Integer.parseInt(ConvertMap.LowBattery_up(low_bat));
            int bat_time = Infos.singleton().getBatt_Time(did);
            // fall back to the battery event time from the logs
            mBPSLock.battery_updated = (bat_time == 0) ? Infos.singleton(mContext).getLog_BatteryEventTime(did) : bat_time;
            // The firmware check trims the value, but a non-empty value is stored untrimmed.
            if (mCollectList.tbDeviceList.get(item_index).FW_Ver.trim().equals(""))
                mBPSLock.firmware_version = "0.0.0";
            else
                mBPSLock.firmware_version = mCollectList.tbDeviceList.get(item_index).FW_Ver;
            // The log serial int is turned into bytes and then hex.
            mBPSLock.last_log_sn = String_Byte.bytArrayToHex(String_Byte.IntToBytes(mCollectList.tbDeviceList.get(item_index).LogSN));
            mBPSLock.mac_address = ConvertMap.OriginalMAC(mCollectList.tbDeviceList.get(item_index).OriginalMACID);
            mBPSLock.roll = mCollectList.tbDeviceList.get(item_index).RollingNO;
            // The rolling number is also appended to Rolling.txt under Info1 on every call.
            file_stream.writeText_continue("Info1", "Rolling.txt", "lock.DID: " + Integer.toString(mBPSLock.roll) + "\n", true);
            // country: time zone ID
            time_zone_handle tmz = new time_zone_handle();
            mBPSLock.country = Infos.singleton().getTimeZoneID(did);
            // If no time zone ID is stored for this DID, the phone's system time zone ID is used
            // instead.
            if (mBPSLock.country.equals("")) {

                String mTimeZone = tmz.geSystemTimeZoneID();

                mBPSLock.country = mTimeZone;
            }
            // Only HideLock "0" marks the lock hidden; null or any other value leaves it visible.
            if (mCollectList.tbDeviceList.get(item_index).HideLock == null) {
                mBPSLock.is_hidden = false;
            } else {
                mBPSLock.is_hidden = (mCollectList.tbDeviceList.get(item_index).HideLock.equals("0")) ? true : false;
            }

            GetParam gp = new GetParam();
            // Parameter "00" sets is_mute only when it is "01", with empty treated as "00". The
            // changed flag comes from gp.IsSync for the same ID. Parameter "03" follows the same
            // pattern for channel mode.
            String Mute = gp.GetValue(did, "00");
            if (Mute.equals(""))
                Mute = "00";
            mBPSLock.is_mute = (Mute.equals("01")) ? true : false;
            mBPSLock.is_mute_changed = (gp.IsSync(did, "00") == true) ? true : false;
            String UseCount = gp.GetValue(did, "03");
            if (UseCount.equals(""))
                UseCount = "00";
            mBPSLock.is_channel_mode = (UseCount.equals("01")) ? true : false;
            mBPSLock.is_channel_mode_changed = (gp.IsSync(did, "03") == true) ? true : false;
            String g_AutoLockTime = gp.GetValue(did,"0a");
            // The delay defaults to 5. A non-empty "0a" value is decoded from hex and its first
            // byte is used, so "0f" gives 15. Java bytes are signed, so values above 0x7f come out
            // negative. A decode failure is logged and 5 is kept.
            mBPSLock.auto_locking_delay = 5;
            if(!g_AutoLockTime.equals(""))
            {
                try {
                    byte[] aa = String_Byte.HextoByteArray(gp.GetValue(did, "0a"));
                    mBPSLock.auto_locking_delay = (int)aa[0];
                } catch (Exception e)
                {
                    new LogException(e);
                }
            }
            String keypad_illum = gp.GetValue(did,"28");
            // The first two characters pick the mode, and characters 2–5 give the start and end
            // hours. For example "010617" gives proximity, 6 and 17. Non-numeric hours fall back
            // to 0 and 23, and "020000" becomes pressing, 0 and 23, so a zero-to-zero span means
            // the whole day.
            if(keypad_illum!=null && !keypad_illum.equals(""))
            {
                if(keypad_illum.length()>=2) {
                    String mode = keypad_illum.substring(0, 2);
                    if (mode.equals("01"))
                        mBPSLock.keypad_illum = "proximity";
                    else if (mode.equals("02"))
                        mBPSLock.keypad_illum = "pressing";
                    else
                        mBPSLock.keypad_illum = "";
                }
                if(keypad_illum.length()>=6) {
                    String Start = keypad_illum.substring(2, 4);
                    if(!Number_Check.isNumeric(Start))
                        Start = "0";
                    mBPSLock.keypad_illum_start = Integer.parseInt(Start);
                    String End = keypad_illum.substring(4, 6);
                    if(!Number_Check.isNumeric(End))
                        End = "23";
                    End = (End.equals("00") && Start.equals("00")) ? "23" : End;
                    mBPSLock.keypad_illum_end =  Integer.parseInt(End);
                }
            }
            // The first byte of parameter "0f" is turned into an admin access right, and the first
            // 4-byte entry is stored as hex. With no value, day_lock_out is empty.
            byte[]_day = String_Byte.HextoByteArray(gp.GetValue(did, "0f"));
            if (_day.length > 0) {

                AccessRight_4byte.temp_AR_4byte am = new AccessRight_4byte().AdminAR(did, _day[0],"0");
                mBPSLock.day_lock_out = String_Byte.bytArrayToHex(am.AR_4byte.get(0));

            } else
                mBPSLock.day_lock_out = "";
            String CodeFree = gp.GetValue(did, "25");
            if (!CodeFree.equals("") && (CodeFree.length()==96 || CodeFree.length()==40)) {
                // A 96-character hex value decodes to 48 bytes and a 40-character one to 20 bytes.
                // A "kic" lock can use either, but for any other lock only the 96-character form
                // passes the size check below.
                byte[] bCodeFree = String_Byte.HextoByteArray(CodeFree);
                ParamConvert param = new ParamConvert(MyApp.mContext);
                // The first four bytes are skipped. A "kic" lock keeps bytes 4 to 15 (12 bytes)
                // and any other keeps bytes 4 to 43 (40 bytes), so a value too short for that is
                // left unset.
                int size = ((param.IsCodeLock_KIC(did).equals("kic"))?3:10)*4;// u32 values as bytes
                if (bCodeFree.length >= size + 4) {
                    byte[] by_codes = new byte[size];
                    for (int i = 0; i < by_codes.length; i++) {
                        by_codes[i] = bCodeFree[i + 4];
                    }
                    mBPSLock.code_free_mode = String_Byte.bytArrayToHex(by_codes);
                }
            } else if (!CodeFree.equals("") && CodeFree.length() == 40) {
                byte[] bCodeFree = String_Byte.HextoByteArray(CodeFree);
                byte[] by_codes = new byte[20];
                for (int i = 0; i < by_codes.length; i++) {
                    by_codes[i] = bCodeFree[i + 4];
                }
                mBPSLock.code_free_mode = String_Byte.bytArrayToHex(by_codes);
            }
            // Parameter "06" that is empty or "00" gives netcode mode 1. Any other value is parsed
            // as decimal, so "02" gives 2.
            mBPSLock.is_netcode_mode_changed = (gp.IsSync(did, "06") == true) ? true : false;
            String netcode = gp.GetValue(did, "06");
            if (netcode.equals("") || netcode.equals("00"))
                mBPSLock.netcode_mode = 1;
            else
                mBPSLock.netcode_mode = Integer.parseInt(netcode);
            mBPSLock.is_code_enabled = false;
            mBPSLock.is_card_enabled = false;
            mBPSLock.is_netcode_enabled = false;
            // Each low bit of the first byte of parameter "0d" enables one method: 0x05 turns on
            // code and netcode but not card. With no value, all three stay false.
            byte[] prof_auth_mode = String_Byte.HextoByteArray(gp.GetValue(did, "0d"));
            if (prof_auth_mode.length > 0) {
                if ((prof_auth_mode[0] & 0x01) == 0x01) {
                    mBPSLock.is_code_enabled = true;
                }
                if ((prof_auth_mode[0] & 0x02) == 0x02) {
                    mBPSLock.is_card_enabled = true;
                }
                if ((prof_auth_mode[0] & 0x04) == 0x04) {
                    mBPSLock.is_netcode_enabled = true;
                }
            }
            // Each of these flags is true only for the exact string "01"; an empty or any other
            // value gives false.
            mBPSLock.is_locking_status_led_enabled = ((gp.GetValue(did, "30").equals("01")) ? true : false);
            mBPSLock.is_lock_down_enabled = ((gp.GetValue(did, "31").equals("01")) ? true : false);
            mBPSLock.is_cancelling_emergency_open= (gp.GetValue(did, "2c").equals("01"))?true:false;
            mBPSLock.netcode_block_previous = (gp.GetValue(did, "47").equals("01"))?true:false;
            String grace = gp.GetValue(did, "40");
            // The grace period and sensor count are the first decoded byte of their parameter, or
            // 0 when the parameter is empty.
            mBPSLock.netcode_grace_period = (!grace.equals(""))?(int)String_Byte.HextoByteArray(grace)[0]:0;
            String sends = gp.GetValue(did, "45");
            mBPSLock.rem_sensors = (!sends.equals(""))?(int)String_Byte.HextoByteArray(sends)[0]:0;
            mBPSLock.is_double_auth = (gp.GetValue(did, "04").equals("01"))?true:false;

            mBPSLock.is_first_man_in = (gp.GetValue(did, "4c").equals("01"))?true:false;
            // The lock counts as claimed only when Otp1 is "1"; null or other values give false.
            if (mCollectList.tbDeviceList.get(item_index).Otp1 == null)
                mBPSLock.is_claimed = false;
            else
                mBPSLock.is_claimed = (mCollectList.tbDeviceList.get(item_index).Otp1.equals("1")) ? true : false;
            mBPSLock.is_name_changed = false;
            mBPSLock.is_all_clients_inherited = true;
            // DST_Enable maps as follows: "1" gives default rules with DST on, "2" gives custom
            // rules with DST off, "3" gives custom rules with DST on. Null, "0" or any other value
            // gives default rules with DST off.
            String dst_state = mCollectList.tbDeviceList.get(item_index).DST_Enable;
            if (dst_state != null) {
                if (dst_state.equals("2") || dst_state.equals("3"))
                    mBPSLock.dst_use_default = false;
                else
                    mBPSLock.dst_use_default = true;
                if (dst_state.equals("1") || dst_state.equals("3"))
                    mBPSLock.dst_enable = true;
                else
                    mBPSLock.dst_enable = false;
            } else {
                mBPSLock.dst_use_default = true;
                mBPSLock.dst_enable = false;
            }

            GetParam get_data = new GetParam();
            String dst_range = get_data.GetValue(did, "33");
            // An 18-character range decodes to 9 bytes: byte 0 is the start hour, bytes 1–4 the
            // start seconds and bytes 5–8 the end seconds. A range containing twelve zero
            // characters is skipped, which leaves the DST date fields unset.
            if(dst_range.length()==18 && dst_range!=null && !dst_range.equals("") && !dst_range.contains("000000000000")) {
                byte[] dst_range_byte = String_Byte.HextoByteArray(dst_range);
                byte hour = dst_range_byte[0];
                int start = (int)String_Byte.BytesToInt(new byte[]{dst_range_byte[1], dst_range_byte[2], dst_range_byte[3], dst_range_byte[4]});
                int end = (int)String_Byte.BytesToInt(new byte[]{dst_range_byte[5], dst_range_byte[6], dst_range_byte[7], dst_range_byte[8]});
                Calendar calendar = Calendar.getInstance();
                // Seconds are multiplied by 1000L so the product does not overflow int. Calendar
                // uses the device's default time zone, and MONTH counts from zero, which is why 1
                // is added.
                calendar.setTimeInMillis(start * 1000L);
                mBPSLock.dst_start_hour = hour;
                mBPSLock.dst_start_year = calendar.get(Calendar.YEAR);
                mBPSLock.dst_start_month = calendar.get(Calendar.MONTH) + 1;
                mBPSLock.dst_start_day = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.setTimeInMillis(end * 1000L);
                mBPSLock.dst_end_year = calendar.get(Calendar.YEAR);
                mBPSLock.dst_end_month = calendar.get(Calendar.MONTH) + 1;
                mBPSLock.dst_end_day = calendar.get(Calendar.DAY_OF_MONTH);
            }
        }
        return mBPSLock;
    }
}
