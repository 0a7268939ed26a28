/*
 * Builds the command frames the app sends to a device over NFC, and parses the device's replies
 * into static fields and database rows. A command is a MIME-type prefix from
 * MimeTypeWrape.MimeTypePrecode, then a three-byte header of two command bytes and a length byte,
 * then a body, all joined by IsoDep_Access.NDEF_data. Replies are read at fixed offsets shifted by
 * GlobalVar.OffSet, and key material passes through NDKactivity and Call_SSL before Infos stores
 * it. Request and reply methods share static state such as OriginalCode, OriginalCode_IPA,
 * Auth_Challenge1 and Auth_DID_Str, so each reply must be parsed after its own request, and calls
 * must not interleave.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

@SuppressWarnings({"static-access","unused"})
public class IsoDep_Interface {	
	// While true, Auth_Out connects and sends the device-list request. Auth_Out sets it to false
	// once a reply carries the data marker, and later calls then send the single-DID request.
	public static boolean FirstTime;
	public static boolean MoreDID=false;
	// Sixteen random bytes that PairingIn puts in the request and PairingRespose passes to
	// CallPairingResponse. A second PairingIn before the reply is parsed replaces them.
	public static byte[] OriginalCode= new byte[16];
	// Plays the same role between IsoDep_Client_IPA_SHA_204, which fills it, and
	// IPARespose_SHA204, which passes it to the native IPA call.
	public static byte[] OriginalCode_IPA= new byte[16];
	// Hex DID set by AuthRespose and AuthRespose2. PRC_Client_Response keys all of its updates and
	// deletions on it, so one of those two methods must run first.
	private static String Auth_DID_Str="";
	// Challenge copied out of the device's auth reply. AuthRespose2 returns its HMAC.
	private static byte[] Auth_Challenge1= new byte[16]; 
	/**IPA  variable*/
	public static byte[] IPA_DID= new byte[16];
	public static byte[] IPA_DID_FID_Key= new byte[16];
	public static byte[] IPA_DN= new byte[16];
	// Holds one byte from IPARespose. IPARespose_SHA204 replaces it with a two-byte array when
	// DeviceProtocol is 8 or more.
	public static byte[] IPA_DID_FID_SN= new byte[1];
	public static byte[] IPA_RandomSimNO= new byte[16];
	public static byte[] IPA_RandomKey= new byte[16];
	/**Pairing out  variable*/
	public static byte[] Pair_DID= new byte[16];
	public static byte[] Pair_DID_FID_Key= new byte[16];
	public static byte[] Pair_DID_FID_SN= new byte[1];
	public static byte[] Pair_RandomSimNO= new byte[16];	
	public static byte[] Pair_RandomKey= new byte[16];	
	/**PRC_TID  variable*/
	public static int intRolling=0;
	public static byte[] PRC_TID_SN= new byte[16];
	public static byte[] PRC_RandomSimNO= new byte[16];	
	public static byte[] PRC_RandomKey= new byte[16];
	// Written by PairingRespose, PRC_Client_Response, both IPA reply parsers, AuthRespose and
	// AuthRespose2, so it holds the value from whichever of them ran last.
	public static byte[] SDID_FID_Key= new byte[16];
	/**AuthOutKey & PairingOutKey*/
	public static byte[] Auth_Challenge2 = new byte[16];
	public static byte[] FW_Version = new byte[16];
	public static byte[] Pair_response_time = new byte[4];
	public static long[] LogTime= new long[1];	//unit: ms
	public static int LogState=0;
	public static byte[] DeviceNM=new byte[16];
	public static byte[] PowerValue=new byte[1];
	public static byte[] AccessCode=new byte[16];
	public static byte[] SeqHashKey=new byte[16];
	// Set only when the pairing reply is longer than 147 bytes; shorter replies leave the earlier
	// value.
	public static byte[] Seq_NO=new byte[4];
	// The body holds the FID (16 bytes), a fresh Auth_Challenge2 (16), the current time in seconds
	// (4), and then, for each entry, a 16-byte DID from column 5 and one device-type byte from
	// column 6. The header is 0x02, dn_did_flag[0] and the body length. The cursor is closed here,
	// so the caller hands it over.
	public static byte[] SendAuth_Request(Cursor io_dt_List, boolean IsSuspend,byte[] dn_did_flag,Context mContext) throws Exception{
	//AuthOut	
	byte[] bytEnd= new byte[3];
	int Count=io_dt_List.getCount();
	byte[] DN_DID_flag= new byte[]{(byte)0x02,dn_did_flag[0]};	
	// With IsSuspend, exactly 10 entries are read, so the cursor must hold at least 10 rows.
	// Auth_Out passes true only when there are more than 10.
	if (IsSuspend) Count = 10;	
	// The prefix length counts the 3 header bytes plus the body. Example: 3 rows give 36 + 51 = 87
	// body bytes and 90 here.
	byte[] MimeTypeArray = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, Count*17+32+3+4);
	/**Set Time */
	Auth_data.auth_time=String_Byte.IntToBytes((int)(System.currentTimeMillis()/1000));
	byte[] Trom= new byte[Count*17+32+4];
	SecureRandom random = new SecureRandom();
	random.nextBytes(Auth_Challenge2);
	random.nextBytes(Auth_Challenge2);
	byte[] HexFID= String_Byte.HextoByteArray(Infos.singleton().getFid() );
	for (int i=0 ; i< 16; i++) Trom[ i]= HexFID[i];		
	for (int i=0 ; i< 16; i++) Trom[16 + i]= Auth_Challenge2[i];
	// The same four time bytes stay in Auth_data.auth_time, where IPARespose_SHA204 reads them
	// back.
	for (int i=0 ; i< 4; i++) Trom[32 + i]= Auth_data.auth_time[i];
	/**Set DID Array**/
	io_dt_List.moveToFirst();
	for (int i = 0; i < Count; i++) {		
		byte[] DIDSelect = io_dt_List.getBlob(5);
		byte[] DeviceType=io_dt_List.getBlob(6);

		//Older protocols use a single-byte device type
		if(GlobalVar.DeviceProtocol<=7){
			if(DeviceType.length>=2)
				DeviceType=new byte[]{DeviceType[1]};
		}	
		// Entry i fills body bytes 36 + 17i to 52 + 17i, with the DID first and the device-type
		// byte last.
		for (int y=0 ; y< 16; y++) Trom[36 + y + (17 * i)]= DIDSelect[y];
		Trom[52 + (17 * i)]= DeviceType[0];
		io_dt_List.moveToNext();
	}	
	// Body lengths above 127 come back from toByteArray with a leading 0x00, so index 1 is taken.
	// Example: 8 rows give 36 + 136 = 172, which yields {0x00, 0xAC}, and 0xAC is sent.
	byte[] LengthTypeTmp=BigInteger.valueOf(Count*17+32+4).toByteArray();
	if(Count*17+32+4>127){
		bytEnd[0] = DN_DID_flag[0];
		bytEnd[1] = DN_DID_flag[1];
		bytEnd[2] = LengthTypeTmp[1];
	}else{				
		bytEnd[0] = DN_DID_flag[0];
		bytEnd[1] = DN_DID_flag[1];
		bytEnd[2] = LengthTypeTmp[0];				
	}
	//MimeType + NDEF Header + Command
	byte[] BytesPost = IsoDep_Access.NDEF_data(MimeTypeArray,IsoDep_Access.NDEF_data(bytEnd,Trom));
	io_dt_List.close();
	return BytesPost;
	
	}
	
	// Builds the 33-byte single-device request: Auth_Challenge2, the 16-byte column 5 value and
	// the first byte of column 6 from the row whose DID_Str is the hex of ui_bDID. The header is
	// 02 06 33 and the prefix length is 36. When no row matches, the defaults declared above are
	// sent: FF FF followed by 14 zeros, and FF.
	public static byte[] SendAuth_Request_ManyDID(byte[] ui_bDID,Context mContext) throws Exception{	
	//AuthOut	
	int Count;
	byte[] bytEnd= new byte[3];
	byte[] RandomKey = new byte[]{(byte)0xFF,(byte)0xFF,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	byte[] DeviceFlag= new byte[]{(byte)0xFF};
	byte[] DN_DID_flag= new byte[]{(byte)02,(byte)0x06};	
	String Where_Cmd="SELECT * FROM tbDeviceList where DID_Str='"+String_Byte.bytArrayToHex(ui_bDID)+"'";
	
	Cursor dt_array = Infos.singleton().W_db_Open("Run",Where_Cmd, null,mContext,true,null,"");
	
	Count=dt_array.getCount();
	
	byte[] MimeTypeArray = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 3+33);
	
	byte[] Trom= new byte[33];
	SecureRandom random = new SecureRandom();		
	random.nextBytes(Auth_Challenge2);
	random.nextBytes(Auth_Challenge2);
	/**Set DID Array**/
	dt_array.moveToFirst();
	for (int i = 0; i < Count; i++) {		
	    RandomKey = dt_array.getBlob(5);
	    DeviceFlag= dt_array.getBlob(6);
	}	
	for (int y=0 ; y< 16; y++) Trom[ y]= Auth_Challenge2[y];
	for (int y=0 ; y< 16; y++) Trom[16 + y]= RandomKey[y];
	
	Trom[32] =DeviceFlag[0]; 
	
	byte[] LengthTypeTmp=BigInteger.valueOf(33).toByteArray();
	bytEnd[0] = DN_DID_flag[0];
	bytEnd[1] = DN_DID_flag[1];
	bytEnd[2] = LengthTypeTmp[0];
	//MimeType + NDEF Header + Command
	byte[] BytesPost = IsoDep_Access.NDEF_data(MimeTypeArray,IsoDep_Access.NDEF_data(bytEnd,Trom));
	dt_array.close();
	return BytesPost;
	
	}
	// Builds a 74-byte body: Auth_Challenge2 (0–15), column 5 (16–31), two column-6 bytes (32–33),
	// LoginNO (34–37), LoginTime (38–41) and a 32-byte hash (42–73). The header is 02 06 74 and
	// the prefix length is 77. The stored column-6 blob needs at least two bytes, and the chosen
	// hash hex must decode to at least 32 bytes.
	public static byte[] SendAuth_Request_ManyDID_08(byte[] ui_bDID,Context mContext) throws Exception{	
	//AuthOut	
	int Count;
	byte[] bytEnd= new byte[3];
	byte[] RandomKey = new byte[]{(byte)0xFF,(byte)0xFF,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	byte[] DeviceFlag= new byte[]{(byte)0xFF,(byte)0xFF};
	byte[] DN_DID_flag= new byte[]{(byte)02,(byte)0x06};	
	String DID=String_Byte.bytArrayToHex(ui_bDID);
	String Where_Cmd="SELECT * FROM tbDeviceList where DID_Str='"+ DID +"'";		
	
	Cursor dt_array = Infos.singleton().W_db_Open("Run",Where_Cmd, null,mContext,true,null,"");
	
	Count=dt_array.getCount();
	
	byte[] MimeTypeArray = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 77);
	
	byte[] Trom= new byte[74];
	SecureRandom random = new SecureRandom();
	random.nextBytes(Auth_Challenge2);
	final String LoginHash = Infos.singleton().getLogin_Hash("LoginSimpleHash");
	int LoginNO = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginNO"));
	int LoginTime = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginTime"));
	byte[] LoginNO_Bytes = String_Byte.IntToBytes(LoginNO);
	byte[] LoginTime_Bytes = String_Byte.IntToBytes(LoginTime);
	String DID_LoginHash = Infos.singleton().getDID_LoginHash(DID);
	byte[] DIDHash;
	/**Set DID Array**/	
	dt_array.moveToFirst();
	for (int i = 0; i < Count; i++) {		
	    RandomKey = dt_array.getBlob(5);
	    DeviceFlag= dt_array.getBlob(6);		 	
	}	
	
	boolean IsClaim=Infos.singleton().IsCliam(DID);
	
	String temp = String_Byte.bytArrayToHex(DeviceFlag);		
	// A device flag other than "00" or "0000" counts as claimed even when Infos.IsCliam says it is
	// not.
	if(!(temp.equals("00")||temp.equals("0000"))){
		IsClaim=true;
	}
	// The general login hash is used unless the device is claimed and has its own non-empty DID
	// hash.
	if(!IsClaim || DID_LoginHash==null || DID_LoginHash.equals("")){
		DIDHash = String_Byte.HextoByteArray(LoginHash);
	}else{		
		DIDHash = String_Byte.HextoByteArray(DID_LoginHash);
	}
	
	
	for (int y=0 ; y< 16; y++) Trom[ y]= Auth_Challenge2[y];
	for (int y=0 ; y< 16; y++) Trom[16 + y]= RandomKey[y];
	Trom[32] = DeviceFlag[0];
	Trom[33] = DeviceFlag[1];  
	for(int y=0 ; y<4 ; y++) Trom[34 + y] = LoginNO_Bytes[y];
	for(int y=0 ; y<4 ; y++) Trom[38 + y] = LoginTime_Bytes[y];
	for(int y=0 ; y<32 ; y++) Trom[42 + y] = DIDHash[y];
	
	
	byte[] LengthTypeTmp=BigInteger.valueOf(74).toByteArray();
	bytEnd[0] = DN_DID_flag[0];
	bytEnd[1] = DN_DID_flag[1];
	bytEnd[2] = LengthTypeTmp[0];
	
	//MimeType + NDEF Header + Command
	byte[] BytesPost = IsoDep_Access.NDEF_data(MimeTypeArray,IsoDep_Access.NDEF_data(bytEnd,Trom));
	dt_array.close();
	return BytesPost;
	
	}
	
	// Sends one auth request on BT_isoDep and reads the reply. On the first call it covers all
	// tbDeviceList rows with command byte 0x01 (0x08 when suspending). With more than 10 rows it
	// uses 0x07 (0x09) and sends only 10 entries. Later calls cover only ui_bDID. Any exception is
	// logged, and the method returns what was read so far, which is an empty array when the read
	// never completed.
	public static byte[] Auth_Out(IsoDep BT_isoDep, boolean IsSuspend, byte[] ui_bDID,Context mContext) throws Exception{
	byte[] returnData= new byte[0];
	byte[] StatusCmd=new byte[1];
	byte[] StatusCmd2=new byte[1];
	StatusCmd2[0]=1;//data
	byte[] AuthOut_Command = new byte[]{(byte) 0x01};	
	byte[] AuthOut_Command_New = new byte[]{(byte) 0x07};	
	byte[] AuthOut_Command_Suspend = new byte[]{(byte) 0x08};
	byte[] AuthOut_Command_New_Suspend = new byte[]{(byte) 0x09};		
	String Where_Cmd="SELECT * FROM tbDeviceList";	

	Cursor dt_array = Infos.singleton().W_db_Open("Run",Where_Cmd, null,mContext,true,null,"");
	String Interrupt="Auth_Write";
	byte[] BytesPost=new byte[16];
		/*AuthOut*/
		if(IsSuspend){//for Suspend
			if(FirstTime){
				BT_isoDep.connect();
				if(dt_array.getCount()>10){
					BytesPost = SendAuth_Request(dt_array, true,AuthOut_Command_New_Suspend,mContext);
				}else BytesPost = SendAuth_Request(dt_array, false,AuthOut_Command_Suspend,mContext);
			}else{
					BytesPost = SendAuth_Request_ManyDID(ui_bDID,mContext);
			}
			
		}else{
			if(FirstTime){
			if(!BT_isoDep.isConnected())BT_isoDep.connect();
				if(dt_array.getCount()>10){
					BytesPost = SendAuth_Request(dt_array, true,AuthOut_Command_New,mContext);
				}else BytesPost = SendAuth_Request(dt_array, false,AuthOut_Command,mContext);
			}else{//Auth again 
					BytesPost = SendAuth_Request_ManyDID(ui_bDID,mContext);
			}
		}				
		
		// The frame is wrapped by NDKactivity directly, whatever the UseNDK switch in
		// IsoDep_Access says.
		byte[] BytesPost_Wrap=NDKactivity.byteWrapNDEF(BytesPost);

		// The write takes two frames. The wrapped data goes first with the "write" flag, so
		// TransceiveTag adds the protocol version. The byteWrapNDEF2nd frame follows, sent
		// unchanged.
		try { 
		//AuthOut 
		
			   IsoDep_Access.TransceiveTag(BT_isoDep,BytesPost_Wrap ,Interrupt,"write");
			   IsoDep_Access.TransceiveTag(BT_isoDep,NDKactivity.byteWrapNDEF2nd(BytesPost),Interrupt,"");
		
		/*AuthOut*/
			if(!BT_isoDep.isConnected()){
				BT_isoDep.connect();
			}
			// The read length is byte 1 of the Read_NDEF_Len answer, the low byte of the two-byte
			// length. If a transceive failed, TransceiveTag returns null, indexing it throws, and
			// the catch leaves returnData empty.
			Interrupt="Auth_Read";
			StatusCmd[0]=IsoDep_Access.TransceiveTag(BT_isoDep,IsoDep_Access.Read_NDEF_Len(),Interrupt,"")[1];   
			
			 returnData = BT_isoDep.transceive(IsoDep_Access.Read_NDEF_Data(StatusCmd));
	         returnData = IsoDep_Access.TransceiveTag(BT_isoDep,IsoDep_Access.Read_NDEF_Data(StatusCmd),Interrupt,"");
			// A value of 1 at MimeType.length() + 3 marks a data reply and ends the first-time
			// mode.
			if (returnData[GlobalVar.MimeType.length()+3] == StatusCmd2[0])//data  
			 {
				 FirstTime=false;   				 	 	    
			 }	
		dt_array.close();	
		  
	} catch (Exception e) {new LogException(e);
	}
	
	return returnData;
	}
	
	/**
	 * Client => Pairing_out
	 * */		 
	
	public static byte[] PairingIn(byte[] ui_bDeviceID, byte[] RandomSimNO, byte[] RandomKey) throws Exception{
	// Builds a 100-byte body: device ID, RandomSimNO, FID, current time in seconds (4 bytes),
	// RandomKey, App_Key_Seed and a fresh OriginalCode, at offsets 0, 16, 32, 48, 52, 68 and 84.
	// The header is 01 01 0x64 and the prefix length is 103. Each array argument needs at least 16
	// bytes.
	byte[] time_out = String_Byte.IntToBytes((int)(System.currentTimeMillis() / 1000)) ; 
	
	byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,7+96);
	SecureRandom random = new SecureRandom();
	random.nextBytes(OriginalCode);
	byte[] HexFID= String_Byte.HextoByteArray(Infos.singleton().getFid() );	    
	byte[] Trom=new byte[96+4];
	for (int i=0 ; i< 16; i++) Trom[ i]= ui_bDeviceID[i];
	for (int i=0 ; i< 16; i++) Trom[16 + i]= RandomSimNO[i];
	for (int i=0 ; i< 16; i++) Trom[32 + i]= HexFID[i];
	for (int i=0 ; i< 4; i++) Trom[48 + i]= time_out[i];	
	for (int i=0 ; i< 16; i++) Trom[52 + i]= RandomKey[i];
	for (int i=0 ; i< 16; i++) Trom[68 + i]= API_SHA204.App_Key_Seed[i];
	for (int i=0 ; i< 16; i++) Trom[84 + i]= OriginalCode[i];

	//MimeType + NDEF Header + Command
	byte[] temp= BigInteger.valueOf(100).toByteArray();
	byte[] sign=new byte[]{(byte)0x01,(byte) 0x01};
	return IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{sign[0],sign[1],temp[0]},Trom));
	
	}	
	
	
	// Without NDK, SendData follows a MIME prefix sized for 2 bytes. With NDK, the join is done
	// natively from the MIME type's bytes.
	public static byte[] NoData_Combine(byte[] SendData)
	{
		if(!GlobalVar.UseNDK){
			byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 2);
			return IsoDep_Access.NDEF_data(MimeType,SendData);
		}
		return NDKactivity.NoDataCombine(SendData,GlobalVar.MimeType.getBytes());
		 
	}
	
	/**
	 * Server => Pairing_Response
	 * */	
	@SuppressWarnings("static-access")
	public static byte[] PairingRespose(byte[] ByteFrom_Device,String DeviceID,String DeviceType,String dn_did_flag_final) throws Exception{	
	// Reads LogState (byte 74), the response time (75–78) and the firmware version (79–94,
	// stopping at the first zero byte) from the reply, each shifted by OffSet. It then lets
	// CallPairingResponse derive the key material, using OriginalCode from the earlier PairingIn.
	byte[] Java_PR_Result= new byte[16] ;
	//init
	GlobalVar.Device_Response_LogSN=0;		
	// The single state byte is placed last in a four-byte array before conversion, so only that
	// byte sets LogState.
	byte[] LogStateArray= new byte[4] ;
	LogStateArray[3] =ByteFrom_Device[74+GlobalVar.OffSet];
	LogState=(int)String_Byte.BytesToInt(LogStateArray);
	for(int i=0 ; i<4 ; i++) Pair_response_time[i] = ByteFrom_Device[i+75+GlobalVar.OffSet];
	// The device sends seconds, and LogTime keeps milliseconds, so 120 becomes 120000.
	LogTime[0]= String_Byte.BytesToInt(Pair_response_time) ;//unit: s
	LogTime[0]=LogTime[0]*1000;
	//unit: ms
	
	for (int i=0 ; i< 16; i++){
		if( ByteFrom_Device[79+i+GlobalVar.OffSet]==0) break;
		FW_Version[i]= ByteFrom_Device[79+i+GlobalVar.OffSet];
	} 
	
	
	// A fresh Pair_RandomKey is drawn for each reply, and Pair_RandomSimNO is derived from it
	// through Call_SSL.GetSID. Arrays.copyOf then fixes it at 16 bytes, padding with zeros or
	// cutting.
	SecureRandom random = new SecureRandom();
 	random.nextBytes(Pair_RandomKey);			
 	Pair_RandomSimNO= Call_SSL.GetSID(MyApp.simNum,Pair_RandomKey);
	Pair_RandomSimNO = Arrays.copyOf(Pair_RandomSimNO,16);
	byte[] ByteFrom_Device_exclude_flag;
	// The last argument is 0 for one specific MIME type and 1 for every other type.
	if(GlobalVar.MimeType.equals("melrato/odin/0000/00")) 
		ByteFrom_Device_exclude_flag = NDKactivity.CallPairingResponse(ByteFrom_Device, Pair_RandomSimNO,API_SHA204.App_Key , OriginalCode, GlobalVar.MimeType.getBytes(), API_Pairing.newTime, new byte[]{0}); 
	else ByteFrom_Device_exclude_flag = NDKactivity.CallPairingResponse(ByteFrom_Device, Pair_RandomSimNO,API_SHA204.App_Key , OriginalCode, GlobalVar.MimeType.getBytes(), API_Pairing.newTime, new byte[]{1});   
		
	
	// On a null result, nothing from the native output is stored and null is returned. LogState,
	// LogTime, FW_Version and the new random values have already been updated by then.
	if(ByteFrom_Device_exclude_flag == null)
		return null;
	else {
		for(int i=0 ; i<16 ; i++) SDID_FID_Key[i] = ByteFrom_Device_exclude_flag[i];
	} 
	
	// The native output holds SDID_FID_Key at 0–15, Pair_DID at 16–31, a 16-byte result block at
	// 32–47, the SN at 48 and the rolling counter at 49–52.
	for(int i=0 ; i<16 ; i++) Pair_DID[i] = ByteFrom_Device_exclude_flag[i+16];
	for(int i=0 ; i<16 ; i++) Java_PR_Result[i] = ByteFrom_Device_exclude_flag[i+32];
	Pair_DID_FID_SN[0] = ByteFrom_Device_exclude_flag[48];
	
	// get rolling counter
	byte[] bytTemp= new byte[4];
	// intRolling comes from these four output bytes.
	for(int i=0 ; i<4 ; i++) bytTemp[i] = ByteFrom_Device_exclude_flag[i+49];	
	intRolling=(int)String_Byte.BytesToInt(bytTemp) ;
	//Get Seq_NO
		
	for(int i=0 ; i<16 ; i++) SeqHashKey[i] = ByteFrom_Device[ByteFrom_Device.length-18+i];
	
	// SeqHashKey is read from the tail of the raw reply, normally starting 18 bytes from the end.
	// For replies over 147 bytes it starts 22 from the end, and Seq_NO takes the 4 bytes after it.
	// Example: a 150-byte reply gives SeqHashKey from bytes 128–143 and Seq_NO from 144–147.
	if(ByteFrom_Device.length>147){
	for(int i=0 ; i<16 ; i++) SeqHashKey[i] = ByteFrom_Device[ByteFrom_Device.length-22+i];
	for(int i=0 ; i<4 ; i++) Seq_NO[i] = ByteFrom_Device[ByteFrom_Device.length-6+i];
	}
	
	return Pair_DID;
	}
	/**
	 * Client => IPA
	 * */	
	
	public static byte[] IsoDep_Client_IPA(Context mContext){
		
		// Reads UseNM from the first tbParam row, sizes it with String_Byte.GetByte to 16, and
		// sends the FID plus the name's bytes under header 03 01 with the body length. The 16-byte
		// name copy below needs a name that encodes to at least 16 bytes.
		String GetMobile_Name = "SELECT UseNM FROM tbParam";	
		Cursor dt_array = Infos.singleton().W_db_Open("Run",GetMobile_Name, null,mContext,true,null,"");
		dt_array.moveToFirst();
		String strTemp = dt_array.getString(0);
		strTemp=String_Byte.GetByte(strTemp,16);
		
		byte[] Java_Client_Name= strTemp.getBytes();
		
		byte[] HexFID= String_Byte.HextoByteArray(Infos.singleton().getFid() );	
		byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 3+16+Java_Client_Name.length);
		byte[] Trom=new byte[16+Java_Client_Name.length];	
		for(int i=0 ; i<16 ; i++) Trom[i]=HexFID[i];
		for(int i=0 ; i<16 ; i++) Trom[i+16]=Java_Client_Name[i];		
		byte[] temp= BigInteger.valueOf(16+Java_Client_Name.length).toByteArray();
		byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{3,1,temp[0]},Trom));
		dt_array.close();
		return BytesPost;
		
	}	
	
	
	// Builds a 64-byte body: FID, the first 16 name bytes, App_Key_Seed and a fresh
	// OriginalCode_IPA. The header is 03 01 64 and the prefix length is 67. OriginalCode_IPA must
	// stay unchanged until IPARespose_SHA204 parses the reply.
	public static byte[] IsoDep_Client_IPA_SHA_204(Context mContext){
		
		String GetMobile_Name = "SELECT UseNM FROM tbParam";
	
		Cursor dt_array = Infos.singleton().W_db_Open("Run",GetMobile_Name, null,mContext,true,null,"");
		dt_array.moveToFirst();
		String strTemp = dt_array.getString(0);
		
		strTemp=String_Byte.GetByte(strTemp,16);
		
		byte[] Java_Client_Name= new byte[16];
		for(int i=0 ; i<Java_Client_Name.length; i++) 
				Java_Client_Name[i]=strTemp.getBytes()[i]; 
		
		byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 67);
		SecureRandom random = new SecureRandom();
		random.nextBytes(OriginalCode_IPA);
		byte[] HexFID= String_Byte.HextoByteArray(Infos.singleton().getFid() );	
		byte[] Trom=new byte[16+16+16+16];	
		for(int i=0 ; i<16 ; i++) Trom[i]=HexFID[i];
		for(int i=0 ; i<Java_Client_Name.length ; i++) Trom[i+16]=Java_Client_Name[i];	
		for(int i=0 ; i<16 ; i++) Trom[i+32]=API_SHA204.App_Key_Seed[i];
		for(int i=0 ; i<16 ; i++) Trom[i+32+16]=OriginalCode_IPA[i];
		
		byte[] temp= BigInteger.valueOf(64).toByteArray();
		byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{3,1,temp[0]},Trom));
		dt_array.close();
		return BytesPost;
		
	}	
	
		
	// Builds a 17-byte body of the first 16 TID bytes followed by 0x05. The header is 04 01 17 and
	// the prefix length is 20.
	public static byte[] IsoDep_PRC_TID(byte[] TID){
	
														
		//NDEF header 1 Byte : DataRegion 
		byte[] Java_Client_PRC_TID=new byte[]{(byte)0x05};
		byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 20);
		byte[] Trom=new byte[16+Java_Client_PRC_TID.length];	
		for(int i=0 ; i<16 ; i++) Trom[i]=TID[i];		
		for(int i=0 ; i<Java_Client_PRC_TID.length ; i++) Trom[i+16]=Java_Client_PRC_TID[i];		
		byte[] temp= BigInteger.valueOf(16+Java_Client_PRC_TID.length).toByteArray();
		return IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{4,1,temp[0]},Trom));
		
	}	
	
		// Reads the random key at 18–33, then up to five records from byte 34. Each record is a
		// 16-byte key plus an SN of one byte (DeviceProtocol below 8, stride 17) or two bytes
		// (stride 18). Records are saved only when AID_Str's DID is in tbDeviceList. If the SN
		// already exists for that DID, its key and random key are updated. Otherwise a row is
		// appended, marked "0" when IsNFC and "" otherwise.
		public static void PRC_Response(byte[] ByteFrom_Device, boolean IsNFC,byte[] AID_Str,Context mContext) throws Exception{
		/**PRC TID*/	 
		 byte[] RandomKey= new byte[16];
		 byte[] SDID_TID_Key= new byte[16];
		 byte[] Sn = new byte[2];
		 byte[] AdminFlag= new byte[2];
		 
		 for (int i=0 ; i< 16; i++) RandomKey[i]=	ByteFrom_Device[18+i+GlobalVar.OffSet];		  		 
		
		 //Up to 5 TID records, each key followed by its SN
		 if( GlobalVar.DeviceProtocol <8 ){
			 int AdminFlag_Lenth=1;
			 int cycleLength= 5; 
			 for (int i=0 ; i< cycleLength; i++){
				 // The loop stops when the reply ends before the next record's key. Example with
				 // OffSet 0 and stride 17: record 1's key spans bytes 51–66, so a reply shorter
				 // than 67 bytes stops after record 0.
				 if(ByteFrom_Device.length < 34+(16+AdminFlag_Lenth)*i+16+GlobalVar.OffSet)
					 break;
				 	 for (int j=0 ; j< 16; j++) SDID_TID_Key[j]=	ByteFrom_Device[34+j+(16+AdminFlag_Lenth)*i+GlobalVar.OffSet];
				 	 
				 	 // A one-byte SN is stored as two bytes with a leading zero, the same width as
				 	 // the two-byte SN in the other branch, so SN_Str lookups compare the same
				 	 // way.
				 	 AdminFlag[0]=(byte)0x00;				 	 
				 	 AdminFlag[1]=ByteFrom_Device[50+(16+AdminFlag_Lenth)*i+GlobalVar.OffSet];
				 	 
				 	 String DID_Str=String_Byte.bytArrayToHex(AID_Str);
		
				 	 Cursor DT_PRC = Infos.singleton().W_db_Open("Run","SELECT * FROM tbDeviceList where DID_Str=? ",new String[]{DID_Str},mContext,true,null,"");			 								
				 	 DT_PRC.moveToFirst();		
				 	 if(DT_PRC.getCount()>0){
						 int PRC_Type = DT_PRC.getInt(10);
						 String SN_Str=String_Byte.bytArrayToHex(AdminFlag);

					 	 if(Infos.singleton().W_db_Open("Run","select SN_Str from tbPRC_TID where SN_Str = ? and DID_Str= ?",new String[]{SN_Str,DID_Str},mContext,true,null,"").getCount()>0 ){						 									
				 		 	     ContentValues updatecost;
				 		 	     updatecost = new ContentValues();
				 		 	     updatecost.put("SDID_TID_Key",SDID_TID_Key);
				 		 	     updatecost.put("RandomKey",RandomKey);			 		 	     
						 		 Infos.singleton().W_db_Open("Update","DID_Str= ? and SN_Str= ?", new String[]{DID_Str,SN_Str}, MyApp.mContext, false,updatecost,"tbPRC_TID");
						 		 
						 		 file_stream.writeText_continue("Info","GetTID.txt", ""+SN_Str+"\n",true);
						 		 
					 	      }else{ 
									if(IsNFC){
								 		 file_stream.writeText_continue("Info","GetTID.txt", ""+SN_Str+"\n",true);
										 Infos.singleton().appendPRC_TID(AID_Str,SDID_TID_Key,RandomKey,AdminFlag,"0",new byte[]{} ,PRC_Type,"","tbPRC_TID");
								 		
									}
									else {
										file_stream.writeText_continue("Info","GetTID.txt", ""+SN_Str+"\n",true);
										Infos.singleton().appendPRC_TID(AID_Str,SDID_TID_Key,RandomKey,AdminFlag,"",new byte[]{} ,PRC_Type,"","tbPRC_TID");
									}
					 		 	}
					 	 
						 // After each saved record, the total tbPRC_TID row count for the DID is
						 // appended to log.txt.
						 Cursor DT_PRC_Count = Infos.singleton().W_db_Open("Run","SELECT count(*) FROM tbPRC_TID where DID_Str=?",new String[]{DID_Str},mContext,true,null,"");			 								
						 DT_PRC_Count.moveToFirst();
					 	 String count= Integer.toString(DT_PRC_Count.getInt(0));
					 	 file_stream.writeText_continue("Info", "log.txt","total qty: "+count+"\n",true);
					 	 DT_PRC_Count.close();
				 	 }
					 DT_PRC.close();
					 
				 }
		 	}else{
		 		// Follows the same flow, with a two-byte SN read from bytes 50–51 of each 18-byte
		 		// record.
		 		int AdminFlag_Lenth=2;
		 		int cycleLength= 5; 
		 		 for (int i=0 ; i< cycleLength; i++){
				 if(ByteFrom_Device.length < 34+(16+AdminFlag_Lenth)*i+16+GlobalVar.OffSet)
					 break;
				 	 for (int j=0 ; j< 16; j++) SDID_TID_Key[j]=	ByteFrom_Device[34+j+(16+AdminFlag_Lenth)*i+GlobalVar.OffSet];
				 	 Sn[0]=ByteFrom_Device[50+(16+AdminFlag_Lenth)*i+GlobalVar.OffSet];
			 		 Sn[1]=ByteFrom_Device[51+(16+AdminFlag_Lenth)*i+GlobalVar.OffSet];
			 		 
				 	 String DID_Str=String_Byte.bytArrayToHex(AID_Str);
		
				 	 Cursor DT_PRC = Infos.singleton().W_db_Open("Run","SELECT * FROM tbDeviceList where DID_Str=? ",new String[]{DID_Str},mContext,true,null,"");			 								
				 	 DT_PRC.moveToFirst();		
				 	 if(DT_PRC.getCount()>0){
						 int PRC_Type = DT_PRC.getInt(10);
						 String SN_Str=String_Byte.bytArrayToHex(Sn);
		
					 	 if(Infos.singleton().W_db_Open("Run","select SN_Str from tbPRC_TID where SN_Str = ? and DID_Str= ?",new String[]{SN_Str,DID_Str},mContext,true,null,"").getCount()>0 ){						 									
				 		 	     ContentValues updatecost;
				 		 	     updatecost = new ContentValues();
				 		 	     updatecost.put("SDID_TID_Key",SDID_TID_Key);
				 		 	     updatecost.put("RandomKey",RandomKey);
				 		 	     
						 		 Infos.singleton().W_db_Open("Update","DID_Str= ? and SN_Str= ?", new String[]{DID_Str,SN_Str}, MyApp.mContext, false,updatecost,"tbPRC_TID");
						 		 file_stream.writeText_continue("Info","GetTID.txt", ""+SN_Str+"\n",true);
						 		
					 	      }else{ 
									if(IsNFC){
										file_stream.writeText_continue("Info","GetTID.txt", ""+SN_Str+"\n",true);
								 		Infos.singleton().appendPRC_TID(AID_Str,SDID_TID_Key,RandomKey,Sn,"0",new byte[]{}, PRC_Type,"","tbPRC_TID");
										
									}
									else {
										
										file_stream.writeText_continue("Info","GetTID.txt", ""+SN_Str+"\n",true);
										Infos.singleton().appendPRC_TID(AID_Str,SDID_TID_Key,RandomKey,Sn,"",new byte[]{}, PRC_Type,"","tbPRC_TID");
									}
					 		 	}
					 	 
						 Cursor DT_PRC_Count = Infos.singleton().W_db_Open("Run","SELECT count(*) FROM tbPRC_TID where DID_Str=?",new String[]{DID_Str},mContext,true,null,"");			 								
						 DT_PRC_Count.moveToFirst();
						 String count= Integer.toString(DT_PRC_Count.getInt(0));
					 	 file_stream.writeText_continue("Info", "log.txt","total qty: "+count+"\n",true);					 
					 	 DT_PRC_Count.close();
				 	 }
					 DT_PRC.close();
					 
				 }
		 		
		 	}
		
	}
	
	
	// TID is column 12 of the last tbPRC_TID row for DID_Str, so at least one row must exist. The
	// name is cut to 16 characters by GetString. The header is 04 04 followed by the body length,
	// and the body layout depends on IsProtocol_07.
	public static byte[] IsoDep_PRC_ClientTap(byte[] Client_AID,String Java_Client_Name, String DID_Str,Context mContext,boolean Need41){	
		
		String SQL = "SELECT * FROM tbPRC_TID where DID_Str=?";
		String ME_Name=String_Byte.GetString(Java_Client_Name, 16);
		Cursor dt_PRCTid = Infos.singleton().W_db_Open("Run",SQL,new String[]{DID_Str},mContext,true,null,"");	
		byte[] TID = new byte[0];			
		dt_PRCTid.moveToLast();
		TID = dt_PRCTid.getBlob(12);
		String_Byte.bytArrayToHex_Split(TID);		
		ParamConvert paramConvert = new ParamConvert(mContext);
		
		// In the non-07 layout the body is AID, name, then TID.
		if( !paramConvert.IsProtocol_07(DID_Str) ){//05
    		
            byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 3+16+TID.length+ME_Name.length());
            byte[] Trom=new byte[16+ME_Name.length()+TID.length];	
            for(int i=0 ; i<16 ; i++) Trom[i]=Client_AID[i];		
            for(int i=0 ; i<ME_Name.length() ; i++) Trom[i+16]=ME_Name.getBytes() [i];
    		for(int i=0 ; i<TID.length ; i++) Trom[i+16+ME_Name.length()]=TID[i];
    		byte[] temp= BigInteger.valueOf(16+TID.length+ME_Name.length()).toByteArray();
    		byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{4,4,temp[0]},Trom));
            dt_PRCTid.close();
    		return BytesPost;
    	}else{//07
	        // In the 07 layout the body is AID, TID, one name-length byte, then the name. Example:
	        // a 48-byte TID and the name "Phone" give a 70-byte body with the TID at 16–63, 5 at
	        // 64 and the name at 65–69, and a prefix length of 73.
	        byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 3+16+TID.length+1+ME_Name.length());                                                                                
	        byte[] Trom=new byte[16+ME_Name.length()+TID.length+1];	
	        for(int i=0 ; i<16 ; i++) Trom[i]=Client_AID[i];		
	        for(int i=0 ; i<TID.length ; i++) Trom[i+16]=TID[i];		
			Trom[16+TID.length]=(byte)ME_Name.length();//name length
	        for(int i=0 ; i<ME_Name.length() ; i++) Trom[i+16+TID.length+1]=ME_Name.getBytes()[i];
	        byte[] temp= BigInteger.valueOf(1+16+TID.length+ME_Name.length()).toByteArray();
	        byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{4,4,temp[0]},Trom));
	        
	        dt_PRCTid.close();
            return BytesPost;
    	}
	}
	
	// Builds 48 bytes: the comm SN (0–3), the DID/FID key decrypted with LostKey (4–19),
	// DN_FID_SDID (20–35), two CRC bytes (36–37) and ten zero bytes (38–47).
	public  static byte[] CredentialData(byte[] LostKey,byte[] DN_FID_SDID,String DID_Str,Context mContext)  
	{	
		byte[] SendToDevice = new byte[4 + 16 + 16 + 2 + 10];
		
		Infos IDo = Infos.singleton(mContext);	
        byte[] SN = String_Byte.IntToBytes(IDo.getCommSN(DID_Str));
        for (int i=0 ; i< 4; i++) SendToDevice[i]=SN[i];
        
        //Decrypt Data
	  	byte[] DAES_DID_FID = null;
        byte[] EAES_DID_FID;
        try {
        	EAES_DID_FID = IDo.getDID_FID_Key(DID_Str);
		} catch (Exception e) {new LogException(e);
			EAES_DID_FID = null;
		}
		try {
			DAES_DID_FID = AESencrypt.AES_Decrypt(EAES_DID_FID, LostKey);
		} catch (Exception e) {new LogException(e);
		}
		// Without the decrypted key no data is built, and null is returned.
		if(DAES_DID_FID==null) return null;
		
	  	for (int i=0 ; i< 16; i++) SendToDevice[4+i]= DAES_DID_FID[i];	  	
	  	for (int i=0 ; i< 16; i++) SendToDevice[20+i]= DN_FID_SDID[i];		
	  		
	  	// The CRC input is the SN, the decrypted key and the FID from GlobalVar.FID_Get_Str, and
	  	// it does not include DN_FID_SDID.
	  	byte[] all = new byte[4+16+16];
	  	byte[] HexFID= String_Byte.HextoByteArray(GlobalVar.FID_Get_Str);
		for (int i=0 ; i< 4; i++) all[i]= SN[i];		
		for (int i=0 ; i< 16; i++) all[4+i]= DAES_DID_FID[i];
		for (int i=0 ; i< 16; i++) all[4+16+i]= HexFID[i];
				
		byte[] CRC= NDKactivity.CallCRC(all);		
		byte[] Zero = {0x00};
		
		//CRC
		for (int i=0 ; i< 2; i++) SendToDevice[36+i]=CRC[i];
	
		//10 Byte
		for (int i=0 ; i< 10; i++) SendToDevice[38+i]=Zero[0];
				
		return SendToDevice;
		
	
	}
		
	// The body starts with Client_AID. With DeviceProtocol 5 or more, it adds the 48-byte TID from
	// the last tbPRC_TID row (64 data bytes, prefix 67). Otherwise it adds the 16-byte object in
	// column 19 of the last tbAccessRight row (zeros unless that value is exactly 16 bytes), plus
	// the 4-byte comm SN when OTA_Enable is on (32 or 36 data bytes, prefix 35 or 39). The header
	// is 04 06.
	public static byte[] IsoDep_PRC_UpdateTap(byte[] Client_AID, String DID_Str,Context mContext){
		byte[] Java_PRC_As_Server = null;			
		byte[] Java_PRC_As_Server2 = new byte[16];
		String SQL = "SELECT * FROM tbAccessRight where DID_Str=? ";
		
		Cursor CheckCount_PRC = Infos.singleton().W_db_Open("Run",SQL,new String[]{DID_Str},mContext,true,null,"");
		int CheckCount=CheckCount_PRC.getCount();
		CheckCount_PRC.moveToLast();
		if(CheckCount>0){
			Java_PRC_As_Server= CheckCount_PRC.getBlob(19);//ObjectByte 
			if(Java_PRC_As_Server!=null && Java_PRC_As_Server.length==16){
				for(int i=0 ; i<16 ; i++) Java_PRC_As_Server2[i]= Java_PRC_As_Server[i];
			}
		}
		CheckCount_PRC.close();
								
		int sendLength=0;
		if(GlobalVar.OTA_Enable)
			sendLength=3+16+16+4;				
		else sendLength=3+16+16;
		// This check runs after the OTA check, so for protocol 5 or more it overrides the OTA
		// length.
		if(GlobalVar.DeviceProtocol>=5)
			sendLength=3+16+48;

		//NDEF header 1 Byte : FID 
		byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, sendLength);
		byte[] Trom=new byte[sendLength-3];
		for(int i=0 ; i<16 ; i++) Trom[i]=Client_AID[i];
		
		int dataLength=0;
		if(GlobalVar.DeviceProtocol>=5){
			// At least one tbPRC_TID row is needed. A null column 12 leaves 48 zero bytes, and a
			// non-null one must hold at least 48 bytes.
			Cursor DT_PRC = Infos.singleton().W_db_Open("Run","SELECT * FROM tbPRC_TID where DID_Str=?",new String[]{DID_Str},mContext,true,null,"");			 								
			DT_PRC.moveToLast();
			byte[] Java_TID = new byte[48];	
			if(DT_PRC.getBlob(12)!=null) 
				Java_TID = DT_PRC.getBlob(12);//set data byte[] 							
			DT_PRC.close();		
			for(int i=0 ; i<48 ; i++) Trom[i+16]=Java_TID[i];
			String_Byte.bytArrayToHex_Split(Java_TID);			
			String_Byte.bytArrayToHex_Split(NDKactivity.CallAesDecrypt(new byte[]{}, Java_TID));
			dataLength=16+48;
		}else{
			for(int i=0 ; i<16 ; i++) Trom[i+16]=Java_PRC_As_Server2[i];
			if(GlobalVar.OTA_Enable){
				//Get SN
		 		int SN_int = Infos.singleton(mContext).getCommSN(DID_Str);
				byte[] SN = 	String_Byte.IntToBytes(SN_int);
				for(int i=0 ; i<4 ; i++) Trom[i+16+16]=SN[i];
				dataLength=16+16+4;
			}else dataLength=16+16;
		}
			
		
		//NDEF header 1 Byte : DataRegion 
		byte[] Java_PRC_NDEF_ST= BigInteger.valueOf(dataLength).toByteArray();
		// In each branch dataLength equals sendLength - 3, for example 64 against 67.
		byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{4,6,Java_PRC_NDEF_ST[0]},Trom));

		return BytesPost;
		
	}
	
	
	// Auth_DID_Str must already be set by an auth reply, because all database changes here are
	// keyed on it. The SDID_FID_Key it produces comes from a fresh PRC_RandomKey, so each call
	// yields new key material.
	public static void PRC_Client_Response(byte[] ClientRandomKey, boolean IsNFC,Context mContext) throws Exception{
		 byte[] SDID_FID_Key_PRC = new byte[16];
		 byte[] SP_CipherRAND= new byte[16];
		 byte[] PRC_Type = new byte[2];
		
		// The cipher block is at 18–33, the key at 34–49 and the type byte at 50, each shifted by
		// OffSet. The type is kept as two bytes with a leading zero.
		for (int i=0 ; i< 16; i++) SP_CipherRAND[i]=	ClientRandomKey[18+i+GlobalVar.OffSet];		  
		for (int i=0 ; i< 16; i++) SDID_FID_Key_PRC[i]=	ClientRandomKey[34+i+GlobalVar.OffSet];		  
		
		byte[] DD_SP_CipherRAND = NDKactivity.CallAesDecrypt(SDID_FID_Key_PRC, SP_CipherRAND);
		
		PRC_Type[0]=new byte[]{0}[0];
		PRC_Type[1]=ClientRandomKey[50+GlobalVar.OffSet];	
		SecureRandom random = new SecureRandom();
		PRC_RandomKey =new byte[16];		
		random.nextBytes(PRC_RandomKey);			
		byte[] PRC_RandomSIMNO= Call_SSL.GetSID(MyApp.simNum,PRC_RandomKey);
		PRC_RandomSIMNO = Arrays.copyOf(PRC_RandomSIMNO,16);
		// SDID_FID_Key is the first 16 bytes of CallAesEncrypt on the decrypted block and the
		// SIM-derived value from GetSID, padded or cut to 16.
		SDID_FID_Key= NDKactivity.CallAesEncrypt(DD_SP_CipherRAND, PRC_RandomSIMNO);
		SDID_FID_Key = Arrays.copyOf(SDID_FID_Key,16);
		NDKactivity.CallAesDecrypt(PRC_RandomSIMNO, SDID_FID_Key);
		
		/**Set Database*/
		ContentValues updatecost = new ContentValues();
		// Without NFC, the values go straight into tbDeviceList and the temporary row is dropped.
		// With NFC, the temporary row is replaced and tbDeviceList is left alone.
		if(!IsNFC){
			updatecost.put("SDID_FID_Key",SDID_FID_Key);
			updatecost.put("DID_FID_SN",PRC_Type);
			updatecost.put("DID_Key_RandomSimNO",PRC_RandomKey);
			updatecost.put("EnablePIN","");
			Infos.singleton().W_db_Open("Update","DID_Str=?", new String[]{Auth_DID_Str}, MyApp.mContext, false,updatecost, "tbDeviceList");
			String Where_Cmd="Delete FROM tbtemp_DeviceList where DID_Str= '"+Auth_DID_Str+"'";
			Infos.singleton().W_db_Open("Delete",Where_Cmd, null, MyApp.mContext, false,null, "");	
		}else{
			String Where_Cmd="Delete FROM tbtemp_DeviceList where DID_Str= '"+Auth_DID_Str+"'";
			Infos.singleton().W_db_Open("Delete",Where_Cmd, null, MyApp.mContext, false,null, "");
			Infos.singleton().append_temp_DeviceList(Auth_DID_Str,SDID_FID_Key,PRC_Type,PRC_RandomKey,"tbtemp_DeviceList");
			
		}
		
		// The values are cleared before reuse so that columns from the previous update do not go
		// along with the next table update.
		updatecost.clear();
		updatecost.put("FPIN_Sync", "");
		Infos.singleton().W_db_Open("Update","DID_Str=?", new String[]{Auth_DID_Str}, MyApp.mContext, false,updatecost, "tbClientList");
		if(!IsNFC) {
			updatecost.clear();
			// The update blanks Admin_Client for every tbPRC_TID row of the DID, and the delete
			// then removes rows with a blank Admin_Client, so together they remove every tbPRC_TID
			// row for that DID.
			updatecost.put("Admin_Client", "");		
			Infos.singleton().W_db_Open("Update","DID_Str=?", new String[]{Auth_DID_Str}, MyApp.mContext, false,updatecost, "tbPRC_TID");

			Infos.singleton().W_db_Open("Delete","delete from tbPRC_TID where DID_Str=? and Admin_Client=?", new String[]{Auth_DID_Str,""}, MyApp.mContext, false,null, "");
		} 
    }
	
	// BLE replies are converted to the NFC layout first. The method returns null when the DID is
	// all zeros, or when GenResponse is set and the computed answer is all zeros. Otherwise it
	// returns the 16-byte answer for Type "Response" and the DID for any other Type.
	public static byte[] AuthRespose(byte[] ByteFrom_Device,String Type,boolean IsPairing,Context mContext,boolean IsBLE,boolean GenResponse) throws Exception{
		if(IsBLE)
			ByteFrom_Device = adjust_protocol.NFCtoBLE(ByteFrom_Device);
		byte[] RESET= new byte[16];		
		byte[] ResultDID_Java= new byte[16];
		byte[] FinalResultREP= new byte[16];
		byte[] RandomSimNO= new byte[16];	
		
		    // The reply holds the DID at 18, Auth_Challenge1 at 50, the device name at 66, the
		    // firmware version at 82 and the power byte at 98. A short reply throws partway, the
		    // exception is logged, and the fields read so far are kept.
		    try {
				 for (int i=0 ; i< 16; i++) ResultDID_Java[i]=	ByteFrom_Device[18+i+GlobalVar.OffSet];		  		 
				 for (int i=0 ; i< 16; i++) RandomSimNO[i]=	ByteFrom_Device[34+i+GlobalVar.OffSet];	
				 for (int i=0 ; i< 16; i++) Auth_Challenge1[i]=	ByteFrom_Device[50+i+GlobalVar.OffSet];
				 
				 for (int i=0 ; i< 16; i++) DeviceNM[i]=	ByteFrom_Device[66+i+GlobalVar.OffSet];
				 for (int i=0 ; i< 16; i++) FW_Version[i]=	ByteFrom_Device[82+i+GlobalVar.OffSet];
				 
				 PowerValue[0]=	ByteFrom_Device[98+GlobalVar.OffSet];
				 
				 byte SensorStatus=ByteFrom_Device[99+GlobalVar.OffSet];
				 byte unlocked=ByteFrom_Device[100+GlobalVar.OffSet];
				 
				 ParamConvert convert = new ParamConvert(mContext);
				 convert.IsProtocol_08();
			} catch (Exception e) {new LogException(e);
			}		
		
		// Any exception in this block is logged. FinalResultREP then stays all zero, so with
		// GenResponse the check below returns null.
		try {			
			for (int i=0 ; i< 16; i++) ResultDID_Java[i]=	ByteFrom_Device[18+i+GlobalVar.OffSet]; //From ByteFrom_Device
			Auth_DID_Str = String_Byte.bytArrayToHex(ResultDID_Java);
			String FW_Version_DB = Infos.singleton().getFW_Version(Auth_DID_Str).trim();
			String FW_Version_NDK = new String(FW_Version).trim();
			
			//Keep and report a changed firmware version
            if(Infos.singleton().IsAdmin(Auth_DID_Str)){
            	// For an admin, a firmware version that differs from the stored one is saved in
            	// tbDeviceList and reported through Request_UpdateLock.
            	if(FW_Version_DB != null && !FW_Version_DB.equals(FW_Version_NDK)){
                    String LockNM = Infos.singleton(mContext).getLockNameByDID(Auth_DID_Str);
                    ContentValues cv = new ContentValues();
                    cv.put("FW_Ver", FW_Version_NDK);
                    Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{Auth_DID_Str}, mContext, false, cv, "tbDeviceList");
                   new Request_UpdateLock(mContext, Auth_DID_Str, new String(LockNM), FW_Version_NDK).execute();
            	}
            }
            
			Cursor dt_deviceLIST=Infos.singleton().W_db_Open("Run","SELECT * FROM tbDeviceList where DID_Str=?",new String[]{Auth_DID_Str},mContext,true,null,"");
			dt_deviceLIST.moveToFirst();
			// Without a row, Pair_RandomSimNO and SDID_FID_Key keep their earlier values. With a
			// row, column 7 goes through GetSID and is padded to 16, or column 8 is used when
			// column 7 is null, and column 8 becomes SDID_FID_Key.
			if(dt_deviceLIST.getCount()>0){
				Pair_RandomSimNO=dt_deviceLIST.getBlob(7);
				if(Pair_RandomSimNO==null){
					Pair_RandomSimNO = dt_deviceLIST.getBlob(8);
				}else{
					Pair_RandomSimNO= Call_SSL.GetSID(MyApp.simNum,Pair_RandomSimNO);
					Pair_RandomSimNO = Arrays.copyOf(Pair_RandomSimNO,16);
				}
				SDID_FID_Key = dt_deviceLIST.getBlob(8);
			}
				
			// When pairing, the raw columns 7 and 8 are used without GetSID, and the key is the
			// result of CallAesDecrypt on them. A matching row is required here.
			if(IsPairing){
		
				 SDID_FID_Key = dt_deviceLIST.getBlob(8);		 
				 Pair_RandomSimNO = dt_deviceLIST.getBlob(7);
				 if(GlobalVar.DeviceProtocol>=5){
					 //PRC
					 if(Pair_RandomSimNO!= null){
						 Pair_RandomSimNO = dt_deviceLIST.getBlob(7);
					 }else 
						 Pair_RandomSimNO = dt_deviceLIST.getBlob(7);
					
				 }
				 
				 SDID_FID_Key= NDKactivity.CallAesDecrypt(Pair_RandomSimNO, SDID_FID_Key);		  
			 }
			
			/**NFC Response*/
			if(GenResponse){									
				if(IsPairing){
					byte[] Response_Tmp= NDKactivity.CallAuthResponseRegister(ByteFrom_Device, Pair_RandomSimNO, SDID_FID_Key, GlobalVar.MimeType.getBytes());
					for (int i=0 ; i< 16; i++) FinalResultREP[i]=	Response_Tmp[i];
				}else {
					byte[] Response_Tmp= NDKactivity.CallAuthResponse(ByteFrom_Device,Pair_RandomSimNO,SDID_FID_Key, GlobalVar.MimeType.getBytes());
					for (int i=0 ; i< 16; i++) FinalResultREP[i]=	Response_Tmp[i];
				}
			}			
			dt_deviceLIST.close();
		}catch (Exception e) {new LogException(e);
		}			
		
		// The response is checked only when it was generated; without it the DID alone decides.
		if((GenResponse && Arrays.equals(RESET, FinalResultREP)) || Arrays.equals(RESET, ResultDID_Java))
		{
			return null;
		}
		else
		{
			
			if(Type.equals("Response")){
				return FinalResultREP;
			}else{
				return ResultDID_Java;
			}						
		}
		
	}
	
