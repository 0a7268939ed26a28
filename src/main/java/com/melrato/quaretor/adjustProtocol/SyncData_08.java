/*
 * Builds the sync message for one lock from pending database changes. It collects client
 * deletions, temporary TID keys, access rights, an optional auth card record and suspend changes
 * for one device ID, fits as many as a 173-byte budget allows into fixed-size records behind a
 * 27-byte header, and marks each written row as sent. Sync_DataIN first pads stored serial strings
 * through SetMoliDB, may set the hide flag through CheckPairingHide, then picks the access-right
 * record size from the lock type. The finished packet gets a three-byte product head and a MIME
 * prefix, and can be sent to the tag at once. The counts it chose stay in static fields after it
 * returns.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;

public class SyncData_08 {
    /**
     * Number of access-right records in the last packet: first the pending count (divided by rows
     * per FID for code locks), then capped by the byte budget.
     */
    public static int AssignQty;
    /**
     * Total records in the last packet (admin, access right, auth card, suspend); its low byte is
     * written to header byte 26.
     */
    public static int ChangeQty;
    /**
     * Set to "Delete" when a call finds client deletions or temporary TID keys; Sync_DataIN never
     * resets it, so the value carries over to later calls.
     */
    public static String mask_type ="";

    /**
     * Returns the wrapped sync message, the tag's reply when Time is true, or an empty array when
     * AC_Mode is neither "Normal" nor "Normal_IPA". Send_Adjust needs at least 16 bytes, and
     * Logbeg and AccessDelHead at least one. Rows are marked as sent while the packet is built, so
     * rows handled before an exception stay marked.
     */
    public static byte[] Sync_DataIN(byte[]Send_Adjust,byte[] ProName,byte[] DID,String AC_Mode ,String Client_FID,byte[]Logbeg,byte[]AccessDelHead,int LogSN,Context context,Boolean Clean_Mode,boolean Time) throws Exception
    {
        GlobalVar.ble_Done =false;
        AccessRight_4byte AR_4byte = new AccessRight_4byte();
        ContentValues cv = new ContentValues();
        String codelock_type="";
        String DID_Str =String_Byte.bytArrayToHex(DID);
        CheckPairingHide(DID_Str);
        // MiMeCount and AR_Byte end equal in every branch: 48 for a plain lock, 46 for a "kic"
        // code lock, 74 for other code locks. Each access-right record is 2 id bytes, 16 FID
        // bytes, 4 flag bytes, 4 LogSN bytes and a rights portion of 22, 20 or 48 bytes.
        int MiMeCount=48;
        codelock_type = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(DID_Str);
        // Pads this device's two-character SN_Str values to four characters before any record is
        // read.
        SetMoliDB(DID_Str,context);

        boolean CL8_Flag = new ParamConvert(context).IsCodeLock(DID_Str);
        Cursor AR_Cursor;
        int AR_Byte =48;
        if(CL8_Flag){
            if(codelock_type.equals("kic")) {
                MiMeCount = 46;
                AR_Byte=46;
                AR_Cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str=? and Access_Sync='1' order by FID_Str ", new String[]{DID_Str}, context, true, null, "");
                // The row count is divided by 3 on the basis that each FID has three rows here;
                // ordering by FID_Str keeps a FID's rows together for the skip loop further down.
                AssignQty = AR_Cursor.getCount()/3;

            }else {
                MiMeCount = 74;
                AR_Byte=74;
                AR_Cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str=? and Access_Sync='1' order by FID_Str ", new String[]{DID_Str}, context, true, null, "");
                // Other code locks are counted at ten rows per FID.
                AssignQty = AR_Cursor.getCount()/10;
            }
        }else {
            AR_Cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and Access_Sync='1'", new String[]{DID_Str}, context, true, null, "");
            // Plain locks have one row per access right.
            AssignQty = AR_Cursor.getCount();
        }

        byte[] AccessSync = new byte[]{(byte) 0xFF};
        byte[] AccessDel = new byte[]{(byte) 0x01};
        byte[] MimeType_flag = new byte[]{0x0};
        byte[] AccessSyncNew = new byte[]{(byte) 0x0};

        // Serial from getAddCommSN, copied as 4 bytes into the LogSN field of every record.
        byte[] LogSN_Byte = String_Byte.IntToBytes(Infos.singleton().getAddCommSN(DID_Str,1));
        // Temp_TID and SN are parallel arrays; entry i of each describes the same temporary key.
        Temp_TID_Data TTKey = Infos.singleton().getAllTemp_TID_Key(DID_Str);
        int TTCount = TTKey.Temp_TID.length;
        if (TTCount > 0)
            mask_type ="Delete";


        Cursor Client_Cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and DeleteCheck='1'", new String[]{DID_Str}, context, true, null, "");
        int DelClient = Client_Cursor.getCount();
        if (DelClient > 0)
            mask_type ="Delete";
        // At most four admin records are sent, and never both kinds at once: client deletions take
        // precedence and drop all temporary keys, which otherwise fill up to four slots. Example:
        // 6 deletions and 3 keys give DelClient 4 and TTCount 0; no deletions and 7 keys give
        // TTCount 4.
        if (DelClient > 0) {  // Delete
            if (DelClient > 4) {
                DelClient = 4;
                TTCount = 0;
            } else {
                TTCount = 0;
            }

        } else if (DelClient == 0) {
            if (TTCount > 4)
                TTCount = 4;

        }
        int Add_Auth_Card = 0;
        // The auth card record is only added for product name 05 04.
        if (Arrays.equals(ProName, new byte[]{(byte) 0x05, (byte) 0x04}))
            Add_Auth_Card = 1;

        Cursor Suspend_Cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and SuspendSync='1'", new String[]{DID_Str}, context, true, null, "");
        int Suspend_Key = Suspend_Cursor.getCount();
        // Byte budget: 173 bytes, less 42 per admin record. The auth card record is dropped when not
        // one access-right record fits. Access rights are capped to what remains, and the leftover
        // is split into 42-byte slots for suspend records. Example: no admin records, 48-byte
        // records and an auth card record give 173 - 48 = 125, so 2 access rights fit, and 125 - 96 =
        // 29 leaves no suspend slot.
        int AdminKey = DelClient + TTCount;
        int AddminSpace = 42 * AdminKey;
        int Space = 173 - AddminSpace;
        int Res_4 = Space / AR_Byte;
        // With four admin records and 48-byte records, Space is 173 - 168 = 5, so Res_4 is 0 and
        // the auth card is dropped.
        if (Res_4 == 0)
            Add_Auth_Card = 0;
        int NewSpace = Add_Auth_Card * AR_Byte;
        Space = Space - NewSpace;
        Res_4 = Space / AR_Byte;
        if (AssignQty > Res_4)
            AssignQty = Res_4;
        Res_4 = AssignQty * AR_Byte;
        Res_4 = Space - Res_4;
        // Suspend slots are counted at 42 bytes though each suspend record is written at 26, so
        // the packet stays inside the budget.
        int Res_3 = Res_4 / 42;
        if (Suspend_Key > Res_3)
            Suspend_Key = Res_3;

        byte[] SyncData = new byte[0];
        // Counts the capped numbers, not how many records the loops below write.
        ChangeQty = AdminKey + AssignQty + Add_Auth_Card + Suspend_Key;
        try {
        // Any other mode skips the build; the counts above are still stored and SyncData stays
        // empty.
        if (AC_Mode.equals("Normal") || AC_Mode.equals("Normal_IPA")) {
            // 27-byte header, then the 42-byte admin records, then the access right records
            int Tag = 27 + AddminSpace;
            int MSpace = Add_Auth_Card * MiMeCount;
            // Example: no admin records, two 48-byte rights and the auth card give 27 + 96 + 48 =
            // 171.
            int Head_length = Tag + (AssignQty * AR_Byte) + MSpace + (Suspend_Key * 26);
            // The extra 3 bytes match the three-byte Pro_Head placed before Packet.
            int Full_Length2 = Head_length + 3;
            byte[] Packet_New = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, Full_Length2);

            byte[] Packet = new byte[Full_Length2 - 3];
            // Header: bytes 0-15 from Send_Adjust, 16 from Logbeg, 17-20 LogSN + 1, 21 from
            // AccessDelHead, 22-25 LogSN (0 when LogSN is -1), 26 the record count.
            for (int T = 0; T < 16; T++)
                Packet[T] = Send_Adjust[T];

            Packet[16] = Logbeg[0];
            byte[] Stamp = String_Byte.IntToBytes(LogSN + 1);
            for (int T = 0; T < 4; T++)
                Packet[T + 17] = Stamp[T];

            Packet[21] = AccessDelHead[0];

            if (LogSN == -1)
                Stamp = String_Byte.IntToBytes(0);
            else
                Stamp = String_Byte.IntToBytes(LogSN);
            for (int T = 0; T < 4; T++)
                Packet[T + 22] = Stamp[T];
            Packet[26] = (byte) (ChangeQty);


            Client_Cursor.moveToFirst();
            Client_Cursor.moveToFirst();
            int head = 0;
            boolean IPA = false;
            // Only rows whose column 11 is "1" get a slot; head counts written slots, so a skipped
            // row uses none while the cursor still advances. Each slot is 42 bytes at 27 + head *
            // 42: id bytes from column 3, FID from column 16, four flag bytes, LogSN, then the
            // 16-byte temporary key for that FID.
            for (int i = 0; i < DelClient; i++) {
                if (Client_Cursor.getString(11) != null && Client_Cursor.getString(11).equals("1")) {
                    // These flags are not reset after the loop, so once any admin record is
                    // written, AccessSyncNew and MimeType_flag stay 0x20 for every later record in
                    // the packet; otherwise they stay 0x00.
                    AccessSync = new byte[]{(byte) 0x00};
                    AccessDel = new byte[]{(byte) 0x01};
                    AccessSyncNew = new byte[]{(byte) 0x20};
                    MimeType_flag = new byte[]{(byte) 0x20};
                    IPA = true;
                }

                if (IPA) {
                    String_Byte.bytArrayToHex(Client_Cursor.getBlob(3));
                    byte[] FID_Byte = String_Byte.HextoByteArray(Client_Cursor.getString(16));
                    int T = head * 42;
                    Packet[T + 27] = Client_Cursor.getBlob(3)[0];
                    Packet[T + 28] = Client_Cursor.getBlob(3)[1];

                    for (int O = 0; O < 16; O++)
                        Packet[T + 29 + O] = FID_Byte[O];

                    Packet[T + 45] = AccessDel[0];
                    Packet[T + 46] = AccessSync[0];
                    Packet[T + 47] = AccessSyncNew[0];
                    Packet[T + 48] = MimeType_flag[0];
                    for (int O = 0; O < 4; O++)
                        Packet[T + 49 + O] = LogSN_Byte[O];

                    byte[] DB_TM_KEY = Infos.singleton().getTemp_TID_Key(DID_Str, Client_Cursor.getString(16));
                    for (int O = 0; O < 16; O++)
                        Packet[T + 53 + O] = DB_TM_KEY[O];

                    // Matches the row by the serial in column 13 and flags it DeleteNow = 1 once
                    // its record is in the packet.
                    cv.put("DeleteNow", "1");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ? and DeleteCheck='1'", new String[]{DID_Str, Client_Cursor.getString(13)}, context, false, cv, "tbClientList");
                    IPA = false;
                    head++;
                }
                Client_Cursor.moveToNext();
            }
            head = 0;
            // Temporary keys are only sent when DelClient is 0, so their slots start at offset 27.
            // A null entry is skipped; a key whose length is not 16 is sent as 16 zero bytes. Id
            // and FID bytes are all zero.
            for (int i = 0; i < TTCount; i++) {

                if (TTKey.Temp_TID[i] != null) {
                    AccessSync = new byte[]{(byte) 0x00};
                    AccessDel = new byte[]{(byte) 0x01};
                    AccessSyncNew = new byte[]{(byte) 0x20};
                    MimeType_flag = new byte[]{(byte) 0x20};
                    IPA = true;
                }
                if (IPA) {
                    byte[] TM_FID = new byte[16];
                    TM_FID[0] = 0;
                    TM_FID[1] = 0;
                    int T = (head + DelClient) * 42;
                    Packet[T + 27] = TM_FID[0];
                    Packet[T + 28] = TM_FID[1];

                    for (int O = 0; O < 16; O++)
                        Packet[T + 29 + O] = 0;

                    Packet[T + 45] = AccessDel[0];
                    Packet[T + 46] = AccessSync[0];
                    Packet[T + 47] = AccessSyncNew[0];
                    Packet[T + 48] = MimeType_flag[0];
                    for (int O = 0; O < 4; O++)
                        Packet[T + 49 + O] = LogSN_Byte[O];

                    if (TTKey.Temp_TID[i].length != 16)
                        TTKey.Temp_TID[i] = new byte[16];

                    for (int O = 0; O < 16; O++)
                        Packet[T + 53 + O] = TTKey.Temp_TID[i][O];

                    int IPA_SN = TTKey.SN[i];
                    // cv is reused for every update, so it is cleared before each new set of
                    // columns.
                    cv.clear();
                    cv.put("Admin_Client", "E");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN= " + Integer.toString(IPA_SN), new String[]{DID_Str}, context, false, cv, "tbTempPRC_TID");
                    IPA = false;
                    head++;
                }

            }

            // Access-right records start at Tag, right after the admin slots; record i sits at Tag
            // + i * AR_Byte. The delete and sync flags are 0x80.
            if (AssignQty > 0) {
                AccessSync = new byte[]{(byte) 0x80};
                AccessDel = new byte[]{(byte) 0x80};
                AR_Cursor.moveToFirst();
                for (int i = 0; i < AssignQty; i++) {
                    int T = i * AR_Byte;

                    int TM = (AdminKey * 42) ;
                    int Tag_P = Tag + T;
                    Packet[Tag_P] = AR_Cursor.getBlob(3)[0];
                    Packet[TM + 28 + T] = AR_Cursor.getBlob(3)[1];
                    String FID = AR_Cursor.getString(2);
                    byte[] FID_Byte = String_Byte.HextoByteArray(FID);
                    for (int O = 0; O < 16; O++)
                        Packet[(AdminKey * 42) + 29 + T + O] = FID_Byte[O];

                    Packet[TM + 45 + T] = AccessDel[0];
                    Packet[TM + 46 + T] = AccessSync[0];
                    Packet[TM + 47 + T] = AccessSyncNew[0];
                    Packet[TM + 48 + T] = MimeType_flag[0];
                    for (int O = 0; O < 4; O++)
                        Packet[TM + 49 + T + O] = LogSN_Byte[O];

                    if (CL8_Flag) {
                        // Rights portion is 20 bytes for "kic" and 48 otherwise, filling the
                        // record to 46 or 74 bytes.
                        int quries=20;
                        if(codelock_type.equals("kic"))
                            quries=20;
                        else
                            quries=48;
                        byte[] Portion = AR_4byte.AR_Portion(DID_Str, FID, null);
                        for (int O = 0; O < quries; O++)
                            Packet[TM + 53 + T + O] = Portion[O];
                    } else {
                        // Plain locks read the FID's tbAccessRight row and copy a 22-byte portion,
                        // filling the 48-byte record.
                        String ACRIGHT = "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str= ?";
                        Cursor ACRIGHT_C = Infos.singleton().W_db_Open("Run", ACRIGHT, new String[]{DID_Str, FID}, context, true, null, "");
                        byte[] Accessright = AccessRight.TransferDB_Access(ACRIGHT_C);

                        byte[] Portion = new AccessRight(context).AR_Portion(Accessright);
                        ACRIGHT_C.close();
                        for (int O = 0; O < 22; O++)
                            Packet[TM + 53 + T + O] = Portion[O];
                    }
                    // Marks the FID as sent (2) in its rights table and, for code locks, in
                    // tbClientList.
                    cv.clear();
                    cv.put("Access_Sync", "2");
                    if(CL8_Flag) {
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID},context, false, cv, "tbAccessRight_4byte");
                    }else {
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID},context, false, cv, "tbAccessRight");
                    }
                    cv.clear();
                    cv.put("AccessSync", "2");
                    if(CL8_Flag) {
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID}, context, false, cv, "tbClientList");
                    }
                    // moveToNext runs before the other tests, so the cursor always moves one row;
                    // for code locks it keeps moving past every row with the same FID, so the next
                    // pass starts at the next FID. Example: rows A,A,A,B,B,B: the first pass reads
                    // the first A and leaves the cursor on the first B.
                    while (AR_Cursor.moveToNext() && CL8_Flag && FID.equals(AR_Cursor.getString(2))) {
                    }
                }
            }
            // The auth card record follows the access rights. Both id bytes are 0xFF and the key is
            // 16 zero bytes.
            if (Add_Auth_Card > 0) {
                byte[] DataKey = new byte[16];
                byte[] FID = new byte[1];
                FID[0] = (byte) 0xff;

                AccessSync = new byte[]{(byte) 0x80};
                AccessDel = new byte[]{(byte) 0x80};

                if(CL8_Flag) {
                    // AR_Type comes from static fields of AccessRight_4byte or AccessRight, not
                    // from this method's data; "1" raises both flags from 0x80 to 0x82.
                    if (AccessRight_4byte.temp_AccessData.AR_Type != null && AccessRight_4byte.temp_AccessData.AR_Type.equals("1")) {
                        AccessSync[0] += 0x2;
                        AccessDel[0] += 0x2;
                    }
                }else {
                    if (AccessRight.AR_Type != null && AccessRight.AR_Type.equals("1")) {
                        AccessSync[0] += 0x2;
                        AccessDel[0] += 0x2;
                    }
                }
                // The auth card record sits at Tag + AssignQty * AR_Byte, with the same field
                // layout as an access right.
                int TM = AssignQty;
                int T = TM * AR_Byte;
                Packet[Tag + T] = FID[0];
                Packet[(AdminKey * 42) + 27 + 1 + T] = FID[0];

                for (int O = 0; O < 16; O++)
                    Packet[(AdminKey * 42) + 29 + T + O] = DataKey[O];

                Packet[(AdminKey * 42) + 45 + T] = AccessDel[0];
                Packet[(AdminKey * 42) + 46 + T] = AccessSync[0];
                Packet[(AdminKey * 42) + 47 + T] = AccessSyncNew[0];
                Packet[(AdminKey * 42) + 48 + T] = MimeType_flag[0];
                for (int O = 0; O < 4; O++)
                    Packet[(AdminKey * 42) + 49 + T + O] = LogSN_Byte[O];

                if (CL8_Flag) {

                    int quries=20;
                    if(codelock_type.equals("kic"))
                        quries=20;
                    else
                        quries=48;
                    // Code locks take the portion from AR_Portion_Assign; plain locks copy 22
                    // bytes of the static AccessRight.temp_AccessData.
                    byte[] Portion = AR_4byte.AR_Portion_Assign(DID_Str);
                    for (int O = 0; O < quries; O++)
                        Packet[(AdminKey * 42) + 53 + T + O] = Portion[O];
                } else {
                    byte[] Static_port = AccessRight.temp_AccessData;
                    for (int O = 0; O < 22; O++)
                        Packet[(AdminKey * 42) + 53 + T + O] = Static_port[O];
                }
            }
            // Suspend records sit after the access rights and the auth card record, 26 bytes each: 2
            // id bytes, a 16-byte key from column 15, 4 flag bytes and 4 LogSN bytes.
            Suspend_Cursor.moveToFirst();
            if (Suspend_Key > 0) {
                // Delete flag is 0x04; the sync flag is 0x04 when getClientSuspend returns "1" and
                // 0x00 otherwise.
                AccessSync = new byte[]{(byte) 0x04};
                AccessDel = new byte[]{(byte) 0x04};
                for (int i = 0; i < Suspend_Key; i++) {
                    byte[] Key = Suspend_Cursor.getBlob(15);
                    String FID = Suspend_Cursor.getString(16);
                    int T = AssignQty * AR_Byte;
                    // Offset = Tag + access rights + auth card (NewSpace) + i * 26. Example: Tag
                    // 27, one 48-byte right, the auth card and the second suspend record give 27 +
                    // 48 + 48 + 26 = 149.
                    int MT = T + NewSpace;
                    MT = Tag + MT;
                    int MMT = i * 26;
                    MT = MT + MMT;
                    Packet[MT] = Suspend_Cursor.getBlob(3)[0];
                    Packet[MT + 1] = Suspend_Cursor.getBlob(3)[1];



                    for (int O = 0; O < 16; O++)
                        Packet[(AdminKey * 42) + 29 + T + NewSpace + O + MMT] = Key[O];

                    Packet[(AdminKey * 42) + 45 + T + NewSpace + MMT] = AccessDel[0];

                    AccessSync[0] = 0x04;
                    if (Infos.singleton().getClientSuspend(DID_Str, FID).equals("1"))
                        AccessSync[0]= 0x04;
                    else
                        AccessSync[0]= 0x00;

                    Packet[(AdminKey * 42) + 46 + T + NewSpace + MMT] = AccessSync[0];
                    Packet[(AdminKey * 42) + 47 + T + NewSpace + MMT] = AccessSyncNew[0];
                    Packet[(AdminKey * 42) + 48 + T + NewSpace + MMT] = MimeType_flag[0];
                    for (int O = 0; O < 4; O++)
                        Packet[(AdminKey * 42) + 49 + T + NewSpace + O + MMT] = LogSN_Byte[O];
                    // Marks the client row as sent (SuspendSync = 2).
                    cv.clear();
                    cv.put("SuspendSync", "2");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID}, context, false, cv, "tbClientList");
                    Suspend_Cursor.moveToNext();
                }
            }
            // Length byte for Pro_Head, equal to Packet's length, which stays within 27 + 173 =
            // 200. toByteArray adds a leading 0 for 128-255, so then the second byte is used: 75
            // gives [0x4B], 171 gives [0x00, 0xAB] and 0xAB is kept.
            byte[] nfc_4data = BigInteger.valueOf(Tag + (AssignQty * AR_Byte) + MSpace + (Suspend_Key * 26)).toByteArray();
            if(nfc_4data[0]==0)
                nfc_4data[0]=nfc_4data[1];

            // IPA commands use product bytes 05 0E; others use ProName's first two bytes.
            byte[] Pro_Head = GlobalVar.ble_Comm.equals("Command_IPA") ? new byte[]{(byte) 0x05, (byte) 0x0E, nfc_4data[0]} : new byte[]{ProName[0], ProName[1], nfc_4data[0]};
            SyncData = IsoDep_Access.NDEF_data(Packet_New, IsoDep_Access.NDEF_data(Pro_Head, Packet));

            // With Time set, the message is wrapped and sent to the tag, and the tag's reply is
            // returned instead.
            if(Time)
                SyncData = IsoDep_Access.TransceiveTag(IsoDep_Access.Wrap_NDEF(SyncData));
        }
        } finally {
            // Cursors close even when the build throws; updates already made stay.
            Client_Cursor.close();
            Suspend_Cursor.close();
            AR_Cursor.close();
        }
        return SyncData;
    }

    /**
     * Pads two-character SN_Str values to four by prefixing "00", only when the device's own
     * serial is two characters. The device row also gets DID_FID_SN and client rows get UserID,
     * both the bytes 00 and the serial byte; access-right and tbPRC_TID rows get only the padded
     * string. Example: "1A" becomes "001A" with bytes 00 1A. Padded values have four characters,
     * so a second call changes nothing.
     */
    public static void SetMoliDB(String DID_Str,Context context) {
        String SN_Str = Infos.singleton().getSN_Str(DID_Str);
        byte[] SN_ID = String_Byte.HextoByteArray(SN_Str);
        if (SN_Str.length() == 2) {
            ContentValues CV = new ContentValues();
            String FID="";
            if (SN_Str.length() == 2) {

                CV = new ContentValues();
                CV.put("SN_Str", "00" + SN_Str);
                CV.put("DID_FID_SN", new byte[]{0x00,SN_ID[0]});
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, CV, "tbDeviceList");
            }


            // Reads and updates only rows of this device.
            Cursor Sql_aCheck = Infos.singleton().W_db_Open("Run", "select SN_Str, FID_Str from tbClientList where DID_Str=? ", new String[]{DID_Str}, context, true, null, "");

            Sql_aCheck.moveToFirst();
            for (int i = 0; i < Sql_aCheck.getCount(); i++) {
                FID = Sql_aCheck.getString(1);
                SN_Str = Sql_aCheck.getString(0);
                if (SN_Str.length() == 2) {
                    SN_ID = String_Byte.HextoByteArray(SN_Str);
                    CV = new ContentValues();
                    CV.put("SN_Str", "00" + SN_Str);
                    CV.put("UserID", new byte[]{0x00,SN_ID[0]});
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID}, MyApp.mContext, false, CV, "tbClientList");
                }

                Sql_aCheck.moveToNext();
            }

            Sql_aCheck.close();
            Sql_aCheck = Infos.singleton().W_db_Open("Run", "select SN_Str, FID_Str from tbAccessRight where DID_Str=? ", new String[]{DID_Str}, context, true, null, "");
            Sql_aCheck.moveToFirst();
            for (int i = 0; i < Sql_aCheck.getCount(); i++) {
                FID = Sql_aCheck.getString(1);
                SN_Str = Sql_aCheck.getString(0);
                if (SN_Str.length() == 2) {
                    CV = new ContentValues();
                    CV.put("SN_Str", "00" + SN_Str);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID}, MyApp.mContext, false, CV, "tbAccessRight");
                }

                Sql_aCheck.moveToNext();
            }
            Sql_aCheck.close();
            // Reads serials from every tbPRC_TID row, but the update also matches DID_Str, so only
            // this device's rows change.
            Sql_aCheck = Infos.singleton().W_db_Open("Run", "select SN_Str from tbPRC_TID ", null, context, true, null, "");
            Sql_aCheck.moveToFirst();
            for (int i = 0; i < Sql_aCheck.getCount(); i++) {
                SN_Str = Sql_aCheck.getString(0);
                if (SN_Str.length() == 2) {
                    CV = new ContentValues();
                    CV.put("SN_Str", "00" + SN_Str);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ?",  new String[]{DID_Str, SN_Str}, MyApp.mContext, false, CV, "tbPRC_TID");
                }

                Sql_aCheck.moveToNext();
            }
            Sql_aCheck.close();
        }
    }
        /**
         * Returned by getAllTemp_TID_Key: Temp_TID[i] is a temporary key, possibly null, and SN[i]
         * the serial of its tbTempPRC_TID row. Sync_DataIN takes Temp_TID.length as the key count.
         */
        public static class Temp_TID_Data
    {
        public byte[][] Temp_TID;
        public int[] SN;

    }

    /**
     * Sets HideLock to "1" on the device row when IsAdminHide is true; it never sets it back.
     */
    private static void CheckPairingHide(String DID_Str){
        boolean Hide = Infos.singleton().IsAdminHide(DID_Str);
        if(Hide){
            ContentValues cd = new ContentValues();
            cd.put("HideLock","1");
            Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, MyApp.mContext, false, cd, "tbDeviceList");
        }
    }
}
