/*
 * Converts access-time records between a packed 4-byte form, parallel field lists and database
 * rows, and wraps blocks of them in device frames. In each record, byte 0 holds seven day bits
 * plus a suspend bit, and bytes 1–3 pack an 11-bit start minute and a 13-bit end minute.
 * TransferDatatoByte and TransferByteToAR are the two directions of that layout, and the other
 * methods loop over them. A frame is a 4-byte header, then 10 records (3 for devices classed as
 * "kic"), then a timestamp. The static temp_AccessData is filled by the two-argument constructor
 * and read later by AR_Portion_Assign.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;

public class AccessRight_4byte implements Serializable {
    private static final long serialVersionUID = 201510181L;
    private static SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static Context UI_context;

    /**
     * Holds records as parallel lists: index i of each list describes the same record, so the
     * lists must be kept the same length. WeekMark strings are seven '0'/'1' characters,
     * SuspendFlag is "1" or "0", and times are minutes of the day.
     */
    public static class temp_AR_4byte implements Serializable{
        private static final long serialVersionUID = 201510191L;
        public String AR_Type;
        public ArrayList<Integer> StartTime = new ArrayList<Integer>();
        public ArrayList<Integer> EndTime = new ArrayList<Integer>();
        public ArrayList<String> WeekMark = new ArrayList<String>();
        public ArrayList<String> SuspendFlag = new ArrayList<String>();
        public ArrayList<byte[]> AR_4byte = new ArrayList<byte[]>();
    }


    /**
     * Shared by every instance, and AR_Portion_Assign reads whatever was stored here last.
     */
    public static temp_AR_4byte temp_AccessData;

    public AccessRight_4byte() {

    }

    /**
     * Loads the stored records for the given device and FID into the shared temp_AccessData,
     * replacing anything an earlier instance loaded.
     */
    public AccessRight_4byte(String DID_String, String FID_String) {
        temp_AccessData = Infos.singleton().getAR_4byte(DID_String, FID_String);
    }

    /**
     * Only AR_4byte is filled in the result; its time, week and flag lists stay empty. Index i is
     * read from all four input lists, so each must be at least as long as StartTime.
     */
    public temp_AR_4byte AssignedAR(String devicemac, temp_AR_4byte AR_data) {
        temp_AR_4byte result_temp_AR_4byte = new temp_AR_4byte();
        for (int i = 0; i < AR_data.StartTime.size(); i++) {
            int StartTime = AR_data.StartTime.get(i);
            int EndTime = AR_data.EndTime.get(i);
            byte WeekMark = TransferWeekToByte(AR_data.WeekMark.get(i),
                    AR_data.SuspendFlag.get(i).equals("1") ? true : false);
            byte[] tempAR_4byte = TransferDatatoByte(WeekMark, StartTime, EndTime);
            result_temp_AR_4byte.AR_4byte.add(tempAR_4byte);
        }
        return result_temp_AR_4byte;
    }

    /**
     * Builds period copies of the default record that TransferByteToAR also uses: days "1111100",
     * suspend flag set and 0 to 1440 minutes, which packs as 9f 00 00 2d.
     */
    public temp_AR_4byte AssignedAR(int period) {
        temp_AR_4byte result = new temp_AR_4byte();
        for (int i = 0; i < period; i++) {
            byte WeekMark = TransferWeekToByte("1111100", true);
            byte[] tempAR_4byte = TransferDatatoByte(WeekMark, 0, 24 * 60);
            result.StartTime.add(0);
            result.EndTime.add(24 * 60);
            result.WeekMark.add("1111100");
            result.SuspendFlag.add("1");
            result.AR_4byte.add(tempAR_4byte);
        }
        return result;
    }

    /**
     * The given week byte goes into the packed bytes unchanged, and its bits 0–6 are also expanded
     * into the WeekMark string. The suspend entry comes from isSuspend, not from bit 7 of the
     * byte.
     */
    public temp_AR_4byte AdminAR(String devicemac, byte WeekMark, String isSuspend) {
        temp_AR_4byte result_temp_AR_4byte = new temp_AR_4byte();
        byte TempByte = ClockWiseBit(WeekMark);
        String TempBinaryS = "";
        // Reversing the bits and then reading from bit 7 downward makes character k equal to bit k
        // of the original byte.
        for (int i = 0; i < 8; i++) {
            int tempi = (int) Math.pow(2, 7 - i);
            if (Math.abs((byte) (TempByte & tempi)) == tempi)
                TempBinaryS += "1";
            else
                TempBinaryS += "0";
        }
        // Bit 7, the suspend bit, is left out of the string.
        String WeekMarkS = TempBinaryS.substring(0, 7);
        int StartTime = 0;
        int EndTime = 24 * 60;
        byte[] tempAR_4byte = TransferDatatoByte(WeekMark, StartTime, EndTime);
        result_temp_AR_4byte.StartTime.add(StartTime);
        result_temp_AR_4byte.EndTime.add(EndTime);
        result_temp_AR_4byte.WeekMark.add(WeekMarkS);
        result_temp_AR_4byte.SuspendFlag.add(isSuspend);
        result_temp_AR_4byte.AR_4byte.add(tempAR_4byte);
        return result_temp_AR_4byte;
    }

    /**
     * Packs one record: byte 1 is the low 8 bits of StartTime, byte 2 holds StartTime bits 8–10 in
     * its low three bits and EndTime bits 0–4 in its top five, and byte 3 holds EndTime bits 5–12.
     * For example, end 1440 gives 1440>>5 = 45 = 0x2d in byte 3 and 1440 & 31 = 0 in byte 2.
     * StartTime must stay below 2048 and EndTime below 8192 to fit.
     */
    public byte[] TransferDatatoByte(byte WeekMark, int StartTime, int EndTime) {
        byte[] result = new byte[4];
        int asum, tempi;
        byte[] tbyte;
        result[0] = WeekMark;

        // Index 3 of IntToBytes is used as the low byte throughout, so this keeps EndTime bits
        // 5–12.
        tbyte = String_Byte.IntToBytes(EndTime >> 5);
        result[3] = tbyte[3];

        tbyte = String_Byte.IntToBytes(EndTime);
        tbyte[2] = 0;
        asum = 0;
        // Summing bits 0–4 works as a 0x1f mask, keeping the low five end-time bits.
        for (int j = 0; j < 5; j++) {
            tempi = (int) Math.pow(2, j);
            asum += (tbyte[3] & tempi);
        }
        tbyte[3] = (byte) asum;

        // Shifted to bits 3–7 so that the three high start-time bits can share byte 2.
        tbyte[3] = (byte) (tbyte[3] << 3);
        byte endLow = tbyte[3];

        tbyte = String_Byte.IntToBytes(StartTime >> 8);

        tbyte[3] = (byte) (tbyte[3] | endLow);

        result[2] = tbyte[3];

        tbyte = String_Byte.IntToBytes(StartTime);
        tbyte[2] = 0;
        asum = 0;
        // All eight bits are kept, so this is simply the low byte of StartTime.
        for (int j = 0; j < 8; j++) {
            tempi = (int) Math.pow(2, j);
            asum += (tbyte[3] & tempi);
        }
        tbyte[3] = (byte) asum;
        result[1] = tbyte[3];

        return result;
    }

    /**
     * Reverses TransferDatatoByte for one record and returns a single-entry record. Its AR_4byte
     * holds the given array itself, not a copy, so callers that keep results must pass a fresh
     * array each time.
     */
    public temp_AR_4byte TransferByteToAR(byte[] input) {
        // An empty record is read as the default all-day weekday record.
        if  (Arrays.equals(input , new byte[]{(byte) 0x80, 0x00, 0x00, 0x00} ) ){
            // A byte 0 of 0x80 alone is just the suspend bit, with no days and zero times. The
            // replacement is a new array, so the returned AR_4byte then differs from the caller's
            // input.
            input = new byte[]{(byte) 0x9f, 0x00, 0x00, 0x2d} ;
        }

        temp_AR_4byte temp_AR_4byte = new temp_AR_4byte();
        byte tempByte = input[0];
        byte TempByte = ClockWiseBit(tempByte);
        String closk = "";
        for (int i = 0; i < 8; i++) {
            int tempc = (int) Math.pow(2, 7 - i);
            if (Math.abs((byte) (TempByte & tempc)) == tempc)
                closk += "1";
            else
                closk += "0";
        }
        //Date/Week bit0~bit6, SuspendFlag bit7.
        String WeekS = closk.substring(0, 7);
        // Character 7 comes from bit 7 of the original byte, the suspend bit.
        String SuspendFlagS = closk.substring(7, 8);
        temp_AR_4byte.WeekMark.add(WeekS);
        temp_AR_4byte.SuspendFlag.add(SuspendFlagS);

        //Start Time
        byte[] StartTimeb = new byte[2];
        int ts, ts1;


        StartTimeb[1] = input[1];
        ts = 0;
        // Bits 0–2 of byte 2 are start-time bits 8–10, and byte 1 supplies bits 0–7.
        for (int j = 0; j < 3; j++) {
            ts1 = (int) Math.pow(2, j);
            if (Math.abs((byte) (input[2] & ts1)) == ts1)
                ts += ts1;
        }
        StartTimeb[0] = (byte) ts;
        // Placed as the two low bytes of the int for BytesToInt.
        StartTimeb = new byte[]{0, 0, StartTimeb[0], StartTimeb[1]};

        int StartTime = (int) String_Byte.BytesToInt(StartTimeb);
        temp_AR_4byte.StartTime.add(StartTime);
        //end time
        byte[] endtimeB = new byte[1];
        int ts2;
        ts2 = 0;
        endtimeB[0] = input[3];
        endtimeB = new byte[]{0, 0, 0, endtimeB[0]};
        ts2 = (int) String_Byte.BytesToInt(endtimeB);
        // Byte 3 carries end-time bits 5–12; for example, 0x2d << 5 = 1440.
        ts2 = ts2 << 5;
        ts = 0;

        // Bits 3–7 of byte 2 are shifted down by 3 to add end-time bits 0–4.
        for (int j = 3; j < 8; j++) {
            ts1 = (int) Math.pow(2, j);
            if (Math.abs((byte) (input[2] & ts1)) == ts1)
                ts += ts1;
        }
        ts = ts >> 3;
        ts = ts2 + ts;
        temp_AR_4byte.EndTime.add(ts);
        temp_AR_4byte.AR_4byte.add(input);

        return temp_AR_4byte;
    }

    /**
     * Character i of Week (0–6), when "1", sets bit 7-i, and the suspend flag sets bit 0. The
     * final reversal moves character i to bit i and the flag to bit 7. For example, "1111100" with
     * suspend gives 0xf9 before the reversal and 0x9f after. A non-null Week shorter than seven
     * characters throws.
     */
    public byte TransferWeekToByte(String Week, boolean SuspendFlag) {
        byte result = 0;

        if (Week != null) {
            for (int i = 0; i < 7; i++) {
                if (Week.substring(i, i + 1).equals("1"))
                    result |= (byte) ((byte) Math.pow(2, 7 - i) & (0xff));
            }
        }
        if (SuspendFlag)
            result |= (byte) (1 & 0xff);// bit_0 = 0x01;
        result = ClockWiseBit(result);
        return result;
    }

    /**
     * Returns the byte with its bit order reversed, so bit i moves to bit 7-i. For i = 7 the mask
     * casts to -128, and the division still gives 1 when that bit is set. The byte accumulator
     * wraps, so adding 128 sets bit 7.
     */
    public byte ClockWiseBit(byte inputB) {
        byte result = 0;
        int tempi, tempsign;
        for (int i = 0; i < 8; i++) {
            tempi = (byte) Math.pow(2, i);
            tempsign = (byte) (inputB & tempi) / tempi;
            result += Math.pow(2, 7 - i) * Math.abs(tempsign);
        }
        return result;
    }

    /**
     * Writes record inputIndex to tbAccessRight_4byte and also passes inputIndex as its order
     * number. Only the first seven WeekMark characters are kept.
     */
    public void AppendARfromDevice_OnebyOne(temp_AR_4byte temp_ArData, String type,
                                            String FID_String, byte[] tDeviceID, int inputIndex) {
        int StartTime = temp_ArData.StartTime.get(inputIndex);
        int EndTime = temp_ArData.EndTime.get(inputIndex);
        String WeekMark = temp_ArData.WeekMark.get(inputIndex).substring(0, 7);
        String SuspendFlag = temp_ArData.SuspendFlag.get(inputIndex);
        Infos.singleton().appendAccessRight_4byte(type, FID_String, tDeviceID,
                WeekMark, StartTime, EndTime, "0", "",
                SuspendFlag, "", null, inputIndex, "tbAccessRight_4byte");
    }
    /**
     * Same write, but it always takes the first record in the lists while still storing it under
     * inputIndex.
     */
    public void AppendARfromDevice_OnebyOne_1(temp_AR_4byte temp_ArData, String type,
                                            String FID_String, byte[] tDeviceID, int inputIndex) {
        int StartTime = temp_ArData.StartTime.get(0);
        int EndTime = temp_ArData.EndTime.get(0);
        String WeekMark = temp_ArData.WeekMark.get(0).substring(0, 7);
        String SuspendFlag = temp_ArData.SuspendFlag.get(0);
        Infos.singleton().appendAccessRight_4byte(type, FID_String, tDeviceID,
                WeekMark, StartTime, EndTime, "0", "",
                SuspendFlag, "", null, inputIndex, "tbAccessRight_4byte");
    }
    /**
     * Updates rows instead of appending them: list position i selects the row whose OrderSN is i
     * for this device and FID, so the lists must be in order-number order.
     */
    public void UpdateARfromDevice(temp_AR_4byte temp_ArData, String devicetype,
                                   String FID_String, boolean isSynced) {
        for (int i = 0; i < temp_ArData.StartTime.size(); i++) {
            int StartTime = temp_ArData.StartTime.get(i);
            int EndTime = temp_ArData.EndTime.get(i);
            String WeekMark = temp_ArData.WeekMark.get(i).substring(0, 7);
            String SuspendFlag = temp_ArData.SuspendFlag.get(i);
            ContentValues cv = new ContentValues();
            cv.put("WeekMark", WeekMark);
            cv.put("StartTime", StartTime);
            cv.put("EndTime", EndTime);
            if (isSynced)
                cv.put("Access_Sync", "1");
            else
                cv.put("Access_Sync", "0");
            cv.put("SuspendFlag", SuspendFlag);
            Infos.singleton().W_db_Open("Update",
                    "DID_Str=? and FID_Str=? and OrderSN=?",
                    new String[]{devicetype, FID_String, Integer.toString(i)}, MyApp.mContext, false, cv, "tbAccessRight_4byte");
        }
    }

    /**
     * Reads from the first row and packs at most 10 rows (3 for "kic") into consecutive 4-byte
     * slots; unused slots stay zero. Column 5 is the week string, 6 the start, 7 the end and 10
     * the suspend flag. The cursor is not closed here.
     */
    public byte[] TransferDB_ToByte(Cursor c, String deviceType) {
        byte[] temp_AR_byte = new byte[40];
        int MaxAR = 10;
        ParamConvert mParamConvert = new ParamConvert(MyApp.mContext);

        if (mParamConvert.IsCodeLock_KIC(deviceType).equals("kic")) {
            MaxAR = 3;
            temp_AR_byte = new byte[MaxAR * 4];
        }

        c.moveToFirst();
        int ct = c.getCount();
        if (ct > MaxAR)
            ct = MaxAR;
        for (int i = 0; i < ct; i++) {
            int StartTime = c.getInt(6);
            int EndTime = c.getInt(7);
            String suspendFlag = c.getString(10);

            byte WeekByte = TransferWeekToByte(c.getString(5),
                    suspendFlag.equals("1") ? true : false);
            byte[] tByte = TransferDatatoByte(WeekByte, StartTime, EndTime);
            for (int j = 0; j < 4; j++)
                temp_AR_byte[i * 4 + j] = tByte[j];
            c.moveToNext();
        }
        return temp_AR_byte;
    }

    /**
     * Re-encodes AR_4byte in place on the given object and returns that same object. AR_4byte must
     * already have an entry for every index, since set fails past its end.
     */
    public temp_AR_4byte Other4_To_Byte(temp_AR_4byte refData) {
        temp_AR_4byte result = refData;
        for (int i = 0; i < result.StartTime.size(); i++) {
            int StartTime = result.StartTime.get(i);
            int EndTime = result.EndTime.get(i);
            String suspendFlag = result.SuspendFlag.get(i);

            byte WeekByte = TransferWeekToByte(result.WeekMark.get(i),
                    suspendFlag.equals("1") ? true : false);
            byte[] tByte = TransferDatatoByte(WeekByte, StartTime, EndTime);
            result.AR_4byte.set(i, tByte);
        }

        return result;
    }

    /**
     * Uses the same column layout as TransferDB_ToByte, but reads every row with no cap and fills
     * all five lists.
     */
    public temp_AR_4byte TransferDB_ToAR(Cursor c) {
        temp_AR_4byte result = new temp_AR_4byte();
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            int StartTime = c.getInt(6);
            int EndTime = c.getInt(7);
            String WeekMark = c.getString(5);
            String SuspendFlag = c.getString(10);
            byte WeekByte = TransferWeekToByte(WeekMark,
                    SuspendFlag.equals("1") ? true : false);
            byte[] tByte = TransferDatatoByte(WeekByte, StartTime, EndTime);

            result.StartTime.add(StartTime);
            result.EndTime.add(EndTime);
            result.WeekMark.add(WeekMark);
            result.SuspendFlag.add(SuspendFlag);
            result.AR_4byte.add(tByte);
            c.moveToNext();
        }
        return result;
    }

    /**
     * Formats minutes of the day as zero-padded HH:mm; for example, 605 gives "10:05" and 1440
     * gives "24:00".
     */
    public String TimeDescription(int timerSn) {
        int hour = timerSn / 60;
        int minutes = timerSn % 60;

        String resultS = Integer.toString(hour);
        if (resultS.length() == 1)
            resultS = "0" + resultS;

        resultS += ":";
        String tS = Integer.toString(minutes);
        if (tS.length() == 1)
            tS = "0" + tS;
        resultS += tS;

        return resultS;
    }





    /**
     * Decodes 10 records (3 for "kic") from consecutive 4-byte slots and appends each one under
     * its slot index, so inputAR40Byte must hold at least 40 or 12 bytes. Reusing temp4Byte works
     * here because only the decoded values are copied out.
     */
    public void Byte40ToDB(byte[] inputAR40Byte, String DIDString,
                           String FID_String, byte[] DeviceIDS) {
        temp_AR_4byte tempAR_4byte = new temp_AR_4byte();
        temp_AR_4byte tempI = new temp_AR_4byte();
        int max = 10;
        ParamConvert mParamConvert = new ParamConvert(MyApp.mContext);
        if (mParamConvert.IsCodeLock_KIC(DIDString).equals("kic")) {
            max = 3;
        }

        byte[] temp4Byte = new byte[4];
        int num = 0;
        for (int i = 0; i < max; i++) {
            for (int j = 0; j < 4; j++) {
                temp4Byte[j] = inputAR40Byte[num * 4 + j];
            }
            num++;
            tempI = TransferByteToAR(temp4Byte);
            tempAR_4byte.StartTime.add(tempI.StartTime.get(0));
            tempAR_4byte.EndTime.add(tempI.EndTime.get(0));
            tempAR_4byte.SuspendFlag.add(tempI.SuspendFlag.get(0));
            tempAR_4byte.WeekMark.add(tempI.WeekMark.get(0));
        }

        for (int i = 0; i < tempAR_4byte.WeekMark.size(); i++) {
            AppendARfromDevice_OnebyOne(tempAR_4byte, DIDString, FID_String,
                    DeviceIDS, i);
        }

    }

    /**
     * Same as Byte40ToDB, except that the caller supplies the device kind instead of it being
     * looked up.
     */
    public void Byte40ToDB_DownLoad(byte[] inputAR40Byte, String DIDString,
                                    String FID_String, byte[] DeviceIDS, String kind) {
        temp_AR_4byte tempAR_4byte = new temp_AR_4byte();
        temp_AR_4byte tempI = new temp_AR_4byte();
        int max = 10;
        if (kind.equals("kic")) {
            max = 3;
        }

        byte[] temp4Byte = new byte[4];
        int num = 0;
        for (int i = 0; i < max; i++) {
            for (int j = 0; j < 4; j++) {
                temp4Byte[j] = inputAR40Byte[num * 4 + j];
            }

            num++;
            tempI = TransferByteToAR(temp4Byte);
            tempAR_4byte.StartTime.add(tempI.StartTime.get(0));
            tempAR_4byte.EndTime.add(tempI.EndTime.get(0));
            tempAR_4byte.SuspendFlag.add(tempI.SuspendFlag.get(0));
            tempAR_4byte.WeekMark.add(tempI.WeekMark.get(0));
        }

        for (int i = 0; i < tempAR_4byte.WeekMark.size(); i++)
            AppendARfromDevice_OnebyOne(tempAR_4byte, DIDString, FID_String,
                    DeviceIDS, i);

    }

    // Builds the header (type, length, 0xff, 0x03), the access records
    // and a 4-byte timestamp.
    public byte[] AR_Portion(String deviceType, String FID_String, byte[] temp_AR_byte) {
        // The frame is 48 bytes, or 20 for "kic". ARcount is the record bytes plus 2 (42 or 14).
        // Type is 1 for codelocks, 2 for kic, and 0 otherwise or when the device index is not
        // positive.
        byte[] tarbyte = new byte[48];
        byte Type, ARcount;
        int MaxAR = 10;
        ParamConvert mParamConvert = new ParamConvert(MyApp.mContext);
        String kind = mParamConvert.IsCodeLock_KIC(deviceType);

        if (kind.equals("kic")) {
            MaxAR = 3;
            ARcount = (byte) (3 * 4 + 2);
            tarbyte = new byte[MaxAR * 4 + 8];
        } else {
            ARcount = (byte) (40 + 2);
            MaxAR = 10;
        }

        int deviceSN = mParamConvert.getIndexByDID(deviceType);
        if (deviceSN > 0) {
            if (kind.equals("codelocks"))
                Type = 1;
            else if (kind.equals("kic"))
                Type = 2;
            else
                Type = 0;
        } else {
            Type = 0;
        }

        Cursor AR_c = Infos.singleton().W_db_Open("Run",
                "SELECT * FROM tbAccessRight_4byte where DID_Str=? and FID_Str= ?",
                new String[]{deviceType, FID_String}, MyApp.mContext, true, null, "");

        if (temp_AR_byte == null)// 沒資料
        {
            if (AR_c != null)// 有資料
                temp_AR_byte = TransferDB_ToByte(AR_c, deviceType);
        }
        // Seconds since the epoch, truncated to an int and written right after the records at
        // offset MaxAR*4+4.
        byte[] Timestamp = String_Byte.IntToBytes((int) (System.currentTimeMillis() / 1000L));
        tarbyte[0] = Type; // type base on bluetooth protocol
        tarbyte[1] = ARcount;
        tarbyte[2] = (byte) 0xff;
        tarbyte[3] = (byte) 0x03;
        // temp_AR_byte must hold at least MaxAR*4 bytes, whether it was passed in or read from the
        // cursor.
        for (int i = 0; i < (MaxAR * 4); i++)
            tarbyte[4 + i] = temp_AR_byte[i];
        for (int i = 0; i < 4; i++)
            tarbyte[MaxAR * 4 + i + 4] = Timestamp[i];

        // Closed here, after TransferDB_ToByte has finished reading it.
        if (AR_c != null)
            AR_c.close();
        return tarbyte;
    }

    /**
     * Builds the same frame as AR_Portion from the shared temp_AccessData, falling back to MaxAR
     * default all-day records when nothing was loaded. Unlike AR_Portion, Type depends only on the
     * kind, with no device-index check.
     */
    public byte[] AR_Portion_Assign(String deviceType) {
        byte[] tarbyte = new byte[48];
        byte[] temp_AR_byte = new byte[40];
        byte Type, ARcount;
        int MaxAR = 10;
        ParamConvert mParamConvert = new ParamConvert(MyApp.mContext);
        String kind = mParamConvert.IsCodeLock_KIC(deviceType);

        if (kind.equals("kic")) {
            MaxAR = 3;
            ARcount = (byte) (3 * 4 + 2);
            tarbyte = new byte[MaxAR * 4 + 8];
            temp_AR_byte = new byte[MaxAR * 4];
        } else {
            ARcount = (byte) (10 * 4 + 2);
            MaxAR = 10;
        }

        if (kind.equals("codelocks"))
            Type = 1;
        else if (kind.equals("kic"))
            Type = 2;
        else
            Type = 0;

        temp_AR_4byte arData = temp_AccessData;
        if (arData == null)
            arData = new AccessRight_4byte().AssignedAR(MaxAR);

        // Every stored record is copied, so temp_AccessData must hold no more than MaxAR records
        // to fit temp_AR_byte.
        for (int i = 0; i < arData.AR_4byte.size(); i++) {
            for (int j = 0; j < 4; j++) {
                temp_AR_byte[i * 4 + j] = arData.AR_4byte.get(i)[j];
            }
        }
        byte[] Timestamp = String_Byte.IntToBytes((int) (System.currentTimeMillis() / 1000L));
        tarbyte[0] = Type; // type base on bluetooth protocol
        tarbyte[1] = ARcount;
        tarbyte[2] = (byte) 0xff;
        tarbyte[3] = (byte) 0x03;
        for (int i = 0; i < (MaxAR * 4); i++)
            tarbyte[4 + i] = temp_AR_byte[i];
        for (int i = 0; i < 4; i++)
            tarbyte[MaxAR * 4 + i + 4] = Timestamp[i];

        return tarbyte;
    }

    /**
     * Skips the 4-byte header and decodes 10 records, or 3 for "kic", so bData must be at least 44
     * or 16 bytes long.
     */
    public temp_AR_4byte AR_PortionToAR_4Byte(byte[] bData, String deviceType) {
        byte[] tempAR_4byte_Byte = new byte[40];
        ParamConvert mParamConvert = new ParamConvert(MyApp.mContext);
        if (mParamConvert.IsCodeLock_KIC(deviceType).equals("kic"))
            tempAR_4byte_Byte = new byte[12];
        for (int i = 0; i < tempAR_4byte_Byte.length; i++) {
            tempAR_4byte_Byte[i] = bData[i + 4];
        }

        temp_AR_4byte temp_AR = new temp_AR_4byte(), r = new temp_AR_4byte();
        byte[] temp4Byte = new byte[4];
        int num = 0;
        for (int i = 0; i < tempAR_4byte_Byte.length / 4; i++) {
            // A new array is needed for each record because TransferByteToAR keeps the array it is
            // given in AR_4byte.
            temp4Byte = new byte[4];
            for (int j = 0; j < 4; j++) {
                temp4Byte[j] = tempAR_4byte_Byte[num * 4 + j];
            }
            num++;
            temp_AR = TransferByteToAR(temp4Byte);
            r.StartTime.add(temp_AR.StartTime.get(0));
            r.EndTime.add(temp_AR.EndTime.get(0));
            r.SuspendFlag.add(temp_AR.SuspendFlag.get(0));
            r.WeekMark.add(temp_AR.WeekMark.get(0));
            r.AR_4byte.add(temp_AR.AR_4byte.get(0));
        }

        return r;
    }

    public byte[] AR_Portion_Mask(byte[] cloudAR){
        // Prefixes the cloud record with a fixed 4-byte marker.
        byte[] tempB = new byte[cloudAR.length+4];
        tempB[0] =(byte) 0xc8;
        tempB[1] =(byte) 0xc8;
        tempB[2] =(byte) 0x00;
        tempB[3] =(byte) 0x00;
        for(int i = 0 ; i < cloudAR.length ; i++)
            tempB[i+4] = cloudAR[i];
        return tempB;
    }

    /**
     * Wraps a record block from the cloud in the device frame: non-"kic" devices get Type 1 and
     * length 42 in 48 bytes, and "kic" devices get Type 2 and length 14 in 20 bytes. The timestamp
     * is written last at MaxAR*4+4, so it overwrites any response bytes that reach that far. The
     * response must be no longer than the frame minus 4.
     */
    public byte[] ARtoAR_Portion(byte[] ARCloudResponse , String deviceType){
        byte Type = 1 ;
        byte Length = 10 + 32  ;
        int MaxAR = 10;
        byte[] tByte = new byte[48];
        ParamConvert mParamConvert = new ParamConvert( MyApp.mContext );
        if( mParamConvert.IsCodeLock_KIC( deviceType ).equals("kic")){
            Type = (byte)2;
            Length = 6+8;
            MaxAR = 3;
            tByte = new byte[20];
        }
        tByte[0] = Type;
        tByte[1] = Length ;
        tByte[2] =(byte) 0xff; //flag bit
        tByte[3] =(byte) 0x03;

        for(int i = 0 ; i < ARCloudResponse.length ; i++)
            tByte[i+4] = ARCloudResponse[i];

        byte[] Timestamp = String_Byte.IntToBytes( (int)(System.currentTimeMillis()/ 1000l) );
        for( int i = 0 ; i < 4 ; i++){
            tByte[ MaxAR * 4 + 4 + i] = Timestamp[i];
        }
        return tByte;
    }

    /**
     * Strips the 4-byte header and returns the 40 record bytes, or 12 for "kic", so input must
     * hold at least 44 or 16 bytes.
     */
    public byte[] AR_PortionToAR_Byte(byte[] input,String deviceType) {

        byte[] result = new byte[40];
        ParamConvert mParamConvert = new ParamConvert( MyApp.mContext );

        //Check KIC
        if( mParamConvert.IsCodeLock_KIC( deviceType ).equals("kic") )
            result = new byte[ 12 ];
        for( int i = 0 ; i<result.length ; i++ ){
            result[ i ] = input[i+4] ;
        }
        return result;
    }
}
