/*
 * Builds the pairing frames sent to a lock and handles the lock's replies. Pairing_BLE reads the
 * user name from tbParam and records the pair time. It then hands the identifiers to PairingIn,
 * which adds a fresh random code and wraps a 100-byte block under a five-byte header.
 * blePairingRespose passes the reply, that random code and the pair time to native code, keeps the
 * derived keys and counters in static fields, and on success writes device, client and log rows.
 * Pair_Finish builds the closing frame from time-zone data and the MAC, and blePairFinishParse
 * applies the lock's final status. The static OriginalCode and the stored pair time must be set by
 * PairingIn and Pairing_BLE before blePairingRespose runs.
 */
package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;
import android.os.Message;

import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import nfc.api.API_General_Fun;
import nfc.api.API_SHA204;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.ClaimLock;

public class Pairing_data {

	/**
	 * Static per-pairing state shared by every call in this class, so only one pairing can be in
	 * progress at a time; blePairingRespose fills these fields from the native result.
	 */
	private static byte[] Pair_DID = new byte[16];
	private static byte[] Pair_DID_FID_Key = new byte[16];
	/**
	 * Holds one byte in the older protocol path; the protocol-08 path replaces it with a two-byte
	 * array whose second byte is zero.
	 */
	private static byte[] Pair_DID_FID_SN = new byte[1];
	private static byte[] Pair_RandomSimNO = new byte[16];
	private static byte[] Pair_RandomKey = new byte[16];
	public static byte[] SDID_FID_Key = new byte[16];
	public static byte[] Auth_Challenge2 = new byte[16];
	public static byte[] FW_Version = new byte[16];
	public static byte[] Pair_response_time = new byte[4];
	public static byte[] auth_time = new byte[4];
	public static int LogState;
	public static long[] LogTime = new long[1];
	public static byte[] DeviceNM = new byte[16];
	public static byte[] PowerValue = new byte[1];
	/**
	 * Rolling counter decoded from Result bytes 49 to 52 and stored with the device row.
	 */
	public static int intRolling;
	public static byte[] AccessCode = new byte[16];

	private static byte[] SeqHashKey = new byte[16];
	/**
	 * Filled with fresh random bytes by each PairingIn call, sent inside the request and passed
	 * again to the native reply decoder.
	 */
	private static byte[] OriginalCode = new byte[16];
	private static byte[] Seq_NO = new byte[4];

	/**
	 * Turns the caller's identifiers and the stored user name into a pairing request frame. It
	 * also saves the current time as the pair time that later steps reuse.
	 */
	public static byte[] Pairing_BLE(String arg_din, String arg_did,
			IsoDep arg_isoDep, Context arg_context) throws Exception {
		String SQL_Name = "SELECT UseNM FROM tbParam";
		Cursor cursor = Infos.singleton().W_db_Open("Run", SQL_Name, null,
				arg_context, true, null, "");
		cursor.moveToFirst();
		// arg_Fixed_did is built from arg_din and arg_Fixed_din from arg_did. PairingIn copies 16
		// bytes from each of did, din and UseNM, so each string must yield at least 16 bytes.
		String arg_Fixed_did = String_Byte.GetByte(arg_din, 16);
		String arg_Fixed_din = String_Byte.GetByte(arg_did, 16);
		String Fixed_UseNM = String_Byte.GetByte(cursor.getString(0), 16);
		cursor.close();
		GlobalVar.ErrorStatus = "";

		// A blank identifier is replaced by a fixed 16-character default.
		byte[] did = arg_Fixed_did.trim().equals("") ? "odinodinodinodin"
				.getBytes() : arg_Fixed_did.getBytes();
		byte[] din = arg_Fixed_din.getBytes();
		byte[] UseNM = Fixed_UseNM.getBytes();
		// A non-blank din keeps the bytes taken above; a blank one becomes "NLock1" passed through
		// GetByte with length 16.
		if (!arg_Fixed_din.trim().equals(""))
			String_Byte.GetByte(arg_Fixed_din.trim(), 16);
		else
			din = String_Byte.GetByte("NLock1", 16).getBytes();

		// Stored in Infos so that blePairingRespose and Pair_Finish use the same instant.
		long PairTimeSet = java.lang.System.currentTimeMillis();
		Infos.singleton().setPairTime(PairTimeSet);

		// Milliseconds become whole seconds cast to int, e.g. 5999 ms gives 5. blePairingRespose
		// derives the same four bytes from the stored time.
		byte[] Parm_byte = String_Byte.IntToBytes((int) (PairTimeSet / 1000));

		NDKactivity.CallPairingIn(did, din, UseNM);

		return PairingIn(did, din, UseNM, Parm_byte);
	}

