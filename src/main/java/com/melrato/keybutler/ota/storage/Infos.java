package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretor.server.time_zone.time_zone_handle;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.adjustProtocol.SyncData_08;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;
import com.melrato.keybutler.ota.model.request.Request_SuspendRestore;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Cryptor;
import com.melrato.keybutler.util.SystemInfos;
import com.melrato.keybutler.util.io.SharedPref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import nfc.api.API_DBHelper;
import nfc.api.AccessRight_4byte;
import nfc.api.DB_Operation;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.OTA_Data_Process;

/**
 * Single access point for account settings kept in SharedPref and for lock, gateway and user data
 * read through DB_Operation. Every instance method is synchronized on the one instance, so calls
 * made through it run one at a time. Each database call builds its own DB_Operation.
 */
public class Infos {
    private static Infos mInstance;

    /**
     * Lazily creates the instance on first use, always bound to MyApp.mContext. If that is still
     * null on the first call, the instance keeps a null context for its whole lifetime.
     */
    public synchronized static Infos singleton() {
        if (mInstance == null) {
            mInstance = new Infos(MyApp.mContext);
        }
        return mInstance;
    }

    public synchronized static Infos singleton(Context context) {
        // The passed context is ignored, so callers get the same instance as singleton().
        return singleton();
    }

    private Context mContext;

    private Infos(Context context) {
        mContext = context;
    }

    // 由 Android ID 與 email 產生 token 加密用的金鑰
    private byte[] getSecretKey() {
        // The key depends on both the Android ID and the stored email, so a TOKEN written by
        // setToken can only be read back while both stay unchanged.
        String androidID = SystemInfos.getAndroidID(mContext);
        String email = getEmail();

        // Only 15- or 16-character IDs are accepted. A 15-character ID gets a trailing "0", so the
        // combined string always starts with exactly 16 ID characters. Null or any other length
        // throws RuntimeException.
        if (androidID == null) {
            throw new RuntimeException("Unexpected format for Android ID");
        } else if (androidID.length() == 16) {
        } else if (androidID.length() == 15) {
            androidID = androidID + "0";
        } else {
            throw new RuntimeException("Unexpected format for Android ID");
        }

        // d is 16 characters plus the email, and the slices below reach index 19. The email must
        // therefore be at least 3 characters, or substring throws StringIndexOutOfBoundsException.
        // Java string concatenation joins a null email as the text "null", so having no stored
        // email still yields a key.
        String d = (androidID + email);
        // The slices add 53 characters plus one more copy of the email. For a 10-character email,
        // d11 is 63 characters long. Changing any index or the order of the slices changes the
        // derived key, and every stored TOKEN can then no longer be decrypted.
        String d1 = "" + d.substring(2, 9);
        String d2 = d1 + d.substring(5, 10);
        String d3 = d2 + d.substring(0, 3);
        String d4 = d3 + email;
        String d5 = d4 + d.substring(13, 19);
        String d6 = d5 + d.substring(10, 17);
        String d7 = d6 + d.substring(5, 18);
        String d8 = d7 + d.substring(6, 9);
        String d9 = d8 + d.substring(18, 19);
        String d10 = d9 + d.substring(2, 7);
        String d11 = d10 + d.substring(11, 14);
        d11.replace("a", "0y");
        d11.replace("b", "F3");
        d11.replace("e", "w9");
        d11.replace("f", "k8");
        d11.replace("h", "ut");
        d11.replace("j", "Tp");
        d11.replace("k", "gV");
        d11.replace("m", "sW");
        d11.replace("s", "lP");
        d11.replace("w", "aq");
        d11.replace("B", "15");
        d11.replace("C", "3w");
        d11.replace("E", "fWg");
        d11.replace("G", "ko");
        d11.replace("K", "hS");
        d11.replace("M", "Ap");
        d11.replace("O", "wR");
        d11.replace("Q", "58");
        d11.replace("W", "");
        d11.replace("Z", "");
        d11.replace("1", "75");
        d11.replace("2", "ag");
        d11.replace("3", "Ww");
        d11.replace("4", "aT");
        d11.replace("5", "oL");
        d11.replace("6", "pQ");
        d11.replace("7", "w1");
        d11.replace("8", "5G");
        d11.replace("9", "3F");
        d11.replace("0", "jH");

        // getBytes() uses the platform default charset, so for non-ASCII emails the key bytes
        // depend on that charset.
        return Cryptor.hashBySHA256(d11.getBytes());
    }

    public synchronized String getBackendDomain() {
        // The choice comes from the static Config.isProduction flag, not from any stored account
        // value.
        return isBackendProduction() ? Config.BACKEND_DOMAIN_PRODUCTION : Config.BACKEND_DOMAIN_TESTBED;
    }

    public synchronized boolean isBackendProduction() {
        return Config.isProduction;
    }



    // 登入或註冊時記錄資料
    public synchronized void signInOrSignUp(PrivateAccount account, String gcmRegisgtrationId, boolean isReLogin, boolean isCustomPassword) {
        // Every SharedPref value is wiped first, so no preference from the previous account
        // survives.
        clear();

        // A fresh sign-in also drops the local database, while a re-login keeps it and the lock
        // data in it.
        if(!isReLogin) {
            DatabaseExecutor.singleton(mContext).deleteDB();
        }

        // The email must be stored before setToken, because the token key is derived from the
        // stored email.
        setEmail(account.email);
        setFid(account.uuid);
        // The user name goes to the database, not SharedPref, so it has to be written after
        // deleteDB.
        setUserName(account.app_username);
        setGcmRegistrationId(gcmRegisgtrationId);
        setToken(account.token);
        setAppVersionWhileGcmRegistered(AppInfos.getAppVersionCode(mContext));
        setRegistered(true);
        setIsCustomPassword(isCustomPassword);
    }

    // 清除所有資訊
    public synchronized void clear() {
        // Only SharedPref values are removed. The user name and other data held through
        // DB_Operation stay.
        SharedPref.remove(mContext);
    }

