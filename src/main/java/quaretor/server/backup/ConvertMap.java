/*
 * Static conversions between the codes used in local tables and in the backup models: client type
 * letters and ints, battery levels, client status strings, MAC byte order, password digits and
 * SIM-derived ids. FindAdminNM, GetAdminInfo and GetClientInfo search the admins, accounts and
 * clients arrays of a BackupDownloader by DID and FID. Nothing is cached between calls;
 * RandomSimNO also reads MyApp.simNum.
 */
package quaretor.server.backup;

import com.melrato.quaretor.backup.BackupDownloader;
import com.melrato.ble.quaretor.MyApp;

import general.ssl.nfc.Call_SSL;

import java.util.ArrayList;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;

public class ConvertMap {

    public enum ClientStatus {
        phon("0"),
        code("1"),
        card("2");
        private final String value;

        ClientStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * "P" gives 1, "C" gives 2 and any other string gives 0; a null argument throws
     * NullPointerException from equals.
     */
    public static int ClientType(String data) {
        int client_type = 0;
        if (data.equals("P"))
            client_type = 1;
        else if (data.equals("C"))
            client_type = 2;
        return client_type;
    }

    /**
     * Inverse of ClientType(String): 1 gives "P", 2 gives "C" and every other int gives "O".
     */
    public static String ClientType(int value) {
        String change_value = "O";
        switch (value) {
            case 1:
                change_value = "P";
                break;
            case 2:
                change_value = "C";
                break;
            default:
                break;
        }
        return change_value;
    }

    /**
     * Mirrors 1..4 onto "3".."0", for example 1 gives "3" and 4 gives "0"; any other value gives
     * "-1".
     */
    public static String LowBattery_up(int value) {
        String Convert_Value = "-1";
        switch (value) {
            case 1:
                Convert_Value = "3";
                break;
            case 2:
                Convert_Value = "2";
                break;
            case 3:
                Convert_Value = "1";
                break;
            case 4:
                Convert_Value = "0";
                break;
            default:
                break;
        }
        return Convert_Value;
    }

    /**
     * Mirrors 0..3 onto "4".."1", for example 0 gives "4"; any other value, including 4 or a
     * negative, gives "5".
     */
    public static String LowBattery_down(int value) {
        String Convert_Value = "5";
        switch (value) {
            case 0:
                Convert_Value = "4";
                break;
            case 1:
                Convert_Value = "3";
                break;
            case 2:
                Convert_Value = "2";
                break;
            case 3:
                Convert_Value = "1";
                break;
            default:
                break;
        }
        return Convert_Value;
    }

    /**
     * Same result as ClientType(String), with "O" spelled out; "O" and unknown letters both give
     * 0.
     */
    public static int ClientType_int(String data) {
        int client_type = 0;
        if (data.equals("O"))
            client_type = 0;
        else if (data.equals("P"))
            client_type = 1;
        else if (data.equals("C"))
            client_type = 2;
        return client_type;
    }

    /**
     * 0 gives "F", 2 gives "D" and anything else gives "1"; client_status maps these strings back,
     * so 0 to "F" to 0, 1 to "1" to 1 and 2 to "D" to 2.
     */
    public static String getClientStatus(int status) {
        String Client_Status = "1";
        switch (status) {
            case 0:
                Client_Status = "F";
                break;
            case 2:
                Client_Status = "D";
                break;
        }
        return Client_Status;
    }


    /**
     * Two hops: the first admin whose auto_DID matches supplies an auto_FID, then the first
     * account with that FID supplies the name; when no account matches, the initial empty name is
     * returned.
     */
    public static String FindAdminNM(String request_DID, BackupDownloader backuper) {
        String admin_FID = "";
        String admin_name = "";
        for (int length = 0; length < backuper.admins.length; length++) {
            if (backuper.admins[length].auto_DID.equals(request_DID)) {
                admin_FID = backuper.admins[length].auto_FID;
                break;
            }
        }
        for (int length = 0; length < backuper.accounts.length; length++) {
            if (backuper.accounts[length].FID.equals(admin_FID)) {
                admin_name = backuper.accounts[length].name;
                break;
            }
        }
        return admin_name;
    }

    /**
     * Reverses the first six decoded bytes and prints them as upper-case hex with ':' separators,
     * so bytes 11 22 33 44 55 66 come out in the order 66 55 44 33 22 11. Input that decodes to
     * fewer than six bytes throws ArrayIndexOutOfBoundsException, and bytes past the sixth are
     * ignored.
     */
    public static String MAC_Convert_iOS(String DeviceMac) {
        byte[] mac_address = String_Byte.HextoByteArray(DeviceMac);
        byte[] convert_mac = new byte[6];
        int length = 6;// STEP: 轉換 mac[0~5] 的順序
        for (int i = 0; i < length; i++)
            convert_mac[i] = mac_address[length - 1 - i];
        return String_Byte.bytArrayToHex_Spliter(convert_mac, ":", true).toUpperCase();
    }