	/**
	 * Builds the request data and wraps it with NDEF_data. The layout is did 0-15, din 16-31, FID
	 * 32-47, time 48-51, UseNM 52-67, App_Key_Seed 68-83 and OriginalCode 84-99.
	 */
	public static byte[] PairingIn(byte[] did, byte[] din, byte[] UseNM,
			byte[] Parm_byte) throws Exception {
		SecureRandom rg = new SecureRandom();
		rg.nextBytes(OriginalCode);

		// The stored FID hex string must decode to at least 16 bytes, or the copy below throws.
		byte[] FID = String_Byte.HextoByteArray(Infos.singleton().getFid());

		int byte_length = 16 * 6 + 4;
		byte[] Data = new byte[byte_length];
		for (int i = 0; i < 16; i++)
			Data[i] = did[i];
		for (int i = 0; i < 16; i++)
			Data[16 + i] = din[i];
		for (int i = 0; i < 16; i++)
			Data[32 + i] = FID[i];
		for (int i = 0; i < 4; i++)
			Data[48 + i] = Parm_byte[i];
		for (int i = 0; i < 16; i++)
			Data[48 + 4 + i] = UseNM[i];
		for (int i = 0; i < 16; i++)
			Data[48 + 4 + 16 + i] = API_SHA204.App_Key_Seed[i];
		for (int i = 0; i < 16; i++)
			Data[48 + 4 + 16 + 16 + i] = OriginalCode[i];

		// BigInteger gives the single byte 0x64 for 100, so len[0] is the whole length; this holds
		// only for lengths below 128.
		byte[] len = BigInteger.valueOf(byte_length).toByteArray();
		// The fourth header byte is the command: 0x01 here for the request and 0x02 in
		// Pair_Finish.
		byte[] Header = new byte[] { (byte) 0x80, GlobalVar.Protocol_Version[1],
				0x01, 0x01, len[0] };

		return IsoDep_Access.NDEF_data(Header, Data);
	}

	/**
	 * Wraps data under the MIME-type header in Java when UseNDK is false; otherwise native code
	 * combines the data with the MIME type bytes.
	 */
	public static byte[] NoData_Combine(byte[] arg_data) {
		if (!GlobalVar.UseNDK) {
			byte[] MimeTypeHeader = MimeTypeWrape.MimeTypePrecode(
					GlobalVar.MimeType, 2);
			return IsoDep_Access.NDEF_data(MimeTypeHeader, arg_data);
		} else {
			byte[] DataEnd = NDKactivity.NoDataCombine(arg_data,
					GlobalVar.MimeType.getBytes());
			return DataEnd;
		}
	}

