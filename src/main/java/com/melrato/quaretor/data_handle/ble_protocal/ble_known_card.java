/*
 * Builds and handles the known-card exchange. pass_known_card looks up the client stored with
 * status KnownCard for a device and lays out its serial number, FID, four flag bytes, access
 * rights and 16-byte name in a buffer. It appends a CRC, AES-encrypts the buffer with the device
 * key, wraps it after device_mac in nested NDEF records, and transceives it with the tag.
 * KnownCard_Response then acts on the status byte of the reply: it removes stored client rows, or
 * places a sync request built by SyncData_08 in GlobalVar.Transfer_byte, or both.
 */
package com.melrato.quaretor.data_handle.ble_protocal;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.adjustProtocol.SyncData_08;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class ble_known_card {

    /** The sync command, as BLE_UpdateData.Continue_Sync sends it: 05 12 from protocol 17, else 05 0E. */
    private static byte[] syncCommand() {
        return new byte[]{0x05, (byte) (GlobalVar.DeviceProtocol >= 17 ? 0x12 : 0x0E)};
    }

    public byte[] pass_known_card(byte[] device_mac, String DID_Str, Context context){
        String[] constraintArgs = {DID_Str};
        String FID_Str="",UserName="",
                MimeType = GlobalVar.MimeType,
                AR_Type="";
        byte[] tagSend= null, EncrypData= null, AR_portion;
        // Only the first matching KnownCard row is read. With no match, FID_Str and UserName stay
        // empty strings and the access-right lookups below run with an empty FID.
        Cursor csByte = Infos.singleton().W_db_Open("Run", "SELECT FID_Str, UserName FROM tbClientList " +
                "where ClientStatus='KnownCard' and DID_Str= ?", constraintArgs, MyApp.mContext, true, null,"");
        csByte.moveToFirst();
        int count = csByte.getCount();
        if(count>0){
            FID_Str = csByte.getString(0);
            UserName = csByte.getString(1);
        }
        csByte.close();
        // When IsCodeLock is true, rights come from tbAccessRight_4byte and AR_Type is set as
        // well. Otherwise tbAccessRight is used and AR_Type stays empty, so the default flag bytes
        // apply.
        Boolean isCodeLock = new ParamConvert( context ).IsCodeLock(DID_Str);
        if(isCodeLock){
            AR_Type = Infos.singleton().getAR_4byte(DID_Str,FID_Str).AR_Type;
            String[] Args = {DID_Str, FID_Str};
            Cursor cr_US_AR_4byte = Infos.singleton().
                    W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?",
                            Args, MyApp.mContext, true, null,"");
            byte[] AR_List_byte = new AccessRight_4byte().TransferDB_ToByte(cr_US_AR_4byte, DID_Str);
            AR_portion = new AccessRight_4byte().ARtoAR_Portion( AR_List_byte, DID_Str );
            cr_US_AR_4byte.close();
        }else{
            String[] Args = {DID_Str, FID_Str};
            Cursor cr_AR = Infos.singleton().
                    W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",
                            Args, MyApp.mContext, true, null,"");
            byte[] AR_List_byte = AccessRight.TransferDB_Access(cr_AR);
            AR_portion = new AccessRight(context).AR_Portion(AR_List_byte);
            cr_AR.close();
        }

        // The defaults give C8 C8 00 00, in the order the flags are written: FLC_Byte, FLC_Atomic,
        // FLC_NoAtomic, FLC_Exbyte.
        byte FLC_Atomic = (byte)0xC8,
                FLC_NoAtomic = (byte)0x00,
                FLC_Byte = (byte)0xC8,FLC_Exbyte = 0;


        // AR_Type 1 turns the first two flag bytes into CA CA, and AR_Type 2 turns the last two
        // into 04 04; any other value keeps the defaults.
        if(AR_Type!=null && AR_Type.equals("1")){
            FLC_Atomic = (byte)0xCA;
            FLC_Byte = FLC_Atomic;
        }else if(AR_Type != null && AR_Type.equals("2")){
            FLC_Exbyte = (byte)0x04;
            FLC_NoAtomic = FLC_Exbyte;
        }

        // The name is encoded with the platform default charset into a zero-filled 16-byte field.
        // Shorter names end in zero padding, and a name longer than 16 bytes would overrun the
        // array and throw.
        byte[] UserName_16byte = new byte[16];
        byte[] NameInt = UserName.getBytes();
        for(int i=0;i<NameInt.length;i++){
            UserName_16byte[i] = NameInt[i];
        }

        // FID_Str must decode to at least 16 bytes, because 16 are copied below.
        byte[] FID_Byte = String_Byte.HextoByteArray(FID_Str);
        byte[] AddCommSN = String_Byte.IntToBytes(Infos.singleton(context).getAddCommSN(DID_Str,1));
        // SN(4) + FID(16) + FLC(4) + AR + count(1) + name(16) + CRC(2), padded to a 16-byte boundary
        int InputLen = AR_portion.length + 25 + 16 + 2;
        // Padding makes the length including the CRC a multiple of 16. For example, with a 10-byte
        // AR portion, InputLen is 53 and 53 % 16 is 5, so 11 zero bytes are added. EncryLen is
        // then 62, and the buffer is 64 bytes once the CRC is appended. If InputLen is already a
        // multiple of 16, a full 16 bytes are added.
        int DataInAppend = 16 - InputLen%16;
        byte[] Append = new byte[DataInAppend];
        int EncryLen = InputLen - 2 + DataInAppend;
        // The length given for the MIME record is the encrypted size (EncryLen plus the 2 CRC
        // bytes), plus the 3-byte inner header and the device_mac bytes built further down.
        byte[] MimeType_Precode = MimeTypeWrape.MimeTypePrecode(MimeType,
                EncryLen + 3 + 2 + device_mac.length);
        byte[] EncryInput = new byte[EncryLen];

        // WritePosition advances one byte per write, so the field order here must match the layout
        // the length calculation above assumes.
        int WritePosition =0;
        for(int i=0; i<4; i++){
            EncryInput[WritePosition] = AddCommSN[i];
            WritePosition++;
        }
        for(int i=0; i<16; i++){
            EncryInput[WritePosition] = FID_Byte[i];
            WritePosition++;
        }
        EncryInput[WritePosition] = FLC_Byte;   WritePosition++;
        EncryInput[WritePosition] = FLC_Atomic; WritePosition++;
        EncryInput[WritePosition] = FLC_NoAtomic;  WritePosition++;
        EncryInput[WritePosition] = FLC_Exbyte; WritePosition++;
        //AccessData
        for(int i=0; i<AR_portion.length; i++){
            EncryInput[WritePosition] = AR_portion[i];
            WritePosition++;
        }
        //AckDiff_ByteCount
        EncryInput[WritePosition] = 16; WritePosition++;
        //UserName
        for(int i=0; i<UserName_16byte.length; i++){
            EncryInput[WritePosition] = UserName_16byte[i];
            WritePosition++;

        }
        // Append is freshly allocated, so the padding bytes are all zero.
        for(int i=0; i<Append.length; i++){
            EncryInput[WritePosition] = Append[i];
            WritePosition++;
        }
        // The CRC covers the padded plaintext and is placed after it, so the AES input holds both
        // the data and its CRC.
        byte[] calculateCrc = NDKactivity.CallCRC(EncryInput);
        InputLen = EncryInput.length + 2;
        byte[] DataInclCRC = new byte[InputLen];
        for(int i=0; i<EncryInput.length; i++){
            DataInclCRC[i] = EncryInput[i];
        }
        for(int i=0; i<2;i++){
            DataInclCRC[i+EncryInput.length] = calculateCrc[i];
        }
        try {
            // The AES output is cut or zero-extended to InputLen, the length that includes the
            // CRC. An exception here is only logged and leaves EncrypData null.
            EncrypData = Arrays.copyOf(NDKactivity.CallAesEncrypt(DataInclCRC,
                    Infos.singleton().getDID_FID_Key(DID_Str)), InputLen);
        }catch (Exception e){
            new LogException(e);
        }

        // device_mac followed by the encrypted data
        int tagSize = EncrypData.length + 16;
        // device_mac is expected to be 16 bytes long, since that is the room tagSize reserves
        // ahead of the encrypted data.
        byte[] tagSendTemp = new byte[tagSize];
        for(int i=0; i<device_mac.length; i++) {
            tagSendTemp[i] = device_mac[i];
        }
        for(int i=0; i<EncrypData.length; i++) {
            tagSendTemp[device_mac.length + i] = EncrypData[i];
        }
        // BigInteger.toByteArray gives one byte for lengths up to 127. From 128 to 255 it adds a
        // leading zero sign byte, so index 1 is used; for example, 144 gives 00 90 and 90 is
        // taken. The inner record header is 5, 17 and that length byte, and the result is nested
        // inside the MIME precode record.
        byte[] tagSizeBytes = BigInteger.valueOf(tagSize).toByteArray();
        byte[] NDEF_ALL = IsoDep_Access.NDEF_data(MimeType_Precode,
                IsoDep_Access.NDEF_data(tagSize > 127
                        ? new byte[]{5, 17, tagSizeBytes[1]}
                        : new byte[]{5, 17, tagSizeBytes[0]}, tagSendTemp));
        try {
            tagSend = IsoDep_Access.Wrap_NDEF(NDEF_ALL);
        }catch (Exception e){
            new LogException(e);
        }
        // The wrapped NDEF message is sent to the tag, and the tag's raw reply is returned to the
        // caller.
        return IsoDep_Access.TransceiveTag( tagSend);
    }


    /**
     * Branches on the status byte ResponseIN[2]. Status 1 removes a stored known card and notifies
     * the UI; 0 and 6 request a sync; 9 removes this device's client entry and then requests the
     * same sync. Any other value does nothing.
     */
    public void KnownCard_Response(byte[] SK, byte[] DID_Byte, int FW_Version,
                                   byte[] ResponseIN, Context context){
        String DID_Str;
        if (ResponseIN[2] == 1) {// fail
            // This delete is not filtered by device: it removes the KnownCard row with the lowest
            // SN, whatever its DID_Str.
            Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList " +
                    "where SN in  " +
                    "(select SN from tbClientList where ClientStatus = 'KnownCard' ORDER BY SN limit 1)",
                    null, context,false, null,"");
            // Message code 13 goes to the shared MyHandler singleton, which is also stored in
            // QuaretorMain_1.mMsg.
            Message msg1 = new Message();
            msg1.what = 13;
            QuaretorMain_1.mMsg = MyHandler.getInstance();
            QuaretorMain_1.mMsg.sendMessage(msg1);
        } else if (ResponseIN[2] == 0 || ResponseIN[2] == 6) {// syncing
                GlobalVar.ActMode = "Sync_1";
                byte[] serverNone = syncCommand();
                byte[] Sync_InData = null;
                // If Sync_DataIN throws, the error is only logged and BLE_Send receives null.
                // ActMode has already been set to Sync_1 at that point.
                try {
                    Sync_InData = SyncData_08.Sync_DataIN(
                            SK, serverNone, DID_Byte, "Normal", "",
                            new byte[]{0x06}, new byte[]{0x76}, FW_Version, context, false, true);
                } catch (Exception e) {
                    new LogException(e);
                }
                GlobalVar.Transfer_byte = ByteWrape.BLE_Send(Sync_InData);
            }else if(ResponseIN[2] == 9){
                DID_Str = String_Byte.bytArrayToHex(DID_Byte);
                Cursor cr;
                String[] constraintArgs = {DID_Str};
                String FID_Str="";
                cr = Infos.singleton().W_db_Open("Run", "SELECT FID_Str, UserName FROM tbClientList " +
                                "where ClientStatus='KnownCard' and DID_Str= ?",
                        constraintArgs, MyApp.mContext, true, null,"");
                cr.moveToFirst();
                // With no KnownCard row, FID_Str stays empty, and the delete below then matches
                // only rows whose FID_Str is empty.
                if(cr.getCount()>0) {
                    FID_Str = cr.getString(0);
                }
                cr.close();
                cr.close();
                // Deletes the entry for this device and FID whatever its ClientStatus, before the
                // sync request is built.
                Infos.singleton().W_db_Open("Delete", " delete from tbClientList " +
                        "where DID_Str= ? and FID_Str= ? ", new String[]{DID_Str, FID_Str},
                        MyApp.mContext, false, null,"");
                GlobalVar.ActMode = "Sync_1";
                byte[] InData = null;
                try {
                    InData = SyncData_08.Sync_DataIN(
                            SK, syncCommand(), DID_Byte, "Normal", "",
                            new byte[]{0x06}, new byte[]{0x76}, FW_Version, context, false, true);
                } catch (Exception e) {
                    new LogException(e);
                }
                GlobalVar.Transfer_byte = ByteWrape.BLE_Send(InData);
            }
    }
}
