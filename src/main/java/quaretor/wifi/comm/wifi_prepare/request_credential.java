/*
 * Builds the encrypted command frames sent to locks and gateways. Each builder copies its fields
 * into a zero-filled body, sizes or pads it so that body plus two check bytes is a multiple of 16,
 * and appends the first two bytes of NDKactivity.CallCRC over the body. It then encrypts the whole
 * frame with NDKactivity.CallAesEncrypt under a key read from Infos: per device ID for lock
 * commands, per request.GatewayID for gateway commands. Data_Combine_SyncParam also reads and
 * updates pending rows of tbModalParam, and stores the frame length in comm_request.Data_length,
 * so that value is only current after the call returns.
 */
package quaretor.wifi.comm.wifi_prepare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.gateway.Gateway_RequestData;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Holds only static builders and no fields. Each method reads just the leading bytes it needs from
 * each array argument, often only index 0, so an array shorter than the count copied throws
 * ArrayIndexOutOfBoundsException.
 */
public class request_credential {
	
	/**
	 * Builds a 32-byte frame: op_code (4), FWVersion (4), RemotePortNo[0], Logic_Utc_time (4) and
	 * Utc_time (4) fill bytes 0-16, bytes 17-29 are zero, and bytes 30-31 carry the check bytes.
	 * Returns null when no key is found for DID.
	 */
	public static byte[] Data_Combine_UnLock(String DID, byte[] aes_iv,byte[] Device_Time,byte [] op_code,byte [] FWVersion,
			byte [] RemotePortNo,byte [] Logic_Utc_time,byte [] Utc_time,byte []double_door_request,  Context mContext )
	 
	{
		// [4][4][1][4][4][12]  
		 //[訊務編號][unlockcount][remote port][unix time][utc time][padding zero]
		byte [] raw_data_temp = new byte [14+16];
		// Only 12 of these 13 zero bytes are copied (bytes 17-28); byte 29 is already zero because
		// a new Java byte array starts zero-filled.
		byte [] padding_zero		= new byte [13];
		int position=0;
		
		for (int j = 0; j <4; j++) {	raw_data_temp[j+position]=op_code[j];			}position+=4;//訊務編號
		for (int j = 0; j <4; j++) {	raw_data_temp[j+position]=FWVersion[j];		}position+=4;//unlock count
		for (int j = 0; j <1; j++) {	raw_data_temp[j+position]=RemotePortNo[j];		}position+=1;//remote port
		for (int j = 0; j <4; j++) {	raw_data_temp[j+position]=Logic_Utc_time[j];			}position+=4; //unix time
		for (int j = 0; j <4; j++) {	raw_data_temp[j+position]=Utc_time[j];			}position+=4; //UTC time
		for (int j = 0; j <12; j++) {	raw_data_temp[j+position]=padding_zero[j];		}
		
		// 30 body bytes + 2 check bytes = 32, exactly two 16-byte AES blocks.
		int raw_data_length=raw_data_temp.length+2;
		// The check value covers only the plaintext body, so it must be computed before the body
		// is copied into raw_data and before encryption.
		byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		byte [] raw_data=new byte[raw_data_length];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode = null;
		 byte [] iv = null;
		try {
			// The encryption key is the one stored for this DID. A failed lookup is logged, and
			// without a key no frame is built and null is returned.
			iv = Infos.singleton(mContext).getDID_FID_Key( DID);		
		} catch (Exception e) {		new LogException(e);}
		if(iv==null)
		{
			return null;
		}
		 send_data_encode=NDKactivity.CallAesEncrypt( raw_data, iv);
		 // The ciphertext overwrites the plaintext in the same array, and only its first
		 // raw_data_length bytes are kept, so CallAesEncrypt must return at least that many.
		 for( int i=0; i<raw_data_length;i++) 	{	raw_data[i]=send_data_encode[i];	}
		 //Encode(End)		      		                    
		 
		 return raw_data;
	 }