    //========== OTA 設定部分

    //取得密碼
    @Deprecated
    public synchronized String getPassword() {
        // Returns the hex form of a second hash over the secret key, so the result changes
        // whenever the email or the Android ID changes.
        return Bytes.toHexString(Cryptor.hashBySHA256(getSecretKey()));
    }



    public synchronized String getEmail() {
        return SharedPref.readString(mContext, "EMAIL");
    }



    public synchronized boolean setEmail(String email) {
        return SharedPref.write(mContext, "EMAIL", email);
    }

    public synchronized boolean hasEmail() {
        return SharedPref.exists(mContext, "EMAIL");
    }

    public synchronized boolean setToken(String token) {
        // Only the first 16 bytes of the hash serve as the AES key, so a 32-byte digest loses its
        // second half. getToken must truncate the same way. A null token throws
        // NullPointerException before anything is written.
        byte[] aesKeyBytes = Arrays.copyOf(getSecretKey(), 16);
        //把token加密--- JNI

        byte[] data = NDKactivity.CallAesEncrypt(token.getBytes(), aesKeyBytes);
        // The ciphertext is stored as hex text, two characters per byte.
        String cryp = String_Byte.bytArrayToHex(data);

        return SharedPref.write(mContext, "TOKEN", cryp);

    }

    //將token解密--JNI
    public synchronized String getToken() {
        // Any exception while reading, converting or decrypting the TOKEN is printed and turned
        // into a null return.
        try {
            String crypData = SharedPref.readString(mContext, "TOKEN");
            byte[] aesKeyBytes = Arrays.copyOf(getSecretKey(), 16);
            byte[] decryData = NDKactivity.CallAesDecrypt(aesKeyBytes, String_Byte.HextoByteArray(crypData));
            // trim() drops leading and trailing characters at or below a space, so zero or control
            // bytes around the token text are not returned.
            return new String(decryData).trim();
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public synchronized boolean getJPush_GCM() {
        DB_Operation mDBhelper = new DB_Operation(mContext);
        return mDBhelper.getJPush_GCM();
    }

    public synchronized String get_GCMID() {
        DB_Operation mDBhelper = new DB_Operation(mContext);
        return mDBhelper.get_GCMID();
    }


    public synchronized String getUserName() {
        DB_Operation mDBhelper = new DB_Operation(mContext);
        return mDBhelper.GetUserNM();
    }

    public synchronized boolean setUserName(String userNM) {
        DB_Operation mDBhelper = new DB_Operation(mContext);
        return mDBhelper.SetUserNM(userNM);
    }

    public synchronized boolean hasUserName() {
        DB_Operation mDBhelper = new DB_Operation(mContext);
        String userNM = mDBhelper.GetUserNM();

        // Both null and empty names count as absent.
        return userNM != null && userNM.length() != 0;
    }

    public synchronized boolean isRegistered() {
        return SharedPref.readBoolean(mContext, "IS_REGISTERED");
    }

    public synchronized boolean setRegistered(boolean isRegistered) {
        return SharedPref.write(mContext, "IS_REGISTERED", isRegistered);
    }

    public synchronized boolean isCustomPassword() {
        return SharedPref.readBoolean(mContext, "IS_CUSTOM_PASSWORD");
    }

    public synchronized boolean setIsCustomPassword(boolean isCustomPassword) {
        return SharedPref.write(mContext, "IS_CUSTOM_PASSWORD", isCustomPassword);
    }

    public synchronized String getGcmRegistrationId() {
        return SharedPref.readString(mContext, "GCM_REGISTRATION_ID");
    }

    public synchronized boolean setGcmRegistrationId(String gcmRegistrationId) {
        return SharedPref.write(mContext, "GCM_REGISTRATION_ID", gcmRegistrationId);
    }

    public synchronized int getAppVersionWhileGcmRegistered() {
        return SharedPref.readInt(mContext, "APP_VERSION_WHILE_GCM_REGISTERED");
    }

    public synchronized boolean setAppVersionWhileGcmRegistered(int appVersionWhileGcmRegistered) {
        return SharedPref.write(mContext, "APP_VERSION_WHILE_GCM_REGISTERED", appVersionWhileGcmRegistered);
    }

    public synchronized String getFid() {
        return SharedPref.readString(mContext, "FID");
    }

    public synchronized boolean setFid(String fid) {
        return SharedPref.write(mContext, "FID", fid);
    }

    public synchronized boolean setPairTime(long pairTime) {
        return SharedPref.write(mContext, "PAIR_TIME", pairTime);
    }

    public synchronized long getPairTime() {
        return SharedPref.readLong(mContext, "PAIR_TIME");
    }


    public synchronized byte[] getPublicKey() {
        DB_Operation mDBhelper = new DB_Operation(mContext);
        return mDBhelper.GetPublicKey();
    }



    public synchronized byte[] getSesseionKey() {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetEnSessionKey();
    }

    public synchronized int getCommSN(String DeviceId) {
        int SN;
        DB_Operation dbo = new DB_Operation(mContext);
        SN = dbo.GetCommSN(DeviceId);
        return SN;
    }

    public synchronized int getRSSI() {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetRSSI();
    }

    // 是不是管理者
    public synchronized boolean IsAdmin(String deviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsAdmin(deviceID);
    }


    public synchronized int getAddCommSN(String DeviceId, int new_SN) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.AddCommSN(DeviceId, new_SN);
    }


    public synchronized int getAddGatewaySN(String deviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.AddGatewaySN(deviceID);
    }


    public synchronized int getDeleteSN(String DeviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetDeleteSN(DeviceID);
    }


    public synchronized int getClientSeqNObyFID(String DeviceID, String FID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getClientSeqNObyFID(DeviceID, FID);
    }


    public synchronized int getAR_TimeStamp_Admin(String DeviceID, String FID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAR_TimeStamp_Admin(DeviceID, FID);
    }


    public synchronized int getAR_TimeStamp_Client(String DeviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAR_TimeStamp_Client(DeviceID);
    }


    public synchronized int getDeleteRollingNO(String DeviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetDeleteRollingNO(DeviceID);
    }


    public synchronized int getAdminRollingNO(String DeviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetAdminRollingNO(DeviceID);
    }


    public synchronized int getCommSNbyMail(String email) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetCommSNbyMail(email);
    }


