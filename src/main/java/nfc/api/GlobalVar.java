/*
 * Holds process-wide mutable state as public static fields, so NFC, BLE and UI code all read and
 * write the same values without an instance. The constructor is empty, and the fields are neither
 * volatile nor guarded by locks. Values survive between operations until some caller overwrites
 * them, so each flow is responsible for resetting what it reads.
 */
package nfc.api;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Environment;

import com.melrato.quaretor.tabpage.a_DeleteableListInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalVar {
	public GlobalVar() {
	}
	/**
	 * IsoDep handle that SendFirmWareCode passes to each write call during a firmware upload.
	 */
	public static IsoDep myCard;
	/**
	 * UploadFirmWare gets its IsoDep from this tag, so it must be set before an upload starts.
	 */
	public static Tag tag;
	public static String ErrorCode = "";
	/**
	 * UploadFirmWare sets "NotInFW" or "FW_Done"; SendFirmWareCode writes "ComError" only while
	 * this is empty, so it must be reset to "" to see a new failure.
	 */
	public static String ErrorStatus = "";
	public static String NewClient = "";
	public static String SelectDeviceNM = "";
	public static long unlock_start;
	public static long unlock_end;
	public static String uuid_str = "";
	public static double x_ratio;
	public static double y_ratio;
	public static byte[] PRC_TID = {};
	public static byte[] PreparePRC_TID = {};
	public static byte[] GetPRC_Data = {};
	public static byte[] HasGetPRC_Data = {};
	public static byte[] FID_Get;
	public static byte[] Get_byte;
	public static String FID_Get_Str = "";
	public static String DID_Get_Str;
	public static String DID_Get_OTA;
	public static String FID_Other = "";
	public static String DID_Other;
	public static String replace_path = Environment.DIRECTORY_DOWNLOADS;
	public static int Device_DB_LogSN = 0;
	public static int Device_Response_LogSN = 0;
	public static int LogSN_Current = -1;
	public static byte[] ActionCode_lock;
	public static byte[][] Transfer_byte;
	public static int MK_lowBattery = 0;
	public static int ADC_Value = 0;
	public static boolean ValidateFlag=true;
	public static String ModalID_Str = "";
	public static ArrayList<String> MsgID = new ArrayList<String>();
	public static String OK_icon = "";
	/**
	 * Its length fixes where reply fields are read during an upload; with the empty default the
	 * offset is -11, and the SN is read from bytes 7 and 8.
	 */
	public static String MimeType = "";
    public static String MimeType_Predefine = "pkinnomercy";
	/**
	 * UploadFirmWare computes its own local offset and doesn't read this field.
	 */
	public static int OffSet = 0;
    public static int nowProtocol = 19;
    public static int DeviceProtocol = 0;
    /**
     * The cast is needed because 0x80 (128) exceeds the byte maximum of 127.
     */
    public static byte[] Protocol_Version = {(byte) 0x80, 0x07};
    public static boolean UseNDK = true;
    /**
     * UploadFirmWare always sets this back to false when it exits.
     */
    public static boolean BlockSync = false;
    public static boolean first_run = true;
    public static boolean OTA_Enable = true;
    public static boolean CloseTimer = false;
    public static String ble_Comm = "";
    public static String ble_Comm_Scan = "";
    public static boolean ble_Done=false;
	public static int IncreaseSN=0;
	public static String ble_Diagnos = "";
	public static String Sync_silent = "";
	public static boolean Sync_GetFW = false;
	public static boolean GatewayPair = false;
	public static boolean GatewayStartScan = false;
	public static int GatewayCount = 0;

	public static String ActMode = "";
	public static boolean Comm_Block = false;
	public static boolean ManualLock = false;
	public static String imagePhth = "/QuareTor/";
	public static boolean RunAutoEvent=false;
	public static boolean RunGPS=false;
	public static String OpenLock_DID="";
	public static String New_OpenLock_DID="";
	public static String New_ble_Comm="";
	public static String Pairing_DID="";
	public static String Re_Connecting="";
	public static boolean EverRun = false;
	public static int MonitorCount = 0;
	public static int Resend_CountQty = 0;
	public static boolean AutoCheck = false;
	
	public static boolean BLE_DisConnected = true;
	public static int BT_NoWork_Count=0;
	public static int StepSN=0;
	public static boolean PackDone=false;
	public static boolean GoWrite=true;
	public static boolean fromWithout  = false;
	public static boolean goFlow = false;
	
	public static String LoginStatus="";
	/**
	 * A shared list of maps; every caller sees and changes the same list.
	 */
	public static ArrayList<HashMap<String, Object>> list_mBluetoothGatt = new ArrayList<HashMap<String, Object>>();
	public static a_DeleteableListInfo a_DeleteableListFragment;
	public static String ble_State = "";
	public static int GoScan = 0;
	public static boolean Continue_Link = false;
	public static boolean Continue_OtherLink = false;
}
