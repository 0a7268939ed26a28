/*
 * Builds the NFC payloads for factory-mode pairing and stores the result of the device's pairing
 * response. Pairing_BLE_Factory reads the protocol version and fixes the shared time NewLongTime
 * and its seconds form newTime. It then calls PairingIn_FactoryMode, which draws a fresh
 * OriginalCode. blePairingRespose_Factory feeds newTime and OriginalCode to a native parser and
 * replaces the stored device, client and log records. Pair_Finish also reads NewLongTime, so
 * Pairing_BLE_Factory must run before the other two.
 */
package mfg.quaretor.pairing_request;

import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;

import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.quaretor.ParseAdvertise;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;

import nfc.api.API_DB_Check_Write;
import nfc.api.API_General_Fun;
import nfc.api.API_SHA204;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.TransferDB;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class Pairing_data_Factory {
	
	// common
	private static byte[] Pair_DID = new byte[16];
	private static byte[] Pair_DID_FID_Key = new byte[16];
	
	private static byte[] Pair_DID_FID_SN = new byte[1];
	private static byte[] Pair_RandomSimNO = new byte[16];
	
	private static byte[] Pair_RandomKey = new byte[16];
	public static   byte[] SDID_FID_Key = new byte[16];
	public static byte[] Auth_Challenge2 = new byte[16];
	
	public static  byte[] FW_Version = new byte[16];
	public static byte[] Pair_response_time = new byte[4];
	public static byte[] auth_time = new byte[4];
	public static long[] LogTime = new long[1];
	public static  byte[] DeviceNM = new byte[16];
	public static  byte[] PowerValue = new byte[1];
	public static  byte[] AccessCode = new byte[16];
	private static byte[] newTime;
	private static byte[] SeqHashKey = new byte[16];
	private static byte[] OriginalCode = new byte[16];
	private static byte[] Seq_NO = new byte[4];
	public static int LogState;
	private static long NewLongTime;
	public static int intRolling = 0;
	/**
	 * PairingIn_FactoryMode copies exactly 16 bytes from each name array, so each name is first
	 * passed through String_Byte.GetByte with length 16. Shorter arrays would throw
	 * ArrayIndexOutOfBoundsException there.
	 */
	public static byte[] Pairing_BLE_Factory(String DeviceNM,String aPlatFormName,android.nfc.tech.IsoDep my_isoDep,Context aContext) throws Exception
	{
		//------------------------------ PLM5100
	 		// 資料變成byte
			String DN = String_Byte.GetByte(DeviceNM,16);
			String LK = String_Byte.GetByte(aPlatFormName,16);
			String UserName_str = String_Byte.GetByte(Infos.singleton().getUserName(),16);
			byte[] lockName_byte;
			GlobalVar.ErrorStatus = "";
			//-------------------------------------------
			Cursor cur = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbMfg_PLM5100", null, aContext,true,null,"");
			//-------------------------------------------
			
			byte[] Protocol_Version;
			byte[] AppID = String_Byte.HextoByteArray("0605");
			 
			// The protocol version comes from column 1 of the table's first row. An empty table
			// falls back to the fixed hex string below.
			cur.moveToFirst();
			 if (cur.getCount()>0)
			 {
				 Protocol_Version = String_Byte.HextoByteArray(cur.getString(1));
			 }
			 else
			 {
				 Protocol_Version = String_Byte.HextoByteArray("12345678");
			 }
			 cur.close();
			 byte[] DeviceName = DN.getBytes();
			 lockName_byte = LK.getBytes();
			 byte[] UserName_byte = UserName_str.getBytes();
			 // A nonblank platform name keeps the bytes taken from LK above; only a blank one is
			 // replaced by the padded default name.
			 if (!LK.trim().equals(""))
		        {
		    		String_Byte.GetByte(LK.trim(),16);
		        }
			 else
			 {
				 // default lock name when none was given
				 lockName_byte = String_Byte.GetByte("NLock1",16).getBytes();
			 }
			
			 // Stored statically for later steps. blePairingRespose_Factory uses NewLongTime for
			 // the client and log timestamps and passes newTime (whole seconds as 4 bytes) to the
			 // native parser.
			 NewLongTime = System.currentTimeMillis();
			 newTime  = String_Byte.IntToBytes((int)(NewLongTime/1000));
	 		 String_Byte.bytArrayToHex(newTime);


			 return PairingIn_FactoryMode(DeviceName,lockName_byte,UserName_byte,AppID,Protocol_Version);
	}

	/**
	 * DeviceID is 103 + n bytes, where n is the protocol version length; a 4-byte version gives
	 * 107 bytes. The time written here is read afresh, not the static newTime. OriginalCode is
	 * regenerated on every call.
	 */
	public static byte[] PairingIn_FactoryMode( byte[] aDeviceName,byte[] aPlatFormName,byte[] aUserNM,byte[] aAppID,byte[] aProtocol_Version) throws Exception
	{
				 byte[] newTime  = String_Byte.IntToBytes((int)(System.currentTimeMillis()/1000));

				 int DeviceID_Len = 100+3+aProtocol_Version.length;

				 new SecureRandom().nextBytes(OriginalCode);

				 // DeviceName(16) | PlatFormName(16) | FID(16) | Time(4) | UserName(16) | App_Key_Seed(16) | OriginalCode(16) | AppID(2) | Len(1) | Protocol_Version
			     byte[] DeviceID = new byte[DeviceID_Len];

			     for (int k = 0; k < 16; k++) {DeviceID[k] = aDeviceName[k];}
			     for (int k = 0; k < 16; k++) {DeviceID[k+16] = aPlatFormName[k];}
			     for (int k = 0; k < 16; k++) {DeviceID[k+32] = API_DB_Check_Write.FID[k];}
			     for (int k = 0; k < 4; k++) {DeviceID[k+48] = newTime[k];}
			     for (int k = 0; k < 16; k++) {DeviceID[k+52] = aUserNM[k];}
			     for (int k = 0; k < 16; k++) {DeviceID[k+68] = API_SHA204.App_Key_Seed[k];}
			     for (int k = 0; k < 16; k++) {DeviceID[k+84] = OriginalCode[k];}
			     for (int k = 0; k < 2; k++) {DeviceID[k+100] = aAppID[k];}
			     // toByteArray()[0] equals the length only for 0–127. From 128 up, the array
			     // starts with a 0x00 sign byte, so 0 would be written.
			     DeviceID[102] = BigInteger.valueOf(aProtocol_Version.length).toByteArray()[0];
			     for (int k = 0; k < aProtocol_Version.length; k++) {DeviceID[k+103] = aProtocol_Version[k];}

			     // Example: 4 + 103 = 107. Len[0] holds the total only while the version is at
			     // most 24 bytes, because 128 gains a leading 0x00.
			     byte[] Len = BigInteger.valueOf(aProtocol_Version.length+103).toByteArray();

		     // The header is 0x80, the second byte of GlobalVar.Protocol_Version, 0x0f, a command
		     // byte (0x01 here, 0x02 in Pair_Finish) and the payload length.
		     return IsoDep_Access.NDEF_data(new byte[]{(byte)0x80,GlobalVar.Protocol_Version[1],(byte)0x0f,(byte)0x01,Len[0]},DeviceID);
	}
	
	public static String blePairingRespose_Factory(byte[] aPair_Response,String MacID,String pairSN,String aDeviceNM,String aLockNM,String aUserNM,Context aContext,ParseAdvertise.Advertise_Str aAdv)
	{ 
		// REC2 is 31 zero bytes followed by the response without its 5-byte header. A 200-byte
		// response gives 195 bytes of ResponseEncv and a 226-byte REC2; under 5 bytes throws
		// NegativeArraySizeException.
		byte[] REC1 = new byte[31];
		byte[] REC2 = new byte[REC1.length+(aPair_Response.length-5)];
		byte[] ResponseEncv =  new byte[aPair_Response.length-5];
		
		for(int i = 0 ; i<(aPair_Response.length-5); i++)
		{
			ResponseEncv[i] = aPair_Response[i+5];
		}
		 
		 
		 for(int i = 0 ; i<REC1.length; i++)  {REC2[i] = REC1[i];  }
		 for(int i = 0 ; i<ResponseEncv.length; i++)  {REC2[i+REC1.length] = ResponseEncv[i];  }
		 
		 
		 new SecureRandom().nextBytes(Pair_RandomKey);
		 
		 try {
				Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, Pair_RandomKey), 16);
		 } catch (Exception e) {
				e.printStackTrace();
		 }
		 	
		ParamConvert ConvertObj = new ParamConvert(aContext);
		byte[] Pair_response_EncData;
		String FNB_Name;
		
		byte[] aPhoneoptions= new byte[1];
		aPhoneoptions[0] =  (byte) 0x01;
		// The protocol decides which native parser runs and where fields sit in REC2. Here
		// SeqHashKey is REC2[129..144] and Seq_NO is REC2[145..148], which are response bytes
		// 103–118 and 119–122, since REC2 index minus 26 gives the response index.
		if (!ConvertObj.IsProtocol_08())
		 {
		     Pair_response_EncData = NDKactivity.CallPairingResponse(REC2, Pair_RandomSimNO,API_SHA204.App_Key,OriginalCode,GlobalVar.MimeType.getBytes(),newTime,aPhoneoptions);
		     if (Pair_response_EncData==null)
		    	 return null;
		     
		     
		     for(int i = 0 ; i<16; i++)
		     {
		    	 SeqHashKey[i] = REC2[i+129];
		     }

		     for(int i = 0 ; i<4; i++)
		     {
		    	 Seq_NO[i] =  REC2[i+145];
		     }
		     Pair_DID_FID_SN[0] = Pair_response_EncData[48];
		     FNB_Name = "";
		 }		 
		 else
		 {
		     Pair_response_EncData = NDKactivity.CallPairingResponse08NoCheck(REC2, Pair_RandomSimNO, API_SHA204.App_Key,OriginalCode,GlobalVar.MimeType.getBytes(),newTime,aPhoneoptions);
		     if (Pair_response_EncData==null)
		    	 return null;
		     
		     // In this layout FNB is REC2[95..110], SeqHashKey is REC2[131..146] and Seq_NO is
		     // REC2[147..150].
		     byte[] FNB = new byte[16];
		     
		     for(int i = 0 ; i<16; i++)
		     {
		    	 FNB[i] = REC2[i+76+19];
		     }
		     
		     FNB_Name = new String(FNB).trim();
		     
		     for(int i = 0 ; i<16; i++)
		     {
		    	 SeqHashKey[i] = REC2[i+71+60];
		     }

		     for(int i = 0 ; i<4; i++)
		     {
		    	 Seq_NO[i] =  REC2[i+72+75];
		     }
		     // The serial becomes 2 bytes with a zero second byte. The static array keeps that
		     // size for later non-08 pairings, which overwrite only index 0.
		     byte[] aDID_FID_SN = new byte[2];
		     Pair_DID_FID_SN = aDID_FID_SN;
	    	 Pair_DID_FID_SN[0] = Pair_response_EncData[48];
		    Pair_DID_FID_SN[1] = (byte)0x00;  
		 }
		 
		 //============= 解密 PairingResponse =======================
		 byte[] ChipID = new byte[16];
		
		 
		     // 依照順序搬移資料回自己的byte[]
			 for(int i = 0 ; i<16; i++)
		     {
		    	 // The native result holds the key at 0–15, the DID at 16–31, the chip ID at
		    	 // 32–47, the serial at 48 and the rolling value at 49–52. It must therefore be at
		    	 // least 53 bytes long.
		    	 SDID_FID_Key[i] = Pair_response_EncData[i];
		     }
			 for(int i = 0 ; i<16; i++)
		     {
		    	 Pair_DID[i] = Pair_response_EncData[i+16];
		     }
			 for(int i = 0 ; i<16; i++)
		     {
		    	 ChipID[i] = Pair_response_EncData[i+32];
		     }
			 
			 byte[] Rolling ;
			 Rolling = new byte[4];
			 for(int i = 0 ; i<4; i++)
		     {
				 Rolling[i] =Pair_response_EncData[49+i];
		     }
			 intRolling = (int) String_Byte.BytesToInt(Rolling);

			//---------- 查看回應
			 
			int ErrorPos = GlobalVar.MimeType.length()+3;
			 // The error byte is read from the raw response at MimeType length + 3; a 20-character
			 // type gives index 23. The check runs after the static key, DID and sequence fields
			 // were overwritten, so on a null return they hold this response's values.
			 if (aPair_Response[ErrorPos]==new byte[]{(byte) 0x07}[0])
			 {
				 GlobalVar.ErrorStatus  = "WrongDIN"; 
				 return null;
			 }
			 else if (aPair_Response[ErrorPos]==new byte[]{(byte) 0x06}[0])
			 {
				 GlobalVar.ErrorStatus  = "NoPairing"; 
				 return null;
			 }
			 
			String PairDID = String_Byte.bytArrayToHex(Pair_DID);
			API_General_Fun.DeleteClientLock(Pair_DID,true,-1,aContext,false);
			
			// Capability bit 0x02: MomentUpdate, bit 0x04: AutoSync
			byte[] Capability1Byte = aAdv.Capability.get(0);
			int Capability1 = Capability1Byte[0];
			String MomentUpdate = "0";
			String AutoSync = "0";
			if ((Capability1 & 0x02)==2)
			{
				MomentUpdate = "1";
			}
			if ((Capability1 & 0x04)==4)
			{
				AutoSync = "1";
			}
			byte[] Seq_NO_4Byte = new byte[4];
			Seq_NO_4Byte[0] = Seq_NO[0];
			Seq_NO_4Byte[1] = Seq_NO[1];
			Seq_NO_4Byte[2] = Seq_NO[2];
			Seq_NO_4Byte[3] = Seq_NO[3];
			int intSeq_No = (int) String_Byte.BytesToInt(Seq_NO_4Byte);
			
			// aLockNM needs at least 11 characters, or substring throws
			// StringIndexOutOfBoundsException.
			String PairingName = aLockNM.substring(0,11);
			String UserName = aUserNM;
			String StrEntryCode = Infos.singleton(aContext).getFid();
 			byte[] NewEntryCode = String_Byte.HextoByteArray(StrEntryCode);
 			// Both lists are emptied, so after pairing they hold only the device just paired.
 			Infos.singleton().W_db_Open("Delete", "Delete FROM tbDeviceList", null, aContext,false,null,"");
			Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList", null, aContext,false,null,"");
	    	 
			Infos.singleton().appendDeviceList(MacID.trim(),pairSN,aDeviceNM.trim(), MyApp.simNum, Pair_DID, Pair_DID_FID_SN,  Pair_RandomKey,
					 SDID_FID_Key, "","","","","", "", "0", "","", "","", "", "", "", "","",FNB_Name,0,StrEntryCode, "","", "0",
					  "" ,"","", "",intRolling, GlobalVar.MimeType, "1",intSeq_No, "", SeqHashKey, "", "1",MomentUpdate,PairingName, UserName,"",AutoSync,0,"1","tbDeviceList");
		
			Infos.singleton().appendClientList(Pair_DID, MacID.trim(),Pair_DID_FID_SN, aDeviceNM.trim(), "1","",
					NewLongTime, "", "", "", "", "", NewEntryCode,
					StrEntryCode, "M", null, null, null, 0, 0, "", "", "", "1", 0, "1", "1", "0","tbClientList");
			
			getAgen.getAgent_time(PairDID,aContext);
			String catalogName = "tbLog_" + PairDID;
			
			// The per-device log table is tbLog_ plus the hex DID. Dropping it before recreating
			// it discards logs from any earlier pairing of the same device.
			String sql = "DROP TABLE IF EXISTS " + catalogName;
			Infos.singleton().W_db_Open("Delete", sql, null, aContext,false,null,"");
			
			sql = "Create table IF not EXISTS " + catalogName + TransferDB.CreateLog_sql;
			
			sql = sql + "";
	
			Infos.singleton().W_db_Open("Create",sql, null, aContext,false,null,"");
			
			
			LogState = 11;
			LogTime[0] = NewLongTime;
			Infos.singleton().appendLog(  LogTime[0],  aDeviceNM.trim(),   LogState ,Pair_DID,StrEntryCode,-2 ,"","","0","",0,"0000","tbLog");
			return PairDID;
	}
	
	/**
	 * Builds the 17-byte (0x11) payload. [0] holds flags: bit 0 for GPS_mode and bit 1 for
	 * External_GPS_mode, so both true gives 0x03. [1] is the offset code. [2..9] are temp[0..7].
	 * [10] is temp[8]. [11..16] are the first 6 MAC bytes.
	 */
	public static byte[] Pair_Finish(boolean GPS_mode,boolean External_GPS_mode,String MAC_String)
	{
		byte[] Enable_BLE_NFC = new byte[1];
		Enable_BLE_NFC[0] = GPS_mode  == true ?  (byte)0x01 : (byte)0x00;
		
		byte[]  GPS_TempByte  =  External_GPS_mode == true ? new byte[]{0x02} : new  byte[]{0x00};
		Enable_BLE_NFC[0] = (byte)(Enable_BLE_NFC[0] | GPS_TempByte[0]);
		
		
		time_zone_handle  AA = new time_zone_handle();
		byte[] temp = AA.getDST_Period("");
		byte[] aDST_OnOff = new byte[1];
		aDST_OnOff[0] = temp[8];
		byte[] Offset = new byte[1];
		
		Offset[0] = temp[9];
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(NewLongTime);
		
		boolean val = AA.IsInDST(c2.getTime());
		// Outside DST the offset passed to getTimeZone_PairngSet is forced to 0. The date tested
		// is NewLongTime, which is 0, the epoch, until Pairing_BLE_Factory has run.
		if (val == false)
		{
			Offset = new byte[] {0x00};
		}

		byte XML_Offset = AA.getTimeZone_PairngSet((int)Offset[0]);
		// ---------
		
		
		
		byte[] acF = new byte[17];
		byte[] inRFON = BigInteger.valueOf(acF.length).toByteArray();
		
		
		acF[0] = Enable_BLE_NFC[0];
		acF[1] = XML_Offset;
		
		byte[] temp_Eff = new byte[4];
		byte[] temp_Exp = new byte[4];
		
		for(int i = 0 ; i < 4; i++ )
		{
			temp_Eff[i] = temp[i];
		}
		for(int i = 0 ; i < 4; i++ )
		{
			temp_Exp[i] = temp[i+4];
		}
		byte[] Mac_byte = String_Byte.HextoByteArray(Infos.singleton().getOriginalMACID(MAC_String));
		for(int i = 0 ; i < 4; i++ )
		{
			acF[i+2] = temp_Eff[i];
		}
		
		for(int i = 0 ; i < 4; i++ )
		{
			acF[i+6] = temp_Exp[i] ;
		}
		acF[10] = aDST_OnOff[0];
		
		for(int i = 0 ; i < 6; i++ )
		{
			acF[i+11] = Mac_byte[i] ;
		}
		return IsoDep_Access.NDEF_data(new byte[]{(byte)0x80,GlobalVar.Protocol_Version[1],(byte)0x0f,(byte)0x02,inRFON[0]},acF);
	}
	
}
