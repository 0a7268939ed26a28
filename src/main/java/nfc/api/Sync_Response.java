/*
 * Parses a sync payload read from a lock device and updates the local database from it: client
 * entries, access rights, event logs and the device's battery, mime type and OTA state.
 * Sync_Response1 passes protocol-08 devices to Sync_Response08; otherwise it reads the payload at
 * a fixed 14-byte offset, first the client records, then a log block whose start is computed from
 * how many bytes the client records used. The static context is set by the constructor, so
 * singleton(context) must run before Sync_Response1. Get_SN_Addr works out the last log sequence
 * number on its own, using the GlobalVar.OffSet value that Sync_Response1 sets. checkRange guards
 * the payload reads.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.keybutler.ota.storage.Infos;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Sync;

/**
 * Holds static state only; the instance exists so that construction can set the shared context.
 */
public class Sync_Response {

	/**
	 * Replaced on every construction and read by Sync_Response1 for all database and protocol
	 * calls; stays null until the first construction.
	 */
	private static Context mContext;
	/**
	 * Created on the first singleton call; later calls return it and ignore their context
	 * argument.
	 */
	private static Sync_Response mInstance = null;
	/**
	 * Scratch buffer for the current client's 16 ID bytes; Sync_Response1 resets it to zeros at
	 * the start of each call, and each decoded client overwrites it.
	 */
	private static byte[] new_FID = new byte[16];
	/**
	 * Only the first ClientNM_Len bytes are written for each client, so bytes left by a longer
	 * earlier name stay behind, but only that many bytes are ever copied out.
	 */
	private static byte[] ClientUserNM = new byte[16];// 預設全填空值
	/**
	 * After a sync that had logs, holds the millisecond time of the last log entry processed.
	 */
	public static long[] NowTime = new long[1];

	/**
	 * Also constructs Sync_Response08 with the same context; the new object is not kept.
	 */
	public Sync_Response(Context _context) {
		mContext = _context;
		new Sync_Response08(_context);
	}

	/**
	 * The context matters only on the first call, because it is what fills mContext.
	 */
	public static Sync_Response singleton(Context mContext) {
		if (null == mInstance) {
			mInstance = new Sync_Response(mContext);
		}
		return mInstance;
	}

	/**
	 * Checks offset > data.length - length rather than offset + length > data.length, so large
	 * values cannot overflow int. Example: with 40 bytes, offset 38 and length 2 pass (38 > 38 is
	 * false), while offset 39 throws; a negative offset or length always throws.
	 */
	private static void checkRange(byte[] data, int offset, int length) {
		if (offset < 0 || length < 0 || offset > data.length - length) {
			throw new IllegalArgumentException("Sync data too short: offset "
					+ offset + ", length " + length + ", size " + data.length);
		}
	}

	/**
	 * Returns the sequence number of the last log in the payload: the start SN found through a
	 * pointer, plus the log count, minus one. It returns 0 when the pointer byte is zero.
	 */
	public static int Get_SN_Addr(byte[] SyncData) {
		// This one check covers both header bytes read here: the log count at OffSet+19 and the
		// pointer at OffSet+20.
		checkRange(SyncData, GlobalVar.OffSet + 19, 2);
		int NowStartSN_Addr = 0;
		// The pointer byte is padded to four bytes with leading zeros before conversion, so it is
		// read as a single-byte value.
		NowStartSN_Addr = (int) String_Byte.BytesToInt(new byte[] {
				0x00,
				0x00,
				0x00,
				SyncData[GlobalVar.OffSet + 20] });
		int LogQty = 0;
		// A zero pointer means there is no log block, so no start SN is read and 0 is returned.
		if (NowStartSN_Addr > 0) {
			// The four start-SN bytes sit 18 bytes past the pointer value, measured from OffSet.
			checkRange(SyncData, NowStartSN_Addr + 18 + GlobalVar.OffSet, 4);
			byte[] NowStartLogSN =
					new byte[] {
					SyncData[NowStartSN_Addr + 18 + GlobalVar.OffSet],
					SyncData[NowStartSN_Addr + 19 + GlobalVar.OffSet],
					SyncData[NowStartSN_Addr + 20 + GlobalVar.OffSet],
					SyncData[NowStartSN_Addr + 21 + GlobalVar.OffSet] };
			// The count byte gets a zero high byte before conversion; the same pattern reads the
			// count in Sync_Response1.
			LogQty = String_Byte.convertByteToInt(
					new byte[] {
							0x00,
							SyncData[GlobalVar.OffSet + 19] });
			file_stream.writeText_continue(
					"Info",
					"Input.txt",
					"LogSN : " + Integer.toString((int) String_Byte.BytesToInt(NowStartLogSN))
							+ "\n",
					true);
			// Example: start SN 100 and count 5 give 104, the SN of the fifth log.
			return (int) String_Byte.BytesToInt(NowStartLogSN)
					+ LogQty - 1;
		}
		else {
			return 0;
		}
	}

