/*
 * Builds a sync frame for a tag from pending client-list changes, access-right assignments and a
 * firmware flag, sends it, and later applies the matching local cleanup. Sync_DataIN counts the
 * pending rows, packs a fixed 26-byte header plus one 19-byte entry per change, marks sent delete
 * rows with DeleteNow, and sends the wrapped NDEF payload. Sync_2nd must run after it. It reads
 * the static counts and mask_type left behind, removes the DeleteNow rows from several tables and
 * clears Access_Sync.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.melrato.ble.quaretor.LogList;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class SyncData {
    /**
     * Number of tbAccessRight rows with Access_Sync '1' in the last Sync_DataIN call; Sync_2nd
     * clears Access_Sync only when this is positive.
     */
    public static int AssignQty;
    /**
     * Entries in the last frame: delete/mask rows (at most 7) plus assignments plus one for
     * firmware, e.g. 2 + 3 + 1 = 6.
     */
    public static int ChangeQty;
    /**
     * Type of the last mask entry written ("Delete", "FPIN" or "RemoveFPIN"), or "" when none;
     * Sync_2nd reports DeleteOK only for "Delete".
     */
    public static String mask_type = "";

    //Build the sync command and send it to the tag
    public static byte[] Sync_DataIN(byte[] Auth_Dep_Random, byte[] Auth_Dep_Passwd, byte[] CID, String syncOption, String DID_Str,
                                     byte[] AddCommSN, byte [] AddCommSNExp, int LastReadSN, Context context, Boolean oldCheck) throws Exception{
        //check if delete data and data change
        ContentValues dbContext_C = new ContentValues();
        // c stays open across both passes, the counting pass and the packing pass, and is rewound
        // with moveToFirst between them.
        Cursor c;
        Cursor c2 = null;

        // Rows are matched on the hex form of CID, not on DID_Str; Sync_2nd's DID_Str must equal
        // this hex string to find the marked rows.
        c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? ", new String[] {String_Byte.bytArrayToHex(CID)}, context,true, null,"");
        try {
        int dataCNT=c.getCount();
        c.moveToFirst();
        int checkDelete=0;
        for (int i=0;i<dataCNT;i++) {
            // A row is pending when column 11 or column 14 is "1". The count stops at 7: with 9
            // pending rows checkDelete ends at 7.
            if ((c.getString(11)!=null && c.getString(11).equals("1")) || (c.getString(14)!=null && c.getString(14).equals("1"))) {
                if (checkDelete>6){
                    break;
                }
                checkDelete++;
            }
            c.moveToNext();
        }

        //check firmware update
        boolean FirmWare = false;
        // Only this exact two-byte password adds the extra firmware entry.
        if (Arrays.equals(Auth_Dep_Passwd,new byte[]{0x05,0x04}))
            FirmWare = true;
        //check assign
        c2 = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and Access_Sync=\'1\'", new String[] {String_Byte.bytArrayToHex(CID)}, context,true, null,"");
        AssignQty=c2.getCount();
        for (int i=0;i<AssignQty;i++){
        }

        byte Outbuff[] =new byte[0];
        // The three counts set where each entry block starts: mask entries from 26, assignments
        // from 26 + checkDelete*19, firmware after both.
        ChangeQty = checkDelete + AssignQty + (FirmWare?1:0);
        mask_type = "";

        // For any other option nothing is sent and the empty Outbuff is returned.
        if ((syncOption.equals("Normal")) || ((syncOption.equals("Normal_IPA")))) {
            // Header layout: 16 random bytes, AddCommSN byte, 4-byte counter, AddCommSNExp byte,
            // 4-byte serial = 26, then 19 bytes per entry. With OTA, 4 bytes follow, so ChangeQty
            // 2 gives 64 + 4.
            int total_Len = 20 + 6 + ChangeQty * 19;
            if (GlobalVar.OTA_Enable) total_Len = total_Len + 4;
            // The extra 3 bytes cover the 3-byte prefix added in front of sync before sending.
            byte[] Header = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, total_Len + 3);
            byte[] sync = new byte[total_Len];
            int now = 0;
            for (int i=0;i<16;i++){
                sync[now++] = Auth_Dep_Random[i];
            }
            sync[now++] = AddCommSN[0];

            // The counter is one past the last read SN, so LastReadSN 5 gives 6 and -1 gives 0.
            byte [] byteCtr= String_Byte.IntToBytes(LastReadSN+1);
            for (int i=0;i<4;i++){
                sync[now++] = byteCtr[i];
            }
            sync[now++] = AddCommSNExp[0];
            byte [] AddSerial;
            // -1 means no SN has been read yet, so the serial field is sent as 0 instead of -1.
            if (LastReadSN==-1)
                AddSerial = String_Byte.IntToBytes(0);
            else
                AddSerial = String_Byte.IntToBytes(LastReadSN);

            file_stream.writeText_continue("Info", "SN.txt", "Last SN: "+  Integer.toString(LastReadSN)+"\n", true);
            for (int i=0;i<4;i++){
                sync[now++] = AddSerial[i];
            }

            byte AccessFlag = (byte)0xFF;
            byte AccessFlag_F = (byte)0x80;
            byte apply = 0x01;
            //Delete Info
            int B_MaskAdd=0;
            int maskCNT=0;
            c.moveToFirst();
            // Column 11 takes priority over column 14. Column 14 rows map column 10 "1" to flag 5
            // and "0" to flag 1. Mask entries fill only their first 3 bytes; the other 16 stay
            // zero.
            for (int i = 0; i < dataCNT; i++) {
                if ((c.getString(11) != null) && (c.getString(11).equals("1"))) {
                    AccessFlag = 0x00;
                    apply = 0x01;
                    B_MaskAdd=1;
                    mask_type = "Delete";
                } else if ((c.getString(14) != null) && (c.getString(14).equals("1"))) {
                    if ("1".equals(c.getString(10))) {
                        AccessFlag = 0x05;
                        apply = 0x05;
                        B_MaskAdd=1;
                        mask_type = "FPIN";
                    } else if ((c.getString(10) != null) && (c.getString(10).equals("0"))) {
                        AccessFlag = 0x01;
                        apply = 0x01;
                        B_MaskAdd=1;
                        mask_type = "RemoveFPIN";
                    }
                }
                if (B_MaskAdd==1) {
                    B_MaskAdd=0;
                    file_stream.writeText_continue("Info", "log.txt", "IPA Delete SN: "+String_Byte.bytArrayToHex(c.getBlob(3))+"\n",true);
                    sync[26+maskCNT*19] = c.getBlob(3)[0];
                    sync[27+maskCNT*19] = apply;
                    sync[28+maskCNT*19] = AccessFlag;

                    dbContext_C.put("DeleteNow", "1");
                    // Only rows with DeleteCheck '1' and SN_Str equal to column 13 get DeleteNow,
                    // and Sync_2nd removes only those rows.
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ? and DeleteCheck=\'1\'", new String[]{String_Byte.bytArrayToHex(CID),c.getString(13)}, context, false, dbContext_C,"tbClientList");
                    // Stops once checkDelete entries are written, so the packed count matches the
                    // slots reserved in total_Len.
                    if (maskCNT == (checkDelete-1))
                        break;
                    maskCNT++;
                }
                c.moveToNext();
            }
            if (AssignQty>0) {//Assign device update
                int idx = 26+ (checkDelete) * 19;
                c2.moveToFirst();
                AccessFlag = AccessFlag_F;
                apply = AccessFlag_F;
                for (int i = 0; i < AssignQty; i++) {
                    // Each assignment entry is the SN byte from column 3, 0x80 for both apply and
                    // flag, then 16 bytes from the access-right row.
                    sync[idx] = c2.getBlob(3)[0];
                    idx++;
                    sync[idx] = apply;
                    idx++;
                    sync[idx] = AccessFlag;
                    idx++;

                    byte Data[] = AccessRight.TransferDB_Access(c2);
                    for (int j=0;j<16;j++){
                        sync[idx] = Data[j];
                        idx++;
                    }
                    c2.moveToNext();
                }
            }
            if (FirmWare){
                int idx = 26+ (checkDelete+AssignQty) * 19;
                AccessFlag = AccessFlag_F;
                apply = AccessFlag_F;
                // The firmware entry uses SN byte 0xFF and the default access data when no
                // temporary data is set.
                byte [] SN = new byte[] {(byte) 0xFF};
                sync[idx] = SN[0];
                idx++;
                sync[idx] = apply;
                idx++;
                sync[idx] = AccessFlag;
                idx++;
                AccessRight aRight=new AccessRight(null);
                if (aRight.temp_AccessData==null)
                    aRight.temp_AccessData = aRight.Std_AccessData;
                byte Data[] = aRight.temp_AccessData;
                for (int i=0;i<16;i++){
                    sync[idx] = Data[i];
                    idx++;
                }
            }
            // get addCommExp
            int addCommSNInt =  Infos.singleton(context).getAddCommSN(String_Byte.bytArrayToHex(CID), 1);
            byte[] byteCtr2= String_Byte.IntToBytes(addCommSNInt);
            if (GlobalVar.OTA_Enable) {
                for (int j=0;j<4;j++){
                    // 29 + (ChangeQty-1)*19 + 16 equals 26 + ChangeQty*19, the first byte after
                    // the last entry. With ChangeQty 2 that is 64.
                    sync[29+(ChangeQty-1)*19+16+j] = byteCtr2[j];
                }
                total_Len = 26 + ChangeQty * 19 + 4;
            }
            else
                total_Len = 26 + ChangeQty * 19;
            // The inner call prefixes sync with three bytes ending in the low byte of total_Len.
            // The outer call puts the MIME header in front, and the tag's response is returned.
            byte[] SyncPayload = IsoDep_Access.NDEF_data(Header,IsoDep_Access.NDEF_data(new byte[]{0x05,(byte)0x03,(byte) total_Len},sync));
            Outbuff = IsoDep_Access.TransceiveTag(IsoDep_Access.Wrap_NDEF(SyncPayload));
        }
        return Outbuff;
        } finally {
            // c2 stays null if an exception occurs before the assignment query runs, hence the
            // check.
            c.close();
            if (c2 != null)
                c2.close();
        }
    }

    public static byte[] Sync_Parse(byte[] outbuff,String cfgStr){
        return null;
    }


    public static byte [] BLE_Read() {
        return null;
    }

    public static void Sync_2nd(String DID_Str,Context context){
        // These four statuses are kept as set. Any other status is cleared and becomes DeleteOK
        // only if changes were sent and the last mask entry was a delete.
        if (!GlobalVar.ErrorStatus.equals("DeleteOK") && !GlobalVar.ErrorStatus.equals("AddNewClient") && !GlobalVar.ErrorStatus.equals("Bypass") && !GlobalVar.ErrorStatus.equals("Keep_Sync")) {
            GlobalVar.ErrorStatus = "";

            if (ChangeQty>0) {
                if (mask_type.equals("Delete"))
                    GlobalVar.ErrorStatus = "DeleteOK";
            }
        }

        //LogList for deleteList
        Cursor c = Infos.singleton().W_db_Open("Run","SELECT * FROM tbClientList where DID_Str=? and DeleteNow=?",new String[]{DID_Str,"1"},context,true,null,"");
        c.moveToFirst();
        if (c.getCount()>0) {
            String DeleteCmd = "";
            for (int i=0;i<c.getCount();i++){
            //Delete from tbDeviceList
            DeleteCmd = "Delete from tbDeviceList " + "where DID_Str=" + DatabaseUtils.sqlEscapeString(DID_Str) + " and SN_Str=" + DatabaseUtils.sqlEscapeString(c.getString(13));
            Infos.singleton().W_db_Open("Delete", DeleteCmd, null, context, false, null, "");
            //Delete from tbAccessRight
            DeleteCmd = "Delete from tbAccessRight " + "where DID_Str=" + DatabaseUtils.sqlEscapeString(DID_Str) + " and SN_Str=" + DatabaseUtils.sqlEscapeString(c.getString(13));
            Infos.singleton().W_db_Open("Delete", DeleteCmd, null, context, false, null, "");
            //Delete from tbPRC_TID
            DeleteCmd = "Delete from tbPRC_TID " + "where DID_Str=" + DatabaseUtils.sqlEscapeString(DID_Str) + " and SN_Str=" + DatabaseUtils.sqlEscapeString(c.getString(13));
            Infos.singleton().W_db_Open("Delete", DeleteCmd, null, context, false, null, "");
            //Delete from tbDeleteList
                try {
                    String FID_Str = "";
                    if (c.getString(8) != null)
                        FID_Str = c.getString(8);

                    String UserName = c.getString(4);
                    String ApplyStatus = c.getString(26);
                    // The test user gets no delete-list logging. Status "D" also marks the
                    // tbDeleteList row matched by column 16 with OTA_Del 'D'.
                    if (UserName.equals("TestUser***")) {
                    } else if (ApplyStatus.equals("D")) {
                        LogList.HandleDeleteList(UserName, DID_Str, c.getString(16), c.getString(13), 0, "",0);
                        ContentValues dbContext_D = new ContentValues();
                        dbContext_D.put("OTA_Del","D");
                        Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ?",new String[]{DID_Str,c.getString(16)},context,false,dbContext_D,"tbDeleteList");
                    } else {
                        LogList.HandleDeleteList(UserName, DID_Str, c.getString(16), c.getString(13), 0, "",0);
                    }
                } catch (Exception e){
                    new LogException(e);
                }
                // moves on even when a row fails
                c.moveToNext();
            }
            // The client rows are removed last, after their related rows in other tables are
            // deleted and logged.
            DeleteCmd = "Delete FROM tbClientList " + "where DID_Str=" + DatabaseUtils.sqlEscapeString(DID_Str) + " and DeleteNow='1'";
            Infos.singleton().W_db_Open("Delete", DeleteCmd, null, context, false, null, "");
        }
        c.close();
        //set Access_Sync to "" for tbAccessRight
        if (AssignQty>0) {
            ContentValues dbContext_A = new ContentValues();
            dbContext_A.put("Access_Sync", "");
            // Clears Access_Sync on every access-right row for this DID, not only on the rows
            // packed into the frame.
            Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, context, false, dbContext_A, "tbAccessRight");
        }
    }
}
