package nfc.api;

import android.content.Context;
import android.os.Message;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;

import nfc.api.general_fun.String_Byte;

public class API_MimeTypeParse {
	public API_MimeTypeParse(Context comeFrom) {
	}

	/*===========================================================================
	 * getMimeType:
	 * 
	 * Builds the MIME type of CMD data for the given device and stores it in GlobalVar.MimeType.
	 * 
	 * Input : DID
	 * 
	 *===========================================================================
	 */
	public static void getMimeType(String DID){
		int Dev_Num = (new ParamConvert(MyApp.mContext)).getIndexByDID(DID);
		String startVersion = "06";	//Initial value;
		String endVersion = "06";	//Initial value;
		if(Dev_Num >=0) {
			startVersion = String_Byte.bytArrayToHex(String_Byte.HextoByteArray(MyApp.getParam.StartVer.get(Dev_Num)));
			endVersion = String_Byte.bytArrayToHex(String_Byte.HextoByteArray(MyApp.getParam.EndVer.get(Dev_Num)));
		}
		GlobalVar.MimeType = GlobalVar.MimeType_Predefine+"/"+DID.substring(0,2)+DID.substring(2,4)+"/"+startVersion+"/"+endVersion+"/03";
	}

	/*===========================================================================
	 * ParseMimeType:
	 * 
	 * Parse MIME type, and set protocol version, OTA flag and append flag.
	 * 
	 * Input : MIME type, DID
	 * Output : Append flag
	 * 	true	: With NDEF appended message.
	 * 	false	: Without NDEF appended message.
	 * 
	 *===========================================================================
	 */
	public static boolean ParseMimeType(String InMimeType, String DID_String, final Context mContext){
		boolean Append = true;
		int minProtocol_Param = 0, maxProtocol_Param = 0;
		int minProtocol = 0, maxProtocol = 0, DeviceProtocol = 0;
		int sChar = 0;

		if(InMimeType.length() > 19) { 	//Long enough to carry protocol versions and flags
			int Dev_Num = (new ParamConvert(MyApp.mContext)).getIndexByDID(DID_String);
			if(Dev_Num >=0) {
				minProtocol_Param = (int) String_Byte.BytesToInt(new byte[]{0, 0, 0, String_Byte.HextoByteArray(MyApp.getParam.StartVer.get(Dev_Num))[0]});
				maxProtocol_Param = (int) String_Byte.BytesToInt(new byte[]{0, 0, 0, String_Byte.HextoByteArray(MyApp.getParam.EndVer.get(Dev_Num))[0]});
			}
			sChar = InMimeType.indexOf(GlobalVar.MimeType_Predefine); 				//Get the predefined prefix position
			sChar = sChar + GlobalVar.MimeType_Predefine.length();
			sChar = sChar+1;

			int eChar = InMimeType.indexOf("/", sChar); 		//Get the end of DID
			InMimeType.substring(sChar, eChar);							//DID string (not used)
			sChar = eChar+1;
			eChar = InMimeType.indexOf("/", sChar); 		//Get the end of minProtocol
			String startProtocol = InMimeType.substring(sChar,eChar); 			//minProtocol string
			sChar = eChar +1;

			eChar = InMimeType.indexOf("/", sChar); 			//Get the end of maxProtocol
			String endProtocol = InMimeType.substring(sChar,eChar);			//maxProtocol string

			byte[] StartPrc = String_Byte.HextoByteArray(startProtocol);
			byte[] EndPrc = String_Byte.HextoByteArray(endProtocol);
			minProtocol = (int) String_Byte.BytesToInt(new byte[]{0, 0, 0, StartPrc[0]});
			maxProtocol = (int) String_Byte.BytesToInt(new byte[]{0, 0, 0, EndPrc[0]});
			DeviceProtocol = maxProtocol;
			GlobalVar.DeviceProtocol = DeviceProtocol;

			if(maxProtocol_Param>0) {//Device has a stored protocol range
				if(GlobalVar.nowProtocol >= maxProtocol) {
					GlobalVar.Protocol_Version = new byte[]{(byte)0x80,(byte)maxProtocol};
				} else if (GlobalVar.nowProtocol >= minProtocol) {
					GlobalVar.Protocol_Version = new byte[]{(byte)0x80,(byte)GlobalVar.nowProtocol};
				} else if (GlobalVar.nowProtocol<minProtocol || GlobalVar.nowProtocol < minProtocol_Param) {
					Version_Msg(43);
					Append = false;
					return Append;
				}
			} else {					//No stored protocol range
				if (GlobalVar.nowProtocol >= DeviceProtocol) {
					GlobalVar.Protocol_Version = new byte[]{(byte) 0x80, (byte) DeviceProtocol};
				} else if (GlobalVar.nowProtocol >= minProtocol) {
					GlobalVar.Protocol_Version = new byte[]{(byte) 0x80, (byte) GlobalVar.nowProtocol};
				} else if (GlobalVar.nowProtocol < minProtocol) {
					Version_Msg(43);
					Append = false;
					return Append;
				}
			}
			String str_Flag = InMimeType.substring(InMimeType.length()-2, InMimeType.length());
			byte[] Flag_Byte = String_Byte.HextoByteArray(str_Flag);
			Append = ((Flag_Byte[0]&1) == 0x01) ? true : false; //To parse if flag is append message.
			if((Flag_Byte[0]&2) == 2) {
				GlobalVar.OTA_Enable = true;
			}
			else
				GlobalVar.OTA_Enable = false;
		} else {
			GlobalVar.OTA_Enable = false;
			if (InMimeType.equals(""))
				Append = true;
			else
				Append = false;
		}
		return Append;
	}

	private static void Version_Msg(int Msg) {
		Message msg = new Message();
		msg.what = Msg;
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		QuaretorMain_1.mMsg.sendMessage(msg);
	}
}
