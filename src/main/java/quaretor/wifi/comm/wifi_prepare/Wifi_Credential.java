/*
 * Builds the byte payload for one lock or gateway command. DataCredential compares the command
 * code with the static code arrays and passes the admin serial, the rolling number, the time
 * window and any per-command data to the matching request_credential builder. For lock commands it
 * may first read the user name and access rights from the local database through Infos. It then
 * assembles a 4-byte header and an access-right block whose length depends on the lock type.
 * Gateway commands pass the Gateway_RequestData instead. The result is the builder's bytes, with
 * the 4-byte admin serial in front for lock commands, or null when nothing was built.
 */
package quaretor.wifi.comm.wifi_prepare;

import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.password_class;
import quaretor.wifi.gateway.Gateway_RequestData;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;

public class Wifi_Credential {

    /**
     * One-byte command codes. DataCredential matches comm against them with Arrays.equals, so a
     * caller needs a one-element array with the same value, not the same array object.
     */
    private static byte UnlockComm[] = {0x03};
    private static byte GetLogComm[] = {0x04};
    private static byte AddPassComm[] = {0x05};
    private static byte UpdateARComm[] = {0x06};
    private static byte DeleteComm[] = {0x07};
    private static byte CancelUnlockComm[] = {0x08};
    private static byte ScheduleChannelComm[] = {0x09};
    private static byte SyncParamComm[] = {0x0D};
    private static byte SuspendComm[] = {0x1A};

    private static byte Delete2Comm[] = {0x17};
    private static byte AddPass2Comm[] = {0x15};
    private static byte Update2Comm[] = {0x16};

    private static byte Channel2[] = {0x19};

    private static byte TEST_INTERNET[] = {0x1D};

    private static byte Remote_Unlock[] = {0x1B};
    private static byte Remote_Lock[] = {0x1C};

    private static byte Clone_Card[] = {0x1E};

    /**
     * Gateway codes share values with lock codes, for example 0x03 here and in UnlockComm. They
     * are checked only when connectType contains "Gateway", so the two sets never match the same
     * call.
     */
    private static byte AddLock_Gateway[] = {0x02};
    private static byte DeleteLock_Gateway[] = {0x03};
    private static byte Gateway_FW_Update[] = {0x01};