    public synchronized String getLockNameByDID(String did) {
        return new DB_Operation(mContext).GetLockNM(did);
    }

    public synchronized String getUserNameByFID(String FID) {
        return new DB_Operation(mContext).getUserNameByFID(FID);
    }

    public synchronized String getUserFormalNameByFID(String FID) {
        return new DB_Operation(mContext).getUserFormalNameByFID(FID);
    }


    public synchronized TriBoolean showNotification(String DID, String adminFID) {
        final boolean result = new DB_Operation(mContext).showNotification(DID, adminFID);

        if (result == true) {
            return TriBoolean.TRUE;
        }
        else if (result == false) {
            return TriBoolean.FALSE;
        }
        else {
            return TriBoolean.OTHER;
        }
    }



    public synchronized String[] getFIDsByDID(String did) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetFIDbyDID(did);
    }

    // 沒有 email 的 FID
    public synchronized String[] getNone_EmailFID()
    {	final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getNone_EmailFID();
    }

    public synchronized String[] getAll_OTA_Lock() { // LOCK 列表
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAll_OTA_Lock();
    }

    public synchronized String[] getCheck_Inherit(String DID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getCheck_Inherit(DID);
    }


    public synchronized byte[] getPairTime_DID(String DeviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetPariTime_DID(DeviceID);
    }


    public synchronized byte[] getSeqHashKey_DID(String DeviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.SeqHashKey_DID(DeviceID);
    }


    public synchronized byte[] getDID_FID_Key(String DeviceID) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetDID_FID_Key(DeviceID);
    }


    public synchronized byte[] getDID_FID_Key_Test(byte[] pri, byte[] pub) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetDID_FID_Key_Test(pri, pub);
    }


    public synchronized byte[] getAPP_MAC_Key(String DeviceID) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.APP_MAC_Key(DeviceID);
    }


    public synchronized byte[] getGatewayList_APP_MAC_Key(String ID_Str) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGatewayList_APP_MAC_Key(ID_Str);
    }


    public synchronized String getMimeType(String MIME_Type) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetMimeType(MIME_Type);
    }


    public synchronized String getClientSN(String DeviceID, String FID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetClientSN(DeviceID, FID);
    }


    public synchronized String getOriginalMACID(String deviceID) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetMACID(deviceID);
    }

    // claim 用
    public synchronized Request_ClaimLock.LockClaimingData getLockClaimingData(final String did, final byte[] pairTime) {
        // Java monitors are reentrant, so calling the synchronized getters below while this method
        // holds the lock does not block.
        final Infos info = Infos.singleton(mContext);
        final int adminRollingNO = info.getAdminRollingNO(did);
        final byte[] pairTime_DID = info.getPairTime_DID(did);
        final byte[] seqHashKey = info.getSeqHashKey_DID(did);
        // Colons are stripped before hex decoding. For example, "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF" and then 6 bytes. A null MAC throws NullPointerException here.
        final String MAC_Addr = info.getOriginalMACID(did).replace(":", "");
        final byte[] macAddr = String_Byte.HextoByteArray(MAC_Addr);
        final String sysNow = new time_zone_handle().geSystemTimeZoneID();
        return new Request_ClaimLock.LockClaimingData(adminRollingNO, seqHashKey, getLockNameByDID(did), pairTime_DID, macAddr, sysNow);
    }

    // suspend 用
    public synchronized Request_SuspendRestore.SuspendRestoreData getSuspendRestoreData(String did, String userFID, int newAccessRight, int timeStamp) {
        ArrayList<String> arr = new ArrayList<String>();
        final Request_SuspendRestore.SuspendRestoreData result = new Request_SuspendRestore.SuspendRestoreData();
        Wifi_Sync sync = new Wifi_Sync();
        // The suspend flag is true only when the value equals "1"; anything else counts as not
        // suspended. A null value throws NullPointerException.
        boolean isSuspended = singleton().getClientSuspend(did, userFID).equals("1");
        final ArrayList<byte[]> suspendCanditate = sync.Prepare_OTA_Suspend(
                did,
                userFID,
                timeStamp,
                isSuspended
        );
        if (suspendCanditate == null) {
            return null;
        }

        // Only a two-element result (action bytes, then encrypted data) fills in the result. Any
        // other size returns a SuspendRestoreData holding its default field values.
        if (suspendCanditate.size() == 2) {
            byte[] action = suspendCanditate.get(0);
            byte[] data = suspendCanditate.get(1);

            result.isSuspended = isSuspended;
            result.encryptedData = data;
            // The first 4 action bytes form a seconds value. Multiplying by 1000L makes the
            // product a long, so it cannot overflow an int: 1,700,000,000 s becomes
            // 1,700,000,000,000 ms. action must hold at least 4 bytes.
            result.timestampInMillis = (int)String_Byte.BytesToInt(new byte[] {
                    action [0],
                    action [1],
                    action [2],
                    action [3]
            }) * 1000L;
        }

        return result;
    }


    public synchronized AccessData getAccess(String did, String fid) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAccedssRight(did, fid);
    }


    public synchronized AccessData parseAccess(Credential credential) {
        try {
            return OTA_Data_Process.OTA_GetAccessData(credential, mContext);
        }
        catch (IOException e) {
            // Only IOException is caught and logged, giving a null return; other exceptions reach
            // the caller.
            new LogException(e);
        }

        return null;
    }


    public synchronized TriBoolean isClient(String deviceID, int accessRight) {
        DB_Operation dbo = new DB_Operation(mContext);
        String responce = dbo.getInheritResponse(deviceID);

        // Only the exact text "true" maps to TRUE and "false" to FALSE. Any other value, including
        // an empty string, gives OTHER. A null response throws NullPointerException.
        if(responce.equals("true")) {
            return TriBoolean.TRUE;
        }
        else if(!responce.equals("false")){
            return TriBoolean.OTHER;
        }
        else {
            return TriBoolean.FALSE;
        }
    }

    public synchronized int getVisibleEventCountForAll() {
        return VisibleEventKeeper.singleton(mContext).getCountForAll();
    }

    public synchronized int getVisibleEventCountForUnread() {
        return VisibleEventKeeper.singleton(mContext).getCountForUnread();
    }

    public synchronized boolean IsCliam(String deviceID) { // 判斷是否我 claim
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsCliam(deviceID);
    }



    public synchronized String getAdminFID(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAdminFID(deviceID);
    }

    public synchronized int getClientRolling(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getClientRolling(deviceID);
    }



    public synchronized int getWifiSeq(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetWifiSEQ(deviceID);
    }


    public synchronized int getWifiSeqAdd(String deviceID, int uuid)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.AddWifiSEQ(deviceID, uuid);
    }

    public synchronized int getLastLogSN(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return  dbo.GetLastLogSN(deviceID);
    }

    public synchronized String GetEmailByFID(String FID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetEmailByFID(FID);
    }

    public synchronized String GetWifiStatus(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetWifiStatus(deviceID);
    }

    public synchronized boolean CheckedWifiSync(String ssid)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.CheckedkWifiSync(ssid);
    }


    public synchronized String GetDID_fromOriginalMAC(String MAC_Addr){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetDID_fromOriginalMAC(MAC_Addr);
    }


    public synchronized boolean IsWifiAvailable(String deviceID, boolean isInProvision)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsWifiAvailable(deviceID,isInProvision);
    }


    public synchronized String getGatewayID_fromDID_Str(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGatewayID_fromDID_Str(deviceID);
    }


    public synchronized boolean IsGatewayPaired(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsGatewayPaired(deviceID);
    }


    public synchronized boolean IsWifiPaired(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsWifiPaired(deviceID);
    }


    public synchronized boolean IsGatewaySetup(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsGatewaySetup(deviceID);
    }


    public synchronized String getGatewayNM(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGatewayNM(deviceID);
    }


    public synchronized boolean IsWifiSetup(String deviceID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsWifiSetup(deviceID);

    }



    public synchronized boolean IsWifiEnableSync(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsWifiEnableSync(deviceID);
    }

    public synchronized String getSSID(String deviceID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getSSID(deviceID);
    }



    public synchronized String GetMAC_Addr_Update(String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetMAC_Addr_Update(deviceID);
    }



    public synchronized boolean LockExist(String did){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.LockExist(did);
    }

    public synchronized String getFW_Version(String deviceID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getFW_Version(deviceID);
    }

    public synchronized String getGW_ModelFW(String deviceID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGW_ModelFW(deviceID);
    }

    public synchronized int getBackupNO()
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getBackupNO();
    }

    public synchronized int getBackupNO_Add()
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getBackupNO_Add();
    }

    public synchronized int getXmlVersion(){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getXmlVersion();
    }

    public synchronized String Is_Mfg_Terminated(){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.Is_Mfg_Terminated();
    }


    public synchronized String getFID_fromWifiComm(String deviceID, int sn, String wifi_mac)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getFID_fromWifiComm(deviceID, sn, wifi_mac);
    }

    public synchronized String getFID_fromClientSeq(final String did, final int clientSeqNO) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getFID_fromClientSeq(did, clientSeqNO);
    }

    public synchronized boolean getIsPassword() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getIsPassword();
    }

    public synchronized boolean getIsBackup() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getIsBackup();
    }

    public synchronized String getParamEmail() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getParamEmail();
    }

    public synchronized String getLogin() {
        // Once MyApp.IsLogin_Var is true, the database is no longer read and "1" is returned.
        if(MyApp.IsLogin_Var == false) {
            final DB_Operation dbo = new DB_Operation(mContext);
            return dbo.getLogin();
        }
        else
            return "1";
    }

    public synchronized long getBackupTime() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getBackupTime();
    }

    public synchronized String getLoginPass() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getLoginPass();
    }


    public synchronized String getSecurity_FID() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getSecurity_FID();
    }

    public synchronized int getLog_BatteryEventTime(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getLog_BatteryEventTime(deviceID);
    }


    public synchronized boolean getAutounlock_Check(String did, String FID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAutounlock_Check(did, FID);
    }


    public synchronized boolean IsAnyGPS() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsAnyGPS();
    }


    public synchronized boolean IsLockUnderGPS(String did) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsLockUnderGPS(did);
    }

    public synchronized String[] getAllAutoLock(String FID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAllAutoLock(FID);
    }

    public synchronized boolean IsPaired(String did) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsPaired(did);
    }

    public synchronized boolean IsInterrupt_Pair(String did) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsInterrupt_Pair(did);
    }

    public synchronized boolean SupportClientType(ArrayList<String> typeList, String did ) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.SupportClientType(typeList, did);
    }


    public synchronized int getLastUpdateNO() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getLastUpdateNO();
    }

    public synchronized int SetLastUpdateNO_Add() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.SetLastUpdateNO_Add();
    }

    public synchronized int getUploadNO() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getUploadNO();
    }

    public synchronized int getGW_Rolling(String ID_Str) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGW_Rolling(ID_Str);
    }

    public synchronized boolean IsTableWork(String DeviceID){
        // A true MyApp.IsTableWork_Var answers true for every device without reading the database.
        // Only while it is false is the per-device value looked up.
        if(MyApp.IsTableWork_Var == false)
        {
            final DB_Operation dbo = new DB_Operation(mContext);
            return dbo.IsTableWork(DeviceID);
        }
        else
            return  MyApp.IsTableWork_Var;
    }

    public synchronized boolean IsGatewayAdd(String gatewayID,String emailFID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsGatewayAdd(gatewayID,emailFID);
    }


    public synchronized boolean IsNetCodeSynced(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsNetCodeSynced(deviceID);

    }

    public synchronized boolean IsImpToken_OK(final String uuidStr) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsImpToken_OK(uuidStr);
    }

    public synchronized String getTimeZone(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getTimeZone(deviceID);
    }

    public synchronized String getTimeZoneID(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getTimeZoneID(deviceID);
    }

    public synchronized byte[] getPairDST(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getPairDST(deviceID);
    }

    public synchronized String getSN_Str(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getSN_Str(deviceID);

    }

    public synchronized String getSN_Str_Client(String deviceID, String emailFID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getSN_Str_Client(deviceID, emailFID);

    }

    public synchronized String getClientSuspend(String deviceID, String FID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getClientSuspend(deviceID, FID);
    }


    public synchronized byte[] getChannelModeAR(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getChannelModeAR(deviceID);
    }

    public synchronized String getAR_Type(String deviceID, String FID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAR_Type(deviceID, FID);
    }




    public synchronized String getClientStatus(String lockID, String gatewayID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getClientStatus(lockID, gatewayID);
    }

    public synchronized String getAccessStatus(String did, String timeStamp, String device_UTC) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAccessStatus(did,timeStamp,device_UTC);
    }


    public synchronized String getAccessKey() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAccessKey();
    }

    public synchronized double[] getLockLocate(String did) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getLockLocate(did);
    }

    public synchronized String[] getAutoLock() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAutoLock();
    }

    public synchronized String getEventFlag(String did) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getEventFlag(did);
    }


    public synchronized boolean IsRead_WifiRequest(int LogSN, String gatewayID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsRead_WifiRequest(LogSN, gatewayID);

    }

    public synchronized String IFTTT_Value(int cmd_mode) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IFTTT_Value(cmd_mode);
    }

    public synchronized int getGPS_Distance(String did){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGPS_Distance(did);
    }

    public synchronized String IsGPS_Unlock(String did){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsGPS_Unlock(did);
    }


    public synchronized String getAutoVibrate(String did){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAutoVibrate(did);
    }

    public synchronized String getEmailByFID_allTable(String FID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getEmailByFID_allTable(FID);
    }

    public synchronized boolean NeedClientSync(String did, String FID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.NeedClientSync(did, FID);
    }


    public synchronized boolean getSuspendSync(String did, String FID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getSuspendSync(did, FID);
    }


    public synchronized int LML_Time(String did, String FID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.LML_Time(did, FID);
    }


    public synchronized int getAR_TimeStamp(String deviceID, String fID, String type) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAR_TimeStamp(deviceID, fID, type);
    }

    public synchronized int getRecordTime(String did, String FID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getRecordTime(did, FID);
    }

    public synchronized int getLockStatusTime(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getLockStatusTime(deviceID);
    }

    public synchronized int getGatewayStatusTime(String ID_Str) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGatewayStatusTime(ID_Str);
    }


    public synchronized String getClientType(String did, String emailFID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getClientType(did, emailFID);
    }

    public synchronized boolean IsCloudCentri() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsCloudCentri();
    }


    /**
     * Runs one raw statement on the shared writable database, chosen by Trigger. "Delete",
     * "Create" or "Drop" execute SQL, "Run" runs a query, and any other value updates Table_Name
     * with values. A Cursor comes back only for "Run" with isNeedGetSqlData; every other path,
     * including errors, returns null.
     */
    public synchronized Cursor W_db_Open(String Trigger, String sql_Stat, String[] selectionArgs, Context TW_C, boolean isNeedGetSqlData, ContentValues values, String Table_Name){
        // LastUpdateNO changes on tbEventCtl are ignored
        if(Table_Name != null && sql_Stat != null && ( Table_Name.equals("tbEventCtl") || sql_Stat.contains("tbEventCtl") ) && sql_Stat.contains("LastUpdateNO")){
            // The skip needs both Table_Name and sql_Stat to be non-null. It matches the table
            // whether it is named as Table_Name or appears only inside the SQL text.
            return null;
        }
        API_DBHelper dbHelper = API_DBHelper.getInstance(TW_C);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (Trigger.equals("Delete") || Trigger.equals("Create") || Trigger.equals("Drop")) {
                // These statements are appended to SQL.txt together with the current time
                // formatted by MyApp.mSDF_min, before they run.
                file_stream.writeText_continue("Info1", "SQL.txt", "SQL_Str: " + sql_Stat + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                // This runs before execution, so it also takes effect when execSQL then fails.
                CoreDB.Null_dataA_temp();
                // When selectionArgs is given, execSQL binds it as positional arguments.
                if (selectionArgs == null)
                    db.execSQL(sql_Stat);
                else
                    db.execSQL(sql_Stat, selectionArgs);

            } else if ( Trigger.equals("Run") )
            {
                Cursor cursor_data = db.rawQuery(sql_Stat, selectionArgs);
                // When the caller asks for data, it owns the returned Cursor and must close it.
                // This path returns before the open-counter check, so the database is not closed
                // here.
                if(isNeedGetSqlData)
                    return cursor_data;
                else {
                    cursor_data.close();
                    return null;
                }
            }
            else
            {
                // sql_Stat is the WHERE clause here, and a null clause updates every row.
                // SQLiteDatabase.update rejects null or empty values with
                // IllegalArgumentException, which the catch below logs.
                db.update(Table_Name, values, sql_Stat, selectionArgs);
                // The ParamSync check runs only when sql_Stat is non-null. It then looks at both
                // the WHERE text and the string form of values.
                if( sql_Stat != null && ( sql_Stat.contains("ParamSync") ||  values.toString().contains("ParamSync") )  )
                    CoreDB.Null_dataA_temp();
            }
            // The database is closed only when the helper's counter shows a single opener, and the
            // counter is then reset to 0. Otherwise it stays open for the other holders.
            if (API_DBHelper.mOpenCounter == 1) {
                db.close();
                API_DBHelper.mOpenCounter = 0;
            }
        }catch (Exception e){
                // Exceptions, including one from a null Trigger, are logged and swallowed, and
                // null is returned.
                new LogException(e);
        }
        return null;
    }


    public synchronized AccessRight_4byte.temp_AR_4byte getAR_4byte(final String deviceID, final String FID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAR_4byte(deviceID, FID);
    }


    public synchronized String getLogin_Hash(final String deviceID)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getLogin_Hash(deviceID);
    }


    public synchronized boolean IsBlock(final String ID_Str){

        final DB_Operation dbo = new DB_Operation(mContext);

        final boolean out = dbo.IsBlock(ID_Str);

        return out;
    }


    public synchronized String getDID_LoginHash(final String ID_Str){

        final DB_Operation dbo = new DB_Operation(mContext);

        final String out = dbo.getDID_LoginHash(ID_Str);

        return out;
    }

    public synchronized boolean IsXML_LoginHashDone(){

        final DB_Operation dbo = new DB_Operation(mContext);

        return dbo.IsXML_LoginHashDone();
    }
    public synchronized boolean IsShowFirstTime() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsShowFirstTime();
    }
    public synchronized boolean IsDiagnosisLog() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsDiagnosisLog();
    }

    public synchronized boolean IsSetAdmin() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsSetAdmin();
    }

    public synchronized boolean IsNeedLockSync(String deviceID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsNeedLockSync(deviceID);
    }
    public synchronized boolean IsNeedLockSync_Suspend(String deviceID, String emailFID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsNeedLockSync_Suspend(deviceID, emailFID);
    }
    public synchronized boolean IsNeedLockSync_UpdateAR(String deviceID, String emailFID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsNeedLockSync_UpdateAR(deviceID, emailFID);
    }
    public synchronized boolean IsParamSync(String deviceID, String emailFID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsParamSync(deviceID, emailFID);
    }

    public synchronized int getTouchConstrain(String DID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getTouchConstrain(DID);
    }


    public synchronized boolean IsEnableConstraint(final String ID_Str){

        final DB_Operation dbo = new DB_Operation(mContext);

        final boolean out = dbo.IsEnableConstraint(ID_Str);

        return out;
    }


    public synchronized boolean IsEnableClient(String deviceID, String emailFID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsEnableClient(deviceID, emailFID);
    }


    public synchronized boolean IsAdminLock() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsAdminLock();
    }

    public synchronized String getGatewayFromDID(String DID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGatewayFromDID(DID);
    }


    public synchronized int getGatewayStatus(String GatewayID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getGatewayStatus(GatewayID);
    }



    public synchronized int getDiagnosTime(String ID_Str){

        final DB_Operation dbo = new DB_Operation(mContext);

        final int out = dbo.getDiagnosTime(ID_Str);

        return out;
    }

    public synchronized int getBatt_Time(String ID_Str){

        final DB_Operation dbo = new DB_Operation(mContext);

        final int out = dbo.getBatt_Time(ID_Str);

        return out;
    }

    public synchronized String getBatt_Low(String ID_Str){

        final DB_Operation dbo = new DB_Operation(mContext);

        final String out = dbo.getBatt_Low(ID_Str);

        return out;
    }

    public synchronized String[] getDID_FromGateway(String gateWayID){

        final DB_Operation dbo = new DB_Operation(mContext);

        String[] out = dbo.getDID_FromGateway(gateWayID);

        return out;
    }

    public synchronized boolean IsGW_FW_Block(String gateWayID){

        final DB_Operation dbo = new DB_Operation(mContext);

        final boolean out = dbo.IsGW_FW_Block(gateWayID);

        return out;
    }

    public synchronized int GetLastDeviceLogSN(String GatewayID){

        final DB_Operation dbo = new DB_Operation(mContext);

        final int out = dbo.GetLastDeviceLogSN(GatewayID);

        return out;
    }


    public synchronized long GetJoinTime(String ID_Str,String FID){

        final DB_Operation dbo = new DB_Operation(mContext);

        final long out = dbo.GetJoinTime(ID_Str, FID);

        return out;
    }


    public synchronized int GetLockTimeZone(final String ID_Str){

        final DB_Operation dbo = new DB_Operation(mContext);

        final int out = dbo.GetLockTimeZone(ID_Str);

        return out;
    }


    public synchronized boolean IsAdminHide(String did)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsAdminHide(did);
    }




    public synchronized String getClient_Code(String did, String emailFID){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getClient_Code(did, emailFID);
    }


    public synchronized String getNickNNM(String emailFID)
    {   final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getNickNNM(emailFID);
    }

    public synchronized int GetTempDelay_Value(String DeviceId)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetTempDelay_Value(DeviceId);
    }
    public synchronized boolean LeashUsed(String DeviceId)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.LeashUsed(DeviceId);
    }
    public synchronized int LeashVaricodeLimit(String DeviceId)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.LeashVaricodeLimit(DeviceId);
    }
    public synchronized boolean IsFieldExist(String Table_P_Temp,String Field_P_Temp)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsFieldExist(Table_P_Temp, Field_P_Temp);
    }
    public synchronized byte[] getTemp_TID_Key(String deviceID, String FID) throws Exception
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getTemp_TID_Key(deviceID, FID);
    }

    public synchronized byte[] getTemp_TID_Key_BySN(String deviceID, String mTid_SN) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getTemp_TID_Key_BySN(deviceID, mTid_SN);
    }

    public synchronized SyncData_08.Temp_TID_Data getAllTemp_TID_Key(String deviceID) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAllTemp_TID_Key(deviceID);
    }

    public synchronized int getPRC_SN(final String did, final String emailFID) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetLockTimeZone(did);
    }

    public synchronized boolean IsCloneList(final String did){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsCloneList(did);
    }


    public synchronized String Is_DST_Enable(final String did){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.Is_DST_Enable(did);
    }




    public synchronized void appendParam(String AppUserName, String AutoLock, String AutoVibration, String Constraint,
                                         String Delay, String LCD, String Mute, String Ring, String TimeZone,
                                         String TouchFidLock, String User_GCM, String _GCMID, String LeashAlert,
                                         int _JPush_GCM, String DeviceID, int LeashVaricodeLimit, String LeashUsed,
                                         byte[] Battery_Time, byte[] APP_Diagnosi_Time, byte[] Offline_Time,
                                         String IsSetAdmin)
    {
        // Like every append method below, this builds a new API_DBHelper from mContext instead of
        // using the getInstance helper that W_db_Open uses. Arguments are passed through in the
        // same order.
        new API_DBHelper(mContext).appendParam(AppUserName, AutoLock, AutoVibration, Constraint, Delay,
                LCD, Mute, Ring, TimeZone, TouchFidLock, User_GCM, _GCMID, LeashAlert, _JPush_GCM, DeviceID,
                LeashVaricodeLimit, LeashUsed, Battery_Time, APP_Diagnosi_Time, Offline_Time, IsSetAdmin);
    }

    public synchronized void appendClientList(byte[] ClientCode, String ClockWise_Open, byte[] Config, String DeviceID,
                                              String EmailFID, String Enable, long JoinTime, String LeashSpecPwd,
                                              String LeashSpecTID, String RequestSuspend, String RequestSuspendReason,
                                              String Rolling, byte[] SecurityLevel, String SoundMute, String SoundVolume,
                                              byte[] _4bytesAR, byte[] TempDelay, byte[] POA, long X, long Y,
                                              String ClientSN, String Temp_ID, String AppUserName, String Client_LML,
                                              int Temp_PRC_SN, String IsSuspend, String POA_Gateway,
                                              String ImpTokenID, String ImpGatewayID)
    {
        new API_DBHelper(mContext).appendClientList(ClientCode, ClockWise_Open, Config, DeviceID, EmailFID,
                Enable, JoinTime, LeashSpecPwd, LeashSpecTID, RequestSuspend, RequestSuspendReason, Rolling,
                SecurityLevel, SoundMute, SoundVolume, _4bytesAR, TempDelay, POA, X, Y, ClientSN, Temp_ID,
                AppUserName, Client_LML, Temp_PRC_SN, IsSuspend, POA_Gateway, ImpTokenID, ImpGatewayID);
    }

    public synchronized void appendSecurity(byte[] GatewayInfo, byte[] FactoryReset,
                                            String LogEventsSn, byte[] TempID01, byte[] TempID02, byte[] TempID03,
                                            byte[] TempID04, byte[] TempID05, String SyncFlag, String EmailFID, String _GCMID)
    {
        new API_DBHelper(mContext).appendSecurity(GatewayInfo, FactoryReset, LogEventsSn, TempID01,
                TempID02, TempID03, TempID04, TempID05, SyncFlag, EmailFID, _GCMID);
    }


    public synchronized void appendDeviceList(String AdminFID, String AutoVibration,String CapStr, String CloneStr,
                                              byte[] DeviceInfo, byte[] DeviceMAC, byte[] Device_LML,
                                              byte[] Diagnosis_Check, String DST_Start, String DST_Stop, String ID_Str, String IP_Addr,
                                              String LoginHash, String MACID, String Mfg, String Mfg_Ver,
                                              String OTA_Hash_TID, String OTA_Model, String OTA_TempHash, String OTA_Version,
                                              String Port, String Product, String SSID, String Security,
                                              String SsidStr, int TimeZone, String Type, String Db_WiFi_TID,
                                              String WIFI_MAC_STR, String Wifi_SW_Name, String WSK, String Wsk_F,
                                              String AccessMethod, String BatteryType, int TimeZoneBasis,
                                              String BootloaderVer, String CountryStr, int IsSupportNetCode,
                                              String Credential, byte[] Wsk_AES, String ImpToken, String Restart,
                                              String Gateway, String ImpTokenPass, String NetCode, String NetCodeTime,
                                              String DST_Enable, int TouchConstrain, String Batt_Low, String FW_Version)
    {
        new API_DBHelper(mContext).appendDeviceList(AdminFID, AutoVibration, CapStr, CloneStr, DeviceInfo,
                DeviceMAC, Device_LML, Diagnosis_Check, DST_Start, DST_Stop, ID_Str, IP_Addr, LoginHash,
                MACID, Mfg, Mfg_Ver, OTA_Hash_TID, OTA_Model, OTA_TempHash, OTA_Version,
                Port, Product, SSID, Security, SsidStr, TimeZone, Type, Db_WiFi_TID,
                WIFI_MAC_STR, Wifi_SW_Name, WSK, Wsk_F, AccessMethod, BatteryType, TimeZoneBasis,
                BootloaderVer, CountryStr, IsSupportNetCode, Credential, Wsk_AES, ImpToken, Restart,
                Gateway, ImpTokenPass, NetCode, NetCodeTime, DST_Enable, TouchConstrain, Batt_Low, FW_Version);
    }


    public synchronized void appendLog(long AutoUnlockTime, String EmailFID, int EventCode, byte[] EventID,
                                       String EventSource, int EventTime, String GateWay_ID, String LoginHash, String LogSN,
                                       String UpdateNO, int Visible, String ACL, String Tempo)
    {
        new API_DBHelper(mContext).appendLog(AutoUnlockTime, EmailFID, EventCode, EventID, EventSource,
                EventTime, GateWay_ID, LoginHash, LogSN, UpdateNO, Visible, ACL, Tempo);
    }

    public synchronized void appendPRC_TID(byte[] TIDData, byte[] Pre_SN, byte[] Post_SN,
                                           byte[] InitSN, String Type, byte[] Temp_ID_Key, int TID_ID,
                                           String TID_LML, String EmailFID)
    {
        new API_DBHelper(mContext).appendPRC_TID(TIDData, Pre_SN, Post_SN, InitSN, Type,
                Temp_ID_Key, TID_ID, TID_LML, EmailFID);
    }

    public synchronized void appendDeleteList(String ACL_Access, String CommSN, String deleteID, String EmailFID,
                                              String GatewayID, String LML, String ManagerFID)
    {
        new API_DBHelper(mContext).appendDeleteList(ACL_Access, CommSN, deleteID, EmailFID,
                GatewayID, LML, ManagerFID);
    }


    public synchronized void appendNewSeqNO(String _ID, int WifiSN, int CommSN, String EmailFID)
    {
        new API_DBHelper(mContext).appendNewSeqNO(_ID, WifiSN, CommSN, EmailFID);
    }

    public synchronized void appendModalParam(String Android_Hash, byte[] Android_token, String Client_UUID,
                                              byte[] SessionKey, String PassWord, String Set_Password, String _EmailFID)
    {
        new API_DBHelper(mContext).appendModalParam(Android_Hash, Android_token, Client_UUID,
                SessionKey, PassWord, Set_Password, _EmailFID);
    }


    public synchronized void appendAccessRight(String Action, String ACL_hex, byte[] AutoUnlock, int AutoUnlockTime,
                                               byte[] Color, String DateStart, byte[] DateStyle, int DateTime,
                                               int DST_Stop, int General, int Indoor, int Notification,
                                               String Region, String Schedule, String ScheduleStyle, byte[] SecurityLevel, String Time)
    {
        new API_DBHelper(mContext).appendAccessRight(Action, ACL_hex, AutoUnlock, AutoUnlockTime,
                Color, DateStart, DateStyle, DateTime, DST_Stop, General, Indoor, Notification,
                Region, Schedule, ScheduleStyle, SecurityLevel, Time);
    }

    public synchronized void appendAccessRight_4byte(String AR_4byte_EmailFID, String DID_AR_4byte, byte[] EndDate,
                                                     String IndoorType, int LEST, int LEDT, String IsSP, String LST, String LET,
                                                     String EndTime, byte[] Indoor_WeekDay,  int pressTimer, String AppUserName)
    {
        new API_DBHelper(mContext).appendAccessRight_4byte(AR_4byte_EmailFID, DID_AR_4byte, EndDate,
                IndoorType, LEST, LEDT, IsSP, LST, LET, EndTime, Indoor_WeekDay, pressTimer, AppUserName);
    }

    public synchronized void append_temp_DeviceList(String DID_Str, byte[] aes_128, byte[] temp_id_key, byte[] wsk_key, String SSID)
    {
        new API_DBHelper(mContext).append_temp_DeviceList(DID_Str, aes_128, temp_id_key, wsk_key, SSID);
    }


    public synchronized void append_tbWifi_Request(String ActiveTime, String DeviceID, int DST_Method, String DST_Start,
                                                   int DST_Stop, int EndTime, long Loginhash, byte[] MACID, String Mode,
                                                   String SeqNO, String Status, byte[] TargetID, long TC_Offset,
                                                   long TC_Zone, String TC_ZoneID)
    {
        new API_DBHelper(mContext).append_tbWifi_Request(ActiveTime, DeviceID, DST_Method, DST_Start,
                DST_Stop, EndTime, Loginhash, MACID, Mode, SeqNO, Status, TargetID, TC_Offset,
                TC_Zone, TC_ZoneID);
    }


    public synchronized void append_tbWifi_Response(	String ActiveTime, String DeviceID, String End_SeqNO, int EndTime,
                                                     String MACID,  String Mode,  int Start_SeqNO, int StartTime,
                                                     long Status,  byte[] TargetID, String SeqNO,  String Rolling)
    {
        new API_DBHelper(mContext).append_tbWifi_Response(ActiveTime, DeviceID, End_SeqNO, EndTime,
                MACID, Mode, Start_SeqNO, StartTime, Status,  TargetID, SeqNO,  Rolling);
    }

    public synchronized void appendPowerCount(long InitTime,int PowerCount,int StartPowerCount,int EndPowerCount,String EmailFID)
    {
        new API_DBHelper(mContext).appendPowerCount(InitTime, PowerCount, StartPowerCount, EndPowerCount, EmailFID);
    }

    public synchronized void appendGatewayList(String _GCMId, String DeviceInfo, String EmailFID, String GatewayID,
                                               String IsTerminate, String Type, String IsFW_Updated, String NetCode)
    {
        new API_DBHelper(mContext).appendGatewayList(_GCMId, DeviceInfo, EmailFID, GatewayID, IsTerminate,
                Type, IsFW_Updated, NetCode);
    }

    public synchronized void appendEventCtl(String EmailFID, String LML, String LML_Access)
    {
        new API_DBHelper(mContext).appendEventCtl(EmailFID, LML, LML_Access);
    }

    public synchronized void appendTempBackup(String BackupNO, String BackupTime, String EmailFID, String Name, String XML_CID)
    {
        new API_DBHelper(mContext).appendTempBackup(BackupNO, BackupTime, EmailFID, Name, XML_CID);
    }

    public synchronized void append_TempPRC_TID(byte[] TIDData, byte[] Pre_SN, byte[] Post_SN,
                                                byte[] InitSN, String Type, byte[] Temp_ID_Key,
                                                int TID_ID, String TID_LML, String EmailFID)
    {
        new API_DBHelper(mContext).append_TempPRC_TID(TIDData, Pre_SN, Post_SN, InitSN, Type,
                Temp_ID_Key, TID_ID, TID_LML, EmailFID);
    }

}