	/**
	 * Builds the 17-byte pair-finish frame from the flags, the DST period and the lock MAC.
	 */
	public static byte[] Pair_Finish(boolean isLog, boolean iS_Debug,
			String arg_MAC) {
		byte[] Status = new byte[1];
		// Bit 0 is the log flag and bit 1 the debug flag, e.g. both true gives 0x03.
		byte LogStartMask = (byte) (isLog ? 0x01 : 0x00);
		byte DebugMask = (byte) (iS_Debug ? 0x02 : 0x00);
		Status[0] = (byte) (LogStartMask | DebugMask);

		time_zone_handle tz = new time_zone_handle();
		// The DST period must hold at least 10 bytes: start 0-3, end 4-7, Preminute at 8 and the
		// DST minute at 9.
		byte[] iDST_Period = tz.getDST_Period("");
		byte Preminute = iDST_Period[8];
		byte setMinute = iDST_Period[9];
		Calendar paircalendar = Calendar.getInstance();
		paircalendar.setTimeInMillis(Infos.singleton().getPairTime());
		// The minute stays 0 unless the stored pair time falls inside DST; either value then goes
		// through getTimeZone_PairngSet.
		byte PairSetMinute_byte = 0;
		if (tz.IsInDST(paircalendar.getTime()))
			PairSetMinute_byte = setMinute;
		PairSetMinute_byte = tz.getTimeZone_PairngSet(PairSetMinute_byte);

		// The 17 bytes are status, minute, DST start (2-5), DST end (6-9), Preminute (10) and a
		// 6-byte MAC (11-16); the MAC is stored as "AA:BB:CC:DD:EE:FF", so its colons are dropped.
		byte[] Data = new byte[17];
		int byte_length = 17;
		// 17 gives the single length byte 0x11.
		byte[] len = BigInteger.valueOf(byte_length).toByteArray();
		Data[0] = Status[0];
		Data[1] = PairSetMinute_byte;
		byte[] cmd1 = new byte[4];
		byte[] cmd2 = new byte[4];
		for (int l = 0; l < 4; l++)
			cmd1[l] = iDST_Period[l];
		for (int l = 0; l < 4; l++)
			cmd2[l] = iDST_Period[l + 4];

		String start = String_Byte.bytArrayToHex(cmd1);
		String end = String_Byte.bytArrayToHex(cmd2);
		String tzmin = String_Byte
				.bytArrayToHex(new byte[] { PairSetMinute_byte });

		String MAC = Infos.singleton().getOriginalMACID(arg_MAC).replace(":", "");
		byte[] mac = String_Byte.HextoByteArray(MAC);

		for (int i = 0; i < 4; i++)
			Data[2 + i] = cmd1[i];
		for (int i = 0; i < 4; i++)
			Data[6 + i] = cmd2[i];
		Data[10] = Preminute;
		for (int i = 0; i < 6; i++)
			Data[11 + i] = mac[i];
		byte[] Header = new byte[] { (byte) 0x80, GlobalVar.Protocol_Version[1],
				0x01, 0x02, len[0] };

		return IsoDep_Access.NDEF_data(Header, Data);
	}

