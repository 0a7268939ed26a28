/*
 * Pairs the phone with a lock over NFC and records the new lock locally. It prepares the names and
 * a timestamp, has the native layer build the pairing frame, writes it in two NDEF steps and reads
 * the reply. The reply's status byte selects a failure code or success. On success it clears any
 * old record for the paired DID, writes device, client and log rows, then runs a second exchange.
 * That exchange's answer finalizes the rows and starts follow-up sync and account tasks. Results
 * go to GlobalVar.ErrorStatus as well as the return value.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;
import android.os.Handler;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;

import java.security.SecureRandom;
import java.util.Date;

import nfc.api.comm.nfc_communication;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.ClaimLock;

public class API_Pairing {
	/**
	 * Pairing timestamp in whole seconds, converted by IntToBytes. It is overwritten on each call
	 * and handed to NDKPairingStart.
	 */
	public static byte[] newTime;

	/**
	 * Used to post timer_Set_1stRun after a delay. The Runnable only sets GlobalVar.first_run back
	 * to true.
	 */
	private static Handler mHandlerTime = new Handler();
	private static Runnable timer_Set_1stRun = new Runnable() {
		@Override
		public void run() {
			GlobalVar.first_run = true;
		}
	};

	/*=============================================================================
	 * PairingProcedure:
	 * 
	 * Manages the communication protocol of Pairing process.
	 * 
	 * Input :
	 * 	DID		: Device ID.
	 * 	Sname	: Lock name.
	 * 	Mtag	: IsoDep tag.
	 * 
	 * Output:
	 * 	true	: Pairing success.
	 * 	false	: Pairing fail.
	 *=============================================================================
	 */
	public static boolean PairingProcedure(String DID, String Sname, IsoDep Mtag, final Context mContext) throws Exception {
		Sname = Sname.replace("'", " ");

		// The user name is UseNM from the first tbParam row. This setup, up to the native call,
		// runs outside the try, so a database or native failure here propagates to the caller
		// instead of returning false.
		Cursor tbParam = Infos.singleton().W_db_Open("Run", "SELECT UseNM FROM tbParam", null, mContext, true, null, "");
		tbParam.moveToFirst();
		DID = String_Byte.GetByte(DID, 16);
		Sname = String_Byte.GetByte(Sname, 16);
		String Uname = String_Byte.GetByte(tbParam.getString(0), 16);
		tbParam.close();

		GlobalVar.ErrorStatus = "";
		if (DID.trim().equals(""))//Default DID when none is given
			DID = "odinodinodinodin";
		byte[] DID_byte = DID.getBytes();
		byte[] Lname_byte = Sname.getBytes();
		byte[] UserName_byte = Uname.getBytes();
		if (!Sname.trim().equals("")) {
			Sname = String_Byte.GetByte(Sname.trim(), 16);
		} else {
			Sname = String_Byte.GetByte("NLock1", 16);
			// Lname_byte was taken before the blank check, so it has to be rebuilt from the NLock1
			// default.
			Lname_byte = Sname.getBytes();
		}
		long nowtime = System.currentTimeMillis();
		// Milliseconds are divided down and truncated to int. For example, 1,700,000,123,456 ms
		// gives 1,700,000,123.
		int time = (int) (nowtime / 1000);
		newTime = String_Byte.IntToBytes(time);
		byte[] SmartKey_Sec = NDKactivity.CallPairingIn(DID_byte, Lname_byte, UserName_byte);
		SecureRandom sr = new SecureRandom();
		// Fills the shared IsoDep_Interface.OriginalCode array in place with fresh random bytes,
		// which NDKPairingStart then receives.
		sr.nextBytes(IsoDep_Interface.OriginalCode);
		byte[] App_Msg, Backmsg;
		try {
			IsoDep_Access.Wrap_NDEF(SmartKey_Sec);
			byte[] FID_byte = String_Byte.HextoByteArray(Infos.singleton().getFid());
			byte[] mimeType_Byte_Pairing = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 103);

			byte[] Dynamic_Data = NDKactivity.NDKPairingStart(DID_byte, Lname_byte, UserName_byte, FID_byte,
					newTime, API_SHA204.App_Key_Seed, IsoDep_Interface.OriginalCode, mimeType_Byte_Pairing);

			Mtag.connect();
			// The exchange writes the first frame, then the second NDEF frame. It then reads the
			// reply length and uses Backmsg[1] as the byte count for the data read.
			IsoDep_Access.TransceiveTag(Mtag, Dynamic_Data, "Pairing_Write", "write");
			App_Msg = IsoDep_Access.Wrap_NDEF_2nd(SmartKey_Sec);
			IsoDep_Access.TransceiveTag(Mtag, App_Msg, "Pairing_Write", "");
			Backmsg = IsoDep_Access.Read_NDEF_Len();
			Backmsg = IsoDep_Access.TransceiveTag(Mtag, Backmsg, "Pairing_Read", "");
			App_Msg = IsoDep_Access.Read_NDEF_Data(new byte[]{Backmsg[1]});
			Backmsg = IsoDep_Access.TransceiveTag(Mtag, App_Msg, "Pairing_Read", "");
			// The status byte at index 3 plus the MIME type length decides the outcome. 7 gives
			// WrongDIN, 6 gives NoPairing, and a null PairingRespose gives ErrorDevice.
			if (Backmsg[3 + GlobalVar.MimeType.length()] == (new byte[]{7})[0]) {
				GlobalVar.ErrorStatus = "WrongDIN";
				return false;
			}
			else if (Backmsg[3 + GlobalVar.MimeType.length()] == (new byte[]{6})[0]) {
				GlobalVar.ErrorStatus = "NoPairing";
				return false;
			}
			else if (IsoDep_Interface.PairingRespose(Backmsg, Sname, DID, Uname) == null) {
				GlobalVar.ErrorStatus = "ErrorDevice";
				return false;
			} else {
				String IDSTR = String_Byte.bytArrayToHex(IsoDep_Interface.Pair_DID);
				// Clears any existing local record for the newly paired DID before the fresh rows
				// below are appended.
				API_General_Fun.DeleteClientLock(IsoDep_Interface.Pair_DID, true, -1,mContext, false);

				String PVersion = (GlobalVar.OTA_Enable)?"1":"0";
				int SeqNO;
				// PVersion is "1" when the OTA flag is on, else "0". SeqNO joins the four Seq_NO
				// bytes into one int through BytesToInt.
				SeqNO = (int) String_Byte.BytesToInt(new byte[]{IsoDep_Interface.Seq_NO[0], IsoDep_Interface.Seq_NO[1],
						IsoDep_Interface.Seq_NO[2], IsoDep_Interface.Seq_NO[3]});

				Infos.singleton().appendDeviceList(Sname.trim(), DID, Uname.trim(),
						MyApp.simNum, IsoDep_Interface.Pair_DID, IsoDep_Interface.Pair_DID_FID_SN, IsoDep_Interface.Pair_RandomKey,
						IsoDep_Interface.SDID_FID_Key, "", "", "",
						"", "","", "0", "", "", "",
						"", "", "", "", "", "",
						new String(IsoDep_Interface.FW_Version), 0, GlobalVar.FID_Get_Str, "", "", "0", "", "", "",
						"", IsoDep_Interface.intRolling, GlobalVar.MimeType, "1", SeqNO, "", IsoDep_Interface.SeqHashKey, "", "1", PVersion,
						"MAC", "MAC", "", "", 0, "1",  "tbDeviceList");

				Infos.singleton().appendClientList(IsoDep_Interface.Pair_DID, Sname.trim(), IsoDep_Interface.Pair_DID_FID_SN, Uname.trim(),
						"Y", "", nowtime, "","", "","",
				"",  GlobalVar.FID_Get, GlobalVar.FID_Get_Str, "M", null, null, null, 0, 0, "", "", "", "1", 0, "1", "1","0", "tbClientList");
				// The per-device log table is named tbLog_ plus the DID in hex. It is dropped and
				// recreated, so it starts empty for this pairing.
				Infos.singleton().W_db_Open("Drop", "DROP TABLE IF EXISTS tbLog_" + IDSTR, null, MyApp.mContext, false, null, "");
				String sql = "Create table IF not EXISTS tbLog_" + IDSTR + TransferDB.CreateLog_sql;
				Infos.singleton().W_db_Open("Create", sql + "", null, MyApp.mContext, false, null, "");
				// The confirmation below changes LogSN from -2 to -1 in that table. -2 is also the
				// value passed in this call.
				Infos.singleton().appendLog(IsoDep_Interface.LogTime[0], Uname.trim(), IsoDep_Interface.LogState, IsoDep_Interface.Pair_DID
					, GlobalVar.FID_Get_Str, -2, "", "", "0", "", 0, "0000", "tbLog");
				MyApp.ClosePage = "close";
				GlobalVar.first_run = true;
				// The second exchange sends command bytes 0x01 0x02 using the same two-frame write
				// and length-then-data read pattern.
				App_Msg = IsoDep_Interface.NoData_Combine(new byte[]{0x01, 0x02});
				IsoDep_Access.TransceiveTag(Mtag, IsoDep_Access.Wrap_NDEF(App_Msg), "Pairing_Write", "write");
				App_Msg = IsoDep_Access.Wrap_NDEF_2nd(App_Msg);
				IsoDep_Access.TransceiveTag(Mtag, App_Msg, "Pairing_Write", "");
				byte[] tmpLData;
				tmpLData = IsoDep_Access.Read_NDEF_Len();
				tmpLData = IsoDep_Access.TransceiveTag(GlobalVar.myCard, tmpLData, "Pairing_Read", "");
				byte[] Read_Msg = IsoDep_Access.Read_NDEF_Data(new byte[]{tmpLData[1]});
				Backmsg = IsoDep_Access.TransceiveTag(GlobalVar.myCard, Read_Msg, "Pairing_Read", "");
				// A reply of 8 or 0 confirms pairing. Both set HideLock, and only 8 also sets
				// PhoneClient.
				if ((Backmsg[3+GlobalVar.MimeType.length()] == (new byte[] {8})[0]) || (Backmsg[3+GlobalVar.MimeType.length()] == (new byte[] {0})[0])) {
					ContentValues values = new ContentValues();
					values.put("HideLock", "1");
					if (Backmsg[3+GlobalVar.MimeType.length()] == (new byte[] {8})[0])
						values.put("PhoneClient", "1");
					Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{IDSTR}, MyApp.mContext, false, values, "tbDeviceList");
					values.clear();
					values.put("LogSN", "-1");
					Infos.singleton().W_db_Open("Update", "LogSN='-2'", null, MyApp.mContext, false, values, "tbLog_" + IDSTR);
					GlobalVar.ErrorStatus = "Pairing_OK";
					// JoinTime of the client row whose SN_Str is 00 or 0000 is formatted with
					// MyApp.mSDF. It is passed, together with the newest log row, to
					// TransferLog_DB.
					Cursor tbClientList = Infos.singleton().W_db_Open("Run", "select JoinTime from tbClientList where DID_Str=? " +
							"and (SN_Str='00' or SN_Str='0000') ", new String[]{IDSTR}, mContext, true, null, "");
					tbClientList.moveToFirst();
					String SN_String = MyApp.mSDF.format(new Date(tbClientList.getLong(0)));
					String sql_find = "select * from tbLog_" + IDSTR + " order by SN Desc limit 1 ";
					Cursor cur = Infos.singleton().W_db_Open("Run", sql_find, null, mContext, true, null, "");
					new TransferDB(mContext).TransferLog_DB(cur, Sname, SN_String, Uname.trim(), "");

					tbClientList.close();
					cur.close();
					MyApp.ClosePage = "pair_done";
					// first_run is cleared now and set back to true by timer_Set_1stRun after
					// 10000 ms.
					GlobalVar.first_run = false;
					mHandlerTime.postDelayed(timer_Set_1stRun, 10000);

					// Only a registered account claims the lock and queues an account update
					// request.
					if (Infos.singleton(mContext).isRegistered()) {
						ClaimLock.Prepare_ClaimLock(mContext, true);
						Request_UpdateAccount request_updateAccount = new Request_UpdateAccount(mContext);
						PendingRequestMaker.singleton(mContext).put(request_updateAccount);
					}

					GlobalVar.CloseTimer = false;
					// CloseTimer is cleared just before the sync block runnable is posted to run
					// 5000 ms later.
					QuaretorMain_1.handler.postDelayed(nfc_communication.timerRun_Sync_Block, 5000);

					file_stream.writeText_continue("Info", "Timer.txt", "Pairing read\n", true);

					nfc_communication.GoRead();
				} else {
					// Any other reply fails pairing and closes the card. The device, client and
					// log rows written above are not removed here.
					GlobalVar.ErrorStatus = "Pair_Fail";
					GlobalVar.myCard.close();
					return false;
				}
			}
		} catch (Exception e) {
			// Exceptions inside the try become Pair_Fail and false, replacing any earlier
			// ErrorStatus.
			new LogException(e, "PairingProcedure");
			GlobalVar.ErrorStatus = "Pair_Fail";
			return false;
		}
		return true;
	}
}