    /**
     * StartTime and EndTime are in milliseconds. Commands that read pass (AddPass, UpdateAR,
     * ScheduleChannel, Update2, AddPass2) need it non-null, and connectType must be non-null
     * because contains is called on it.
     */
    public static byte[] DataCredential(int adminSN, int adminRollingNO, byte[] comm, long StartTime, long EndTime, String DID_Str, String FID_Str, password_class pass, String connectType, Gateway_RequestData request, Context context, String STOREkey){
        byte table_att[] = null;
        // adminSN goes, as 4 bytes, to every builder, and it also becomes the prefix of a lock
        // result.
        byte timestame_4b[] = String_Byte.IntToBytes(adminSN);
        byte sn[] = String_Byte.IntToBytes(adminRollingNO);
        // Milliseconds are divided by 1000 before the int cast, so 90,000 ms becomes 90 seconds in
        // 4 bytes.
        byte startime[] = String_Byte.IntToBytes((int) (StartTime / 1000));
        byte endtime[] = String_Byte.IntToBytes((int) (EndTime / 1000));
        if(!connectType.contains("Gateway")) {

            // lockType is computed once for every lock command but is read only by the Update2,
            // AddPass2 and Clone_Card branches, where "kic" selects the shorter access layout.
            String lockType = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(DID_Str);
            // At most one branch runs. A code that matches none of them leaves table_att null, and
            // the method then returns null.
            if(Arrays.equals(comm, UnlockComm)){
                table_att = request_credential.Data_Combine_UnLock(DID_Str, null, null, timestame_4b, sn, comm, startime, endtime, null, context);
            }else if(Arrays.equals(comm, GetLogComm)){
                table_att = request_credential.Data_Combine_GetLog(DID_Str, null, null, timestame_4b, sn, comm, null, context);

            }else if(Arrays.equals(comm, AddPassComm )){
                byte[] PWD = pass.PWD;
                // The password length is passed alongside the bytes, so the builder does not
                // derive it itself.
                int PWDsize = PWD.length;
                // The user name is padded with zeros to 16 bytes. A name longer than 16 bytes in
                // the default charset is cut to its first 16 bytes.
                byte[] temp_UserNM = new byte[16];
                byte[] temp = pass.UserNM.getBytes();
                for (byte i = 0; i < temp.length && i < temp_UserNM.length; i++) {
                    temp_UserNM[i] = temp[i];
                }
                table_att = request_credential.Data_Combine_AddPassWord(DID_Str,  null, null, timestame_4b, sn, comm, pass.FID_Str, pass.Access_Data, PWDsize, PWD, temp_UserNM.length, temp_UserNM, null, context);

            }else if(Arrays.equals(comm , UpdateARComm)){
                table_att = request_credential.Data_Combine_UpdateAccess(DID_Str, FID_Str, pass.Access_Data, null, null, timestame_4b, sn, comm, context);

            }else if(Arrays.equals(comm , DeleteComm)){
                table_att = request_credential.Data_Combine_DeleteClient(DID_Str, FID_Str, null, null, timestame_4b, sn, comm, null, context);

            }else if(Arrays.equals(comm , CancelUnlockComm)){
                // The caller's StartTime is replaced with now plus 86,400,000 ms (1000*60*60*24).
                // After the division by 1000, that is 86,400 seconds ahead.
                startime = String_Byte.IntToBytes((int) ((System.currentTimeMillis() + 1000 * 60 * 60 * 24) / 1000));
                table_att = request_credential.Data_Combine_CancelUnlock(DID_Str, startime, null, null, timestame_4b, sn, comm, null, context);

            }else if(Arrays.equals(comm , ScheduleChannelComm)){
                table_att = request_credential.Data_Combine_SchedulChannel(DID_Str, pass.Access_Data, null, null, timestame_4b, sn, comm, null, context);

            }else if(Arrays.equals(comm , SuspendComm)){
                table_att = request_credential.Data_Combine_SuspendClient(DID_Str, FID_Str, null, null, timestame_4b, sn, comm, null, context,STOREkey);
            }else if(Arrays.equals(comm , Delete2Comm)){
                table_att = request_credential.Data_Combine_DeleteClient2(DID_Str, FID_Str, null, null, timestame_4b, sn, comm, null, context);
            }else if(Arrays.equals(comm , SyncParamComm)) {
                table_att = request_credential.Data_Combine_SyncParam(DID_Str, FID_Str, null, null, timestame_4b, sn, comm, null, context);
            }else if(Arrays.equals(comm , Update2Comm)) {
                // AR_Type "1" selects temp_Admin and "2" selects temp_Channel. Any other value,
                // including null, keeps Admin. Each resulting header is 4 bytes.
                byte[] Admin = {(byte) 0xC8, (byte) 0xC8,0x00,0x00};    //Admin
                byte[] temp_Admin = {(byte) 0xCA, (byte) 0xCA,0x00,0x00};  //Admin + Update Access
                byte[] temp_Channel = {(byte) 0xC8, (byte) 0xC8,0x04,0x04};
                byte[] Update_temp = Admin;
                if (pass.AR_Type != null && pass.AR_Type.equals("1")) {
                    Update_temp = temp_Admin;
                }else if (pass.AR_Type != null && pass.AR_Type.equals("2")) {
                    Update_temp = temp_Channel;
                }

                // Code locks get an access block sized by lock type. All other locks get a fixed
                // 22 bytes and use the _16byte builder.
                if(new ParamConvert(context).IsCodeLock(DID_Str)) {


                    // tempNLock is the number of bytes removed from 48. A kic lock gives 48-28 =
                    // 20 access bytes and a 24-byte total; any other code lock gives 48 and 52.
                    // Access_Data must hold at least that many bytes, or the copy throws
                    // ArrayIndexOutOfBoundsException.
                    int tempNLock = 0;
                    if(lockType.equals("kic"))
                        tempNLock = 28;
                    byte[] access = pass.Access_Data;
                    byte[] total_att = new byte[48-tempNLock + 4];
                    for (byte i = 0; i < 4; i++) {
                        total_att[i] = Update_temp[i];
                    }
                    for (int i = 0; i < (48 - tempNLock); i++) {
                        total_att[i + 4] = access[i];
                    }
                    // tempNLock is passed on so the builder can lay out the same reduced length.
                    table_att = request_credential.Data_Combine_Update2(DID_Str, total_att, null, null, timestame_4b, sn, comm, pass.FID_Str, pass.Access_Data, null, context, tempNLock);
                }else{
                    // 4 header bytes plus 22 access bytes make 26. Access_Data needs at least 22
                    // bytes.
                    byte[] total_att = new byte[26];
                    for (int i = 0; i < 4; i++) {
                        total_att[i] = Update_temp[i];
                    }
                    for (int i = 0; i < 22; i++) {
                        total_att[i + 4] = pass.Access_Data[i];
                    }
                    table_att = request_credential.Data_Combine_Update2_16byte(DID_Str, total_att, null, null, timestame_4b, sn, comm, pass.FID_Str, pass.Access_Data, null, context);
                }
            }else if(Arrays.equals(comm , AddPass2Comm)) {
                if(new ParamConvert(context).IsCodeLock(DID_Str)) {
                    byte[] temp_PWD = pass.PWD;
                    int PWDsize = temp_PWD.length;
                    byte[] temp_UserNM = new byte[16];
                    byte[] Admin = {(byte) 0xC8, (byte) 0xC8,0x00,0x00};    //Admin
                    byte[] temp_Admin = {(byte) 0xCA, (byte) 0xCA,0x00,0x00};  //Admin + Update Access
                    byte[] temp_Channel = {(byte) 0xC8, (byte) 0xC8,0x04,0x04};
                    byte[] Update_temp = Admin;
                    if (pass.AR_Type != null && pass.AR_Type.equals("1")) {
                        Update_temp = temp_Admin;
                    }else if (pass.AR_Type != null && pass.AR_Type.equals("2")) {
                        Update_temp = temp_Channel;
                    }
                    byte[] access = pass.Access_Data;
                    // Here tempNlock is the access length itself (48, or 20 for kic), not the
                    // amount removed as in Update2. Both give buffers of 52 or 24 bytes.
                    int tempNlock = 48;
                    if(lockType.equals("kic"))
                        tempNlock = 20;
                    byte[] temp_Password = new byte[tempNlock + 4];   //4-byte header + access data
                    for (byte i = 0; i < 4; i++) {
                        temp_Password[i] = Update_temp[i];
                    }
                    if(lockType.equals("kic")) {
                        for (int i = 0; i < 20; i++) {
                            temp_Password[i + 4] = access[i];
                        }
                    }else {
                        for (int i = 0; i < 48; i++) {
                            temp_Password[i + 4] = access[i];
                        }
                    }


                    // The same 16-byte name rule as AddPass applies: zero padding, and a cut after
                    // 16 bytes in the default charset.
                    byte[] temp = pass.UserNM.getBytes();
                    for (byte i = 0; i < temp.length && i < temp_UserNM.length; i++) {
                        temp_UserNM[i] = temp[i];
                    }
                    table_att = request_credential.Data_Combine_AddPassWord2(DID_Str,  temp_Password, null, null, timestame_4b, sn, comm, pass.FID_Str, pass.Access_Data, PWDsize, temp_PWD, temp_UserNM.length, temp_UserNM, null, context);
                }else{
                    byte[] temp_PWD = pass.PWD;
                    int PWDsize = temp_PWD.length;
                    byte[] Admin = {(byte) 0xC8, (byte) 0xC8,0x00,0x00};    //Admin
                    byte[] temp_Admin = {(byte) 0xCA, (byte) 0xCA,0x00,0x00};  //Admin + Update Access
                    byte[] temp_Channel = {(byte) 0xC8, (byte) 0xC8,0x04,0x04};
                    byte[] Update_temp = Admin;
                    if (pass.AR_Type != null && pass.AR_Type.equals("1")) {
                        Update_temp = temp_Admin;
                    }else if (pass.AR_Type != null && pass.AR_Type.equals("2")) {
                        Update_temp = temp_Channel;
                    }
                    // 4 header bytes plus the first 22 bytes of Access_Data, the same layout as
                    // the 26-byte Update2 path.
                    byte[] temp_Password = new byte[26];
                    for (int i = 0; i < 4; i++) {
                        temp_Password[i] = Update_temp[i];
                    }
                    for (int i = 0; i < 22; i++) {
                        temp_Password[i + 4] = pass.Access_Data[i];
                    }
                    // Even on this 26-byte path the name is padded to 16 bytes, and a longer name is
                    // cut to 16.
                    byte[] temp_UserNM = new byte[16];
                    byte[] temp = pass.UserNM.getBytes();
                    for (byte i = 0; i < temp.length && i < temp_UserNM.length; i++) {
                        temp_UserNM[i] = temp[i];
                    }
                    table_att = request_credential.Data_Combine_AddPassWord2_16byte(DID_Str,  temp_Password, null, null, timestame_4b, sn, comm, pass.FID_Str, pass.Access_Data, PWDsize, temp_PWD, temp_UserNM.length, temp_UserNM, null, context);
                }
            }else if(Arrays.equals(comm , Channel2)) {

                // The access right comes from Infos for this lock rather than from pass, and the
                // card ID is sent as an empty string.
                table_att = request_credential.Data_Combine_Channel2(DID_Str, null, null, timestame_4b, sn, comm, "", Infos.singleton().getChannelModeAR(DID_Str), null, context);

            }else if(Arrays.equals(comm , TEST_INTERNET)) {
                table_att = request_credential.Data_Combine_TEST_INTERNET(DID_Str, null, null, timestame_4b, sn, comm, null, context);
            }else if(Arrays.equals(comm , Remote_Unlock)) {
                // Remote unlock and remote lock send the caller's own start and end times,
                // unchanged.
                table_att = request_credential.Data_Combine_Remote_Unlock(DID_Str, null, null, timestame_4b, sn, comm, startime,endtime, null, context);
            }else if(Arrays.equals(comm , Remote_Lock)) {
                table_att = request_credential.Data_Combine_Remote_Lock(DID_Str, null, null, timestame_4b, sn, comm, startime,endtime, null, context);
            }else if(Arrays.equals(comm , Clone_Card)) {
                String AR_Type = "";
                String UserName = "";
                //get UserName of the known card
                Cursor tbClientList_Cursor = Infos.singleton().W_db_Open("Run", "SELECT FID_Str, UserName FROM tbClientList where ClientStatus='KnownCard' and DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");

                // getString(1) is the UserName column. With no known-card row, UserName stays
                // empty, so the name becomes 16 zero bytes. FID_Str is also blanked, so the
                // access-right queries below run with an empty card ID.
                tbClientList_Cursor.moveToFirst();
                if(tbClientList_Cursor.getCount()> 0){
                    UserName = tbClientList_Cursor.getString(1);
                }else{
                    FID_Str = "";
                }
                tbClientList_Cursor.close();



                Cursor AccessRight_Cursor = null;
                byte[] all_att = null;
                byte[] AR_Portion = null;
                // Code locks use a 24-byte (kic) or 52-byte buffer, and other locks use 26.
                // AR_Type is set only on the code-lock path, so other locks keep "" and get the
                // Admin header.
                if(new ParamConvert(context).IsCodeLock(DID_Str)){
                    all_att = new byte[48 - (lockType.equals("kic")?28:0) + 4];
                    AccessRight_4byte.temp_AR_4byte table_AR_4byte = Infos.singleton().getAR_4byte(DID_Str, FID_Str);
                    AR_Type = table_AR_4byte.AR_Type;
                    AccessRight_Cursor = Infos.singleton().W_db_Open("Run",  "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");


                    // The stored access right is read from the cursor and reduced to AR_Portion.
                    // That portion is copied into all_att and also passed to the builder on its
                    // own.
                    byte[] access = new AccessRight_4byte().TransferDB_ToByte(AccessRight_Cursor,DID_Str);
                    AR_Portion = new AccessRight_4byte().ARtoAR_Portion(access,DID_Str);
                    AccessRight_Cursor.close();
                }else{
                    all_att = new byte[26];
                    AccessRight_Cursor = Infos.singleton().W_db_Open("Run",  "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?", new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");
                    byte[] access = AccessRight.TransferDB_Access(AccessRight_Cursor);
                    AR_Portion = new AccessRight(context).AR_Portion(access);
                    AccessRight_Cursor.close();
                }

                byte[] Admin = {(byte) 0xC8, (byte) 0xC8,0x00,0x00};    //Admin
                byte[] temp_Admin = {(byte) 0xCA, (byte) 0xCA,0x00,0x00};  //Admin + Update Access
                byte[] temp_Channel = {(byte) 0xC8, (byte) 0xC8,0x04,0x04};
                byte[] Update_temp = Admin;
                if (AR_Type != null && AR_Type.equals("1")) {
                    Update_temp = temp_Admin;
                }else if (AR_Type != null && AR_Type.equals("2")) {
                    Update_temp = temp_Channel;
                }

                byte[] temp_UserNM = new byte[16];
                byte[] temp = UserName.getBytes();
                for (byte i = 0; i < temp.length && i < temp_UserNM.length; i++) {
                    temp_UserNM[i] = temp[i];
                }
                for (int i = 0; i < 4; i++) {
                    all_att[i] = Update_temp[i];
                }
                // kic copies 18 access bytes and every other lock type copies 22. On a kic code
                // lock, 4+18 = 22 of the 24 bytes are filled and the last two stay zero. With 22,
                // bytes 0 to 25 are filled, which is the whole 26-byte buffer. AR_Portion must be
                // at least taSize long.
                int taSize = 18;
                if(!lockType.equals("kic"))
                    taSize = 22;

                for (int i = 0; i < taSize; i++) {
                    all_att[i + 4] = AR_Portion[i];
                }

                for (byte i = 0; i < temp.length && i < temp_UserNM.length; i++) {
                    temp_UserNM[i] = temp[i];
                }
                table_att = request_credential.Data_Combine_CloneCard(DID_Str, all_att, null, null, timestame_4b, sn, comm, FID_Str, AR_Portion, temp_UserNM.length, temp_UserNM, null, context);
            }
        }else {
            // The gateway ID and state travel in request, and the lock-only data above is not
            // built.
            if (Arrays.equals(comm, AddLock_Gateway)) {
                table_att = request_credential.Data_Combine_AddLock_Gateway(DID_Str, null, null, timestame_4b, sn, comm, null, request, context);
            } else if (Arrays.equals(comm, DeleteLock_Gateway)) {
                table_att = request_credential.Data_Combine_DeleteLock_Gateway(DID_Str, null, null, timestame_4b, sn, comm, null, request, context);
            } else if (Arrays.equals(comm, Gateway_FW_Update)) {
                table_att = request_credential.Data_Combine_UpgradFW_Gateway(DID_Str, null, null, timestame_4b, sn, comm, null, request, context);
            }
        }


        byte[] result = null;
        // The shared static temp_AccessData is cleared after every call, whether or not a builder
        // ran, so the next command does not start with its value.
        AccessRight_4byte.temp_AccessData = null;
        if(table_att != null){
            if(connectType.contains("Gateway")){
                // A gateway payload is returned as an unchanged copy of the builder's bytes.
                result = new byte[table_att.length];
                for (int i = 0; i < table_att.length; i++) {
                    result[i] = table_att[i];
                }

            }else {
                // Lock payloads get adminSN in front. For example, a 30-byte builder result
                // becomes 34 bytes, with bytes 0 to 3 holding the serial.
                result = new byte[table_att.length + 4];
                for (int i = 0; i < 4; i++) {
                    result[i] = timestame_4b[i];
                }
                for (int i = 0; i < table_att.length; i++) {
                    result[i+4] = table_att[i];
                }
            }
        }
        return result;
    }
}