	/**
	 * Decodes the lock's pairing reply and, unless its status reports an error, records the new
	 * lock and returns its DID as hex. It returns null on a native failure, a missing login hash
	 * or an error status.
	 */
	public static String blePairingRespose(byte[] data, String arg_MacID,
			String mMacId, String arg_bluetoothname, String Clientdin,
			String use_nm, Context context,
			ParseAdvertise.Advertise_Str arg_Str) {
		long PairTimeGet = Infos.singleton().getPairTime();
		// Same seconds value as sent by PairingIn, since both come from the stored pair time.
		byte[] time = String_Byte.IntToBytes((int) (PairTimeGet / 1000));

		// Drops the five header bytes and puts 31 zero bytes in front, e.g. a 150-byte frame gives
		// testdata of 176 bytes with the payload at 31-175. data must hold at least five bytes.
		byte[] testdata0 = new byte[31];
		byte[] testdata = new byte[(data.length - 5) + 31];
		byte[] test = new byte[data.length - 5];
		for (int i = 0; i < test.length; i++)
			test[i] = data[i + 5];
		for (int i = 0; i < testdata0.length; i++)
			testdata[i] = testdata0[i];
		for (int i = testdata0.length; i < testdata.length; i++)
			testdata[i] = test[i - testdata0.length];

		SecureRandom rg = new SecureRandom();
		// A new random key gives a 16-byte SIM value through GetSID and copyOf. If GetSID throws,
		// the previous Pair_RandomSimNO is used.
		rg.nextBytes(Pair_RandomKey);
		try {
			Pair_RandomSimNO = Arrays.copyOf(
					Call_SSL.GetSID(MyApp.simNum, Pair_RandomKey), 16);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		byte[] Result;
		byte[] Result_temp;
		String Buff_SideDin;
		ParamConvert sKBParamConvert = new ParamConvert(context);
		if (sKBParamConvert.IsProtocol_08() == false) {
			Result = NDKactivity.CallPairingResponse(testdata, Pair_RandomSimNO,
					API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(),
					time, new byte[] { 0x01 });
			
			if (Result == null) {
				return null;
			}
			Result_temp = new byte[16];
			// 16+16+16+45 = 93, so the side din is testdata 93-108, SeqHashKey 129-144 and Seq_NO
			// 145-148.
			for (int i = 0; i < 16; i++)
				Result_temp[i] = testdata[16 + 16 + 16 + 45 + i];
			Buff_SideDin = new String(Result_temp).trim();
			
			for (int i = 0; i < 16; i++)
				SeqHashKey[i] = testdata[16 + 16 + 16 + 45 + 36 + i];
			for (int i = 0; i < 4; i++)
				Seq_NO[i] = testdata[16 + 16 + 16 + 45 + 36 + 16 + i];

			Pair_DID_FID_SN[0] = Result[48];
		}
		else{
			// Without a stored login hash it queues an account update, posts message 51 and
			// returns before any native call.
			if(Infos.singleton().getLogin_Hash("LoginSimpleHash").equals("")){
				Request_UpdateAccount arg_rpa = new Request_UpdateAccount(context);
				PendingRequestMaker.singleton(context).put(arg_rpa);
				Message msg = new Message();
				msg.what = 51;
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				QuaretorMain_1.mMsg.sendMessage(msg);
				return null;
			}
			else{
				Result = NDKactivity.CallPairingResponse08(testdata, Pair_RandomSimNO,
						API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(),
						time, new byte[] { 0x01 });
				
				if (Result == null) {
					return null;
				}
				
				Result_temp = new byte[16];
				for (int i = 0; i < 16; i++)
					Result_temp[i] = testdata[16 + 16 + 16 + 45 + 2 + i];
				Buff_SideDin = new String(Result_temp).trim();
				
				for (int i = 0; i < 16; i++)
					SeqHashKey[i] = testdata[16 + 16 + 16 + 45 + 36 + 2 + i];
				for (int i = 0; i < 4; i++)
					Seq_NO[i] = testdata[16 + 16 + 16 + 45 + 36 + 16 + 2 + i];

					byte[] tmp_buff_sim = new byte[]{0};
					Pair_DID_FID_SN = new byte[2];
					Pair_DID_FID_SN[0] = Result[48];
					Pair_DID_FID_SN[1] = tmp_buff_sim[0];
			}
		}

		{
			// Result layout: SDID_FID_Key 0-15, Pair_DID 16-31, Pair_DID_FID_Key 32-47, serial
			// byte 48 and the rolling counter 49-52, so Result needs at least 53 bytes.
			for (int i = 0; i < 16; i++)
				SDID_FID_Key[i] = Result[i];
			for (int i = 0; i < 16; i++)
				Pair_DID[i] = Result[i + 16];
			for (int i = 0; i < 16; i++)
				Pair_DID_FID_Key[i] = Result[i + 16 + 16];
			byte[] rolling_byte = new byte[4];
			for (int i = 0; i < 4; i++)
				rolling_byte[i] = Result[48 + 1 + i];
			intRolling = (int) String_Byte.BytesToInt(rolling_byte);

			String Buff;
			// The status byte of a BLE frame is its third (ble_pairing reads it there too); the NFC
			// offset after the MIME type would land in the encrypted key. 0x07 and 0x06 set an
			// error and fall through to return null, after the static fields above were already
			// overwritten.
			if (data[2] == new byte[] { (byte) 0x07 }[0]) {
				/* Pairing message from MCU => 0x07 => Wrong din */
				GlobalVar.ErrorStatus = "WrongDIN";
			} else if (data[2] == new byte[] { (byte) 0x06 }[0]) {
				/* Pairing message from MCU => 0x06 => No Pairing */
				GlobalVar.ErrorStatus = "NoPairing";
			} else {
				{
					// This hex DID keys the tbDeviceList update below and names the per-lock log
					// table.
					Buff = String_Byte.bytArrayToHex(Pair_DID);
					// Runs before the new device and client rows are appended for the same DID.
					API_General_Fun.DeleteClientLock(Pair_DID, true, -1,
							context, false);

					// Reads the first capability byte: bit 0x02 sets tZByte and bit 0x04 sets
					// makerByte, e.g. 0x06 sets both to "1". Capability must have an element.
					byte[] Capability = arg_Str.Capability.get(0);
					String tZByte = (Capability[0] & 2) == 2 ? "1" : "0";
					String makerByte = (Capability[0] & 4) == 4 ? "1" : "0";

					byte[] Map_br = new byte[4];
					Map_br[0] = Seq_NO[0];
					Map_br[1] = Seq_NO[1];
					Map_br[2] = Seq_NO[2];
					Map_br[3] = Seq_NO[3];
					int seq = (int) String_Byte.BytesToInt(Map_br);

					// Takes the first 11 characters, so Clientdin shorter than 11 throws.
					String Static_din = Clientdin.substring(0, 0 + 11);

					String FID = Infos.singleton(context).getFid();
					byte[] FID_Byte = String_Byte.HextoByteArray(FID);
					
					Infos.singleton().appendDeviceList(arg_MacID.trim(),
							mMacId, arg_bluetoothname.trim(),
							MyApp.simNum, Pair_DID, Pair_DID_FID_SN,
							Pair_RandomKey, SDID_FID_Key, "", "", "", "", "",
							"", "0", "", "", "", "", "", "", "", "", "",
							Buff_SideDin, 0, FID, "", "", "0", "", "", "", "",
							intRolling, GlobalVar.MimeType, "1", seq, "", SeqHashKey,
							"", "1", tZByte, Static_din, use_nm, "",
							makerByte, 0, "1", "tbDeviceList");

					Infos.singleton().appendClientList(Pair_DID,
							arg_MacID.trim(), Pair_DID_FID_SN,
							arg_bluetoothname.trim(), "1", "", PairTimeGet,
							"", "", "", "", "", FID_Byte, FID, "M", null, null,
							null, 0, 0, "", "", "", "1", 0, "1", "1", "0",
							"tbClientList");

					// Reorders the DST period into 9 bytes: byte 8 first, then bytes 0-7.
					byte[] tzset = new time_zone_handle().getDST_Period("");
					byte[] tmp = new byte[9];
					tmp[0] = tzset[8];
					for (int i = 0; i < 8; i++) tmp[i+1] = tzset[i];
					
					String tzID = new time_zone_handle().geSystemTimeZoneID();
					ContentValues CS_Value = new ContentValues();
					CS_Value.put("TimeZone_country", tzID);
					CS_Value.put("PairDST",tmp);
					// Updates the row just appended with the system time-zone ID and that DST
					// block.
					Infos.singleton().W_db_Open("Update",
							"DID_Str= ?", new String[]{Buff},
							MyApp.mContext, false, CS_Value,"tbDeviceList");
					
					{
						getAgen.getAgent_time(Buff, context);

						// The per-lock log table is dropped and recreated empty from
						// TransferDB.CreateLog_sql, so a re-paired lock starts with no log rows.
						String SensorLog_Name = "tbLog_" + Buff;
						{ 
							String SQL_DropTable = "DROP TABLE IF EXISTS "
									+ SensorLog_Name;
							Infos.singleton().W_db_Open("Delete", SQL_DropTable,
									null, context, false, null, "");
						}
						{
							String sb_sensor = TransferDB.CreateLog_sql;
							String SQL_Name = "Create table IF not EXISTS "
									+ SensorLog_Name + sb_sensor;
							Infos.singleton().W_db_Open("Create", SQL_Name + "",
									null, context, false, null, "");
						}
					}
					// State 11 is logged at the stored pair time.
					LogState = 11; /* Pairing finish */
					LogTime[0] = PairTimeGet;
					Infos.singleton().appendLog(LogTime[0], arg_bluetoothname.trim(),
							LogState, Pair_DID, FID, -2, "", "", "0", "", 0, "0000",
							"tbLog");
				}
				// The returned hex DID is the form blePairFinishParse expects as argDid.
				ClaimLock.Prepare_ClaimLock(context, true);
				return String_Byte.bytArrayToHex(Pair_DID);
			}
		}
		return null;
	}

	/**
	 * Applies the lock's pair-finish status. On success it updates the stored rows, notifies the
	 * UI and disconnects; any other status sets Pair_Fail.
	 */
	public static void blePairFinishParse(byte[] mData, String argDid, Context arg_context) {

	  byte[] bleResult = adjust_protocol.NFCtoBLE(mData);
		// Status byte 0x00 or 0x08 counts as success, and 0x08 also marks the lock as PhoneClient.
		if (mData[2] == new byte[] { (byte) 0x08 }[0]
				|| mData[2] == new byte[] { (byte) 0x00 }[0]) {

			/* Pairing message from MCU => 0x00 => PairSuccess */
			ContentValues CS_Value = new ContentValues();
			CS_Value.put("HideLock", "1");
			if (mData[2] == new byte[] { (byte) 0x08 }[0])
				CS_Value.put("PhoneClient", "1");
			Infos.singleton().W_db_Open("Update", "DID_Str=?",
					new String[] { argDid }, arg_context, false, CS_Value,
					"tbDeviceList");

			// The same ContentValues is cleared and reused for the log table update.
			CS_Value.clear();
			// Log rows marked '-2' in this lock's own table are renumbered to '-1'.
			CS_Value.put("LogSN", "-1");
			Infos.singleton().W_db_Open("Update", "LogSN='-2'", null,
					arg_context, false, CS_Value, "tbLog_" + argDid);

			GlobalVar.ErrorStatus = "Pairing_OK";

			{
				String SQL_Name = "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
				Cursor cursor = Infos.singleton().W_db_Open("Run", SQL_Name,
						new String[] { argDid }, arg_context, true, null, "");
				cursor.moveToFirst();

				MyApp.mSDF.format(new Date(cursor.getLong(0)));

				String sb = "select * from tbLog_" + argDid
						+ " order by SN Desc limit 1 ";
				Cursor C2L_frag = Infos.singleton().W_db_Open("Run", sb, null,
						arg_context, true, null, "");
				cursor.close();
				C2L_frag.close();
			}

			MyApp.ClosePage = "pair_done";

			a_API_SetProperty.CheckWifi_Param(argDid,arg_context);			
			// A check-app request is queued only when the app is registered.
			if(Infos.singleton(arg_context).isRegistered()){
				Request_CheckApp checkApp = new Request_CheckApp("blePairFinishParse");
				PendingRequestMaker.singleton(MyApp.mContext).put(checkApp);
			}
			
				GlobalVar.Pairing_DID = argDid;
				// argDid must be in LockMac.DID_Str; indexOf returns -1 otherwise and set throws.
				int index = MyApp.LockMac.DID_Str.indexOf(argDid);
				MyApp.LockMac.TYPE.set(index, "0");
				
				Message msg = new Message();
				// Message 1 is posted to the shared MyHandler.
				msg.what = 1;
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				QuaretorMain_1.mMsg.sendMessage(msg);
				
			GlobalVar.EverRun = true;
			
			{
				// Disconnects, then waits one second before closing any open message.
				PureControl.getInstance(arg_context).OnDisconnectClick(
						"PairingFinish");
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				new LogException(e, "blePairFinishParse");
			}
			MyHandler.CloseMsgAnyWay();

			// A UI refresh is posted, then the stored return status is cleared.
			CoreDB.RefreshUI sKBRefreshUI = new CoreDB.RefreshUI("Pairing_Finish",true);
			MyApp.handler_event_UI.post(sKBRefreshUI);
			
			BLE_UpdateData.ClearReturnStatus();

		} else {
			GlobalVar.ErrorStatus = "Pair_Fail";
		}
	}

	/**
	 * Gets the access-right set for value 10 and appends each entry for the DID with the current
	 * FID and position byte 0.
	 */
	private static void InsertAdmin_AR_4byte(String arg_did) {
		AccessRight_4byte inital_access_right = new AccessRight_4byte();

		AccessRight_4byte.temp_AR_4byte frist_4byte = new AccessRight_4byte.temp_AR_4byte();
		frist_4byte = inital_access_right.AssignedAR(10);

		String fid = Infos.singleton().getFid();
		for (int i = 0; i < frist_4byte.AR_4byte.size(); i++) {
			byte[] pos = new byte[1];
			pos[0] = 0x00;
			inital_access_right.AppendARfromDevice_OnebyOne(frist_4byte,
					arg_did, fid, pos, i);
		}
	}

}
