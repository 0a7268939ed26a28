package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.param.GetParam;
import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

/**
 * The lock's parameters (tbModalParam rows) read from and written to the lock.
 * Get property (EXT 05 01) carries no data. The lock answers [status][05 01][len] followed by
 * the TID count (2 bytes) and one entry per parameter: [ParamID][length][value].
 * Set property (EXT 05 02) carries [count] and the same entries for every parameter still to be
 * synced; the lock answers [status][05 02][0], status 00 when it took them.
 * With nfc true the record is returned for the NFC path to wrap (API_SetProperty); else it is
 * framed for BLE.
 */
public class a_API_SetProperty {
	/**
	 * Parameter IDs of the model features, in the order of the param list's columns 3 to 8:
	 * mute, no disturb, channel mode, double auth, touch random digits, touch ignore prefix.
	 */
	public static String[] Std_ParamID_Str = {"00", "01", "03", "04", "13", "11"};

	private static final byte[] GET_EXT = {0x05, 0x01};
	private static final byte[] SET_EXT = {0x05, 0x02};
	// Parameter bytes in one set frame; rows past it wait for the next sync.
	private static final int MAX_SET_DATA = 184;
	// Parameters that belong to the lock's own Wi-Fi and gateway link, never cloned.
	private static final String[] DEVICE_PARAM = {"0b", "0e", "12", "20", "26", "27", "37", "38", "39", "3a", "3b"};

	public static byte[] GetProperty(String DID_Str, boolean SetDID_Left, String SerialNum, Context context, boolean nfc) {
		return Frame(GET_EXT, new byte[0], nfc);
	}

	/**
	 * Index 0 is the TID count, then each parameter as {ParamID} and its value. Values of
	 * parameters with no change waiting are stored in tbModalParam. Null when the reply is not a
	 * successful get-property answer.
	 */
	public static ArrayList<byte[]> GetProperty_Result(byte[] Response, String DID_Str, boolean SetDID_Left, String SerialNum, Context context) {
		int L = GlobalVar.MimeType.length();
		if (!IsReply(Response, GET_EXT) || Response[L + 3] != 0x00 || (Response[L + 6] & 0xFF) < 2)
			return null;
		int pos = L + 7;
		int end = Math.min(pos + (Response[L + 6] & 0xFF), Response.length);
		ArrayList<byte[]> result = new ArrayList<>();
		result.add(Arrays.copyOfRange(Response, pos, pos + 2));
		pos += 2;
		while (pos + 2 <= end && pos + 2 + (Response[pos + 1] & 0xFF) <= end) {
			byte[] ParamID = {Response[pos]};
			byte[] Value = Arrays.copyOfRange(Response, pos + 2, pos + 2 + (Response[pos + 1] & 0xFF));
			result.add(ParamID);
			result.add(Value);
			StoreParam(DID_Str, ParamID, Value, context);
			pos += 2 + Value.length;
		}
		return result;
	}

