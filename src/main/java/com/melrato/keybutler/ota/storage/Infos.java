/*
 * Keeps the signed-in user's settings and hands out the lock, gateway and access data stored for
 * them, all through one shared, lazily built instance whose public methods are synchronized.
 * Account fields go to SharedPref, and the account token is stored there AES-encrypted under a key
 * built from the Android ID and the stored email. Most lookups build a new DB_Operation per call
 * and return its answer unchanged, the append methods build a new API_DBHelper per call to insert
 * rows, and W_db_Open runs raw SQL on API_DBHelper's shared writable database. Because the token
 * key depends on the email, the email has to be stored before setToken or getToken is called, and
 * signInOrSignUp writes them in that order.
 */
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

public class Infos {
    /**
     * Built on the first singleton() call and kept for the life of the process, so every caller in
     * the app shares one instance and one mContext.
     */
    private static Infos mInstance;

    /**
     * Synchronizing on the class makes the null check and the construction one step, so two
     * threads calling at once cannot build two instances. The instance is built from
     * MyApp.mContext, which must already be set when this is first called. The instance methods
     * synchronize on the object instead, which is a separate lock from this one.
     */
    public synchronized static Infos singleton() {
        if (mInstance == null) {
            mInstance = new Infos(MyApp.mContext);
        }
        return mInstance;
    }

    /**
     * Returns exactly what singleton() returns; the context passed in is not consulted, so the
     * instance always holds MyApp.mContext whatever context the caller has.
     */
    public synchronized static Infos singleton(Context context) {
        return singleton();
    }

    /**
     * Set once by the constructor and passed on every call to SharedPref, SystemInfos,
     * DB_Operation and API_DBHelper; W_db_Open is the only method that uses a context given by the
     * caller instead.
     */
    private Context mContext;

    private Infos(Context context) {
        mContext = context;
    }

    // 由 Android ID 與 email 產生 token 加密用的金鑰
    private byte[] getSecretKey() {
        String androidID = SystemInfos.getAndroidID(mContext);
        String email = getEmail();

        // Only 15- or 16-character Android IDs are accepted. A 15-character ID gets a trailing
        // "0", so the joined string below always starts with exactly 16 ID characters. A null ID
        // or any other length throws RuntimeException, which getToken catches but setToken and
        // getPassword pass on to their callers.
        if (androidID == null) {
            throw new RuntimeException("Unexpected format for Android ID");
        } else if (androidID.length() == 16) {
        } else if (androidID.length() == 15) {
            androidID = androidID + "0";
        } else {
            throw new RuntimeException("Unexpected format for Android ID");
        }

        // The slices below reach index 19, so d must be at least 19 characters long. With the
        // 16-character ID, that means a stored email of three or more characters, or substring
        // throws StringIndexOutOfBoundsException.
        String d = (androidID + email);
        // The pieces are 7, 5 and 3 characters, then the whole email, then 6, 7, 13, 3, 1, 5 and 3
        // characters, so the result is 53 characters plus the email length. A 10-character email
        // gives 63 characters. Changing any slice or the order changes the derived key, and tokens
        // already stored could then no longer be decrypted.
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

        // SHA-256 over the string's bytes in the platform default encoding gives 32 bytes.
        // setToken and getToken keep only the first 16 as the AES key, and getPassword hashes all
        // 32 again.
        return Cryptor.hashBySHA256(d11.getBytes());
    }

    /**
     * Reads the same Config.isProduction flag that isBackendProduction returns, so the domain and
     * the flag always agree.
     */
    public synchronized String getBackendDomain() {
        return isBackendProduction() ? Config.BACKEND_DOMAIN_PRODUCTION : Config.BACKEND_DOMAIN_TESTBED;
    }

    public synchronized boolean isBackendProduction() {
        return Config.isProduction;
    }



