/*
 * Decodes fixed-offset fields of a BLE lock advertisement and acts on them: when the packet's MAC
 * tail matches the caller's MAC, the gateway, Wi-Fi and lock-status handlers update GlobalVar,
 * MyApp.LockMac and database tables through Infos. Advertise_Service_filter screens scan records
 * by service UUID, and LDA_Result turns four RSSI readings into a positive or negative verdict
 * using the threshold constants. A successful Wi-Fi report during a gateway scan posts
 * timer_Polling, which starts three services and then schedules timer_ClearPairing to end the
 * scan. All state is static and shared by every caller.
 */
package com.melrato.quaretor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Message;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.GetParam_Parse;
import quaretor.wifi.gateway.Gateway_List;

import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.GeneralService;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class ParseAdvertise {
	/**
	 * Added to each of the four readings in LDA_Result; at zero the readings pass through
	 * unchanged.
	 */
	public static final int OffSet_A 				= 0; //0
	public static final int OffSet_B 				= 0; //0
	/**
	 * LDA_Result thresholds: A1 values test the first reading alone, AA values the mean of
	 * readings 1 and 2, and DF_SEG values the minimum gap between the two pair means in each AA
	 * band.
	 */
	public static final int THD_A1_QIT 			= (-100); //-100
	public static final int THD_DF_SEG1 			= 5; //5
	public static final int THD_DF_SEG2 			= 4; //4
	public static final int THD_DF_SEG3 			= 4; //4
	public static final int THD_AA_HIT 			= (-45); //-45
	public static final int THD_AA_SEG2 			= (-80); //-80
	/**
	 * Replaced by a new object on every AdvertiseData call, so a result already handed out is not
	 * changed by later packets.
	 */
	private static Advertise_Str Advertise_Data =new Advertise_Str();
	public static Rssi_get Rssi_array = new Rssi_get();
	/**
	 * Last packet whose MAC tail matched in AdvertiseData; null until the first match.
	 */
	public static byte ScanData[]= null;

	 /**
	  * Returns null only when SerCheck is false and the packet is under 26 bytes or MacID is under
	  * 17 characters. With SerCheck true no length check runs, so the caller must supply a packet
	  * reaching index 25.
	  */
	 public static Advertise_Str AdvertiseData(byte []packet, String MacID, String DID_Str, Context mContext, boolean SerCheck, boolean MimeCheck){

	        if(!SerCheck)
	        {
	        	if ((packet.length<26)||(MacID.length()<17))
	        		return null;
	        }

	        Advertise_Data = new Advertise_Str();

	        // Multi-byte fields are read high byte first from the higher offset, e.g. the service
	        // UUID is {packet[6], packet[5]}. Each list gets one entry whether or not the MAC
	        // matches below.
	        Advertise_Data.ServiceUUID.add(new byte []  {packet[6],packet[5]});    		    //Service UUID
	        Advertise_Data.WifiInfo.add(new byte []  {packet[24]});
	        Advertise_Data.LockStatus.add(new byte []  {packet[23],packet[22]});
	        Advertise_Data.ModelNM.add(new byte []  {packet[20],packet[21]});
	        Advertise_Data.Capability.add(new byte []  {packet[19]});
	        Advertise_Data.EndVer.add(new byte []  {packet[18]});
	        Advertise_Data.StartVer.add(new byte []  {packet[17]});
	        Advertise_Data.GatewayInfo.add(new byte []  {packet[25]});

	        String ScanMac ="";
	        String ScanMac_Mask ="";
	        byte []temp_MacID = new byte [6];
	        // Bytes 16 down to 11 form the MAC in reverse order, so packet[16] becomes its first
	        // byte.
	        for (int i=0; i<6;i++)
	               	temp_MacID[i]=packet[16-i];
	        ScanMac=String_Byte.bytArrayToHex_Spliter(temp_MacID, ":", true).toUpperCase();  //Mac_ID
	        // Clearing the top two bits of the third byte gives the masked form, e.g. 0xC5 becomes
	        // 0x05.
	        temp_MacID[2] &= 0x3f;
	        ScanMac_Mask = String_Byte.bytArrayToHex_Spliter(temp_MacID, ":", true).toUpperCase();  //Masked Mac_ID

			// With no DID the MIME type comes straight from the model, start version, end version
			// and capability bytes. With a DID it is set only when ParamConvert finds the DID and
			// its stored ModelID equals the packet's model hex; otherwise GlobalVar.MimeType keeps
			// its earlier value.
			if (MimeCheck) {
				if (DID_Str.equals(""))
					GlobalVar.MimeType = GlobalVar.MimeType_Predefine + "/" +
							String_Byte.bytArrayToHex(new byte[]{packet[20], packet[21]}) + "/" +
							String_Byte.bytArrayToHex(new byte[]{packet[17]}) + "/" +
							String_Byte.bytArrayToHex(new byte[]{packet[18]}) + "/" +
							String_Byte.bytArrayToHex(new byte[]{packet[19]});
				else {
					ParamConvert mParamConvert = new ParamConvert(MyApp.mContext);
					int pos = mParamConvert.getIndexByDID(DID_Str);
					if (pos > -1) {
						String ModelID = MyApp.getParam.ModelID.get(pos);
						if (String_Byte.bytArrayToHex(new byte[]{packet[20], packet[21]}).equals(ModelID))
							GlobalVar.MimeType = GlobalVar.MimeType_Predefine + "/" +
									String_Byte.bytArrayToHex(new byte[]{packet[20], packet[21]}) + "/" +
									String_Byte.bytArrayToHex(new byte[]{packet[17]}) + "/" +
									String_Byte.bytArrayToHex(new byte[]{packet[18]}) + "/" +
									String_Byte.bytArrayToHex(new byte[]{packet[19]});
					}
				}
			}
	        try
	        {
		        // Compares the first 11 characters of MacID with characters 6 to 16 of the masked
		        // MAC string. Only on a match are the MAC lists filled and the handlers run. An
		        // exception, such as a MacID shorter than 11 characters when SerCheck skipped the
		        // length check, is logged and the partly filled result is still returned.
		        if (MacID.substring(0,11).equals(ScanMac_Mask.substring(6,17))) {

			        CheckGateway(new byte []{packet[25]},DID_Str);
			        Advertise_Data.MacID.add(ScanMac);    			//MacID
			        Advertise_Data.MacID_Mask.add(ScanMac_Mask);    			//MacID_Mask

			        ScanData = packet;
			        CheckWifi(ScanMac_Mask, ScanMac, packet[24]);
			        CheckLockStatus(new byte []  {packet[23],packet[22]}, DID_Str);    //LockStatus
		        }
	        } catch (Exception e) {
	            new LogException(e,"Advertise_Str");
	        }

	        return Advertise_Data;
	    }

	 /**
	  * True only when byte 6 is 0x88 and byte 5 is 0xA0, 0xB0, 0xC0, 0xD0, 0xE0 or 0xF0; e.g. 0xC0
	  * with 0x88 passes, 0xC1 does not. A record shorter than 7 bytes throws
	  * ArrayIndexOutOfBoundsException.
	  */
	 public static boolean Advertise_Service_filter(byte[] scanRecord)
	 {
		 boolean BoolValue = false;
		 byte[] ServiceUUID_val = new byte [] {scanRecord[6],scanRecord[5]};//Service UUID

		 if (ServiceUUID_val[0] == (byte)0x88)
		 {
			 if (ServiceUUID_val[1] == (byte)0xa0 ||
					 ServiceUUID_val[1] == (byte)0xb0 ||
					 ServiceUUID_val[1] == (byte)0xc0 ||
					 ServiceUUID_val[1] == (byte)0xd0 ||
					 ServiceUUID_val[1] == (byte)0xe0 ||
					 ServiceUUID_val[1] == (byte)0xf0)
				 BoolValue = true;
		 }

		 return BoolValue;
	 }

     /**
      * Runs only while GlobalVar.ble_Comm contains characters 6 to 16 of the masked MAC. WifiAdv 0
      * is handled as success; the other branches test bits in a fixed order, so the first listed
      * set bit wins: 0x05 hits the 0x01 test and does nothing, while 0x80 alone matches no test
      * and reaches StartGW_Pair(9).
      */
     public static void CheckWifi(String ScanMac_Mask, String ScanMac, byte WifiAdv) {

			if (GlobalVar.ble_Comm.contains(ScanMac_Mask.substring(6, 17)))
			{

				new LogShow().Log_Show_Err("WifiStatus:",Integer.toString(WifiAdv));
				if (WifiAdv == 0x00) {

					if (GlobalVar.GatewayStartScan)
					    new LogShow().Log_Show_Warm("GlobalVar.GatewayStartScan","true");
					else
						new LogShow().Log_Show_Warm("GlobalVar.GatewayStartScan","false");

						// The DID is looked up from the unmasked MAC. A paired gateway sets
						// parameter '0e' to 01, else a paired Wi-Fi link sets '12' to 01; with
						// neither, tbModalParam is left alone.
						ContentValues updateParam = new ContentValues();
						String DID_Str = Infos.singleton().GetDID_fromOriginalMAC(ScanMac);
						if (Infos.singleton().IsGatewayPaired(DID_Str)) {
							updateParam.put("Value", new byte []{(byte)0x01});
							updateParam.put("Value_Str", "01");
							Infos.singleton().W_db_Open("Update", "ParamID_Str= '0e' and DID_Str= ?",
									new String[]{DID_Str}, MyApp.mContext, false, updateParam, "tbModalParam");
						}
						else if (Infos.singleton().IsWifiPaired(DID_Str))
						{
							updateParam.put("Value", new byte []{(byte)0x01});
							updateParam.put("Value_Str", "01");
							Infos.singleton().W_db_Open("Update", "ParamID_Str= '12' and DID_Str= ?",
									new String[]{DID_Str}, MyApp.mContext, false, updateParam, "tbModalParam");
						}
                    new LogShow().Log_Show_Warm("GlobalVar.GatewayStartScan","GlobalVar.GatewayStartScan");

					// During a gateway scan, pair step 2 is shown and timer_Polling runs 60 s
					// later. Outside a scan, the add timeout is cancelled, this DID's gateway rows
					// not flagged 'A' are deleted, and UpdateAddDB copies the remaining gateway's
					// details to the DID.
					if (!GlobalVar.ble_Diagnos.equals("Diagnose_Only")){
						if (GlobalVar.GatewayStartScan) {
							new LogShow().Log_Show_Warm("GlobalVar.GatewayStartScan","Lock Connected");
							ParamActivity_1.StartGW_Pair(2);
							QuaretorMain_1.handler.postDelayed(timer_Polling, 60000);
							GlobalVar.GatewayPair = true;
						} else {
							Gateway_List.handler_Timing.removeCallbacks(Gateway_List.timer_ClearAdding);
							Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where Flag<> 'A' and DID_Str= ?  ", new String[]{DID_Str}, MyApp.mContext, false, null, "");
							UpdateAddDB(DID_Str);
							CoreDB.Null_dataA_temp();
						}
					}
					// Clearing ble_Comm here means later packets no longer pass the contains test
					// above, so success is handled once.
					if (!GlobalVar.ble_Diagnos.equals("Diagnose_Only")){
						ContentValues updataDeviceList = new ContentValues();
						updataDeviceList.put("WifiEnable", "2");
						Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, MyApp.mContext, false, updataDeviceList, "tbDeviceList");
						if (GlobalVar.ble_Comm.equals("Sync_Wifi"))
							ParamActivity_1.handler_Timing_pair.removeCallbacks(ParamActivity_1.timer_ClearPair);
						else if (GlobalVar.ble_Comm.equals("AddMode"))
							Gateway_List.handler_Timing.removeCallbacks(Gateway_List.timer_ClearAdding);
						GlobalVar.ble_Comm = "";
						GlobalVar.Pairing_DID = "";

						CoreDB.RefreshUI RefreshUI = new CoreDB.RefreshUI("Wifi_Refresh",true);
						MyApp.handler_event_UI.post(RefreshUI);
					}

				} else if ((WifiAdv & 0x01) == 0x01 || (WifiAdv & 0x02) == 0x02) {
					// No action for these status bits

				} else if ((WifiAdv & 0x04) == 0x04) {
					ParamActivity_1.StartGW_Pair(4);
					GlobalVar.ble_Comm="";
					GlobalVar.Pairing_DID = "";
					MyApp.IsAutoScan=false;
				} else if ((WifiAdv & 0x08) == 0x08) {
					// Unlike the other failure bits, 0x08 leaves ble_Comm and Pairing_DID set, so
					// later advertisements from this lock still reach this method.
					ParamActivity_1.StartGW_Pair(5);
					MyApp.IsAutoScan=false;
				} else if ((WifiAdv & 0x10) == 0x10) {
					ParamActivity_1.StartGW_Pair(6);
					GlobalVar.ble_Comm="";
                    GlobalVar.Pairing_DID = "";
					MyApp.IsAutoScan=false;
				} else if ((WifiAdv & 0x20) == 0x20) {
					// The first 0x20 report, while GatewayCount is 0, shows step 11, cancels
					// pending polling and clears GatewayPair; any later 0x20 report ends pairing
					// with step 7. GatewayCount is not reset here.
					if (GlobalVar.GatewayCount == 0) {
						GlobalVar.GatewayCount++;
						ParamActivity_1.StartGW_Pair(11);
						QuaretorMain_1.handler.removeCallbacks(timer_Polling);
						GlobalVar.GatewayPair = false;
					}
					else {
						ParamActivity_1.StartGW_Pair(7);
						GlobalVar.ble_Comm = "";
						GlobalVar.Pairing_DID = "";
						MyApp.IsAutoScan = false;
					}
				} else if ((WifiAdv & 0x40) == 0x40) {
					ParamActivity_1.StartGW_Pair(8);
					GlobalVar.ble_Comm="";
					GlobalVar.Pairing_DID = "";
					MyApp.IsAutoScan=false;
				} else {
					ParamActivity_1.StartGW_Pair(9);
					GlobalVar.ble_Comm="";
					GlobalVar.Pairing_DID = "";
					MyApp.IsAutoScan=false;
				}
			}
	}

    /**
     * The lock state is bit 0 of packet[22], the second element passed in. For a DID found in
     * MyApp.LockMac, TimeCount is reset to MyApp.wait_scan_count, TYPE becomes "1" or "0", and
     * UpdateStatus is set to 1 only when TYPE changes, e.g. "0" to "1". An unknown DID does
     * nothing; exceptions are logged and appended to log_monitor1.txt.
     */
    private static void CheckLockStatus(byte []Status_byte, String DID_Str){
    
    	byte Status = (byte)(Status_byte[1] & 0x01);
		try {
			int AddItem=MyApp.LockMac.DID_Str.indexOf(DID_Str);
			if (AddItem>=0) {
				MyApp.LockMac.TimeCount.set(AddItem, MyApp.wait_scan_count);
				if (Status == 0x01) {
					if (!MyApp.LockMac.TYPE.get(AddItem).equals("1")) {
						MyApp.LockMac.UpdateStatus.set(AddItem, 1);
					}
					MyApp.LockMac.TYPE.set(AddItem, "1");
			
				} else {
					if (!MyApp.LockMac.TYPE.get(AddItem).equals("0")) {
						MyApp.LockMac.UpdateStatus.set(AddItem, 1);
					}
					MyApp.LockMac.TYPE.set(AddItem, "0");
				}
			}
		}
		catch (Exception e) {
			new LogException(e,"CheckLockStatus");
			file_stream.writeText_continue("Info", "log_monitor1.txt", "MyApp.LockMac Exception: " + e.toString()+"\n", true);
		}
   	}
    
    /**
     * Starts a diagnose read only when bit 0x08 of packet[25] is set, diagnose-only mode is active
     * and ble_Comm is not already "Diagnose_Read"; the null tests come first so equals is never
     * called on null. AutoScan_21 is used from API 21 on.
     */
    private static void CheckGateway(byte []GatewayStatus, String DID_Str){
		if (((GatewayStatus[0] & 0x08) == 0x08)
				&& (GlobalVar.ble_Comm != null)
				&& (!GlobalVar.ble_Comm.equals("Diagnose_Read"))
				&& (GlobalVar.ble_Diagnos != null)
				&& (GlobalVar.ble_Diagnos.equals("Diagnose_Only"))) {
			new LogShow().Log_Show_Warm("Advertise_Data.GatewayInfo", "Done");
			new ClearGlobal_Var();
			GlobalVar.ManualLock=true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				new AutoScan_21(true, DID_Str, "Diagnose_Read");
            else
            	new AutoScan(true, DID_Str, "Diagnose_Read");
		}
	}