	/**
	 * 解析同步資料，並根據該資料更新資料庫資訊
	 */
	public static boolean Sync_Response1(byte[] SyncData, byte[] DIDData, boolean NoSyncClient) throws Exception {
		// 如果是建置08韌體新增的通訊協定
		if (new ParamConvert(mContext).IsProtocol_08()) {
			// Protocol-08 devices are handled entirely by Sync_Response08; nothing below runs for
			// them.
			Sync_Response08.Sync_Response1(SyncData, DIDData, NoSyncClient);
			// Every path returns false, so callers cannot learn the outcome from the result;
			// malformed payloads show up as IllegalArgumentException from checkRange.
			return false;
		}

		// The offsets below add 14 as a literal rather than reading OffSet; setting it here makes
		// later Get_SN_Addr calls use the same base.
		GlobalVar.OffSet = 14;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
		StringBuilder EventTime_String = new StringBuilder();
		String DID_Str = String_Byte.bytArrayToHex(DIDData);

		int i;
		int SyncData_len = 0;
		file_stream.writeText_continue("Info", "LogSN.txt", "CodeOffSet : "
				+ Integer.toString(14) + "\n", true);

		Cursor device_cursor = null;
		String tmp_DID_Str = String_Byte.bytArrayToHex(DIDData);
		String Run_DeviceList_4 = "SELECT DeviceNM FROM tbDeviceList where DID_Str= ?";
		device_cursor = Infos.singleton().W_db_Open("Run", Run_DeviceList_4,
				new String[] { tmp_DID_Str }, mContext, true, null,
				"");
		device_cursor.moveToFirst();
		device_cursor.close();

		// Becomes the stored time of this device's newest tbLog row; it stays 0 if there are no
		// rows or the value is "0" or starts with "1970". Log entries with a zero time fall back
		// to it.
		long newest_InsertDBTime = 0;// 資料庫內最新記錄時間
		Cursor cursor_log = null;
		String Device_Log_7 = "SELECT * FROM tbLog where DID_Str= ? order by EventTime Desc ";
		cursor_log = Infos.singleton().W_db_Open("Run", Device_Log_7,
				new String[] { tmp_DID_Str }, mContext, true, null,
				"");
		cursor_log.moveToFirst();
		// getCount is tested first so getString is never called on an empty cursor; the substring
		// call expects the stored value to have at least four characters.
		if (cursor_log.getCount() > 0 && !cursor_log.getString(1).equals("0")
				&& !cursor_log.getString(1).substring(0, 4).equals("1970")) {
			newest_InsertDBTime = Long.valueOf(cursor_log.getString(1));
		}
		cursor_log.close();

		checkRange(SyncData, 32, 2);
		// Byte 32 is taken as a signed byte, so 0x80 to 0xFF give a negative count. The client
		// loop then runs zero times, and Math.max below keeps the array size from going negative.
		int ClientQty = SyncData[32];
		byte[] LogQty = new byte[] { 0x00, SyncData[33] };
		int LogQty_int = String_Byte.convertByteToInt(LogQty);
		byte[] SN_Byte = new byte[1];
		// Each holder has one element, carrying one of the four flag bytes (A to D) that follow
		// the client's SN byte in its header.
		byte[] Temp_A[] = new byte[1][1];
		byte[] Temp_B[] = new byte[1][1];
		byte[] Temp_C[] = new byte[1][1];
		byte[] Temp_D[] = new byte[1][1];

		// 事件記錄附帶的16 byte資料
		byte[][] EventLogData = new byte[LogQty_int][16];
		byte[] ClientNM_Len = new byte[] { 0x00 };
		Temp_A[0] = new byte[] { 0x00 };
		Temp_B[0] = new byte[] { 0x00 };
		Temp_C[0] = new byte[] { 0x00 };
		Temp_D[0] = new byte[] { 0x00 };
		// This array is indexed by client number and holds one entry per client.
		String[] Temp_FID_Str = new String[Math.max(ClientQty, 0)];
		String Run_fname = "SELECT * FROM tbClientList where DID_Str=? and (SN_Str=? or SN_Str=?)";
		cursor_log = Infos.singleton().W_db_Open("Run", Run_fname,
				new String[] { tmp_DID_Str, "00", "0000" }, mContext, true,
				null, "");
		cursor_log.moveToFirst();
		cursor_log.close();
		// Reset for each call so that stale bytes from an earlier sync are not carried in.
		new_FID = new byte[16];
		ClientUserNM = new byte[16];// 預設全填空值
		byte[] ClientInfideMig = new byte[16];
		byte[] Temp_SN = new byte[4];

		// From protocol 7 on, each client record has 4 extra bytes after the ID, which pushes the
		// name length and everything after it 4 bytes further.
		if (GlobalVar.DeviceProtocol >= 7) {
			SyncData_len += 4;
		}
		String NickNM = "";
		// Running total of the variable-length bytes used by earlier client records, beyond their
		// 5 header bytes; record i's header starts at i*5 + count + 35.
		int count = 0;
		// The client section is parsed only when it has entries and the device protocol is at
		// least 4.
		if (ClientQty != 0 && GlobalVar.DeviceProtocol >= 4) {
			String IsMCard = "";
			String IsSuperCard = "0";
			byte LongSerial = 0;

			// Each record starts with 5 header bytes: the client SN, then flag bytes A, B, C and
			// D.
			for (i = 0; i < ClientQty; i++) {
				checkRange(SyncData, (i * 5) + 21 + count + 14, 5);
				SN_Byte[0] = SyncData[(i * 5) + 21 + count + 14];
				Temp_A[0][0] = SyncData[(i * 5) + 22 + count + 14];
				Temp_B[0][0] = SyncData[(i * 5) + 23 + count + 14];
				Temp_C[0][0] = SyncData[(i * 5) + 24 + count + 14];
				Temp_D[0][0] = SyncData[(i * 5) + 25 + count + 14];
				// B bit 0x02 is tested before D bit 0x04; for example B=0x02 and D=0x04 give "1",
				// not "2".
				IsSuperCard = "0";
				if ((byte) (Temp_B[0][0] & 0x02) == 0x02) {
					IsSuperCard = "1";
				} else if ((Temp_D[0][0] & 0x04) == 0x04) {
					IsSuperCard = "2";
				}

				// Only records with bit 0x40 set in both A and B are decoded and stored; for any
				// other record, count does not grow.
				if ((byte) (Temp_A[0][0] & 0x40) == 0x40
						&& (byte) (Temp_B[0][0] & 0x40) == 0x40) {
					// A provisional "Q" is only kept if neither of the B bits tested below is set.
					if ((byte) (Temp_C[0][0] & 0x01) == 0x01
							&& (byte) (Temp_D[0][0] & 0x01) == 0x01) {
						IsMCard = "Q";
					} else {
						IsMCard = "";
					}

					// The card type is chosen in this order: B bit 0x20 gives C, then B bit 0x08
					// gives P, then C and D bit 0x01 give Q, otherwise M.
					if ((byte) (Temp_B[0][0] & 0x20) == 0x20) {
						IsMCard = "C";
					} else if ((byte) (Temp_B[0][0] & 0x08) == 0x08) {
						IsMCard = "P";
					} else if (IsMCard.equals("Q")) {
						IsMCard = "Q";
					} else {
						IsMCard = "M";
					}

					// For i=0, count=0 and protocol 7, the header is bytes 35–39, the ID 40–55,
					// the extra SN 56–59 and the name length 60; this check covers 16 + 4 + 1
					// bytes from 40.
					checkRange(SyncData, (i * 5) + count + 26 + 14, 17 + SyncData_len);
					for (int j = 0; j < 16; j++) {
						new_FID[j] = SyncData[(i * 5) + j + count + 26 + 14];
					}
					if (SyncData_len > 0) {
						for (int j = 0; j < 4; j++) {
							Temp_SN[j] = SyncData[(i * 5) + j + count + 42
									+ 14];
						}
					}
					ClientNM_Len[0] = SyncData[(i * 5) + 42 + SyncData_len
							+ count + 14];
					// The length has to fit the 16-byte name buffer; a negative byte (0x80 and up)
					// is rejected as well.
					if (ClientNM_Len[0] < 0 || ClientNM_Len[0] > ClientUserNM.length) {
						throw new IllegalArgumentException("Invalid client name length: "
								+ ClientNM_Len[0]);
					}
					checkRange(SyncData, (i * 5) + 43 + SyncData_len + count + 14,
							ClientNM_Len[0]);

					for (int j = 0; j < ClientNM_Len[0]; j++) {
						ClientUserNM[j] = SyncData[(i * 5) + 43 + SyncData_len
								+ j + count + 14];
					}

					// Stored at index i so that every later step for this client uses the same ID
					// string.
					Temp_FID_Str[i] = String_Byte
							.bytArrayToHex(new_FID);
					String Temp_SN_Str = String_Byte.bytArrayToHex(SN_Byte);

					AccessRight_4byte Access4B = new AccessRight_4byte();
					new AccessRight_4byte.temp_AR_4byte();
					int NewSerial;
					// From protocol 7, the name is followed by a LongSerial flag byte, three
					// single access bytes, and then either ten 4-byte access entries (flag 1) or
					// 16 access bytes, and after that two 4-byte values.
					if (GlobalVar.DeviceProtocol >= 7) {
						int tempint = count + 43 + SyncData_len
								+ ClientNM_Len[0] + 14;
						checkRange(SyncData, (i * 5) + tempint, 4);
						LongSerial = SyncData[(i * 5) + tempint];
						byte[] MonthAccess = new byte[] { SyncData[(i * 5)
								+ tempint + 1] };
						byte[] DayAccess = new byte[] { SyncData[(i * 5)
								+ tempint + 2] };
						byte[] HourAccess = new byte[] { SyncData[(i * 5)
								+ tempint + 3] };

						int next_fname_idx, next_fname;
						// Rule: next_fname_idx points past the access data to the two trailing
						// 4-byte values, which are at tempint+44 and +48 here. The check from
						// tempint+4 for 48 bytes covers the 40 entry bytes plus those 8.
						if (LongSerial == 1) {
							checkRange(SyncData, (i * 5) + tempint + 4, 48);
							next_fname_idx = 44;

							// Existing 4-byte access rows for this device and client are removed
							// before the ten entries are appended, so a resync replaces them
							// instead of adding to them.
							String sDel_4byteTable = "Delete from tbAccessRight_4byte where DID_Str='"
									+ tmp_DID_Str
									+ "' and FID_Str='"
									+ Temp_FID_Str[i]
									+ "'";
							Infos.singleton().W_db_Open("Delete", sDel_4byteTable, null, mContext, false, null, "");
							// Entry j is read from the 4 bytes at tempint+4+j*4 and appended with
							// j as its index.
							for (int j = 0; j < 10; j++) {
								byte[] byte_serial = new byte[4];
								for (int k = 0; k < 4; k++) {
									int serialidx = j * 4 + k;
									byte_serial[k] = SyncData[(i * 5)	+ tempint + 4 + serialidx];
								}
								Access4B.AppendARfromDevice_OnebyOne_1(Access4B.TransferByteToAR(byte_serial),
										DID_Str, Temp_FID_Str[i], SN_Byte, j);
							}
							next_fname = 1;
						}
						else {
							// In this layout the 16 access bytes start at tempint+2, and the
							// trailing values are at +18 and +22; 24 bytes cover both.
							checkRange(SyncData, (i * 5) + tempint + 2, 24);
							for (int k = 0; k < 16; k++) {
								ClientInfideMig[k] = SyncData[(i * 5)	+ tempint + 2 + k];
							}
							AccessRight.ByteToDBAccess(ClientInfideMig, null,
									DID_Str, Temp_FID_Str[i], SN_Byte, "");
							next_fname_idx = 18;
							next_fname = 0;
						}

						byte[] EventTime_Byte = new byte[4];
						for (int n = 0; n < 4; n++) {
							int ETidx = n;
							EventTime_Byte[n] = SyncData[(i * 5)
									+ tempint + next_fname_idx + ETidx];
						}
						String_Byte.BytesToInt(EventTime_Byte);

						next_fname_idx += 4;
						byte[] EventTime_Byte1 = new byte[4];
						for (int n = 0; n < 4; n++) {
							int ETidx = n;
							EventTime_Byte1[n] = SyncData[(i * 5)
									+ tempint + next_fname_idx + ETidx];
						}
						// NewSerial comes from the second trailing 4-byte value.
						NewSerial = (int) String_Byte.BytesToInt(EventTime_Byte1);

						// The step matches the record's real size. Example: name length 5 with
						// LongSerial 1 adds 16+1+5+44+4+8 = 78; the same name in the 16-byte
						// layout adds 16+1+5+16+2+4+8 = 52.
						if (next_fname != 0) {
							count = count + 16 + 1 + ClientNM_Len[0] + 44 + 4 + 8;
						}
						else {
							count = count + 16 + 1 + ClientNM_Len[0] + 16 + 2 + 4 + 8;
						}
					} else {
						// Below protocol 7 SyncData_len is 0, so i*(5+SyncData_len) is i*5. The 16
						// access bytes follow the name directly and a 4-byte serial follows them;
						// the 20 checked bytes cover both.
						checkRange(SyncData, (i * (5 + SyncData_len)) + 43 + SyncData_len
								+ ClientNM_Len[0] + count + 14, 20);
						for (int j = 0; j < 16; j++) {
							ClientInfideMig[j] = SyncData[(i * (5 + SyncData_len)) + j
									+ 43 + SyncData_len + ClientNM_Len[0] + count
									+ 14];
						}

						byte[] Serial_Byte = new byte[4];
						for (int k = 0; k < 4; k++) {
							int serialidx = k;
							Serial_Byte[k] = SyncData[(i * (5 + SyncData_len))
									+ 59 + SyncData_len + serialidx + ClientNM_Len[0] + count
									+ 14];
						}
						NewSerial = (int) String_Byte.BytesToInt(Serial_Byte);

						if (IsMCard.equals("P") && GlobalVar.DeviceProtocol >= 7) {
							byte[] AnyKey_Len = new byte[1];
							AnyKey_Len[0] = SyncData[(i * (5 + SyncData_len)) + 59 + SyncData_len + ClientNM_Len[0] + count + 14];

							if (AnyKey_Len[0] < 4) {
								throw new IllegalArgumentException("Invalid key data length: "
										+ AnyKey_Len[0]);
							}
							checkRange(SyncData, (i * (5 + SyncData_len)) + 60 + SyncData_len
									+ ClientNM_Len[0] + count + 14, 4);
							byte[] AnyKeyData = new byte[AnyKey_Len[0]];
							for (int k = 0; k < 4; k++) {
								AnyKeyData[k] = SyncData[(i * (5 + SyncData_len)) + k + 60 + SyncData_len + ClientNM_Len[0] + count + 14];
							}
							int AnyKey_Data_len = (int) String_Byte.BytesToInt(new byte[] {0x00, 0x00, 0x00, AnyKey_Len[0]});
							count = count + 16 + 1 + ClientNM_Len[0] + 16 + 1 + AnyKey_Data_len;

						} else {
							// Example: name length 8 adds 16+1+8+16+4 = 45 bytes.
							count = count + 16 + 1 + ClientNM_Len[0] + 16 + 4;
						}
					}

					// The existing row for this device and client decides what happens next: no
					// row means insert; otherwise columns 13 (SN) and 17 (card type) are compared
					// or used in the update.
					Cursor CertInfo_cursor = null;
					String fname_101 = "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?";
					String[] _selectionArgs = new String[] {
							String_Byte.bytArrayToHex(DIDData), Temp_FID_Str[i] };
					CertInfo_cursor = Infos.singleton().W_db_Open("Run",
							fname_101, _selectionArgs, mContext, true, null,
							"");
					CertInfo_cursor.moveToFirst();

					// Only the ClientNM_Len bytes of this record are used; they are decoded with
					// the platform default charset and trimmed.
					byte[] UserNMbyte = new byte[ClientNM_Len[0]];
					for (int j = 0; j < ClientNM_Len[0]; j++) {
						UserNMbyte[j] = ClientUserNM[j];
					}
					String UserNM = new String(UserNMbyte).trim();//有記錄的使用者名稱

					NickNM = "";
					Cursor NickNM_cursor = null;
					// The nickname is looked up by client ID alone, across all devices, taking the
					// first row's value; it stays empty when there is no match.
					NickNM_cursor = Infos
							.singleton()
							.W_db_Open("Run",
									"SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='"
											+ Temp_FID_Str[i] + "'", null,
									mContext, true, null, "");

					if (NickNM_cursor.getCount() > 0) {
						NickNM_cursor.moveToFirst();
						NickNM = NickNM_cursor.getString(0);
					}
					NickNM_cursor.close();

					boolean offset_value;

					// Three cases: A bit 0x01 set with B bit 0x01 clear removes the client; no
					// stored row adds it; otherwise the stored row is updated.
					if ((byte) (Temp_A[0][0] & 0x01) == 0x01
							&& (byte) (Temp_B[0][0] & 0x01) == 0x00) {// 註銷
						fname_101 = "Delete from tbClientList where DID_Str='"
								+ DID_Str + "' and SN_Str='" + Temp_SN_Str + "'";
						Infos.singleton().W_db_Open("Delete", fname_101, null, mContext, false, null, "");
						API_General_Fun.DeletePureClient(DID_Str, Temp_FID_Str[i], mContext);
						offset_value = false;
					} else if (CertInfo_cursor.getCount() == 0) {// 無此ID使用者
						GlobalVar.ErrorStatus = "AddNewClient";
						// Any row already holding this SN on the device is cleared before the
						// insert, so each SN slot maps to one client.
						fname_101 = "Delete from tbClientList where DID_Str='"
								+ tmp_DID_Str + "' and SN_Str='" + Temp_SN_Str + "'";
						Infos.singleton().W_db_Open("Delete", fname_101, null, 
								mContext, false, null, "");

						Infos infos = Infos.singleton(mContext);
						int Serial_common = infos.getCommSN(DID_Str);
						infos.getClientSeqNObyFID(DID_Str, Temp_FID_Str[i]);
						// Example: device common serial 10 and record serial 7 store 10, so the
						// device's serial never goes down on insert.
						if (NewSerial < Serial_common) {
							NewSerial = Serial_common;
						}

						Infos.singleton().appendClientList(DIDData, "", SN_Byte,
								UserNM, "Y", "", System.currentTimeMillis(), "",
								"", "", "", "", new_FID,
								Temp_FID_Str[i], IsMCard, null, null, null,
								0, 0, "" , "", "", "1", NewSerial,
								"1", "1", IsSuperCard, "tbClientList");

						// Marks the device's own entry (SN "00" or "0000") as having unread
						// changes.
						ContentValues values2 = new ContentValues();
						values2.put("Unread", "1");
						Infos.singleton().W_db_Open("Update",
								"DID_Str= ? and (SN_Str='00' or SN_Str='0000')",
								new String[] { DID_Str }, mContext, false,
								values2, "tbClientList");

						ContentValues Values4 = new ContentValues();
						Values4.put("CommSeq_SN", NewSerial);
						Infos.singleton().W_db_Open("Update", "DID_Str= ?",
								new String[] { DID_Str }, mContext, false,
								Values4, "tbDeviceList");

						if (GlobalVar.DeviceProtocol < 7) {
							Cursor temp_cursor = null;
							String tempfname = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
							temp_cursor = Infos.singleton().W_db_Open("Run",
									tempfname, null, mContext, true, null,
									"");

							fname_101 = "Delete from tbAccessRight where DID_Str='"
									+ tmp_DID_Str + "' and FID_Str='" + Temp_FID_Str[i] + "'";
							Infos.singleton().W_db_Open("Delete", fname_101, null,
									mContext, false, null, "");
							AccessRight.ByteToDBAccess(
									ClientInfideMig,
									new byte[0],
									DID_Str, Temp_FID_Str[i], SN_Byte,
									"");

							temp_cursor.close();
						}
						offset_value = true;
					} else {
						// Serial_common becomes the larger of the stored and new serial.
						// offset_value is true when the record's serial is not behind the client's
						// own. Example: common 10, client 12, new 11 stores 11 and sets
						// offset_value false.
						int Serial_common = 0;
						Infos infos = Infos.singleton(mContext);
						Serial_common = infos.getCommSN(DID_Str);
						int Serial_FID = infos.getClientSeqNObyFID(DID_Str,
								Temp_FID_Str[i]);

						if (NewSerial >= Serial_common) {
							Serial_common = NewSerial;
						}
						offset_value = NewSerial >= Serial_FID;
						ContentValues cclient_value = new ContentValues();
						cclient_value.put("UserName", UserNM);
						// Without a nickname, the decoded user name (lower-cased) is used as the
						// nickname.
						if (NickNM.equals("")) {
							cclient_value.put("Nick_UserNM", UserNM.toLowerCase());
						}
						else {
							cclient_value.put("Nick_UserNM",	NickNM.toLowerCase());
						}
						cclient_value.put("IsCard", IsMCard);
						// If the stored card type is "Q", it is written back as "M" whatever type
						// was decoded.
						if (CertInfo_cursor.getString(17).equals("Q"))
							cclient_value.put("IsCard", "M");
						Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?",
								new String[] { DID_Str, Temp_FID_Str[i] }, mContext, false,
								cclient_value, "tbClientList");
						
						cclient_value.clear();
						cclient_value.put("CommSeq_SN", Serial_common);
						Infos.singleton().W_db_Open("Update", "DID_Str= ?",
								new String[] { DID_Str }, mContext, false,
								cclient_value, "tbDeviceList");

						if (GlobalVar.DeviceProtocol < 7) {
							fname_101 = "Delete from tbAccessRight where DID_Str='"
								+ tmp_DID_Str + "' and FID_Str='" + Temp_FID_Str[i]	+ "'";
							Infos.singleton().W_db_Open("Delete", fname_101, null,
										mContext, false, null, "");
							AccessRight.ByteToDBAccess(
									ClientInfideMig,
									new byte[0],
									DID_Str, Temp_FID_Str[i], SN_Byte,	"");
						}

						// When the client's SN has changed, rows matching either its ID or the new
						// SN are removed and the client is inserted again, so neither the old slot
						// nor a clashing entry remains.
						if (!CertInfo_cursor.getString(13).equals(Temp_SN_Str)) {//Client SN_Str 不同
							Infos.singleton()
									.W_db_Open(
											"Delete",
											"Delete from tbClientList where DID_Str='"
													+ tmp_DID_Str
													+ "' and FID_Str='"
													+ Temp_FID_Str[i] + "'", null,
											mContext, false, null,
											"");
							Infos.singleton()
									.W_db_Open(
											"Delete",
											"Delete from tbClientList where DID_Str='"
													+ tmp_DID_Str
													+ "' and SN_Str='"
													+ Temp_SN_Str + "'", null,
											mContext, false, null,
											"");

							// Serial_common is read again after the deletes, and the newer of it
							// and NewSerial is used for the reinsert.
							Serial_common = infos.getCommSN(DID_Str);
							infos.getClientSeqNObyFID(DID_Str, Temp_FID_Str[i]);
							if (NewSerial >= Serial_common) {
								Serial_common = NewSerial;
							}

							Infos.singleton().appendClientList(DIDData,
										"", SN_Byte, UserNM, "Y", "",
										System.currentTimeMillis(), "", "", "",
										"", "", new_FID,
										Temp_FID_Str[i], IsMCard, null, null,
										null, 0, 0, "" ,"", "", "1",
										Serial_common, "1",	"1", IsSuperCard, "tbClientList");

							ContentValues values2 = new ContentValues();
							values2.put("Unread", "1");
							Infos.singleton().W_db_Open(
										"Update",
										"DID_Str= ? and (SN_Str='00' or SN_Str='0000')",
										new String[] { DID_Str }, mContext, false,
										values2, "tbClientList");

							ContentValues Values4 = new ContentValues();
							Values4.put("CommSeq_SN", Serial_common);
							Infos.singleton().W_db_Open("Update", "DID_Str= ?",
										new String[] { DID_Str }, mContext, false,
										Values4, "tbDeviceList");

							if (GlobalVar.DeviceProtocol < 7) {
								Cursor temp_cursor = null;
								String tempfname = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
								temp_cursor = Infos.singleton().W_db_Open("Run",
										tempfname, null, mContext, true, null,
										"");

								fname_101 = "Delete from tbAccessRight where DID_Str='"
										+ tmp_DID_Str + "' and FID_Str='" + Temp_FID_Str[i] + "'";
								Infos.singleton().W_db_Open("Delete", fname_101, null,
											mContext, false, null, "");
								AccessRight.ByteToDBAccess(
											ClientInfideMig,
											new byte[0], DID_Str, Temp_FID_Str[i],
											SN_Byte, "");

								temp_cursor.close();
							}
						}
					}

					CertInfo_cursor.close();

					// A bit 0x04 marks suspend information, and B bit 0x04 gives its value (1
					// suspended, 0 resumed). Clients whose access entries are in the 4-byte layout
					// are updated in tbAccessRight_4byte; the others in tbAccessRight.
					if (LongSerial == 1) {
						if ((byte) (Temp_A[0][0] & 0x04) == 0x04
								&& (byte) (Temp_B[0][0] & 0x04) == 0x04) {
							ContentValues Values1 = new ContentValues();
							Values1.put("AccessStatus", "1");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { DID_Str,
											Temp_FID_Str[i] }, mContext, false,
									Values1, "tbAccessRight_4byte");
							Values1.clear();

							Values1.put("SuspendFlag", "1");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { DID_Str,
											Temp_FID_Str[i] }, mContext, false,
									Values1, "tbClientList");
						} else if ((byte) (Temp_A[0][0] & 0x04) == 0x04
								&& (byte) (Temp_B[0][0] & 0x04) == 0x00) {
							ContentValues Values2 = new ContentValues();
							Values2.put("AccessStatus", "0");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { DID_Str,
											Temp_FID_Str[i] }, mContext, false,
									Values2, "tbAccessRight_4byte");
							Values2.clear();
							Values2.put("SuspendFlag", "0");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { DID_Str,
											Temp_FID_Str[i] }, mContext, false,
									Values2, "tbClientList");
						}
					}
					else{
						if ((byte) (Temp_A[0][0] & 0x04) == 0x04
								&& (byte) (Temp_B[0][0] & 0x04) == 0x04) {
							ContentValues Values1 = new ContentValues();
							Values1.put("AccessStatus", "1");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { DID_Str,
											Temp_FID_Str[i] }, mContext, false,
									Values1, "tbAccessRight");
							Values1.clear();

							Values1.put("SuspendFlag", "1");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { DID_Str,
											Temp_FID_Str[i] }, mContext, false,
									Values1, "tbClientList");
						} else if ((byte) (Temp_A[0][0] & 0x04) == 0x04
								&& (byte) (Temp_B[0][0] & 0x04) == 0x00) {
							ContentValues Values2 = new ContentValues();
							Values2.put("AccessStatus", "0");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { DID_Str,
											Temp_FID_Str[i] }, mContext, false,
									Values2, "tbAccessRight");
							Values2.clear();
							Values2.put("SuspendFlag", "0");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { DID_Str,
											Temp_FID_Str[i] }, mContext, false,
									Values2, "tbClientList");
						}
					}
					// B bit 0x01 renames this client in the device's own log table, preferring the
					// nickname.
					if ((byte) (Temp_B[0][0] & 0x01) != 0) {//帳號更換名稱
						ContentValues Values2 = new ContentValues();
						if (NickNM.equals(""))
							Values2.put("UserNM", UserNM);
						else
							Values2.put("UserNM", NickNM);
						Infos.singleton().W_db_Open("Update", "FID_Str=?",
								new String[] { Temp_FID_Str[i] }, mContext, false,
								Values2, "tbLog_" + DID_Str);
					}

					// Below protocol 7, InsertAccessDB runs only while handling the last client
					// record, and only if that record passed the 0x40 check.
					if (GlobalVar.DeviceProtocol < 7) {
						if (i == ClientQty - 1)
							AccessRight.InsertAccessDB(DID_Str, Temp_FID_Str[i], SN_Byte, mContext);

						// For new clients or serials that are not behind, C and D bit 0x02
						// together set AccessStatus to 1.
						if (offset_value == true) {
							if (((byte) (Temp_C[0][0] & 0x02) != 0)
									&& ((byte) (Temp_D[0][0] & 0x02) != 0)) {
								ContentValues Values1 = new ContentValues();
								Values1.put("AccessStatus", "1");
								Infos.singleton().W_db_Open("Update",
										"DID_Str=? and FID_Str= ?",
										new String[] { DID_Str,
												Temp_FID_Str[i] }, mContext, false,
										Values1, "tbAccessRight");
							}
						}
					}
				}

			}

			// ----------串接OTA----------
			int AdminRollingNO = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
			OTA_Sync.OTA_Sync_Client(mContext, DID_Str, AdminRollingNO);
			OTA_Sync.OTA_Check_Inherit(mContext, DID_Str);
		}

		// total_len is the 21-byte header, plus 5 bytes (version 0x80 0x04) or 3 bytes per client,
		// plus count, plus the 4-byte start-SN field. Example: one client, count 45 on version
		// 0x80 0x04 gives 75; the start SN is at bytes 85–88 and the first log at 89.
		int total_len;
		if (Arrays.equals(GlobalVar.Protocol_Version,
				new byte[] { (byte) 0x80, (byte) 0x04 })) {
			total_len = count + ClientQty * 5 + 21;
		} else {
			total_len = count + ClientQty * 3 + 21;
		}
		total_len += 4;

		// Sets HideLock to "1" on the device row and changes this device's log rows with LogSN
		// "-2" to "-1".
		ContentValues HideLock_value = new ContentValues();
		HideLock_value.put("HideLock", "1");
		Infos.singleton().W_db_Open("Update", "DID_Str=?",
				new String[] { DID_Str }, mContext, false, HideLock_value,
				"tbDeviceList");
		HideLock_value.clear();
		HideLock_value.put("LogSN", "-1");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and LogSN='-2'",
				new String[] { DID_Str }, mContext, false, HideLock_value,
				"tbLog");

		file_stream.writeText_continue("Info", "LogSN.txt", "total_len : "
				+ Integer.toString(total_len) + "\n", true);
		file_stream.writeText_continue("Info", "LogSN.txt", "ClientQty : "
				+ Integer.toString(ClientQty) + "\n", true);
		file_stream.writeText_continue("Info", "LogSN.txt", "LogQty : "
				+ Integer.toString(LogQty_int) + "\n", true);

		int nowStartLogSN;
		int RecordLogSN;
		// The start SN is read only when there are logs and either there are no clients or the
		// payload reaches the field; otherwise both values are 0. Example: start 200 and 3 logs
		// give RecordLogSN 202.
		if (LogQty_int != 0
				&& (ClientQty == 0 || SyncData.length >= total_len - 1 + 14)) {
			checkRange(SyncData, total_len - 4 + 14, 4);
			byte[] StartLogSN_Byte = new byte[] {
					SyncData[total_len - 4 + 14],
					SyncData[total_len - 3 + 14],
					SyncData[total_len - 2 + 14],
					SyncData[total_len - 1 + 14] };
			nowStartLogSN = (int) String_Byte.BytesToInt(StartLogSN_Byte);
			RecordLogSN = (int) String_Byte.BytesToInt(StartLogSN_Byte)
					+ LogQty_int - 1;
		} else {
			nowStartLogSN = 0;
			RecordLogSN = 0;
		}

		file_stream.writeText_continue("Info", "LogSN.txt", "nowStartLogSN : "
				+ Integer.toString(nowStartLogSN) + "\n", true);
		file_stream.writeText_continue("Info", "LogSN.txt", "RecordLogSN : "
				+ Integer.toString(RecordLogSN) + "\n", true);

		byte[] SN_test = new byte[1]; // 流水號
		long[] EventTime = new long[1]; // 事件時間
		byte[] EventTime_Byte = new byte[4];
		byte[] EventLogType1 = { 0x18 };
		byte[] EventLogType2 = { 0x19 };
		byte[] EventLogType3 = { 0x1A };
		byte[] ZEROSN = { 0x00 };
		long tmp_EventTime = 0;
		file_stream
				.writeText_continue(
						"Info",
						"LogSN.txt",
						"Inside LogQty : " + Integer.toString(LogQty_int)
								+ "\n", true);
		file_stream.writeText_continue(
				"Info",
				"TempSync.txt",
				"SyncData: " + String_Byte.bytArrayToHex_Split(SyncData)
						+ "\n", true);

		boolean NewLogFlag = false;

		// Each log entry has 6 bytes: SN, type, and a 4-byte time in seconds (made into
		// milliseconds). Types 0x18–0x1A carry 16 more bytes, and total_len grows by 16 so that
		// later entries shift by that much.
		if (LogQty_int != 0) {
			int eventLog_idx = 0;
			for (i = 0; i < LogQty_int; i++) {
				int logOffset = i * 6;
				checkRange(SyncData, total_len + logOffset + 14, 6);
				SN_test[0] = SyncData[total_len + logOffset + 14];
				byte[] EventType_Byte = new byte[] { 0x00, 0x00, 0x00,
						SyncData[total_len + 1 + logOffset + 14] };
				// Type byte 0x0C is replaced with 0x01, so both the stored tag and every check
				// below see type 1.
				if (EventType_Byte[3] == 0x0C) {
					EventType_Byte = new byte[] { 0x00, 0x00, 0x00, 0x01 };
				}
				int EventTagType = (int) String_Byte.BytesToInt(EventType_Byte);
				for (int j = 0; j < 4; j++) {
					EventTime_Byte[j] = SyncData[total_len + 2 + logOffset + j + 14];
				}
				EventTime[0] = String_Byte.BytesToInt(EventTime_Byte);
				EventTime[0] *= 1000L;

				byte[] ZEROTime = { 0x00 };

				// A zero time takes the larger of the newest stored log time and the previous
				// entry's time, which keeps entries in order. Example: stored 5000 and previous 0
				// give 5000.
				if (EventTime[0] == ZEROTime[0]) {
					if (newest_InsertDBTime > tmp_EventTime) {
						EventTime[0] = newest_InsertDBTime;
					} else {
						EventTime[0] = tmp_EventTime;
					}
				} else {
					EventTime_String.append(simpleDateFormat
							.format(new Date(EventTime[0])) + " ");
				}
				tmp_EventTime = EventTime[0];

				// Clients may be stored under a one-byte or a two-byte SN string, so both the
				// plain hex and the "00"-prefixed form are matched.
				String New_SN = String_Byte.bytArrayToHex(SN_test);
				String New_SN_Long = "00" + New_SN;
				Cursor client_cursor = null;
				String s_101 = "select * from tbClientList where DID_Str=? and (SN_Str=? or SN_Str= ?)";
				client_cursor = Infos.singleton().W_db_Open("Run", s_101,
						new String[] { tmp_DID_Str, New_SN, New_SN_Long },
						mContext, true, null, "");
				file_stream.writeText_continue("Info", "LogSN.txt",
						"SN_Str : " + New_SN + "\n", true);
				file_stream
						.writeText_continue("Info", "LogSN.txt",
								"total_len: "
										+ Integer.toString(total_len) + ", i: "
										+ Integer.toString(i)
										+ ", CodeOffSet: "
										+ Integer.toString(14) + "\n",
								true);
				client_cursor.moveToFirst();

				String UserNM;
				String Log_FID_Str;
				Cursor sn_cursor = null;
				// Name resolution: for a known client and a type other than 0x0E, 0x16, 0x42 or
				// 0x43, the client's name is used (column 8, or column 4 if that is blank). For
				// those types, the name comes from the delete list, then the client list by SN,
				// and is blank for SN 0.
				if (client_cursor.getCount() > 0) {
					file_stream.writeText_continue("Info", "LogSN.txt",
							"client_cursor : "
									+ Integer.toString(client_cursor
											.getCount()) + "\n", true);
					if (EventType_Byte[3] != 0x0E && EventType_Byte[3] != 0x16
							&& EventType_Byte[3] != 0x42 && EventType_Byte[3] != 0x43) {
						UserNM = client_cursor.getString(8);// 有記錄的使用者名稱
						Log_FID_Str = client_cursor.getString(16);
						if (UserNM.equals(""))// 特殊狀況，沒有UserNM，要另外抓出來用
						{
							UserNM = client_cursor.getString(4);
						}
					} else if (SN_test[0] == ZEROSN[0]) {
						UserNM = "";
						Log_FID_Str = "";
					} else {
						String Run_fname0 = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
						sn_cursor = Infos.singleton().W_db_Open("Run",
								Run_fname0,
								new String[] { tmp_DID_Str, New_SN },
								mContext, true, null, "");

						if (sn_cursor.getCount() > 0) {
							file_stream
									.writeText_continue(
											"Info",
											"LogSN.txt",
											"1st delete_cursor : "
													+ Integer
															.toString(sn_cursor
																	.getCount())
													+ "\n", true);
							sn_cursor.moveToFirst();
							UserNM = sn_cursor.getString(1);// 有記錄的使用者名稱
							Log_FID_Str = sn_cursor.getString(4);
							sn_cursor.close();
						} else {
							sn_cursor.close();

							String Run_fname2 = "select * from tbClientList where DID_Str=? and SN_Str=?";
							cursor_log = Infos.singleton().W_db_Open(
									"Run", Run_fname2,
									new String[] { tmp_DID_Str, New_SN },
									mContext, true, null,
									"");
							cursor_log.moveToFirst();

							if (cursor_log.getCount() > 0) {
								file_stream
										.writeText_continue(
												"Info",
												"LogSN.txt",
												"2nd delete_cursor : "
														+ Integer
																.toString(cursor_log
																		.getCount())
														+ "\n", true);
								UserNM = cursor_log.getString(4);// 有記錄的使用者名稱
								Log_FID_Str = cursor_log.getString(16);
							} else {
								UserNM = "";
								Log_FID_Str = "";
							}
							cursor_log.close();
						}
					}

				} else if (SN_test[0] != ZEROSN[0]) {
					String Run_fname2 = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
					sn_cursor = Infos.singleton().W_db_Open("Run",
							Run_fname2,
							new String[] { tmp_DID_Str, New_SN },
							mContext, true, null, "");
					if (sn_cursor.getCount() > 0) {
						sn_cursor.moveToLast();
						file_stream.writeText_continue("Info",
								"LogSN.txt", "3rd delete_cursor : "
										+ Integer.toString(sn_cursor
												.getCount()) + "\n",
								true);
						if (EventType_Byte[3] != 0x16) {
							UserNM = sn_cursor.getString(1);// 有記錄的使用者名稱
						} else {
							UserNM = "";
						}
						Log_FID_Str = sn_cursor.getString(4);
						sn_cursor.close();
					} else {
						sn_cursor.close();
						Log_FID_Str = "";
						UserNM = "";
					}
				} else {
					Log_FID_Str = "";
					UserNM = "";
				}
				client_cursor.close();

				// 這些事件附帶16 byte資料
				if (EventType_Byte[3] == EventLogType1[0] || EventType_Byte[3] == EventLogType2[0]
						|| EventType_Byte[3] == EventLogType3[0]) {
					checkRange(SyncData, total_len + 6 + logOffset + 14, 16);
					for (int j = 0; j < 16; j++) {
						EventLogData[eventLog_idx][j] = SyncData[total_len + 6 + logOffset + j + 14];
					}
					eventLog_idx++;
					total_len += 16;
				}

				// Logs are keyed by client ID when it is known, else by the SN hex.
				String FID_or_SN = Log_FID_Str.equals("") ? New_SN : Log_FID_Str;

				// Types 0x81 and 0x0D are not stored. The entry's sequence number is start + i
				// (RecordLogSN - count + i + 1); for example start 200 and i=2 give 202.
				if (EventType_Byte[3] != (byte) 0x81 && EventType_Byte[3] != 0x0D) {
					int TmpRecordSN = RecordLogSN - (LogQty_int) + i + 1;

					file_stream.writeText_continue("Info", "LogSN.txt",
							"LogSN: " + Integer.toString(TmpRecordSN) + "\n",
							true);

					String Run_LogSN = "select LogSN from tbLog_" + DID_Str
							+ " where LogSN='" + Integer.toString(TmpRecordSN)
							+ "'";
					cursor_log = Infos.singleton().W_db_Open("Run", Run_LogSN,
							null, mContext, true, null, "");

					// A sequence number already in the device's log table is skipped, so a log
					// sent again in a later sync is not stored twice.
					if (cursor_log.getCount() == 0) {
						cursor_log.close();

						// 這些事件不記錄使用者名稱
						if (EventType_Byte[3] == 0x52 || EventType_Byte[3] == 0x53
								|| EventType_Byte[3] == 0x54 || EventType_Byte[3] == 0x44
								|| EventType_Byte[3] == 0x45 || EventType_Byte[3] == 0x46
								|| EventType_Byte[3] == 0x48 || EventType_Byte[3] == 0x49) {
							UserNM = "";
						} else if (EventType_Byte[3] == 0x20 && EventType_Byte[3] == 0x0C) {
							EventType_Byte[3] = 0x01;
						}
						// The NickNM passed here is whatever the client loop left, so it is the
						// same for every entry in this call.
						Infos.singleton().appendLog(EventTime[0], UserNM,
										EventTagType, DIDData, FID_or_SN,
										TmpRecordSN, NickNM, "", "0", "", 0, New_SN,
										"tbLog");
						NewLogFlag = true;
					} else {
						cursor_log.close();
					}
				}
			}
			// Records the last entry's time, after any zero-time fallback.
			NowTime[0] = EventTime[0];
		}

		ContentValues Values1 = new ContentValues();

		// The top two bits of the byte at MimeType.length()+3 give the level: 00→4, 01→3, 10→2,
		// 11→1. Example: 0x85 masks to 0x80, giving 2. This index is not passed through
		// checkRange.
		int Battery = 3;
		switch (SyncData[GlobalVar.MimeType.length() + 3] & 0xC0) {// 取前兩個bit出來判斷電量狀態
		case 0x00:
			Battery = 4;
			break;
		case 0x40:
			Battery = 3;
			break;
		case 0x80:
			Battery = 2;
			break;
		case 0xC0:
			Battery = 1;
			break;
		}
		GlobalVar.MK_lowBattery = Battery;

		if (NewLogFlag == true) {
			String BatteryInfo = Integer.toString(Battery) + ", " + Integer.toString(GlobalVar.ADC_Value);
		}

		// Mime type, battery level and OTA lock state are written in a single device-row update.
		Values1.put("MimeType", GlobalVar.MimeType);
		if (Battery < 5)
			Values1.put("LowBattery", Integer.toString(Battery));

		// ----------串接OTA----------
		// 更新DB內OTA_Lock資訊
		if (GlobalVar.OTA_Enable)
			Values1.put("OTA_Lock", "1");
		else
			Values1.put("OTA_Lock", "0");
		// ----------串接OTA----------

		Infos.singleton().W_db_Open("Update", "DID_Str=?",
				new String[] { DID_Str }, mContext, false, Values1,
				"tbDeviceList");

		// If the device has no phone-card clients (type M, O or P with a real SN), PhoneClient is
		// set to "0"; this code never sets it to "1".
		String SQL_Client = "select DID_Str from tbClientList where  (IsCard='M' or IsCard='O' or IsCard='P') and (SN_Str<>'00' and SN_Str<>'0000') and DID_Str='"
				+ DID_Str + "'";
		Cursor temp_cursor = Infos.singleton().W_db_Open("Run", SQL_Client,
				null, mContext, true, null, "");
		if (temp_cursor.getCount() == 0) {
			ContentValues value = new ContentValues();
			value.put("PhoneClient", "0");
			Infos.singleton().W_db_Open("Update", "DID_Str=?",
					new String[] { DID_Str }, mContext, false, value,
					"tbDeviceList");
		}

		temp_cursor.close();

		// Adds to a running total kept across calls, not just this sync.
		API_Device_Oriented.GetLogQty += LogQty_int;

		getAgen.getAgent_time(DID_Str, mContext);
		return false;
	}

}