    // 登入或註冊時記錄資料
    public synchronized void signInOrSignUp(PrivateAccount account, String gcmRegisgtrationId, boolean isReLogin, boolean isCustomPassword) {
        // Wiping SharedPref first means no value from an earlier account survives the sign-in,
        // including an old encrypted token or a stale registered flag.
        clear();

        // A new sign-in also drops the local database. A re-login keeps it, so lock and client
        // rows stored earlier stay available.
        if(!isReLogin) {
            DatabaseExecutor.singleton(mContext).deleteDB();
        }

        // The email must be written before setToken below, because getSecretKey mixes the stored
        // email into the encryption key. Storing the token first would encrypt it under the
        // previous or missing email, and getToken would then fail to decrypt it.
        setEmail(account.email);
        setFid(account.uuid);
        // The user name is written to the database through DB_Operation rather than to SharedPref,
        // so clear() leaves it in place.
        setUserName(account.app_username);
        setGcmRegistrationId(gcmRegisgtrationId);
        setToken(account.token);
        // Records the app version code current at sign-in alongside the GCM registration ID just
        // stored.
        setAppVersionWhileGcmRegistered(AppInfos.getAppVersionCode(mContext));
        setRegistered(true);
        setIsCustomPassword(isCustomPassword);
    }

    // 清除所有資訊
    public synchronized void clear() {
        // Removes the SharedPref store, which holds the email, FID, encrypted token, GCM ID and
        // app version, the registered and custom-password flags and the pair time. Values kept in
        // the database, such as the user name and the database GCM fields, are untouched.
        SharedPref.remove(mContext);
    }

    //========== OTA 設定部分

    //取得密碼
    @Deprecated
    public synchronized String getPassword() {
        // Hashes the 32-byte secret key again with SHA-256 and hex-encodes it, giving a
        // 64-character string that changes whenever the Android ID or the stored email changes.
        return Bytes.toHexString(Cryptor.hashBySHA256(getSecretKey()));
    }



    public synchronized String getEmail() {
        return SharedPref.readString(mContext, "EMAIL");
    }



    public synchronized boolean setEmail(String email) {
        return SharedPref.write(mContext, "EMAIL", email);
    }

    /**
     * Checks only that the EMAIL key is present, not that its value is non-empty.
     */
    public synchronized boolean hasEmail() {
        return SharedPref.exists(mContext, "EMAIL");
    }

    public synchronized boolean setToken(String token) {
        // Cuts the 32-byte derived key to 16 bytes for AES. A null token throws
        // NullPointerException at getBytes, and key derivation needs a stored email of at least
        // three characters.
        byte[] aesKeyBytes = Arrays.copyOf(getSecretKey(), 16);
        //把token加密--- JNI

        byte[] data = NDKactivity.CallAesEncrypt(token.getBytes(), aesKeyBytes);
        // The ciphertext is stored as hex text, which getToken turns back into bytes with
        // HextoByteArray before decrypting.
        String cryp = String_Byte.bytArrayToHex(data);

        return SharedPref.write(mContext, "TOKEN", cryp);

    }