/**
 * Parallel lists, each given one raw field per AdvertiseData call; MacID and MacID_Mask stay empty
 * when the MAC did not match.
 */
public static class Advertise_Str
	{
                				ArrayList<byte []> ServiceUUID= new ArrayList<byte []>();
                				ArrayList<byte []> LockStatus= new ArrayList<byte []>();
                				ArrayList<byte []> ModelNM= new ArrayList<byte []>();
                public 			ArrayList<byte []> Capability= new ArrayList<byte []>();
                				ArrayList<byte []> EndVer= new ArrayList<byte []>();
                				ArrayList<byte []> StartVer= new ArrayList<byte []>();
                public 			ArrayList<String> MacID= new ArrayList<String>();
                public 			ArrayList<String> MacID_Mask= new ArrayList<String>();
                public 			ArrayList<byte []> WifiInfo= new ArrayList<byte []>();
                public 			ArrayList<byte []> GatewayInfo= new ArrayList<byte []>();
	}
public static class Rssi_get
{
				public 			ArrayList<Integer> Rssi_01= new ArrayList<Integer>();
				public 			ArrayList<Integer> Rssi_02= new ArrayList<Integer>();
				public 			ArrayList<String> ID_Type= new ArrayList<String>();
}

	public static final int THD_AL_B 				= 0;

	public static final int THD_AA_QIT 			= (-95);
	public static final int THD_AA_SEG1 			= (-70);

	public static final int THD_A1_HIT 			= (-40);
	public static final int THD_A_STAB 		    = 12;

	public static final int THD_B1_QIT 			= (-50);
	public static final int THD_BB_QIT 			= (-50);
	public static final int THD_B_STAB 		    = 10;
	
	/**
	 * True when characters 12 and 13 of MAC are "01", "02" or "03"; a string shorter than 14
	 * characters throws StringIndexOutOfBoundsException.
	 */
	public static boolean Proximity (String MAC)
    {
		boolean bJudge = false;
		String LSBType_Str = MAC.substring(12,14);
		if (LSBType_Str.equals("01") || LSBType_Str.equals("02") || LSBType_Str.equals("03"))
			bJudge = true;
    	return bJudge;
    }

	/**
	 * A first reading of -40 or more gives true, -100 or less gives false. Otherwise readings 1
	 * and 2 must differ by less than 12, and their mean alone decides at -45 or more (true) or -95
	 * or less (false). Reading 3 at -50 or more gives false. Readings 3 and 4 must both lie below
	 * readings 1 and 2, differ by less than 10 and average under -50; then the gap between the
	 * pair means must reach 5 when the first mean is -70 or above, else 4. Every other path
	 * returns false.
	 */
	public static boolean LDA_Result(int Rssi1, int Rssi2, int Rssi3, int Rssi4) {
		int AdaReal;
		int AdaReal_B;
		int Rssi1_T = Rssi1+OffSet_A;
		int Rssi2_T = Rssi2+OffSet_A;
		int Rssi3_T = Rssi3+OffSet_A;
		int Rssi4_T = Rssi4+OffSet_A;
		boolean LDAResult = false; //false for negative, true for positive

            if (Rssi1_T >= THD_A1_HIT)
                LDAResult = true;
            else if (Rssi1_T<=THD_A1_QIT)
                LDAResult = false;            
            else if ((Rssi1_T-Rssi2_T) < THD_A_STAB) {                
                // Int division truncates toward zero: (-61 + -64) / 2 is -62. Example: -60, -64,
                // -70, -74 give means -62 and -72, a gap of 10, at least 5, so true.
                AdaReal = (Rssi1_T+Rssi2_T)/2;
                if (AdaReal >= THD_AA_HIT)
                    LDAResult = true;
                else if (AdaReal<=THD_AA_QIT)
                    LDAResult = false;
                else if (Rssi3_T >= THD_B1_QIT)
                    LDAResult = false;
                else if ((Rssi1_T-Rssi3_T>0) && (Rssi2_T-Rssi3_T>0))
                    if ((Rssi3_T-Rssi4_T) >= THD_B_STAB)
                        LDAResult = false;
                    else if ((Rssi1_T-Rssi4_T>0) && (Rssi2_T-Rssi4_T>0)) {
                        AdaReal_B = (Rssi3_T+Rssi4_T)/2;
                        if (AdaReal_B >= THD_B1_QIT)
                            LDAResult = false;
                        else if (AdaReal >= THD_AA_SEG1)
                            if ((AdaReal-AdaReal_B)>=THD_DF_SEG1)
                                LDAResult = true;
                            else
                                LDAResult = false;
                        else if (AdaReal >= THD_AA_SEG2)
                            if ((AdaReal-AdaReal_B)>=THD_DF_SEG2)
                                LDAResult = true;
                            else
                                LDAResult = false;
                        else
                            if ((AdaReal-AdaReal_B) >= THD_DF_SEG3)
                                LDAResult = true;
                            else
                                LDAResult = false;
                    }
                
            }        
        return LDAResult;
    }

    /**
     * Stores the MyHandler singleton in QuaretorMain_1.mMsg before sending a Message that carries
     * only what.
     */
    private static void WifiChecking_Msg(int what){
		Message uiMessage = new Message();
		uiMessage.what = what;
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		QuaretorMain_1.mMsg.sendMessage(uiMessage);
   }

	 /**
	  * Clears GatewayLockTime and sets the in-memory GatewayLockStatus to "2". If a flag-'A'
	  * gateway row for this DID has an empty MACID, the row with the same GatewayID that has a
	  * MACID but no DID supplies model, code version, ID, Wi-Fi MAC, firmware and SSID to
	  * tbModalParam, and the gateway is re-listed under this DID. Only the first row of each query
	  * is used. Matching tbWifi_Request rows with CommCode '03' are then set to Flag 3.
	  */
	 private static void UpdateAddDB(String DID_Str_new){
		 Cursor sqlReader;
		 int pos_do;
         ContentValues updataDeviceList = new ContentValues();
        updataDeviceList.put("GatewayLockTime", "");
        Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str_new}, MyApp.mContext, false, updataDeviceList, "tbDeviceList");
		 	pos_do = MyApp.LockMac.DID_Str.indexOf(DID_Str_new);
			if (pos_do >=0){            	
				MyApp.LockMac.GatewayLockStatus.set(pos_do, "2");
			}
        sqlReader= Infos.singleton().W_db_Open("Run","select GatewayID from tbGatewayList where MACID= '' and DID_Str= ? and GatewayID<>'' and Flag='A' ",new String []{DID_Str_new},MyApp.mContext, true, null, "");
		 if (sqlReader.getCount()>0)
		 {
			 sqlReader.moveToFirst();
			String Old_GatewayID=sqlReader.getString(0);
				// Search for the gateway entry that has no lock assigned yet
				Cursor SearchData;
				SearchData=Infos.singleton().W_db_Open("Run","select GatewayNM, GatewayModel, MACID, FW_Ver, Code_Ver, SSID from tbGatewayList where MACID<>'' and (DID_Str is null or DID_Str= '') and GatewayID= ?", new String[]{Old_GatewayID},MyApp.mContext, true, null, "");
		 			if (SearchData.getCount()>0)
		 			{
		 				SearchData.moveToFirst();
                        String GatewayNM = SearchData.getString(0);
                        String Model = SearchData.getString(1);
                        String WifiMAC = SearchData.getString(2);
                        String FW_ver = SearchData.getString(3);
                        String Code_ver = SearchData.getString(4);
                        String SSID = SearchData.getString(5);

                        updateParam("37", DID_Str_new, Model);
                        updateParam("38", DID_Str_new, Code_ver);
                        updateParam("39", DID_Str_new, Old_GatewayID);
                        updateParam("3a", DID_Str_new, WifiMAC);
                        updateParam("3b", DID_Str_new, FW_ver);
                        updateParam("20", DID_Str_new, SSID);

							// Removes every row pairing this GatewayID with the DID, including the
							// one just read, before the full record is appended.
							Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID= ? and DID_Str= ? ",new String[]{Old_GatewayID,DID_Str_new}, MyApp.mContext, false, null, "");
                        new GetParam_Parse(MyApp.mContext);
                        GetParam_Parse.DeleteBeforeAddLock(DID_Str_new, Old_GatewayID);
                        Infos.singleton().appendGatewayList(Old_GatewayID, Model, GatewayNM, WifiMAC, DID_Str_new, "", "", "tbGatewayList");
		 				Gateway_List.StartGW_Add(2);
		 			}
					SearchData.close();
		 }
		 sqlReader.close();
		updataDeviceList = new ContentValues();
        updataDeviceList.put("Flag", "3");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and CommCode='03'", new String[]{DID_Str_new}, MyApp.mContext, false, updataDeviceList, "tbWifi_Request");

		Gateway_List.UpdateUI();
    }

	/**
	 * Writes both columns for one parameter and DID: Value_Str as given and Value as its bytes
	 * from String_Byte.HextoByteArray.
	 */
	private static void updateParam(String ParamID_Str, String DID_Str, String Value_Str) {
		byte[] Value_Hex = null;
		Value_Hex = String_Byte.HextoByteArray(Value_Str);
		ContentValues updateParam = new ContentValues();
		updateParam.put("Value", Value_Hex);
		updateParam.put("Value_Str", Value_Str);
		Infos.singleton().W_db_Open("Update", "ParamID_Str= ? and DID_Str= ?",
				new String[]{ParamID_Str,DID_Str}, MyApp.mContext, false, updateParam, "tbModalParam");
	}

	//*****************Gateway Scan service/***************/
	private static Runnable timer_ClearPairing = new Runnable ()
	{
		@Override
		public void run()
		{
			// Does nothing if the scan already ended; otherwise ends it with step 10, 25 s after
			// timer_Polling ran.
			if (GlobalVar.GatewayStartScan) {
				GlobalVar.GatewayStartScan=false;
				ParamActivity_1.StartGW_Pair(10);
			}

		}
	};
	/**
	 * Removed again by a first 0x20 report before it fires. Starts the event polling, pending
	 * request (YOUNG generation) and general services.
	 */
	public static Runnable timer_Polling = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(MyApp.mContext, EventPollingService.class);
			MyApp.mContext.startService(intent);
			intent = new Intent(MyApp.mContext, PendingRequestService.class);
			intent.putExtra("GENERATION", Generation.YOUNG);
			MyApp.mContext.startService(intent);

			intent = new Intent(MyApp.mContext, GeneralService.class);
			MyApp.mContext.startService(intent);
			QuaretorMain_1.handler.postDelayed(timer_ClearPairing, 25000);
		}
	};
    //*****************Gateway Scan service/***************/

}
