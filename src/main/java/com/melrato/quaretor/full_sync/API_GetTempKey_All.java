/*
 * Downloads the backed-up temporary keys of a lock page by page and stores locally each one that
 * is not already present. It uses the same pattern as the client sync: a blocking static entry
 * method on a low-priority worker, with the next page requested after every full page of 100. For
 * each new key, the server's hex DID_TID_Key and the lock's DID_FID_Key go through
 * NDKactivity.CallAesEncrypt. The first 16 bytes of the output become the local TID key, which is
 * appended to tbPRC_TID together with the admin rolling number.
 */
package com.melrato.quaretor.full_sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class API_GetTempKey_All extends Base {
	String nowPageNO;

	private String GetTempKey_All(String DID_Str, String QtyNO, String nowPageNO){
		this.nowPageNO = nowPageNO;
		String token = Infos.singleton().getToken();
		String path = "/api/backup/bpstempkey/?lock__DID=" + DID_Str + "&page=" + nowPageNO + "&page_size="+QtyNO;
		Https.SimpleHttpResponse response = get(path, token);
		Result result = dumpResult(response, 200);
		Infos.singleton().getSN_Str_Client(DID_Str, "");
		if (result == Result.SUCCESS) {
			try {
				String tmp = response.data;
				JsonObject jb = Json.toJsonObject(tmp);
				JsonArray JA = null;
				if (jb != null) JA = jb.get("results").getAsJsonArray();
				if ((JA != null) && (JA.size() > 0)) {
					for (int idx = 0; idx < JA.size(); idx++) {

						JsonObject j = JA.get(idx).getAsJsonObject();
						String auto_DID = j.get("auto_DID").toString();
						String SN = j.get("DID_TID_SN").toString();
						String DID_TID_Key = j.get("DID_TID_Key").toString();
					}
				}
				// This page is stored before the next page is requested.
				CompareData(JA, DID_Str);
				// a full page means there may be more results on the next page
				if (JA.size() == 100){
					String QNO = "100";
					String PNO = Integer.toString(Integer.parseInt(nowPageNO)+1);
					GetTempKey_All_V2_Post(DID_Str, QNO, PNO);
				}
			}catch(Exception ignored){		}
		}
		return response.statusMessage;
	}
	/**
	 * Runs one page fetch on a new MIN_PRIORITY cached pool and blocks on its Future. A failure is
	 * logged and "" is returned.
	 */
	public static String GetTempKey_All_V2_Post(final String DID_Str,final String QtyNO, final String PageNO){
		ExecutorService mExecutorService = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(Thread.MIN_PRIORITY));
		Future<String> mFuture = mExecutorService.submit(new Callable<String>() {
			@Override
			public String call() {
				return new API_GetTempKey_All().GetTempKey_All(DID_Str,QtyNO, PageNO);
			}
		});
		try {
			return mFuture.get();
		} catch (Exception e) {
			new LogException(e);
		}
		return "";
	}
	private void CompareData( JsonArray JA, String DID_Str) {
		if ((JA == null) || (JA.size() <= 0)) {
		}else {
			// If the key lookup throws, DID_FID_Key stays null and the loop still runs.
			byte[] DID_FID_Key = null;
			byte[] BYTE_DID = String_Byte.HextoByteArray(DID_Str);
			// The DID bytes and the rolling number are computed once per page and shared by every
			// row.
			int RollingNO = Infos.singleton().getAdminRollingNO(DID_Str);
			try {
				DID_FID_Key = Infos.singleton().getDID_FID_Key(DID_Str);
			} catch (Exception ignored) {
			}

			for (int idx = 0; idx < JA.size(); idx++) {
				JsonObject j = JA.get(idx).getAsJsonObject();
				// getAsString returns the text without JSON quotes, unlike the toString reads in
				// the first loop.
				String auto_DID = j.get("auto_DID").getAsString();
				String DID_TID_SN = j.get("DID_TID_SN").getAsString();
				String DID_TID_Key = j.get("DID_TID_Key").getAsString();
				// Each row has its own try, so a failing row is skipped and the rest are still
				// processed.
				try{
					// skip temp keys that are already stored locally
					byte[] TIDKey = Infos.singleton().getTemp_TID_Key_BySN(DID_Str, DID_TID_SN);
					if (TIDKey != null) continue;
					byte[] Data1  = NDKactivity.CallAesEncrypt(String_Byte.HextoByteArray(DID_TID_Key), DID_FID_Key);
					// copyOf truncates the encrypt output to 16 bytes, or pads it with zeros if it
					// is shorter. For example, a 32-hex-digit DID_TID_Key becomes 16 input bytes.
					TIDKey = Arrays.copyOf(Data1, 16);
					byte[] TIDSN = String_Byte.HextoByteArray(DID_TID_SN);
					byte[] AllTID = new byte[0];
					try {
						// Expired is 16 zero bytes and AllTID is empty when passed to
						// appendPRC_TID.
						byte[] Expired = new byte[16];
						Infos.singleton().appendPRC_TID(BYTE_DID, TIDKey, Expired, TIDSN,
								"0", AllTID, RollingNO, "", "tbPRC_TID");
					}catch(Exception ignored){
					}
				}catch(Exception ignored){
				}
			}
		}
	}
}