    //將token解密--JNI
    public synchronized String getToken() {
        // Decrypts with a key rebuilt from the current Android ID and email, so it returns the
        // original token only while both still match the values in place when setToken ran.
        try {
            String crypData = SharedPref.readString(mContext, "TOKEN");
            byte[] aesKeyBytes = Arrays.copyOf(getSecretKey(), 16);
            byte[] decryData = NDKactivity.CallAesDecrypt(aesKeyBytes, String_Byte.HextoByteArray(crypData));
            // trim drops leading and trailing characters up to the space character, NUL included,
            // so any zero bytes or whitespace left in the decrypted buffer are removed.
            return new String(decryData).trim();
        }catch (Exception e){
            // Any failure, such as no stored token, bad hex, a rejected Android ID or a native
            // error, is printed and turned into a null return instead of an exception.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Like the database accessors that follow, this builds a new DB_Operation on each call instead
     * of keeping one. These GCM values are read from the database, apart from the GCM registration
     * ID that setGcmRegistrationId keeps in SharedPref.
     */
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

        // A null or zero-length name counts as having no user name.
        return userNM != null && userNM.length() != 0;
    }

    public synchronized boolean isRegistered() {
        // Set to true by signInOrSignUp and removed by clear().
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

    /**
     * This SharedPref value is wiped by clear(), while get_GCMID reads a database value that
     * clear() does not touch.
     */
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

    /**
     * Filled at sign-in from the account's uuid.
     */
    public synchronized String getFid() {
        return SharedPref.readString(mContext, "FID");
    }

    public synchronized boolean setFid(String fid) {
        return SharedPref.write(mContext, "FID", fid);
    }

    public synchronized boolean setPairTime(long pairTime) {
        // Kept as a long in SharedPref, apart from the per-lock pair-time bytes that
        // getPairTime_DID reads from the database.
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


    /**
     * Passes AddQty on to DB_Operation.AddCommSN and returns its result. The synchronized modifier
     * serializes calls made through this instance, but not calls that other code makes to
     * DB_Operation directly.
     */
    public synchronized int getAddCommSN(String DeviceId, int AddQty) {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.AddCommSN(DeviceId, AddQty);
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
        // Turns the database's boolean into a TriBoolean: true gives TRUE and false gives FALSE.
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


    /**
     * Any exception from DB_Operation.GetDID_FID_Key reaches the caller unchanged; nothing is
     * caught here.
     */
    public synchronized byte[] getDID_FID_Key(String DeviceID) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetDID_FID_Key(DeviceID);
    }


    /**
     * Takes the private and public key bytes from the caller instead of reading them by device ID,
     * and passes them to DB_Operation unchanged.
     */
    public synchronized byte[] getDID_FID_Key_Test(byte[] pri, byte[] pub) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.GetDID_FID_Key_Test(pri, pub);
    }


    public synchronized byte[] getAPP_MAC_Key(String DeviceID) throws Exception {
        DB_Operation dbo = new DB_Operation(mContext);
        return dbo.APP_MAC_Key(DeviceID);
    }


    /**
     * Like getDID_FID_Key and getAPP_MAC_Key, this passes any exception from DB_Operation on to
     * the caller.
     */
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
        // The constructor is private and only singleton() calls it, so info is this same object.
        // Calling its synchronized methods while already holding the lock works because Java
        // monitors are reentrant for the thread that holds them.
        final Infos info = Infos.singleton(mContext);
        final int adminRollingNO = info.getAdminRollingNO(did);
        final byte[] pairTime_DID = info.getPairTime_DID(did);
        final byte[] seqHashKey = info.getSeqHashKey_DID(did);
        // Colons are removed, so a MAC stored as AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, which
        // HextoByteArray turns into 6 bytes. A lock with no stored MAC makes replace throw
        // NullPointerException.
        final String MAC_Addr = info.getOriginalMACID(did).replace(":", "");
        final byte[] macAddr = String_Byte.HextoByteArray(MAC_Addr);
        // The time zone ID is taken from the phone's system setting, not from the time zone stored
        // for the lock.
        final String sysNow = new time_zone_handle().geSystemTimeZoneID();
        // The lock name is looked up by DID for the claim data, next to the rolling number, hash
        // key, pair time and MAC gathered above.
        return new Request_ClaimLock.LockClaimingData(adminRollingNO, seqHashKey, getLockNameByDID(did), pairTime_DID, macAddr, sysNow);
    }

    // suspend 用
    public synchronized Request_SuspendRestore.SuspendRestoreData getSuspendRestoreData(String did, String userFID, int newAccessRight, int timeStamp) {
        ArrayList<String> arr = new ArrayList<String>();
        final Request_SuspendRestore.SuspendRestoreData result = new Request_SuspendRestore.SuspendRestoreData();
        Wifi_Sync sync = new Wifi_Sync();
        // The current suspension state is read from the client row, and only the exact string "1"
        // counts as suspended. A null value throws NullPointerException before anything is
        // prepared.
        boolean isSuspended = singleton().getClientSuspend(did, userFID).equals("1");
        final ArrayList<byte[]> suspendCanditate = sync.Prepare_OTA_Suspend(
                did,
                userFID,
                timeStamp,
                isSuspended
        );
        // A null from Prepare_OTA_Suspend is passed on as null rather than as an empty result.
        if (suspendCanditate == null) {
            return null;
        }

        // Only a two-element list fills in the result: element 0 holds the timestamp in its first
        // four bytes, and element 1 is the encrypted data. Any other size returns the empty
        // SuspendRestoreData built above.
        if (suspendCanditate.size() == 2) {
            byte[] action = suspendCanditate.get(0);
            byte[] data = suspendCanditate.get(1);

            result.isSuspended = isSuspended;
            result.encryptedData = data;
            // The four bytes become an int number of seconds. The long literal 1000L widens the
            // multiplication, so 1,700,000,000 seconds gives 1,700,000,000,000 milliseconds
            // without overflowing int.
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
            // Only IOException is caught; it is logged through LogException and null is returned.
            // Any other exception from OTA_GetAccessData reaches the caller.
            return OTA_Data_Process.OTA_GetAccessData(credential, mContext);
        }
        catch (IOException e) {
            new LogException(e);
        }

        return null;
    }


    public synchronized TriBoolean isClient(String deviceID, int accessRight) {
        DB_Operation dbo = new DB_Operation(mContext);
        String responce = dbo.getInheritResponse(deviceID);

        // The stored inherit response is compared as text: "true" gives TRUE, "false" gives FALSE
        // and any other string gives OTHER. A null response throws NullPointerException.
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
        // Both event counts come from the VisibleEventKeeper singleton, not from DB_Operation.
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


    /**
     * Unlike getWifiSeq, this calls DB_Operation.AddWifiSEQ with AddQty and returns whatever that
     * call reports.
     */
    public synchronized int getWifiSeqAdd(String deviceID, int AddQty)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.AddWifiSEQ(deviceID, AddQty);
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

    /**
     * Calls DB_Operation.getBackupNO_Add, not getBackupNO, so using it where getBackupNO is meant
     * runs a different database routine.
     */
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


    public synchronized String getFID_fromWifiComm(String deviceID, int LockSEQ, String FID_Head)
    {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getFID_fromWifiComm(deviceID, LockSEQ, FID_Head);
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
        // When the in-memory MyApp.IsLogin_Var flag is true, the database is skipped and "1" is
        // returned. The stored login value is read only while the flag is false.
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


    public synchronized boolean getAutounlock_Check(String did, String AutoType) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getAutounlock_Check(did, AutoType);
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

    /**
     * The caller's list goes to DB_Operation as it is, without a copy.
     */
    public synchronized boolean SupportClientType(ArrayList<String> typeList, String ClientKind ) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.SupportClientType(typeList, ClientKind);
    }


    public synchronized int getLastUpdateNO() {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getLastUpdateNO();
    }

    /**
     * Calls the database's Add routine for the last update number and returns its result, while
     * getLastUpdateNO above only delegates to the get routine.
     */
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
        // A true MyApp.IsTableWork_Var returns true at once for every device. Only while the flag
        // is false is the answer read from the database for this DeviceID.
        if(MyApp.IsTableWork_Var == false)
        {
            final DB_Operation dbo = new DB_Operation(mContext);
            return dbo.IsTableWork(DeviceID);
        }
        else
            return  MyApp.IsTableWork_Var;
    }

    public synchronized boolean IsGatewayAdd(String gatewayID,String DID_Str){
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsGatewayAdd(gatewayID,DID_Str);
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




    public synchronized String getClientStatus(String lockID, String FID_Str) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.getClientStatus(lockID, FID_Str);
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
     * Runs one SQL action, chosen by Trigger, on the writable database from
     * API_DBHelper.getInstance(TW_C). "Delete", "Create" and "Drop" execute sql_Stat, "Run"
     * queries it, and any other value updates Table_Name with values, using sql_Stat as the WHERE
     * clause. A Cursor is returned only for "Run" when isNeedGetSqlData is true; every other path
     * returns null.
     */
    public synchronized Cursor W_db_Open(String Trigger, String sql_Stat, String[] selectionArgs, Context TW_C, boolean isNeedGetSqlData, ContentValues values, String Table_Name){
        // LastUpdateNO changes on tbEventCtl are ignored
        if(Table_Name != null && sql_Stat != null && ( Table_Name.equals("tbEventCtl") || sql_Stat.contains("tbEventCtl") ) && sql_Stat.contains("LastUpdateNO")){
            // The statement is dropped before the database is even opened. The guard needs both
            // Table_Name and sql_Stat to be non-null, so a null Table_Name with a tbEventCtl
            // statement is not stopped here.
            return null;
        }
        API_DBHelper dbHelper = API_DBHelper.getInstance(TW_C);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Every exception inside, including a null Trigger or failing SQL, is logged through
        // LogException, and the method then returns null.
        try {
            if (Trigger.equals("Delete") || Trigger.equals("Create") || Trigger.equals("Drop")) {
                // Delete, create and drop statements are appended to SQL.txt with the current time
                // formatted by MyApp.mSDF_min before they run.
                file_stream.writeText_continue("Info1", "SQL.txt", "SQL_Str: " + sql_Stat + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                // CoreDB.Null_dataA_temp runs before each such statement, and again after updates
                // that touch ParamSync.
                CoreDB.Null_dataA_temp();
                // execSQL gets bind arguments only when selectionArgs is non-null.
                if (selectionArgs == null)
                    db.execSQL(sql_Stat);
                else
                    db.execSQL(sql_Stat, selectionArgs);

            } else if ( Trigger.equals("Run") )
            {
                Cursor cursor_data = db.rawQuery(sql_Stat, selectionArgs);
                // The cursor is returned open, and the caller must close it. This return skips the
                // close step below, so the database stays open while the cursor is read.
                if(isNeedGetSqlData)
                    return cursor_data;
                else {
                    cursor_data.close();
                    return null;
                }
            }
            else
            {
                // sql_Stat is the WHERE clause, and selectionArgs supplies its ? arguments.
                db.update(Table_Name, values, sql_Stat, selectionArgs);
                // Checks both the WHERE text and the string form of values for ParamSync. Because
                // || short-circuits, values.toString() runs only when sql_Stat is non-null and
                // lacks ParamSync.
                if( sql_Stat != null && ( sql_Stat.contains("ParamSync") ||  values.toString().contains("ParamSync") )  )
                    CoreDB.Null_dataA_temp();
            }
            // The close decision rests on API_DBHelper's static open counter: the database is
            // closed and the counter set back to 0 only when it is exactly 1. A higher count
            // leaves the database open for other users.
            if (API_DBHelper.mOpenCounter == 1) {
                db.close();
                API_DBHelper.mOpenCounter = 0;
            }
        }catch (Exception e){
                new LogException(e);
        }
        return null;
    }


    /**
     * Returns DB_Operation's 4-byte access-right record for the device and FID as it is.
     */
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
    public synchronized boolean IsParamSync(String deviceID, String ParamID_Str) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsParamSync(deviceID, ParamID_Str);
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


    public synchronized boolean IsEnableClient(String deviceID, String ClientKind) {
        final DB_Operation dbo = new DB_Operation(mContext);
        return dbo.IsEnableClient(deviceID, ClientKind);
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

    /**
     * Returns the DID array exactly as DB_Operation gives it; this method adds no copy and no
     * filtering.
     */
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


    /**
     * Join time comes back as a long, while getRecordTime and getLockStatusTime above return int.
     */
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
    /**
     * Like the other key getters, this passes any exception from DB_Operation on to the caller.
     * getTemp_TID_Key_BySN and getAllTemp_TID_Key below do the same.
     */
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




    public synchronized void appendParam(String UserNM, String UserPhone, String Email, String EnableUAP, String UAP,
                                         String AskUAP_Time, String EnableAutoHide, String AutoHide_Time, String WarnBar,
                                         String EnableBeep, String EnableLED, String EnableVibrate, String CheckVersion,
                                         int MaxLogQty, String AutoCount, int CountQty, String UpdateDB, byte[] PubKey,
                                         byte[] PriKey, byte[] EnSessionKey, String TableNM)
    {
        // Each append method builds a new API_DBHelper with mContext, not the shared getInstance
        // used by W_db_Open, and passes its arguments through in the same order. TableNM names the
        // table that gets the row.
        new API_DBHelper(mContext).appendParam(UserNM, UserPhone, Email, EnableUAP, UAP, AskUAP_Time,
                EnableAutoHide, AutoHide_Time, WarnBar, EnableBeep, EnableLED, EnableVibrate, CheckVersion,
                MaxLogQty, AutoCount, CountQty, UpdateDB, PubKey, PriKey, EnSessionKey, TableNM);
    }

    /**
     * The argument order must match API_DBHelper.appendClientList exactly. Many neighbouring
     * parameters are all String, so swapping two still compiles but writes values into the wrong
     * columns.
     */
    public synchronized void appendClientList(byte[] DID, String DN, byte[] UserID, String UserName,
                                              String Administrator, String PIN, long JoinTime, String NickNM,
                                              String PhoneNM, String Enable_Pin, String DeleteCheck, String FPINSync,
                                              byte[] FID, String FID_Str, String IsCard, byte[] PatternNO,
                                              byte[] WeekMark, byte[] MonthMark, long StartTime, long EndTime,
                                              String AccessSync, String Delete_Now, String email, String ClientStatus,
                                              int CommSeq_SN, String reserved3, String Unread, String AR_Type,
                                              String TableNM)
    {
        new API_DBHelper(mContext).appendClientList(DID, DN, UserID, UserName, Administrator, PIN, JoinTime,
                NickNM, PhoneNM, Enable_Pin, DeleteCheck, FPINSync, FID, FID_Str, IsCard, PatternNO, WeekMark,
                MonthMark, StartTime, EndTime, AccessSync, Delete_Now, email, ClientStatus, CommSeq_SN,
                reserved3, Unread, AR_Type, TableNM);
    }

    public synchronized void appendSecurity(byte[] FID, byte[] AID, String UserName, byte[] SID, byte[] SFID,
                                            byte[] SAID, byte[] SSID, byte[] DIN, String GIN, String SIMID,
                                            String TableNM)
    {
        new API_DBHelper(mContext).appendSecurity(FID, AID, UserName, SID, SFID, SAID, SSID, DIN, GIN, SIMID,
                TableNM);
    }


    /**
     * This takes the longest parameter list in the class, mostly String fields next to each other.
     * The call below has to list them in exactly the declared order, because a swapped pair
     * compiles silently.
     */
    public synchronized void appendDeviceList(String DeviceNM, String DeviceNO, String Administrator, String SIMNO,
                                              byte[] DID, byte[] DID_FID_SN, byte[] DID_Key_RandomSimNO,
                                              byte[] SDID_FID_Key, String Notes, String NeedDel_Sync,
                                              String NeedPIN_Sync, String NeedGIN_Sync, String EnablePIN,
                                              String EnableGIN, String HideLock, String enableBLT, String needBLT_SYNC,
                                              String GIN, String FPIN, String LowBattery, String UR_NM_Sync,
                                              String NeedFPIN_Sync, String OriginalPIN, String OriginalGIN,
                                              String FW_Ver, int LogSN, String FID_Str, String LockNM_SYNC,
                                              String Lock_NickNM, String Otp1, String Otp2, String Otp3, String Otp4,
                                              String Otp5, int RollingNO, String mimeItem, String reserved30,
                                              int CommSeq_SN, String Admin_FID_STR, byte[] SeqHashKey,
                                              String PhoneClient, String OTALock, String ToneSilence, String MACID,
                                              String OriginalMACID, String AutoUnlock, String WifiEnable, int Wifi_Time,
                                              String NetCodeMode, String TableNM)
    {
        new API_DBHelper(mContext).appendDeviceList(DeviceNM, DeviceNO, Administrator, SIMNO, DID, DID_FID_SN,
                DID_Key_RandomSimNO, SDID_FID_Key, Notes, NeedDel_Sync, NeedPIN_Sync, NeedGIN_Sync, EnablePIN,
                EnableGIN, HideLock, enableBLT, needBLT_SYNC, GIN, FPIN, LowBattery, UR_NM_Sync, NeedFPIN_Sync,
                OriginalPIN, OriginalGIN, FW_Ver, LogSN, FID_Str, LockNM_SYNC, Lock_NickNM, Otp1, Otp2, Otp3,
                Otp4, Otp5, RollingNO, mimeItem, reserved30, CommSeq_SN, Admin_FID_STR, SeqHashKey,
                PhoneClient, OTALock, ToneSilence, MACID, OriginalMACID, AutoUnlock, WifiEnable, Wifi_Time,
                NetCodeMode, TableNM);
    }


    public synchronized void appendLog(long EventTime, String UserNM, int Event, byte[] DID, String FID_Str, int LogSN,
                                       String NickNM, String OTA_Log, String Adjust_Flag, String additional_data,
                                       int DBTrigger, String SN_Str, String TableNM)
    {
        new API_DBHelper(mContext).appendLog(EventTime, UserNM, Event, DID, FID_Str, LogSN, NickNM, OTA_Log,
                Adjust_Flag, additional_data, DBTrigger, SN_Str, TableNM);
    }

    public synchronized void appendPRC_TID(byte[] DID, byte[] SDID_TID_Key, byte[] RandomKey, byte[] TID_SN,
                                           String Admin_Client, byte[] FID, int RollingNO, String UpdateFlag,
                                           String TableNM)
    {
        new API_DBHelper(mContext).appendPRC_TID(DID, SDID_TID_Key, RandomKey, TID_SN, Admin_Client, FID,
                RollingNO, UpdateFlag, TableNM);
    }

    public synchronized void appendDeleteList(String UserName, String DID_Str, String SN_Str, String FID_Str,
                                              String OTA_Del, String DelEmail_Str, String TableNM)
    {
        new API_DBHelper(mContext).appendDeleteList(UserName, DID_Str, SN_Str, FID_Str, OTA_Del, DelEmail_Str,
                TableNM);
    }


    public synchronized void appendNewSeqNO(String DID_Str, int NewSeqNO, int RollingNO, String TableNM)
    {
        new API_DBHelper(mContext).appendNewSeqNO(DID_Str, NewSeqNO, RollingNO, TableNM);
    }

    public synchronized void appendModalParam(String DID_Str, byte[] ParamID, String ParamName, byte[] Value,
                                              String ParamSync, String Value_Str, String TableNM)
    {
        new API_DBHelper(mContext).appendModalParam(DID_Str, ParamID, ParamName, Value, ParamSync, Value_Str,
                TableNM);
    }


    /**
     * The int parameters StartTime, Duration, StartDate, EndDate and EndTime sit close together
     * and are easy to mix up. The call forwards them in the declared order, which is not
     * chronological: EndTime comes after EndDate.
     */
    public synchronized void appendAccessRight(String DID_Str, String FID_Str, byte[] SN_Access, int PatternNO,
                                               byte[] WeekMark, String G_D, byte[] MonthMark, int StartTime,
                                               int Duration, int StartDate, int EndDate, int EndTime, String Access_Sync,
                                               String ValidTemp, String SettingStr, byte[] TempAccessCode,
                                               String TableNM)
    {
        new API_DBHelper(mContext).appendAccessRight(DID_Str, FID_Str, SN_Access, PatternNO, WeekMark, G_D,
                MonthMark, StartTime, Duration, StartDate, EndDate, EndTime, Access_Sync, ValidTemp,
                SettingStr, TempAccessCode, TableNM);
    }

    public synchronized void appendAccessRight_4byte(String DID_Str, String FID_Str, byte[] SN_Access, String WeekMark,
                                                     int StartTime, int EndTime, String Access_Sync, String ValidTemp,
                                                     String SuspendFlag, String SettingStr, byte[] TempAccessCode,
                                                     int OrderSN, String TableNM)
    {
        new API_DBHelper(mContext).appendAccessRight_4byte(DID_Str, FID_Str, SN_Access, WeekMark, StartTime,
                EndTime, Access_Sync, ValidTemp, SuspendFlag, SettingStr, TempAccessCode, OrderSN, TableNM);
    }

    public synchronized void append_temp_DeviceList(String DID_Str, byte[] SDID_TID_Key, byte[] TID_SN,
                                                    byte[] RandomAccessKey, String TableNM)
    {
        new API_DBHelper(mContext).append_temp_DeviceList(DID_Str, SDID_TID_Key, TID_SN, RandomAccessKey,
                TableNM);
    }


    /**
     * The request row mixes int sequence numbers, long times and byte arrays, and each one is
     * forwarded in its declared position to API_DBHelper.append_tbWifi_Request.
     */
    public synchronized void append_tbWifi_Request(String DID_Str, String FID_Str, int CommSEQ, String CommCode,
                                                   int RollingNO, int LockSEQ, long CommTime, byte[] CommData,
                                                   String Flag, String Password, String ClientNM, byte[] AccessRight,
                                                   long StartTime, long EndTime, String TableNM)
    {
        new API_DBHelper(mContext).append_tbWifi_Request(DID_Str, FID_Str, CommSEQ, CommCode, RollingNO,
                LockSEQ, CommTime, CommData, Flag, Password, ClientNM, AccessRight, StartTime, EndTime,
                TableNM);
    }


    public synchronized void append_tbWifi_Response(String DID_Str, String FID_Str, String LockNM, int CommSEQ,
                                                    String CommCode, String ActionStatus, int RollingNO, int LockSEQ,
                                                    long ResponseTime, byte[] ResponseData, String Flag, String TableNM)
    {
        new API_DBHelper(mContext).append_tbWifi_Response(DID_Str, FID_Str, LockNM, CommSEQ, CommCode,
                ActionStatus, RollingNO, LockSEQ, ResponseTime, ResponseData, Flag, TableNM);
    }

    public synchronized void appendPowerCount(long EventTime, int CountQty, int PowerValue, int Event, String TableNM)
    {
        new API_DBHelper(mContext).appendPowerCount(EventTime, CountQty, PowerValue, Event, TableNM);
    }

    public synchronized void appendGatewayList(String GatewayID, String GatewayModel, String GatewayNM, String MACID,
                                               String DID_Str, String FW_Ver, String Code_Ver, String TableNM)
    {
        new API_DBHelper(mContext).appendGatewayList(GatewayID, GatewayModel, GatewayNM, MACID, DID_Str,
                FW_Ver, Code_Ver, TableNM);
    }

    public synchronized void appendEventCtl(String EventID, String Flag, String TableNM)
    {
        new API_DBHelper(mContext).appendEventCtl(EventID, Flag, TableNM);
    }

    public synchronized void appendTempBackup(String DID_Str, String FID_Str, String ParamID_Str, String BackupTableNM,
                                              String TableNM)
    {
        new API_DBHelper(mContext).appendTempBackup(DID_Str, FID_Str, ParamID_Str, BackupTableNM, TableNM);
    }

    /**
     * Takes the same arguments as appendPRC_TID but forwards them to the separate
     * append_TempPRC_TID routine, so the caller picks the temporary variant by method, while
     * TableNM still names the table.
     */
    public synchronized void append_TempPRC_TID(byte[] DID, byte[] SDID_TID_Key, byte[] RandomKey, byte[] TID_SN,
                                                String Admin_Client, byte[] FID, int RollingNO, String UpdateFlag,
                                                String TableNM)
    {
        new API_DBHelper(mContext).append_TempPRC_TID(DID, SDID_TID_Key, RandomKey, TID_SN, Admin_Client, FID,
                RollingNO, UpdateFlag, TableNM);
    }

}