	/**
	 * Sends the rows waiting for sync (ParamSync 1, or 2 when sent before with no answer) and
	 * marks the sent ones 2.
	 */
	public static byte[] SetProperty(String DID_Str, Context context, boolean nfc) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(0);
		int count = 0;
		Cursor cur = Infos.singleton().W_db_Open("Run", "SELECT ParamID, Value, ParamID_Str FROM tbModalParam where DID_Str= ? and (ParamSync='1' or ParamSync='2')",
				new String[]{DID_Str}, context, true, null, "");
		for (boolean more = cur.moveToFirst(); more; more = cur.moveToNext()) {
			byte[] ParamID = cur.getBlob(0);
			byte[] Value = cur.getBlob(1);
			if (ParamID == null || ParamID.length == 0 || Value == null)
				continue;
			if (data.size() + 2 + Value.length > MAX_SET_DATA)
				break;
			data.write(ParamID[0]);
			data.write(Value.length);
			data.write(Value, 0, Value.length);
			count++;
			ContentValues cv = new ContentValues();
			cv.put("ParamSync", "2");
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{DID_Str, cur.getString(2)}, context, false, cv, "tbModalParam");
		}
		cur.close();
		byte[] body = data.toByteArray();
		body[0] = (byte) count;
		return Frame(SET_EXT, body, nfc);
	}

	/**
	 * Status 00 marks the sent rows synced; any other answer leaves them to be sent again.
	 */
	public static void SetProperty_Result(byte[] Response, String DID_Str, Context context) {
		if (!IsReply(Response, SET_EXT))
			return;
		ContentValues cv = new ContentValues();
		cv.put("ParamSync", Response[GlobalVar.MimeType.length() + 3] == 0x00 ? "0" : "1");
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamSync='2'", new String[]{DID_Str}, context, false, cv, "tbModalParam");
	}

	/**
	 * "file": the firmware image name, kept per model (the DID's first 4 characters).
	 * "web": the manufacturer's site from the model's row of the param list, "" when the model
	 * is not listed.
	 * Either sets GlobalVar.ModalID_Str to the model's name from the param list, "" when the
	 * model is not listed.
	 */
	public static String ModalTypeTable(String DID_Str, String Type) {
		int idx = new ParamConvert(MyApp.mContext).getIndexByDID(DID_Str);
		GlobalVar.ModalID_Str = idx < 0 ? "" : MyApp.getParam.ModelNM.get(idx);
		if (Type.equals("web"))
			return idx < 0 ? "" : MyApp.getParam.Mfg_web.get(idx);
		return DID_Str.substring(0, 4);
	}

	/**
	 * Adds the Wi-Fi (12) and gateway (0e) switch rows a lock of a Wi-Fi or gateway model lacks,
	 * off, so the screens that turn them on have rows to update.
	 */
	public static void CheckWifi_Param(String DID_Str, Context context) {
		int idx = new ParamConvert(context).getIndexByDID(DID_Str);
		if (idx < 0)
			return;
		if ("1".equals(MyApp.getParam.IsWifi.get(idx)))
			AddParam(DID_Str, "12", context);
		if ("1".equals(MyApp.getParam.IsGateWay.get(idx)) || "1".equals(MyApp.getParam.IsMany_GateWay.get(idx)))
			AddParam(DID_Str, "0e", context);
	}

	/**
	 * A parameter is copied to another lock of the same model that has it, unless it belongs to
	 * the source lock's own Wi-Fi or gateway link.
	 */
	public static boolean IsCloneItem(String ParamID_Str, String srcDID, String dstDID) {
		if (Arrays.asList(DEVICE_PARAM).contains(ParamID_Str) || !srcDID.substring(0, 4).equals(dstDID.substring(0, 4)))
			return false;
		return HasParam(dstDID, ParamID_Str, MyApp.mContext);
	}

	/**
	 * After a gateway paired with the lock, the gateway (param 39) gets the lock's key as the key
	 * the app encrypts its gateway commands with.
	 */
	public static void InsertApp_MAC_Key(String DID_Str) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("APP_MAC_Key", Infos.singleton().getDID_FID_Key(DID_Str));
			String GatewayID = new GetParam().GetValue(DID_Str, "39");
			Infos.singleton().W_db_Open("Update", "GatewayID= ?", new String[]{GatewayID}, MyApp.mContext, false, cv, "tbGatewayList");
		} catch (Exception e) {
			new LogException(e);
		}
	}

	private static byte[] Frame(byte[] EXT, byte[] data, boolean nfc) {
		byte[] MimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 3 + data.length);
		byte[] NDEF_Bytes = IsoDep_Access.NDEF_data(MimeType, IsoDep_Access.NDEF_data(new byte[]{EXT[0], EXT[1], (byte) data.length}, data));
		if (nfc)
			return NDEF_Bytes;
		try {
			return IsoDep_Access.TransceiveTag(IsoDep_Access.Wrap_NDEF(NDEF_Bytes));
		} catch (UnsupportedEncodingException e) {
			new LogException(e);
			return null;
		}
	}

	private static boolean IsReply(byte[] Response, byte[] EXT) {
		int L = GlobalVar.MimeType.length();
		return Response != null && Response.length > L + 6 && Response[L + 4] == EXT[0] && Response[L + 5] == EXT[1];
	}

	private static boolean HasParam(String DID_Str, String ParamID_Str, Context context) {
		Cursor cur = Infos.singleton().W_db_Open("Run", "SELECT SN FROM tbModalParam where DID_Str= ? and ParamID_Str= ?",
				new String[]{DID_Str, ParamID_Str}, context, true, null, "");
		boolean has = cur.getCount() > 0;
		cur.close();
		return has;
	}

	private static void AddParam(String DID_Str, String ParamID_Str, Context context) {
		if (!HasParam(DID_Str, ParamID_Str, context))
			Infos.singleton().appendModalParam(DID_Str, String_Byte.HextoByteArray(ParamID_Str), "", new byte[]{0}, "0", "", "tbModalParam");
	}

	private static void StoreParam(String DID_Str, byte[] ParamID, byte[] Value, Context context) {
		String ParamID_Str = String_Byte.bytArrayToHex(ParamID);
		if (!HasParam(DID_Str, ParamID_Str, context)) {
			Infos.singleton().appendModalParam(DID_Str, ParamID, "", Value, "0", "", "tbModalParam");
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("Value", Value);
		cv.put("Value_Str", String_Byte.bytArrayToHex(Value));
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ? and (ParamSync is null or (ParamSync<>'1' and ParamSync<>'2'))",
				new String[]{DID_Str, ParamID_Str}, context, false, cv, "tbModalParam");
	}
}