	/**
	 * Builds a 16-byte frame: device_time (4), op_code (4), RemotePortNo[0], five zero bytes, then
	 * the two check bytes, all encrypted under the key stored for deviceID.
	 */
	public static byte[] Data_Combine_GetLog(String deviceID, byte[] aes_iv, byte[] bt_random, byte[] device_time, byte[] op_code,
			byte[] RemotePortNo, byte[] padding_zeros, Context mContext)// LOG
	{
		//[Unlockcount][logic utc time][utc time][padding zero]
		 byte [] raw_data_temp = new byte [14 ];
		 byte []padding_zero=new byte[5];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=op_code[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];	}	position+=1;//utc_time 
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 // The body is 14 bytes, so body plus check bytes fills exactly one 16-byte block.
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}

	/**
	 * Builds a frame from Device_Time (4), op_code (4), unlockCount[0], the decoded credential_id
	 * (16), auth_data (16), a length byte, password_length password bytes, a count byte and
	 * end_time (16), then zero padding and the check bytes. Returns null when no key is found for
	 * DID.
	 */
	public static byte [] Data_Combine_AddPassWord(String DID,byte[] aes_iv,byte[] bt_random,byte[] Device_Time,byte [] op_code,byte [] unlockCount,String credential_id,byte [] auth_data,int password_length,byte [] password, int password_count,byte [] end_time,byte [] begin_time, Context mContext)//01
	 {
		 //[Unlockcount][logic utc time][utc time][credentialID][auth data][credential length][key][key count][存取權限結束時間][padding zeros]
		 int raw_data_length=password_length+59;
		 // Pads so the frame becomes a multiple of 16. Example: password_length 6 gives 65, (65 +
		 // 2) % 16 = 3, padding 13, body 78, frame 80. When (n + 2) % 16 is already 0, a full 16
		 // bytes of padding is added.
		 byte []padding_zero=new byte[16-((raw_data_length+2)%16)];
		 byte [] raw_data_temp = new byte [raw_data_length+padding_zero.length];
		 // raw_data_length is reused here to hold the full frame size (body plus 2 check bytes)
		 // used for the copy after encryption.
		 raw_data_length=raw_data_temp.length+2;
		 byte [] raw_data= new byte[raw_data_length];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=Device_Time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=op_code[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=unlockCount[i];	}	position+=1;//utc_time 
		 // credential_id is a hex string and must decode to at least 16 bytes; only the first 16
		 // are sent.
		 byte [] bt_credential_id=String_Byte.HextoByteArray(credential_id);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];	}	position+=16;//credential ID 	
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=auth_data[i];	} 		position+=16;
		 // Only the low 8 bits of password_length go into the frame, while the loop below still
		 // copies password_length bytes.
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=(byte) password_length;	} position+=1;//credential length 
		 for( int i=0; i<password_length ;i++) {	raw_data_temp[i+position]=password[i];	}	position+=password_length;//key 			 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=(byte) password_count;	}		position+=1;//key count 
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=end_time[i];	} 		position+=16;//存取權限結束時間 
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode = null;
		 byte [] iv = null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( DID);		
		} catch (Exception e) {		new LogException(e);}
		// The frame is fully built before this check, but nothing is returned unless a key exists.
		if(iv==null)
		{
			return null;
		}
		 send_data_encode=NDKactivity.CallAesEncrypt( raw_data, iv);
		 for( int i=0; i<raw_data_length;i++) 	{	raw_data[i]=send_data_encode[i];	}
		 //Encode(End)		      		                    
		 
		 return raw_data;
	 }

	/**
	 * Builds a 48-byte frame: FWVersion (4), RemotePortNo (4), padding_zeros[0], the decoded
	 * op_code hex string (16), aesiv (16), five zero bytes, then the check bytes.
	 */
	public static byte[] Data_Combine_UpdateAccess(String deviceID, String op_code, byte[] aesiv, byte[] bt_random,
			byte[] device_time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros, Context context)// UpdateAccessPrivilege
	{
		//[Unlockcount][logic utc time][utc time][訊務編號][存取權限end time][存取權限over time][padding zero]
		 byte [] raw_data_temp = new byte [46 ];
		 byte []padding_zero=new byte[5];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=RemotePortNo[i];       }position+=4;//lock logic utc time 
		 // Despite its name, padding_zeros supplies a real body byte here at offset 8.
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=padding_zeros[i];	}	position+=1;//utc_time 
		 // op_code arrives as a hex string and must decode to at least 16 bytes.
		 byte [] bt_credential_id=String_Byte.HextoByteArray(op_code);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];	}	position+=16;//訊務編號 	
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=aesiv[i];	} 		position+=16;//credential ID 
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(context).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}

	/**
	 * Builds a 32-byte frame: device_time (4), FWVersion (4), RemotePortNo[0], the decoded op_code
	 * hex string (16) at offsets 9-24, five zero bytes, then the check bytes.
	 */
	public static byte[] Data_Combine_DeleteClient(String deviceID, String op_code, byte[] aesiv, byte[] bt_random,
			byte[] device_time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros, Context context)// DeleteClient
	{
		//[Unlockcount][logic utc time][utc time][credential id][padding zero]
		 byte [] raw_data_temp = new byte [14+16];
		 byte []padding_zero=new byte[5];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];	}	position+=1;//utc_time 
		 byte [] bt_credential_id=String_Byte.HextoByteArray(op_code);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];	}	position+=16;//credential id 	
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(context).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}

	/**
	 * Builds a 16-byte frame: device_time (4), FWVersion (4), RemotePortNo[0], gen_unlock_count
	 * (4), one zero byte from ID, then the check bytes.
	 */
	public static byte[] Data_Combine_CancelUnlock(String deviceID, byte[] gen_unlock_count, byte[] social_unlock_count, byte[] bt_random, byte[] device_time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros, Context mContext)// CancelUnlock
	{
		 byte [] raw_data_temp = new byte [14 ];
		 byte []ID=new byte[1];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];	}	position+=1;//utc_time 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=gen_unlock_count[i];	}	position+=4;//gen_unlock_count
		 // ID is a fresh one-byte array, so this writes a zero into the last body byte (offset
		 // 13).
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=ID[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}

	/**
	 * Builds a 32-byte frame: device_time (4), FWVersion (4), RemotePortNo[0], aesiv (16) at
	 * offsets 9-24, five zero bytes, then the check bytes.
	 */
	public static byte[] Data_Combine_SchedulChannel(String deviceID, byte[] aesiv, byte[] bt_random, byte[] op_code, byte[] device_time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros, Context context)// Schedul Channel
	{
		//[Unlockcount][logic utc time][utc time][新的排程頻道][padding zero]
		 byte [] raw_data_temp = new byte [14+16];
		 byte []padding_zero=new byte[5];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];	}	position+=1;//utc_time 
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=aesiv[i];	}	position+=16;//新的排程頻道
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(context).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}

	/**
	 * Builds a 48-byte frame: device_time (4), FWVersion (4), RemotePortNo[0], the current time
	 * (4), the decoded op_code hex string (16), a state byte, the same time again (4), twelve zero
	 * bytes, then the check bytes.
	 */
	public static byte[] Data_Combine_SuspendClient(String deviceID, String op_code, byte[] aesiv, byte[] bt_random,
			byte[] device_time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros, Context context,
			String state)// SuspendClient
	{
		 byte [] raw_data_temp = new byte [46];
		 byte []padding_zero=new byte[12];
		 int position=0;
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];		}position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];		}position+=1;
		 long cur_time = System.currentTimeMillis();		
		 // Current wall-clock time in whole seconds, truncated to int; the same four bytes are
		 // written twice, at offsets 9 and 30.
		 int time=(int)((cur_time)/1000);
		 byte [] bt_time=String_Byte.IntToBytes(time);
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=bt_time[i];		}position+=4;//logic utc
		 byte [] bt_credential_id=String_Byte.HextoByteArray(op_code);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];		}position+=16;
		 // suspend state: 1 when state is "1", otherwise 0
		 if(state.equals("1")==true){byte []temp=new byte[1];temp[0]=1;raw_data_temp[position]=temp[0];}else {byte []temp=new byte[1];temp[0]=0;raw_data_temp[position]=temp[0];}
		 // The state byte at offset 29 is written without advancing position, so the time goes at
		 // position + 1 and position then jumps by 5 to cover both.
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position+1]=bt_time[i];		}position+=5;//logic utc
		 // Offsets 34-45 are zero, which completes the 46-byte body.
		 for( int i=0; i<12;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;
		 byte[] iv=null;
		try {
			iv = Infos.singleton(context).getDID_FID_Key( deviceID);
			
		} catch (Exception e) {	new LogException(e);		}
		
		
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}

	/**
	 * Builds a frame whose body is 81 - removeNameLentgh bytes plus padding: FWVersion (4),
	 * RemotePortNo (4), padding_zeros[0], four bytes taken from op_code, the decoded id_and_time
	 * hex string (16), then all of op_code.
	 */
	public static byte[] Data_Combine_Update2(String deviceID,byte [] op_code,byte[] bt_random,byte[] device_time,byte[] FWVersion,byte[] RemotePortNo,byte[] padding_zeros,String id_and_time,byte[] name_size,byte[] user_name, Context mContext,int removeNameLentgh)// UserUpdate2
	{
		
		 //[Unlockcount][logic utc time][utc time][訊務編號][user id][user data][padding zero]
		 int raw_data_temp_length = 81 - removeNameLentgh;
		 // Example: removeNameLentgh 0 gives length 81, (81 + 2) % 16 = 3, padding 13, body 94,
		 // frame 96.
		 byte []padding_zero=new byte[16-((raw_data_temp_length+2)%16)];
		 byte [] raw_data_temp = new byte [raw_data_temp_length + padding_zero.length];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=RemotePortNo[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=padding_zeros[i];	}	position+=1;//utc_time 
		 // Index 51 - removeNameLentgh - 3 + i reads op_code's last four bytes when op_code has
		 // the size required above, placing them at offsets 9-12.
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=op_code[51 - removeNameLentgh -3+i];	}	position+=4;//訊務編號 
		 byte [] bt_credential_id=String_Byte.HextoByteArray(id_and_time);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];	}	position+=16;//credential id
		 for( int i=0; i<op_code.length;i++) {		raw_data_temp[i+position]=op_code[i];	} 		position+=op_code.length;
		 // Padding is placed at a fixed offset, not at position, so a shorter op_code leaves a gap
		 // of zeros and a longer one is overwritten by padding or overruns the array.
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+81 - removeNameLentgh]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 

		return raw_data;
	}

	/**
	 * Fixed-size variant of Data_Combine_Update2: a 62-byte body (64-byte frame) with the same
	 * header, then id_and_time (16) and op_code from offset 29.
	 */
	public static byte[] Data_Combine_Update2_16byte(String deviceID,byte [] op_code,byte[] bt_random,byte[] device_time,byte[] FWVersion,byte[] RemotePortNo,byte[] padding_zeros,String id_and_time,byte[] name_size,byte[] user_name, Context mContext)// UserUpdate2
	{
		
		 //[Unlockcount][logic utc time][utc time][訊務編號][user id][user data][padding zero]
		 byte [] raw_data_temp = new byte [62];
		 byte []padding_zero=new byte[7];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=RemotePortNo[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=padding_zeros[i];	}	position+=1;//utc_time 
		 // op_code[22..25] are its last four bytes when op_code is 26 bytes long, which is the
		 // size that makes 29 + op_code.length end at offset 55.
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=op_code[i + 16 + 6 ];	}	position+=4;//訊務編號 
		 byte [] bt_credential_id=String_Byte.HextoByteArray(id_and_time);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];	}	position+=16;//credential id
		 for( int i=0; i<op_code.length;i++) {		raw_data_temp[i+position]=op_code[i];	} 		position+=op_code.length;
		 // The seven padding bytes always go to offsets 55-61, completing the 62-byte body.
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+55]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 

		return raw_data;
	}
	
	
	/**
	 * Builds a 48-byte frame: device_time (4), FWVersion (4), RemotePortNo[0], the current time
	 * (4), the decoded op_code hex string (16), the same time again (4), thirteen zero bytes, then
	 * the check bytes.
	 */
	public static byte[] Data_Combine_DeleteClient2(String deviceID, String op_code, byte[] aesiv, byte[] bt_random,
			byte[] device_time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros, Context context)// DeleteClient2
	{
		//[Unlockcount][logic utc time][utc time][訊務編號][user id][user id終止時間][padding zero]
		 byte [] raw_data_temp = new byte [46 ];
		 byte []padding_zero=new byte[13];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];	}	position+=1;//utc_time 
		 long cur_time = System.currentTimeMillis();		
		 int time=(int)((cur_time)/1000);
		 byte [] bt_time=String_Byte.IntToBytes(time);
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=bt_time[i];		}position+=4;//logic utc
		 byte [] bt_credential_id=String_Byte.HextoByteArray(op_code);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];	}	position+=16;//user id
		 // The end-time field reuses the current time computed above, so it equals the time at
		 // offset 9.
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=bt_time[i];		}position+=4;// 終止時間 
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 // 46 + 2 matches raw_data_temp.length here; the size is written as a literal instead of
		 // being derived.
		 byte [] raw_data= new byte[46+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(context).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}
	
	/**
	 * Collects the parameters waiting to be synced for DID, marks each packed one as sent in
	 * tbModalParam, and builds a variable-length frame of them. Returns null, without touching the
	 * database, when no key is found.
	 */
	public static byte[] Data_Combine_SyncParam(String DID, String op_code, byte[] aesiv, byte[] bt_random,
			byte[] device_time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros, Context context)// SyncParam
	{		
		int position=0;
		ArrayList<Byte> list_type=new ArrayList<Byte>();
		ArrayList<byte[]> list_Value=new ArrayList<byte[]>();
		ArrayList<Integer> list_length=new ArrayList<Integer>();
		
		int all_length=0;

		byte[] iv=null;
		try {
			iv = Infos.singleton(context).getDID_FID_Key( DID);		
		} catch (Exception e) {	new LogException(e);		}
		if(iv==null)
		{
			return null;
		}

		//抓取需要同步的參數
		Cursor cur_public=Infos.singleton().W_db_Open("Run",
				" SELECT * "+
				" FROM tbModalParam "+
				" where DID_Str= ? and "+
				" ParamSync='1' and "+
				" ParamID_Str<> '34' ",
				new String[] { DID },MyApp.mContext, true,null,"");
	
		//把要同步參數抓取出來
		cur_public.moveToFirst();

		// moveToFirst followed by getCount() iterations of moveToNext visits each row once; with
		// no rows the loop body never runs.
		for(int get_data=0 ;get_data<cur_public.getCount();get_data++)
		{		
			//從資料庫抓到要傳的參數
			if(cur_public.getBlob(7)==null){}else
			{
				// Besides its value, each parameter takes 6 bytes in the frame: a type byte, a
				// length byte and a 4-byte logic UTC time. Packing stops before the row that would
				// bring the parameter bytes to 184 (192-8). That row is not sent and not re-flagged,
				// so it stays at ParamSync='1' and is selected again on the next sync.
				if(all_length+6+cur_public.getBlob(7).length>=192-8)
				{
					break;
				}					
				list_length.add(cur_public.getBlob(7).length);
				list_Value.add(cur_public.getBlob(7));
				// Only the first byte of the stored parameter ID is sent as its type.
				list_type.add(cur_public.getBlob(4)[0]);
				all_length+=6;
				all_length+=cur_public.getBlob(7).length;
				
				// The row is flagged '2' as soon as it is packed, during frame building and before
				// this method returns, so the flag is written even if the frame is never sent.
				ContentValues values1 = new ContentValues();
				values1.put("ParamSync", "2");
				
				String ParamID=String_Byte.bytArrayToHex(cur_public.getBlob(4));
					
				Infos.singleton().W_db_Open("Update",
						"DID_Str= ? and ParamID_Str= ? ",
						new String[] { DID,ParamID }, MyApp.mContext,false,values1,"tbModalParam");
			}
			cur_public.moveToNext();
		}		
		// The cursor is closed after the loop ends, whether the loop ran to the end or stopped at
		// the size-limit break.
		cur_public.close();
		
		int sync_count=list_Value.size();
		 
		 // The 14 header bytes are device_time (4), FWVersion (4), RemotePortNo[0], the current
		 // time (4) and the parameter count (1).
		 all_length+=14;
		 // Example: two 2-byte parameters give all_length 2 × (6 + 2) = 16, plus 14 = 30, and (30
		 // + 2) % 16 = 0, so a full 16 bytes of padding follows, making body 46 and frame 48.
		 byte []padding_zero=new byte[16-((all_length+2)%16)];
		 all_length+=padding_zero.length;
		 byte [] raw_data_temp = new byte [all_length];
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];	}	position+=1;//utc_time 
		 long cur_time = System.currentTimeMillis();		
		 int time=(int)((cur_time)/1000);
		 byte [] bt_time=String_Byte.IntToBytes(time);
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=bt_time[i];		}position+=4;//logic utc
		 // The parameter count is one byte; the size limit in the loop keeps the number of packed
		 // entries well below 256.
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=(byte) sync_count;	}		position+=1;//Param 數量
		 for( int j=0;j<sync_count;j++)
		 {		
			 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=list_type.get(j);	}		position+=1;//Param ID (1 Byte)
			 // Each entry is the type byte, the value length as one byte, the value, and the
			 // shared current time (4).
			 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=(byte)(int)(list_length.get(j));	}		position+=1;//length (1 Byte)
			 for( int i=0; i<list_Value.get(j).length;i++) {		raw_data_temp[i+position]=list_Value.get(j)[i];	}		position+=list_Value.get(j).length;//param value
			 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=bt_time[i];		}position+=4;//logic utc
		 }	
		
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	

		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		
		//get data 2 byte
		byte []bt_temp=String_Byte.IntToBytes(raw_data.length+4);		
		byte[] test = {bt_temp[2],bt_temp[3]};
		comm_request.Data_length=test;
		 //Encode
		 byte [] send_data_encode=null;
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)	
		return raw_data;
	}

	/**
	 * Builds a password frame whose layout depends on whether ParamConvert reports the lock for
	 * DID as "kic". The other path uses a 99-byte fixed part; the "kic" path uses 28 fewer bytes.
	 * Returns null when no key is found for DID.
	 */
	public static byte[] Data_Combine_AddPassWord2(String DID, byte[] op_code, byte[] aes_iv, byte[] Device_Time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros,
			String password_id, byte[] auth_level, int password_length, byte[] password, int password_count, byte[] end_time, byte[] begin_time, Context mContext)// add password2
	{
		 int position=0;			 
		 // Padding for the path without "kic". Example: password_length 6 gives 99 + 6 + 2 = 107,
		 // 107 % 16 = 11, padding 5, body 110, frame 112.
		 int padding_length=16-((password_length+99+2)%16);
		 boolean temp_kic_md5=(new ParamConvert(MyApp.mContext)).IsCodeLock_KIC(DID).equals("kic");

		 // KIC locks carry 28 bytes less user data
		 int add_position;
		 if(temp_kic_md5==true)
		 {
			 // 71 is 99 minus the 28 bytes dropped by add_position. Example: password_length 6
			 // gives 79 % 16 = 15, padding 1, body 78, frame 80.
			 padding_length=16-((71+password_length+2)%16);
			 add_position 		= 28;
		 } 
		 else
		 {
			 add_position 		= 0;
		 }
		 //[Unlockcount][logic utc time][utc time][訊務編號][credential id][user data][PW長度][PW內容][PW顯示長度][密碼結束日期][padding zero]
		 byte []padding_zero=new byte[padding_length];
		 // Body = fixed part (99 or 71) + password + padding, so body plus check bytes is a
		 // multiple of 16 on both paths.
		 byte [] raw_data_temp = new byte [ 99 - add_position + password_length + padding_zero.length];
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=RemotePortNo[i];  }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=padding_zeros[i]; }	position+=1;//utc_time
		 // With op_code holding 52 - add_position bytes (52 or 24), index 48 - add_position + i
		 // reads its last four bytes.
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=op_code[51 - add_position -3+i];	}	position+=4;//訊務編號 
		 byte [] bt_password_id=String_Byte.HextoByteArray(password_id);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_password_id[i];	}	position+=16;//credential id
		 // op_code fills offsets 29 up to 80 - add_position; the fields below use fixed offsets
		 // that assume this length.
		 for( int i=0; i<op_code.length;i++) {		raw_data_temp[i+position]=op_code[i];	} 		position+=op_code.length;
		 // Length byte at offset 81 (or 53), password from 82 (or 54), count byte after it,
		 // end_time (16) after that, and padding from 99 (or 71) + password_length.
		 raw_data_temp[81 - add_position]=(byte) password_length;//PW長度
		 for( int i=0; i<password_length ;i++) {	raw_data_temp[i+82 - add_position]=password[i];	}//PW內容
		 raw_data_temp[82 - add_position + password_length]=(byte) password_count;//PW顯示長度
		 for( int i=0; i<16;i++) {		raw_data_temp[i+83 - add_position + password_length]=end_time[i];	}//密碼結束日期
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+99 - add_position + password_length]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode = null;
		 byte [] iv = null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( DID);		
		} catch (Exception e) {
			new LogException(e);
		}		
		if(iv==null)
		{
			return null;
		}
		send_data_encode=NDKactivity.CallAesEncrypt( raw_data, iv);
		
		 for( int i=0; i<raw_data.length;i++) 	{	raw_data[i]=send_data_encode[i];	}
		 //Encode(End)		      		                    
		 
		 return raw_data;
	}
	
	/**
	 * Fixed-offset variant of the password frame with a 73-byte fixed part: header (9), four
	 * op_code bytes, password_id (16), op_code from offset 29, length byte at 55, password from
	 * 56, count byte, end_time (16), then padding.
	 */
	public static byte[] Data_Combine_AddPassWord2_16byte(String DID, byte[] op_code, byte[] aes_iv, byte[] Device_Time, byte[] FWVersion, byte[] RemotePortNo, byte[] padding_zeros,
			String password_id, byte[] auth_level, int password_length, byte[] password, int password_count, byte[] end_time, byte[] begin_time, Context mContext)// add password2
	{
		
		 //[Unlockcount][logic utc time][utc time][訊務編號][credential id][user data][PW長度][PW內容][PW顯示長度][密碼結束日期][padding zero]
		 int raw_data_temp_length = password_length + 73;
		 // Example: password_length 4 gives 77, (77 + 2) % 16 = 15, padding 1, body 78, frame 80.
		 byte []padding_zero=new byte[16-((raw_data_temp_length+2)%16)];
		 byte [] raw_data_temp = new byte [raw_data_temp_length + padding_zero.length];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=RemotePortNo[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=padding_zeros[i];	}	position+=1;//utc_time 
		 // op_code[22..25] are its last four bytes when op_code is 26 bytes long, the length that
		 // makes 29 + op_code.length reach offset 55.
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=op_code[i + 22];	}	position+=4;//訊務編號 
		 byte [] bt_credential_id=String_Byte.HextoByteArray(password_id);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];	}	position+=16;//credential id
		 for( int i=0; i<op_code.length;i++) {		raw_data_temp[i+position]=op_code[i];	} 		position+=op_code.length;
		 raw_data_temp[55]=(byte) password_length;//PW長度
		 for( int i=0; i<password_length ;i++) {	raw_data_temp[i+56]=password[i];	}//PW內容
		 raw_data_temp[56 + password_length]=(byte) password_count;//PW顯示長度
		 for( int i=0; i<16;i++) {		raw_data_temp[i+57+password_length]=end_time[i];	}//密碼結束日期
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+73+password_length]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( DID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 

		return raw_data;
	}
	
	/**
	 * Builds a 64-byte frame: op_code (4), FWVersion (4), RemotePortNo[0], the current time (4),
	 * schedule_data, one explicit zero byte, and zeros to offset 61, then the check bytes.
	 */
	public static byte[] Data_Combine_Channel2(String DID,byte[] aes_iv,byte[] Device_Time,byte [] op_code,byte [] FWVersion,byte [] RemotePortNo,String credential_id,byte [] schedule_data,byte [] unlockCount, Context mContext)//channel2
	 {
		 //[op code(4)][FW version(4)][remote port(1)][utc time(4)][schedule data][padding zero]
		 byte [] raw_data_temp = new byte [62];
		 byte []padding_zero=new byte[1];
		 

		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 int position=0;		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=op_code[i];	} position+=4;
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];       }position+=4;
		 raw_data_temp[position]=RemotePortNo[0];	position+=1;
		 long cur_time = System.currentTimeMillis();		
		 int time=(int)((cur_time)/1000);
		 byte [] bt_time=String_Byte.IntToBytes(time);
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=bt_time[i];		}position+=4;//utc time
		 for( int i=0; i<schedule_data.length;i++) {		raw_data_temp[i+position]=schedule_data[i];	}position+=schedule_data.length;
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode = null;
		 byte [] iv = null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( DID);		
		} catch (Exception e) {		new LogException(e);}
		 send_data_encode=NDKactivity.CallAesEncrypt( raw_data, iv);
		 for( int i=0; i<raw_data.length;i++) 	{	raw_data[i]=send_data_encode[i];	}
		 //Encode(End)		 		                    	 
		 return raw_data;
	 }
	
	/**
	 * Builds a 16-byte frame: op_code (4), four bytes of RemotePortNo, FWVersion[0], five zero
	 * bytes, then the check bytes, under the key stored for deviceID.
	 */
	public static byte[] Data_Combine_TEST_INTERNET(String deviceID, byte[] aes_iv, byte[] Device_Time, byte[] op_code,
			byte[] RemotePortNo, byte[] FWVersion, byte[] utc_time, Context mContext)// Test internet
	{
		 byte [] raw_data_temp = new byte [14 ];
		 byte []  padding_zero	= new byte [5];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=op_code[i];	}position+=4;
		 // Here RemotePortNo supplies four bytes and FWVersion one, the reverse of the counts most
		 // other builders take from those arguments.
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=RemotePortNo[i];		}position+=4;
		 raw_data_temp[position]=FWVersion[0];	position+=1;
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}

	/**
	 * Builds a 32-byte frame: device_time (4), FWVersion (4), RemotePortNo[0], operator_id (4),
	 * utc_time (4), thirteen zero bytes, then the check bytes.
	 */
	public static byte[] Data_Combine_Remote_Unlock(String deviceID, byte[] aesiv, byte[] bt_random, byte[] device_time,
			byte[] FWVersion, byte[] RemotePortNo, byte[] operator_id, byte[] utc_time, byte[] padding_zeros, Context context)// remote_unlock
	{
		//[Unlockcount][logic utc time][utc time][Operator ID][UTC][padding zero]
		 byte [] raw_data_temp = new byte [30 ];
		 byte []padding_zero=new byte[13];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];	}	position+=1;//utc_time 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=operator_id[i];	}	position+=4;//Operator ID
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=utc_time[i];	}	position+=4;//UTC 
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(context).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}
	
	/**
	 * Lays out the same 32-byte frame as Data_Combine_Remote_Unlock, byte for byte, for the same
	 * arguments.
	 */
	public static byte[] Data_Combine_Remote_Lock(String deviceID, byte[] aesiv, byte[] bt_random, byte[] device_time,
			byte[] FWVersion, byte[] RemotePortNo, byte[] operator_id, byte[] utc_time, byte[] padding_zeros, Context context)// remote_lock
	{
		//[Unlockcount][logic utc time][utc time][Operator ID][UTC][padding zero]
		 byte [] raw_data_temp = new byte [30 ];
		 byte []padding_zero=new byte[13];
		 int position=0;
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=device_time[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=RemotePortNo[i];	}	position+=1;//utc_time 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=operator_id[i];	}	position+=4;//Operator ID
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=utc_time[i];	}	position+=4;//UTC 
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
		 
		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 //Encode
		 byte [] send_data_encode=null;		 
		 byte[] iv=null;
		try {
			iv = Infos.singleton(context).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		
		for( int i=0; i<raw_data.length;i++) {		raw_data[i]=send_data_encode[i];	}
		//Encode(End)		 
		return raw_data;
	}

	/**
	 * Builds a 32-byte gateway frame: length (4), version[0], the lock ID decoded from the
	 * deviceID hex string (16), nine zero bytes, then the check bytes. It is encrypted under the
	 * key stored for request.GatewayID rather than the lock's key.
	 */
	public static byte[] Data_Combine_AddLock_Gateway(String deviceID,byte[] aesiv,byte [] bt_random,byte[] utc_time,byte[] length,byte[] version, byte[] padding_zeros, Gateway_RequestData request,Context mContext)//add lock gateway
	{
		//[指令長度][版本號][LockMacAddr][padding_zero]
		byte[] temp=new byte[9];
		byte[] raw_data_temp = new byte[4+1+16+9];
		byte[] raw_data = new byte[raw_data_temp.length+2];
		 
		// deviceID must be a hex string that decodes to at least 16 bytes.
		byte[] bt_mac_id=String_Byte.HextoByteArray(deviceID);

		 int position=0;		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=length[i];	  } position+=4;	 //指令長度
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=version[i];   }position+=1;	//版本號
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_mac_id[i];   }position+=16;	//LockMacAddr
		 for( int i=0; i<temp.length;i++) {		raw_data_temp[i+position]=temp[i];   }position+=temp.length;	//padding_zeros
		 
		 // The plaintext frame is built in raw_data_temp2 and the ciphertext is copied into the
		 // separate raw_data, both 32 bytes.
		 byte[] raw_data_temp2 = new byte[raw_data_temp.length+2];
		 byte[] raw_data_crc=NDKactivity.CallCRC(raw_data_temp);
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data_temp2[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data_temp2[i+raw_data_temp.length]=raw_data_crc[i];  }		 
		 
		 //Encode		 
		byte[] iv=null;
		 try {
			iv=Infos.singleton(mContext).getGatewayList_APP_MAC_Key(request.GatewayID);
		} catch (Exception e) {			new LogException(e);		}
		
		
		if(iv==null)
		{
			// A missing gateway key posts status 61 to the UI handler before returning null.
			ShowMsg(61);
			return null;
		}
		 		 
		 byte [] data_aes=NDKactivity.CallAesEncrypt( raw_data_temp2, iv );
		 for( int i=0; i<raw_data.length;i++) 	{	raw_data[i]=data_aes[i];	}
		 //Encode(End)
		return raw_data;
	}

	/**
	 * Same 32-byte layout and gateway key as Data_Combine_AddLock_Gateway. Returns null silently
	 * when no key exists, and overwrites raw_data_temp2 with the ciphertext, returning that array.
	 */
	public static byte[] Data_Combine_DeleteLock_Gateway(String deviceID,byte[] aesiv,byte [] wildcard,byte[] random,byte[] length,byte[] version, byte[] padding_zeros, Gateway_RequestData request,Context mContext)//delete lock gateway
	{
		//[指令長度][版本號][LockMacAddr][padding_zero]
		byte[] temp=new byte[9];
		byte[] raw_data_temp = new byte[4+1+16+9];
		
		 
		byte[] bt_mac_id=String_Byte.HextoByteArray(deviceID);
		 int position=0;		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=length[i];	}position+=4;	 //指令長度
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=version[i];   }position+=1;	//版本號
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_mac_id[i];   }position+=16;	//LockMacAddr
		 for( int i=0; i<temp.length;i++) {		raw_data_temp[i+position]=temp[i];   }position+=temp.length;	//padding_zeros
		 
		 byte[] raw_data_temp2 = new byte[raw_data_temp.length+2];
		 byte[] raw_data_crc=NDKactivity.CallCRC(raw_data_temp);
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data_temp2[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data_temp2[i+raw_data_temp.length]=raw_data_crc[i];  }		 
		 
		//Encode		 
		byte[] iv=null;
		try {
			iv=Infos.singleton(mContext).getGatewayList_APP_MAC_Key(request.GatewayID);
		} catch (Exception e) {			new LogException(e);		}
		
		if(iv==null)
		{
			return null;
		}
		 		 
		byte [] data_aes=NDKactivity.CallAesEncrypt( raw_data_temp2, iv );
		for( int i=0; i<raw_data_temp2.length;i++) 	{	raw_data_temp2[i]=data_aes[i];	}
		
		return raw_data_temp2;
	}
	
	/**
	 * Builds a 16-byte gateway frame: length (4), version[0], nine zero bytes, then the check
	 * bytes, under the key for request.GatewayID. It posts status 61 and returns null when that
	 * key is missing.
	 */
	public static byte[] Data_Combine_UpgradFW_Gateway(String deviceID,byte[] aesiv,byte [] wildcard,byte[] random,byte[] length,byte[] version, byte[] padding_zeros, Gateway_RequestData request,Context mContext)//upgrade firmware gateway
	{
		//[指令長度][版本號][padding_zero]
		byte[] temp=new byte[9];
		byte[] raw_data_temp = new byte[4+1+9];
		
		 int position=0;		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=length[i];	}position+=4;	 //指令長度
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=version[i];   }position+=1;	//版本號
		 for( int i=0; i<temp.length;i++) {		raw_data_temp[i+position]=temp[i];   }position+=temp.length;	//padding_zeros
		 
		 byte[] raw_data_temp2 = new byte[raw_data_temp.length+2];
		 byte[] raw_data_crc=NDKactivity.CallCRC(raw_data_temp);
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data_temp2[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data_temp2[i+raw_data_temp.length]=raw_data_crc[i];  }		 
		 
		//Encode		 
		 
		 byte[] iv=null;
			try {
				iv=Infos.singleton(mContext).getGatewayList_APP_MAC_Key(request.GatewayID);
			} catch (Exception e) {			new LogException(e);		}
			
			if(iv==null)
			{
				ShowMsg(61);
				return null;
			}
			 		 
			 byte [] data_aes=NDKactivity.CallAesEncrypt( raw_data_temp2, iv );
			 for( int i=0; i<raw_data_temp2.length;i++) 	{	raw_data_temp2[i]=data_aes[i];	}

		return raw_data_temp2;
	}

	/**
	 * Builds a card frame: FWVersion (4), RemotePortNo (4), name_size[0], the last four bytes of
	 * user_name, the decoded id_and_time hex string (16), aesiv[0..3], all of user_name,
	 * signature, then padding and the check bytes.
	 */
	public static byte[] Data_Combine_CloneCard(String deviceID, byte[] aesiv, byte[] bt_random, byte[] device_time,
			byte[] FWVersion, byte[] RemotePortNo, byte[] name_size, String id_and_time, byte[] user_name, int size_3,
			byte[] signature, byte[] snr, Context mContext)// clone card
	{
		int position=0;		 
		 
		 //[Unlockcount][logic utc time][utc time][訊務編號][credential id][unlock id][名字][簽名][padding_zero]
		 byte []padding_zero=new byte[16-((user_name.length+56+2)%16)];
		 byte [] raw_data_temp = new byte [user_name.length + 56 + padding_zero.length];

		 byte [] raw_data= new byte[raw_data_temp.length+2];
		 
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=FWVersion[i];	} position+=4;//unlock count
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=RemotePortNo[i];       }position+=4;//lock logic utc time 
		 for( int i=0; i<1;i++) {		raw_data_temp[i+position]=name_size[i];	}	position+=1;//utc_time 
		 // user_name must hold at least 4 bytes; index user_name.length - 4 + i takes its final
		 // four.
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=user_name[i-4+user_name.length];	}	position+=4;//訊務編號 
		 byte [] bt_credential_id=String_Byte.HextoByteArray(id_and_time);
		 for( int i=0; i<16;i++) {		raw_data_temp[i+position]=bt_credential_id[i];	}	position+=16;//credential id
		 for( int i=0; i<4;i++) {		raw_data_temp[i+position]=aesiv[i];	} 		position+=4;
		 
		 for( int i=0; i<user_name.length;i++) {		raw_data_temp[i+position]=user_name[i];	}		position+=user_name.length;
		
		 // A signature longer than 23 bytes runs past the array and throws; a shorter one shifts
		 // the padding earlier and leaves trailing zeros.
		 for( int i=0; i<signature.length;i++) {		raw_data_temp[i+position]=signature[i];	}		position+=signature.length;//簽名資料			 
			
		 for( int i=0; i<padding_zero.length;i++) {		raw_data_temp[i+position]=padding_zero[i];	}	
		 
		 
		 byte [] raw_data_temp_crc=NDKactivity.CallCRC(raw_data_temp);
	
		 for( int i=0; i<raw_data_temp.length;i++) 	{	raw_data[i]=raw_data_temp[i];	}
		 for( int i=0; i<2;i++) 					{	raw_data[i+raw_data_temp.length]=raw_data_temp_crc[i];  }
		 
		 
		 //Encode
		 byte [] send_data_encode=null;	
		 byte[] iv=null;
		try {
			iv = Infos.singleton(mContext).getDID_FID_Key( deviceID);		
		} catch (Exception e) {	new LogException(e);		}
		 send_data_encode = NDKactivity.CallAesEncrypt( raw_data, iv );
		 
		 for( int i=0; i<raw_data.length;i++) 	{	raw_data[i]=send_data_encode[i];	}
		 //Encode(End)		      		                    
		 
		 return raw_data;
	}
	/**
	 * Posts statusCode as Message.what to the shared MyHandler instance, which is also stored in
	 * QuaretorMain_1.mMsg.
	 */
	private static void ShowMsg(int statusCode){
		Message message = new Message();
		message.what=statusCode;
		// The shared handler is stored in QuaretorMain_1.mMsg before sending, so that field is
		// non-null after any call here.
		QuaretorMain_1.mMsg = MyHandler.getInstance() ;
		QuaretorMain_1.mMsg.sendMessage(message);
	}
	
}