    /**
     * Strips ':' before decoding and returns the reversed bytes as hex without separators; since
     * reversing twice restores the order, it recovers the source bytes of MAC_Convert_iOS and
     * MAC_Convert_Android_BLE_Test.
     */
    public static String OriginalMAC(String DeviceMac) {
        byte[] mac_address = String_Byte.HextoByteArray(DeviceMac.replace(":", ""));
        byte[] convert_mac = new byte[6];
        int length = 6;// STEP: 轉換 mac[0~5] 的順序
        for (int i = 0; i < length; i++)
            convert_mac[i] = mac_address[length - 1 - i];
        return String_Byte.bytArrayToHex(convert_mac);
    }

    /**
     * After the reversal, & 0x3F clears the top two bits of the third output byte (the fourth
     * input byte), for example 0x8A and 0x4A both become 0x0A, so two source MACs can give the
     * same result.
     */
    public static String MAC_Convert_Android(String DeviceMac) {
        byte[] mac_address = String_Byte.HextoByteArray(DeviceMac);
        byte[] convert_mac = new byte[6];
        int length = 6;// STEP: 轉換 mac[0~5] 的順序
        for (int i = 0; i < length; i++)
            convert_mac[i] = mac_address[length - 1 - i];
        // VERSION: 將最上層的兩碼(兩種狀態: 01 ; 10) 轉換成 00
        convert_mac[2] = (byte) (convert_mac[2] & 0x3F);
        return String_Byte.bytArrayToHex_Spliter(convert_mac, ":", true).toUpperCase();
    }

    public static String MAC_Convert_Android_BLE_Test(String DeviceMac) {
        byte[] mac_address = String_Byte.HextoByteArray(DeviceMac);
        byte[] convert_mac = new byte[6];
        int length = 6;// STEP: 轉換 mac[0~5] 的順序
        for (int i = 0; i < length; i++)
            convert_mac[i] = mac_address[length - 1 - i];
        return String_Byte.bytArrayToHex_Spliter(convert_mac, ":", true).toUpperCase();
    }

    /**
     * Only bytes 0 to 9 produce text, "00" to "09"; any other byte returns an empty string and so
     * adds nothing when results are concatenated.
     */
    public static String BytetoString(byte b) {
        String result = "";
        switch (b) {
            case 0x00:
                result = "00";
                break;
            case 0x01:
                result = "01";
                break;
            case 0x02:
                result = "02";
                break;
            case 0x03:
                result = "03";
                break;
            case 0x04:
                result = "04";
                break;
            case 0x05:
                result = "05";
                break;
            case 0x06:
                result = "06";
                break;
            case 0x07:
                result = "07";
                break;
            case 0x08:
                result = "08";
                break;
            case 0x09:
                result = "09";
                break;
        }
        return result;
    }

    /**
     * "KnownCard", "F", "C" and "C1" give 0; "1" and the empty string give 1; anything else, such
     * as "D", gives 2.
     */
    public static int client_status(String print_typeStatus) {
        int client_status = 2;
        if (print_typeStatus.equals("KnownCard") || print_typeStatus.equals("F") ||
                print_typeStatus.equals("C") || print_typeStatus.equals("C1")) {
            client_status = 0;
        } else if (print_typeStatus.equals("1") || print_typeStatus.equals("")) {
            client_status = 1;
        }
        return client_status;
    }

    /**
     * Index of the first admin whose auto_DID equals APP_DID, or -1 when none matches.
     */
    public static int GetAdminInfo(String APP_DID, BackupDownloader backuper) {
        int list = -1;
        for (int i = 0; i < backuper.admins.length; i++) {
            if (backuper.admins[i].auto_DID.equals(APP_DID)) {
                list = i;
                break;
            }
        }
        return list;
    }

    /**
     * Holds at most one entry, decided by the first admin with APP_DID: "-1" when that admin's FID
     * is requestFID, otherwise the index, as text, of the first client matching both requestFID
     * and APP_DID. The list stays empty when no admin has the DID or no such client exists.
     */
    public static ArrayList<String> GetClientInfo(String APP_DID, String requestFID, BackupDownloader backuper) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < backuper.admins.length; i++) {
            if (backuper.admins[i].auto_DID.equals(APP_DID)) {
                if (backuper.admins[i].auto_FID.equals(requestFID)) {
                    list.add("-1");
                    break;
                } else {
                    for (int j = 0; j < backuper.clients.length; j++) {
                        if (backuper.clients[j].auto_FID.equals(requestFID) &&
                                backuper.clients[j].auto_DID.equals(APP_DID)) {
                            list.add(Integer.toString(j));
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Runs MyApp.simNum and r through Call_SSL.GetSID and fits the result to 16 bytes, truncating
     * longer output and zero-padding shorter output; any exception is printed and null is
     * returned.
     */
    public static byte[] RandomSimNO(byte[] r) {
        byte[] SID = null;
        try {
            byte[] SimNum = Arrays.copyOf(
                    Call_SSL.GetSID(MyApp.simNum, r), 16);
            SID = SimNum;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SID;
    }

    /**
     * Parses each two-character pair as a base-10 number, so "1234" gives {12, 34}; an odd
     * trailing character is dropped by the integer division, values above 127 wrap in the byte
     * cast, and non-digit pairs throw NumberFormatException.
     */
    public static byte[] StringToByte(String s) {
        int arr = s.length() / 2;
        byte[] data = new byte[arr];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(0 + (2 * i), 2 + (2 * i)));
        }
        return data;
    }
}