// Reads DN (18), DID (34), the encrypted key (50), the decrypting block (66) and a one-byte SN
// (82). It decrypts IPA_DID_FID_Key, draws a fresh IPA_RandomKey, and derives IPA_RandomSimNO
// through GetSID, padded to 16. SDID_FID_Key becomes the first 16 bytes of CallAesEncrypt on the
// key and that value. The returned frame is only the MIME prefix sized for 2 bytes, with an empty
// body.
public static byte[] IPARespose(byte[] ByteFrom_Device, String Type) throws Exception{
		byte[] SHA_Tmp=new byte[16] ;		
		/**IPA Response NFC Type*/			
		for (int i=0 ; i< 16; i++) IPA_DN[i]=	ByteFrom_Device[18+i+GlobalVar.OffSet];	
		for (int i=0 ; i< 16; i++) IPA_DID[i]=	ByteFrom_Device[34+i+GlobalVar.OffSet];
		for (int i=0 ; i< 16; i++) IPA_DID_FID_Key[i]=	ByteFrom_Device[50+i+GlobalVar.OffSet];
		for (int i=0 ; i< 16; i++) SHA_Tmp[i]=	ByteFrom_Device[66+i+GlobalVar.OffSet];
		IPA_DID_FID_SN[0]= ByteFrom_Device[82+GlobalVar.OffSet];
		IPA_DID_FID_Key= NDKactivity.CallAesDecrypt(SHA_Tmp, IPA_DID_FID_Key);
		SecureRandom random = new SecureRandom();
        random.nextBytes(IPA_RandomKey);			
		byte[] RandomSIMNO=Call_SSL.GetSID(MyApp.simNum,IPA_RandomKey);
		RandomSIMNO = Arrays.copyOf(RandomSIMNO,16);
		IPA_RandomSimNO=RandomSIMNO;				
		SDID_FID_Key= NDKactivity.CallAesEncrypt(IPA_DID_FID_Key, RandomSIMNO);
		SDID_FID_Key = Arrays.copyOf(SDID_FID_Key,16);
		
		byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 2);
		byte[] Trom= new byte[]{};
		
		byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,Trom);
	
		return BytesPost;
		
		
	}
	
