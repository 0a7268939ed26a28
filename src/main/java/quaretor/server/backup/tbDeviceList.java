/*
 * Holds one tbDeviceList row for db_store.getData, which fills each field named exactly like a
 * column and builds the object through the Context constructor. getDID_FID_Key also fetches a
 * stored key and returns it as hex.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class tbDeviceList {

    byte[] DID;
    public String DID_Str;
    String DeviceNO;
    String Notes;
    String DeviceNM;
    String EnablePIN;
    String FPIN;
    String GIN;
    String EnableGIN;
    String DuplicateNM;
    String Otp1;
    String Otp2;
    String Otp3;
    String Otp4;
    String Otp5;
    String TimeZone_country;
    String DST_Enable;
    String Admin_FID_Str;
    String FID_Str;
    String Administrator;
    String NetCodeMode;
    String FW_Ver;
    String NewClientEvent;
    String NeedBLT_Sync;
    int CommSeq_SN;
    String NeedDel_Sync;
    String OriginalMACID;
    String OriginalPIN;
    String OriginalGIN;
    String Lock_NickNM;
    String Lock_TwoNM;
    String UR_NM_Sync;
    String LockNM_Sync;
    int VaricodeLimit;
    String SimKeyFlag;
    String SIMNO;
    String UnRead;
    String EnableBLT;
    int LogSN;
    byte[] PairDST;
    int IsPairing;
    String IsGPS_Unlock;
    String WifiEnable;
    String MimeType;
    String PhoneClient;
    int IsLeashed;
    byte[] DID_FID_SN;
    int Rssi_Distance;
    /**
     * Declared double, so these take the Double that getData reads from float columns.
     */
    double Locate_Y;
    double Locate_X;
    int Locate_Distance;
    int Temp_LockDelay;
    byte[] DID_Key_RandomSimNO;
    byte[] SDID_FID_Key;
    String LowBattery;
    String SetEvent;
    String OTA_Lock;
    String HideLock;
    String DID_LoginHash;
    String NeedFPIN_Sync;
    String NeedGIN_Sync;
    String NeedPIN_Sync;
    byte[] SeqHashKey;
    String ConstraintEnable;
    String AutoUnlock;
    String AutoVibrate;
    String MACID;
    long Wifi_Time;
    int BatteryDate;
    int SN;
    public String SN_Str;
    public String DB_Trigger;
    public int RollingNO;

    private Context mContext;

    public tbDeviceList(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Fetches the key bytes for FirmwareID through the Infos singleton and returns them as hex; an
     * exception is logged and leaves Key_byte null before that conversion.
     */
    public String getDID_FID_Key(String FirmwareID) {
        byte[] Key_byte = null;

        try {
            Infos db = Infos.singleton(mContext);
            Key_byte = db.getDID_FID_Key(FirmwareID);
        } catch (Exception ex) {
            new LogException(ex);
        }

        return String_Byte.bytArrayToHex(Key_byte);
    }


}