// The key is derived natively from the reply, OriginalCode_IPA, Auth_data.auth_time and App_Key,
// so IsoDep_Client_IPA_SHA_204 and an auth request must have run before this. The return is the
// MIME prefix followed by AccessCode and, depending on the flags, the OTA fields.
public static byte[] IPARespose_SHA204(byte[] ByteFrom_Device, String Type) throws Exception{
		byte[] SHA_Tmp=new byte[16] ;			
		SecureRandom random = new SecureRandom();
        random.nextBytes(IPA_RandomKey);
        
		/**IPA Response NDK New Mode*/
		for (int i=0 ; i< 16; i++) IPA_DN[i]=	ByteFrom_Device[18+i+GlobalVar.OffSet];	
		for (int i=0 ; i< 16; i++) IPA_DID[i]=	ByteFrom_Device[34+i+GlobalVar.OffSet];
		for (int i=0 ; i< 16; i++) IPA_DID_FID_Key[i]=	ByteFrom_Device[50+i+GlobalVar.OffSet];
		for (int i=0 ; i< 16; i++) SHA_Tmp[i]=	ByteFrom_Device[66+i+GlobalVar.OffSet];
		
		
		// With DeviceProtocol 8 or more, the SN is two bytes at 82–83, AccessCode is at 84–99, and
		// OTA_Enable is switched on. Older protocols have a one-byte SN at 82 and AccessCode at
		// 83–98.
		if( GlobalVar.DeviceProtocol>=8){
			IPA_DID_FID_SN = new byte[2];
			IPA_DID_FID_SN[0]= ByteFrom_Device[82+GlobalVar.OffSet];
			IPA_DID_FID_SN[1]= ByteFrom_Device[83+GlobalVar.OffSet];
			for (int i=0 ; i< 16; i++) AccessCode[i]=	ByteFrom_Device[84+i+GlobalVar.OffSet];				
			// The selector byte passed to the native call is 0x00, 0x01 or 0x02, chosen by the
			// MIME type. Any other type gets 0x02, and in this branch it goes through
			// CallIPAResponse08.
			if(GlobalVar.MimeType.equals("melrato/odin/0000/00")) 
				IPA_DID_FID_Key = NDKactivity.CallIPAResponse(ByteFrom_Device,GlobalVar.MimeType.getBytes() , Auth_data.auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{(byte)0x00});
			else  if(GlobalVar.MimeType.equals("melrato/odin/0000/01"))
				IPA_DID_FID_Key = NDKactivity.CallIPAResponse(ByteFrom_Device,GlobalVar.MimeType.getBytes() , Auth_data.auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{(byte)0x01});													
			else if(GlobalVar.MimeType.equals("melrato/odin/0000/02"))
				IPA_DID_FID_Key = NDKactivity.CallIPAResponse(ByteFrom_Device,GlobalVar.MimeType.getBytes() , Auth_data.auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{(byte)0x02});
			else  IPA_DID_FID_Key = NDKactivity.CallIPAResponse08(ByteFrom_Device,GlobalVar.MimeType.getBytes() , Auth_data.auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{(byte)0x02});
			// A null key sets ErrorStatus to "ErrorDevice", and execution carries on to the SIM
			// and encryption steps.
			if(IPA_DID_FID_Key==null)GlobalVar.ErrorStatus="ErrorDevice";
			IPA_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum,IPA_RandomKey),16);
			SDID_FID_Key = Arrays.copyOf(NDKactivity.CallAesEncrypt(IPA_DID_FID_Key, IPA_RandomSimNO),16);
			GlobalVar.OTA_Enable=true;
		}
		else{
			IPA_DID_FID_SN[0]= ByteFrom_Device[82+GlobalVar.OffSet];
			for (int i=0 ; i< 16; i++) AccessCode[i]=	ByteFrom_Device[83+i+GlobalVar.OffSet];				
			if(GlobalVar.MimeType.equals("melrato/odin/0000/00")) 
				IPA_DID_FID_Key = NDKactivity.CallIPAResponse(ByteFrom_Device,GlobalVar.MimeType.getBytes() , Auth_data.auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{(byte)0x00});
			else  if(GlobalVar.MimeType.equals("melrato/odin/0000/01"))
				IPA_DID_FID_Key = NDKactivity.CallIPAResponse(ByteFrom_Device,GlobalVar.MimeType.getBytes() , Auth_data.auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{(byte)0x01});													
			else if(GlobalVar.MimeType.equals("melrato/odin/0000/02"))
				IPA_DID_FID_Key = NDKactivity.CallIPAResponse(ByteFrom_Device,GlobalVar.MimeType.getBytes() , Auth_data.auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{(byte)0x02});
			else  IPA_DID_FID_Key = NDKactivity.CallIPAResponse(ByteFrom_Device,GlobalVar.MimeType.getBytes() , Auth_data.auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{(byte)0x02});
			if(IPA_DID_FID_Key==null)GlobalVar.ErrorStatus="ErrorDevice";
			IPA_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum,IPA_RandomKey),16);
			SDID_FID_Key = Arrays.copyOf(NDKactivity.CallAesEncrypt(IPA_DID_FID_Key, IPA_RandomSimNO),16);
		}
		 
		byte[] BytesPost;
		byte[] OTA_Auth = null;
		// OTA_Auth is the 8 bytes from 16 to 9 from the end, and OTA_SN is the 6 bytes from 8 to 3
		// from the end. Example: a 120-byte reply gives OTA_Auth from 104–111 and OTA_SN from
		// 112–117.
		if(GlobalVar.OTA_Enable){
			 OTA_Auth = new byte[8];
			 for (int i=0 ; i< 8; i++) OTA_Auth[i]=	ByteFrom_Device[ByteFrom_Device.length-10-6+i];
		}
		byte[] OTA_SN = new byte[6];
		if(GlobalVar.Protocol_Version[1]>=7){
			 for (int i=0 ; i< 6; i++) OTA_SN[i]=	ByteFrom_Device[ByteFrom_Device.length-8+i];				 
		}
			 
		//NDEF header 1 Byte : FID 
		byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 2);
		byte[] Trom= new byte[]{};
			
		byte[] temp=IsoDep_Access.NDEF_data(MimeType,Trom);
		if(GlobalVar.OTA_Enable)
			BytesPost = new byte[temp.length + AccessCode.length+8];
		else
			BytesPost = new byte[temp.length + AccessCode.length];
				
		// When Protocol_Version[1] is 7 or more, the frame is prefix, AccessCode, OTA_Auth and
		// OTA_SN, which is 30 bytes past the prefix. That layout reads OTA_Auth.length, so
		// OTA_Enable must be on. Otherwise the frame is prefix and AccessCode, plus OTA_Auth when
		// OTA is on.
		if(GlobalVar.Protocol_Version[1]>=7)
			BytesPost = new byte[temp.length + AccessCode.length+8+6];
		if(GlobalVar.Protocol_Version[1]>=7){
			for(int i=0 ; i<BytesPost.length; i++){
				if(i<temp.length)
					BytesPost[i]=temp[i];
				else if(i<(temp.length + AccessCode.length))
					BytesPost[i]=AccessCode[i-temp.length];
				else if(i<(temp.length + AccessCode.length+OTA_Auth.length))
					BytesPost[i]=OTA_Auth[i-temp.length-AccessCode.length];	
				else 
					BytesPost[i]=OTA_SN[i-temp.length-AccessCode.length-OTA_Auth.length];		 				
			}		
		}
		else{
			for(int i=0 ; i<BytesPost.length; i++){
				if(i<temp.length)
					BytesPost[i]=temp[i];
				else if(i<(temp.length + AccessCode.length))
					BytesPost[i]=AccessCode[i-temp.length];
				else if(i<(temp.length + AccessCode.length+OTA_Auth.length))
					BytesPost[i]=OTA_Auth[i-temp.length-AccessCode.length];	
			}
		}

		return BytesPost;
		
		
	}
	
	// Reads the DID at 18 and Auth_Challenge1 at 34, and sets Auth_DID_Str from ServerDID. The key
	// is CallAesDecrypt on column 8 with GetSID(column 7) padded to 16, or on the raw column 7
	// when pairing. It returns the HMAC of Auth_Challenge1 under that key. Without a row, and when
	// not pairing, the key stays 16 zero bytes.
	public static byte[] AuthRespose2(byte[] ByteFrom_Device,byte[] ServerDID,boolean IsPairing,Context mContext) throws Exception{
		byte[] ResultDID_Java= new byte[16];
		byte[] DAES_KEY= new byte[16];	
		
		    try {
				 for (int i=0 ; i< 16; i++)ResultDID_Java[i]=ByteFrom_Device[i+18+GlobalVar.OffSet];
				 for (int i=0 ; i< 16; i++) Auth_Challenge1[i]=	ByteFrom_Device[34+i+GlobalVar.OffSet];
			} catch (Exception e) {new LogException(e);
			}		
		
		Auth_DID_Str = String_Byte.bytArrayToHex(ServerDID);
		Cursor dt_deviceLIST=Infos.singleton().W_db_Open("Run","SELECT * FROM tbDeviceList where DID_Str=?",new String[]{Auth_DID_Str},mContext,true,null,"");			
		dt_deviceLIST.moveToFirst();
		if(dt_deviceLIST.getCount()>0){
			Pair_RandomSimNO=dt_deviceLIST.getBlob(7);
			Pair_RandomSimNO= Call_SSL.GetSID(MyApp.simNum,Pair_RandomSimNO);
			Pair_RandomSimNO = Arrays.copyOf(Pair_RandomSimNO,16);
			SDID_FID_Key=dt_deviceLIST.getBlob(8);
			DAES_KEY = NDKactivity.CallAesDecrypt(Pair_RandomSimNO, SDID_FID_Key);
			DAES_KEY = Arrays.copyOf(DAES_KEY,16);
		}
															
		if(IsPairing){		
			 SDID_FID_Key = dt_deviceLIST.getBlob(8);		 
			 Pair_RandomSimNO= dt_deviceLIST.getBlob(7);
			 if(GlobalVar.DeviceProtocol>=5){
				 //PRC
				 Pair_RandomSimNO = dt_deviceLIST.getBlob(7);
			 }
			 
			 DAES_KEY = NDKactivity.CallAesDecrypt(Pair_RandomSimNO, SDID_FID_Key);
			 DAES_KEY = Arrays.copyOf(DAES_KEY,16);
		 }
		
		byte[] ResultMAC_Java=NDKactivity.CallHashHMacFix(Auth_Challenge1, DAES_KEY);
		Arrays.copyOf(NDKactivity.CallHashHMacFix(Auth_Challenge2, DAES_KEY),16);
		dt_deviceLIST.close();
		return ResultMAC_Java;
	}
	
	
	/**
	 *  0 mean false,1 mean true
	 */
	public static byte[] Suspend_Client(byte[] ServerDID,String ClintRegister, byte[] CipherKEY, boolean Lock){
		
		// With DeviceProtocol 9 or more, the body is 50 bytes: ServerDID, a lock flag (1 when Lock
		// is set), the 32-byte CipherKEY and the first action-code byte for ClintRegister. The
		// header is 04 11 50 and the prefix length is 53.
		if(GlobalVar.DeviceProtocol>=9){			
			byte[] TempFinalRandomKey=	new a_getActionCode_Unlock().GetActionCode(ClintRegister);
			//NDEF header 1 Byte : FID 
			byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 3+16+1+32+1);
			byte[] Trom=new byte[16+1+32+1];	
			for(int i=0 ; i<16 ; i++) Trom[i]=ServerDID[i];
			
			if(Lock) Trom[16]=(byte)0x01;			
			else Trom[16]=(byte)0x00;
			
			
			for(int i=0 ; i<32 ; i++) Trom[17+i]=CipherKEY[i];				 			
			//Suspend_Action
			Trom[16+32+1]=TempFinalRandomKey[0];		
			byte[] temp= BigInteger.valueOf(16+32+1+1).toByteArray();
			byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{4,11,temp[0]},Trom));		    
			return BytesPost;	
		}else {					
			//NDEF header 1 Byte : FID 
			byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 3+16+1+32);
			byte[] Trom=new byte[16+1+32];	
			for(int i=0 ; i<16 ; i++) Trom[i]=ServerDID[i];
			
			Trom[16]=(byte)0x00;
			
			for(int i=0 ; i<32 ; i++) Trom[17+i]=CipherKEY[i];	
		
			// On older protocols the flag is 0 whatever Lock is, the body is 49 bytes, and the
			// header is 04 08 with a length byte of 3+16+1+32 = 52.
			byte[] temp= BigInteger.valueOf(3+16+1+32).toByteArray();
			byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{4,8,temp[0]},Trom));		    
			return BytesPost;	
		}
	}

	// TID is column 12 of the last tbPRC_TID row, or 48 zero bytes when that column is null, so at
	// least one row must exist. The length byte here equals sendLength, which includes the 3
	// header bytes: a 48-byte TID gives 68 on protocol 9 or more, and 67 otherwise.
	public static byte[] IsoDep_PRC_UpdateTap_CodeLock(byte[] Client_AID, String DID_Str,Context mContext){
		String SQL = "SELECT * FROM tbPRC_TID where DID_Str=?";	
		
		Cursor CheckCount_PRC = Infos.singleton().W_db_Open("Run",SQL,new String[]{DID_Str},MyApp.mContext,true,null,"");
		CheckCount_PRC.moveToLast();
		
		//NDEF header 1 Byte : FID 
		byte[] MimeType = null;
		byte[] Trom=null;
		
		int sendLength=0;
		int TIDLength=0;
		
		// From protocol 9, the body is AID, TID and one action-code byte under header 04 10. Older
		// protocols send AID and TID under header 04 06.
		if(GlobalVar.DeviceProtocol>=9){
			byte[] TmpActionCode=new a_getActionCode_Unlock().GetActionCode(DID_Str);					
			
			byte[] TID = new byte[48];	
			if(CheckCount_PRC.getBlob(12)!=null) 
				TID = CheckCount_PRC.getBlob(12);//set data byte[] 						
			CheckCount_PRC.close();
			TIDLength = TID.length;
			sendLength=3+16+TIDLength+1;
		
			/**NDEF header 1 Byte : DataRegion **/
			MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, sendLength);
			Trom=new byte[sendLength-3];
			for(int i=0 ; i<16 ; i++) Trom[i]=Client_AID[i];
			for(int i=0 ; i<TID.length ; i++) Trom[i+16]=TID[i];
			Trom[Trom.length-1]=TmpActionCode[0];
			 byte[] Java_PRC_NDEF_ST= BigInteger.valueOf(sendLength).toByteArray();
			 byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{4,10,Java_PRC_NDEF_ST[0]},Trom));		    
			return BytesPost;	
		}else {					
			byte[] TID = new byte[48];	
			if(CheckCount_PRC.getBlob(12)!=null) 
				TID = CheckCount_PRC.getBlob(12);//set data byte[] 						
			CheckCount_PRC.close();
			TIDLength = TID.length;
			sendLength=3+16+TIDLength;
			
			MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, sendLength);
				Trom=new byte[sendLength-3];
				for(int i=0 ; i<16 ; i++) Trom[i]=Client_AID[i];
				for(int i=0 ; i<TID.length ; i++) Trom[i+16]=TID[i];			
			
			//NDEF header 1 Byte : DataRegion 
			byte[] Java_PRC_NDEF_ST= BigInteger.valueOf(sendLength).toByteArray();
			byte[] BytesPost = IsoDep_Access.NDEF_data(MimeType,IsoDep_Access.NDEF_data(new byte[]{4,6,Java_PRC_NDEF_ST[0]},Trom));
			return BytesPost;	
		}
		
	}
	
}
