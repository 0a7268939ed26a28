/*
 * Rebuilds the phone's local lock database from a downloaded cloud backup held in a
 * BackupDownloader. Download_GetData, the only public instance method, runs the import. It turns
 * each array of the download (locks, clients, accounts, gateways, temp keys, access rights, logs)
 * into table row objects gathered in the static Convert_collect.get_DownCollectList. SaveDB then
 * writes them in two passes: device, client and delete lists first, then parameters, TID keys,
 * sequence numbers, gateways, Wi-Fi requests and logs. The per-record converters fill shared
 * scratch fields that are replaced before each record, and the access-right and log converters
 * query tbClientList, so they must run after the first pass. Progress goes to the UI through
 * Show_Msg, and the run ends by waiting for the XML login-hash flag, refreshing GPS and gateway
 * state and writing account settings to tbParam.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.gps.GPSTracker;
import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.time_zone.time_zone_scan;
import quaretor.server.xml.ParamConvert;
import quaretor.server.xml.parameter_HardCode;

import com.melrato.quaretor.backup.BackupDownloader;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.SQL_Print;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class Download_Convert
{
	/**
	 * Scratch row objects, one per target table. Each converter writes into its field, and a fresh
	 * instance is assigned before each record, either by Download_GetData or inside the converter,
	 * so a row already added to a collect list is not changed by the next record.
	 */
	private tbClientList get_tbClientList;
	private tbDeleteList get_tbDeleteList;
	private tbDeviceList get_tbDeviceList;
	private tbGatewayList get_tbGatewayList;
	private tbLog get_tbLog;
	private tbModalParam get_tbModalParam;
	private tbNewSeqNO get_tbNewSeqNO;
	private tbPRC_TID get_tbPRC_TID;
	private tbWifi_Request get_tbWifi_Request;
	private tbWifi_Response get_tbWifi_Response;
	
	/**
	 * Context given to the row constructors and to most database helpers; a few calls pass
	 * MyApp.mContext instead.
	 */
	private Context mContext;
	
	/**
	 * Parses the DST start and end dates in ConvertDeviceList. SimpleDateFormat uses the default
	 * time zone, so each parsed day is local midnight, and one instance must not be used from
	 * several threads at once.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	
	public Download_Convert(Context context)
	{
		mContext= context;
	}
	
	/**
	 * Runs the whole import on the calling thread and blocks until Infos reports the XML login
	 * hash done. Order matters. First the tables are cleared, and locks, clients and accounts are
	 * converted and saved. Then gateways, temp keys, client TID keys, access rights and logs are
	 * converted; the access rights and logs read rows stored by the first SaveDB, and the second
	 * SaveDB stores them. Progress of 54, 56, 58, 60 and 62 percent is sent along the way, and
	 * each line appended to sign.txt marks a finished step.
	 */
	public void Download_GetData(BackupDownloader down, Convert_collect convert)
	{
		file_stream.writeText_continue("Info1", "sign.txt", "Download_GetData"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		LogShow.Log_Show("Auth Check", "Download_GetData: Start");
		
		// Nulls two static holders kept by other classes, so nothing left from an earlier run is
		// reused once the tables are rebuilt.
		Test_upload_Update.new_test= null;
		Convert_collect.get_CollectList= null;
		
		// DeleteAllTables and DeleteTriggerTables run before any conversion. ConvertSecurity then
		// writes the phone account's FID and user name into tbSecurity.
		new TransferDB(mContext).DeleteAllTables();
		new TransferDB(mContext).DeleteTriggerTables(false, 0);
		ConvertSecurity(down);
		
		file_stream.writeText_continue("Info1", "sign.txt", "after ConvertSecurity"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		// One device row per lock, and ConvertDeviceList may also append tbModalParam rows on its
		// own. An exception drops only that lock's device row and is traced to sign.txt, while the
		// other locks still convert. When GetClientInfo gives an empty list, ConvertDeviceList
		// returns early and the partly filled row is still added here; SaveDB later stores only
		// rows that have an SN_Str.
		for(int Index= 0; Index<  down.locks.length; Index++)
		{
			get_tbDeviceList= new tbDeviceList(mContext);
			try
			{
				ConvertDeviceList(down, Index);
				file_stream.writeText_continue("Info1", "sign.txt", "after ConvertDeviceList: "+Integer.toString(Index)+", "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
				convert.get_DownCollectList.tbDeviceList.add(get_tbDeviceList);
				file_stream.writeText_continue("Info1", "sign.txt", "after tbDeviceList.add: "+Integer.toString(Index)+", "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
			}
			catch (Exception e)
			{
				file_stream.writeText_continue("Info1", "sign.txt", "ConvertDeviceList Exception: "+e.toString()+", "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
			}	
		}
		
		file_stream.writeText_continue("Info1", "sign.txt", "after lock"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		// ConvertClientList adds a row for clients of locks this account administers, or for this
		// account's own client entries; any other client entry adds nothing.
		for(int Index= 0; Index< down.clients.length; Index++)
		{
			get_tbClientList= new tbClientList(mContext);
			ConvertClientList(down, Index);
		}
		
		file_stream.writeText_continue("Info1", "sign.txt", "after client"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		// Each account becomes one tbDeleteList row.
		for(int Index= 0; Index<  down.accounts.length; Index++)
		{
			get_tbDeleteList= new tbDeleteList(mContext);
			ConvertDeleteList(down,  Index);
		}
		
		file_stream.writeText_continue("Info1", "sign.txt", "after account"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);

		// First save pass, covering tbDeviceList, tbClientList and tbDeleteList. It has to run
		// before ConvertAccessRight, ConvertAccessRight_4byte and ConvertLog, because they read
		// tbClientList back from the database.
		SaveDB(convert, true, down);
		
		LogShow.Log_Show("Auth Check", "Before Show_Msg "+ 4);
		// Show_Msg adds 50, so this reports 54 percent.
		Show_Msg(4, false);
		
		//Update login hash
		Request_UpdateAccount request_UpdateAccount= new Request_UpdateAccount(mContext);
		// The account-update request is queued on the pending-request singleton rather than sent
		// here.
		PendingRequestMaker.singleton(mContext).put(request_UpdateAccount);
		
		file_stream.writeText_continue("Info1", "sign.txt", "afger loginhash"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
				
		// For each gateway, ConvertGatewayList adds one link row per wifiInfos entry with status 2
		// that points to it, plus one full gateway row.
		for (int Index = 0; Index < down.wifiGateways.length; Index++)
		{
			ConvertGatewayList(down, Index);
		}	
		
		file_stream.writeText_continue("Info1", "sign.txt", "after gateway"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		LogShow.Log_Show("Auth Check", "Before Show_Msg "+ 6);
		Show_Msg(6, false);
		
		// A tbPRC_TID row is added only when Infos can return a DID_FID_Key for the key's lock;
		// temp keys for other locks are dropped.
		for(int Index= 0; Index <  down.tempKeys.length; Index++)
		{
			LogShow.Log_Show("Auth Check", "down.tempKeys.length: "+ Integer.toString(down.tempKeys.length)+ ", i: "+Integer.toString(Index));
			get_tbPRC_TID= new tbPRC_TID(mContext);
			ConvertTID_Key(down, Index);
		}
		
		file_stream.writeText_continue("Info1", "sign.txt", "after tempkey"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		LogShow.Log_Show("Auth Check", "Before Show_Msg "+ 8);
		Show_Msg(8, false);

		// Adds the phone account's own client TID row for each lock whose admin entry belongs to
		// another account.
		for(int Index= 0; Index< down.locks.length; Index++)
		{
			get_tbPRC_TID= new tbPRC_TID(mContext);
			ConvertTID_Key_Client(down, Index);
		}
		
		file_stream.writeText_continue("Info1", "sign.txt", "after tid client"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		LogShow.Log_Show("Auth Check", "Before Show_Msg "+ 10);
		Show_Msg(10, false);
		
		// One AccessRight_4byte instance serves every 4-byte access right in the loop below.
		AccessRight_4byte byte4= new AccessRight_4byte();
		
		for(int Index= 0; Index < down.clients.length; Index++)
		{
			LogShow.Log_Show("Auth Check", "down.clients.length: "+ Integer.toString(down.clients.length)+ ", i: "+Integer.toString(Index));
			// The hex length of dec_access_right picks the table. 32 characters go to
			// tbAccessRight, 80 or 24 go to tbAccessRight_4byte, and any other length is skipped.
			// For example, 24 characters decode to the 12-byte array that ConvertAccessRight_4byte
			// tags with its short format name.
			int access_right_idx= down.clients[Index].dec_access_right.length();
			if(access_right_idx== 32)
			{
				tbAccessRight get_tbAccessRight= new tbAccessRight(mContext);			
				ConvertAccessRight(down, Index, get_tbAccessRight);
			}
			else if(down.clients[Index].dec_access_right.length()==80 || down.clients[Index].dec_access_right.length()==24)
			{
				tbAccessRight_4byte get_tbAccessRight_4byte= new tbAccessRight_4byte(mContext);				
				ConvertAccessRight_4byte(down, Index, get_tbAccessRight_4byte, byte4);
			}
		}
		
		file_stream.writeText_continue("Info1", "sign.txt", "after AR"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		// Every log entry is converted and added; ConvertLog looks up user names in tbClientList,
		// which the first pass filled.
		for(int Index= 0; Index<  down.logs.length; Index++)
		{
			LogShow.Log_Show("Auth Check", "down.logs.length: "+ Integer.toString(down.logs.length) +", i: "+Integer.toString(Index));
			get_tbLog= new tbLog(mContext);
			ConvertLog(down, Index);
			convert.get_DownCollectList.tbLog.add(get_tbLog);
		}

		file_stream.writeText_continue("Info1", "sign.txt", "after log"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		file_stream.writeText_continue("Info1", "sign.txt", "after rollSeqs"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		LogShow.Log_Show("Auth Check", "Before SaveDB");
		// Second save pass for parameters, TID keys, sequence numbers, gateways, Wi-Fi requests
		// and logs; the log step then calls DropLogTables and SplitLog.
		SaveDB(convert, false, down);
		file_stream.writeText_continue("Info1", "sign.txt", "after wifirequest"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		LogShow.Log_Show("Auth Check", "Before Show_Msg "+ 12);
		Show_Msg(12, false);
	
		LogShow.Log_Show("Auth Check", "InitialXml()");
		// IsUnderXML is cleared before InitialXml runs.
		parameter_HardCode.IsUnderXML= false;
		new ParamConvert(mContext).InitialXml();
		
		LogShow.Log_Show("Auth Check", "Before while(! Infos.singleton().IsXML_LoginHashDone()");
		// Polls once a second with no time limit, so the calling thread stays blocked until the
		// XML login hash is marked done. An interrupted sleep is logged and polling goes on.
		while(! Infos.singleton().IsXML_LoginHashDone())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				new LogException(e);
			}
		}
		LogShow.Log_Show("Auth Check", "After while(! Infos.singleton().IsXML_LoginHashDone()");
		
		MyApp.getLock();
		// A location is requested only when Infos.IsAnyGPS is true; MyApp lock, GPS and gateway
		// data are reloaded around it.
		if(Infos.singleton().IsAnyGPS())
		{
			new GPSTracker(mContext).getLocation();
		}

		MyApp.ResetData_GPS();
		MyApp.getGateway();
		// Writes login and cloud settings into tbParam, taking the user settings from down.params.
		ConvertParam(down);
		file_stream.writeText_continue("Info1", "BackupNO.txt", "BackupNO: Clean, "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		MyApp.UnderBackup_Manual= false;
		file_stream.writeText_continue("Info", "DownTime.txt", "Done: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		// Trigger tables are emptied again as the last step, with the same arguments as at the
		// start.
		new db_backup(mContext).ClearUpdateFlag(true, -1);//clear all the upload table flag
		new TransferDB(mContext).DeleteTriggerTables(false, 0);
	}
	
	/**
	 * Empties and refills tables from the collect list. The field names of
	 * Convert_collect.CollectList are read by reflection and matched to table names, so a field
	 * must be named exactly like its table to be saved, and that name goes straight into the
	 * DELETE statement. IsCollectData true handles tbDeviceList, tbClientList and tbDeleteList,
	 * and false handles the other six named tables. Each matched table is wiped before its rows
	 * are stored, so an empty list leaves an empty table. StoreToDB gets the row's index within
	 * the list named by DataType.
	 */
	private void SaveDB(Convert_collect convert, boolean IsCollectData, BackupDownloader down)
	{
		Convert_collect.CollectList get_CollectList= Convert_collect.get_DownCollectList;
		
		// getDeclaredFields is called again on each pass of the loop; only the count and each
		// field's name are used, never the field values.
		for(int jdx=0;jdx<get_CollectList.getClass().getDeclaredFields().length; jdx++)
		{
			String DataType= get_CollectList.getClass().getDeclaredFields()[jdx].getName();
			
			LogShow.Log_Show("Auth Check", DataType+ ".length: "+ Integer.toString(get_CollectList.getClass().getDeclaredFields().length)+ ", i: "+Integer.toString(jdx));
			
			if(IsCollectData)
			{
				if(DataType.equals("tbDeviceList"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					
					for(int Index= 0; Index<  convert.get_DownCollectList.tbDeviceList.size(); Index++)
					{
						// Rows without an SN_Str are not stored, which covers a lock where
						// ConvertDeviceList returned early. insertAdminClient reads the device row
						// at the same Index.
						if(convert.get_DownCollectList.tbDeviceList.get(Index).SN_Str != null)
						{
							//admin of the lock: add the admin itself to tbClientList
							if(convert.get_DownCollectList.tbDeviceList.get(Index).SN_Str.equals("00") || convert.get_DownCollectList.tbDeviceList.get(Index).SN_Str.equals("0000"))
							{
								insertAdminClient(Index, down);
							}
							
							convert.StoreToDB(DataType, Index, convert.get_DownCollectList);
						}
					}
				}
				
				// Both access-right tables are cleared with the client table, since access rights
				// are per client and are rebuilt from the download after this pass.
				if(DataType.equals("tbClientList"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					mSQL= "Delete FROM tbAccessRight";									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					mSQL= "Delete FROM tbAccessRight_4byte";									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");	
					for(int Index= 0; Index< convert.get_DownCollectList.tbClientList.size(); Index++)
					{
						convert.StoreToDB( DataType, Index, convert.get_DownCollectList);
					}
				}
				
				if(DataType.equals("tbDeleteList"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					for(int Index= 0; Index<  convert.get_DownCollectList.tbDeleteList.size(); Index++)
					{
						convert.StoreToDB( DataType, Index, convert.get_DownCollectList);
					}
				}
			}
			else
			{
				// Second-pass tables follow the same pattern: empty the table, then store each
				// collected row in list order.
				if(DataType.equals("tbModalParam"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");	
					for(int Index= 0; Index< convert.get_DownCollectList.tbModalParam.size(); Index++)
					{
						convert.StoreToDB( DataType, Index, convert.get_DownCollectList);
					}
				}
				
				if(DataType.equals("tbPRC_TID"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");	
					for(int Index= 0; Index< convert.get_DownCollectList.tbPRC_TID.size(); Index++)//tempKeys
					{
						LogShow.Log_Show("Auth Check", DataType+ ": "+ Integer.toString(convert.get_DownCollectList.tbPRC_TID.size())+ ": "+Integer.toString(Index));
						convert.StoreToDB(DataType, Index, convert.get_DownCollectList);
					}
				}
				
				if(DataType.equals("tbNewSeqNO"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					for(int Index= 0; Index<  convert.get_DownCollectList.tbNewSeqNO.size(); Index++)
					{
						convert.StoreToDB( DataType, Index, convert.get_DownCollectList);
					}
				}
				
				if(DataType.equals("tbGatewayList"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					for(int Index= 0; Index<  convert.get_DownCollectList.tbGatewayList.size(); Index++)
					{
						convert.StoreToDB(DataType, Index, convert.get_DownCollectList);
					}
				}
				
				if(DataType.equals("tbWifi_Request"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					//when tbWifi_Request table was cleared, tbWifi_Response table should be cleared too.
					mSQL= "Delete FROM tbWifi_Response";									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					for(int Index= 0; Index<  convert.get_DownCollectList.tbWifi_Request.size(); Index++)
					{
						convert.StoreToDB( DataType, Index, convert.get_DownCollectList);
					}
				}
				
				if(DataType.equals("tbLog"))
				{
					String mSQL= "Delete FROM "+DataType;									
					Infos.singleton().W_db_Open("Delete", mSQL, null, mContext, false, null, "");
					for(int Index= 0; Index<  convert.get_DownCollectList.tbLog.size(); Index++)
					{
						LogShow.Log_Show("Auth Check", DataType+ ": "+ Integer.toString(convert.get_DownCollectList.tbLog.size())+ ": "+Integer.toString(Index));
						convert.StoreToDB(DataType, Index, convert.get_DownCollectList);
					}
					// SQL_Print, DropLogTables and SplitLog run only after every tbLog row is
					// stored.
					new SQL_Print(mContext).GeneralSQL("tbLog", "", "", "select * from tbLog");
					TransferDB trans= new TransferDB(mContext);
					trans.DropLogTables();
					trans.SplitLog();
				}
			}
		}
	}
	
	/**
	 * Fills get_tbDeviceList for locks[Index] and appends this lock's tbModalParam rows.
	 * GetClientInfo decides the role: a first entry of -1 means the phone account administers the
	 * lock, and any other value indexes down.clients. The admin path builds a key with serial 0000
	 * and a CommSeq, while the client path takes the client's serial and key. Both paths then read
	 * auto-unlock, battery, MAC and Wi-Fi gateway data, but only the admin path writes parameter
	 * rows.
	 */
	private void ConvertDeviceList(BackupDownloader down, int Index)
	{		   
		// FID of the phone account, passed to GetClientInfo to find its role on this lock.
		String FID= Infos.singleton(mContext).getFid();
		file_stream.writeText_continue("Info1", "sign.txt", "after PersonalFID"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		get_tbDeviceList.DID_Str= down.locks[Index].DID;
		get_tbDeviceList.DeviceNM= down.locks[Index].name;
		get_tbDeviceList.DeviceNO= "";
		get_tbDeviceList.Administrator= ConvertMap.FindAdminNM(get_tbDeviceList.DID_Str, down);      
		get_tbDeviceList.SIMNO= "";
		get_tbDeviceList.DID= String_Byte.HextoByteArray(get_tbDeviceList.DID_Str);
		get_tbDeviceList.RollingNO= down.locks[Index].roll;
		file_stream.writeText_continue("Info1", "sign.txt", "after String_Byte.HextoByteArray(get_tbDeviceList.DID_Str)"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		ArrayList<String> ClientIndex= ConvertMap.GetClientInfo(get_tbDeviceList.DID_Str, FID, down);
		
		if(ClientIndex.size()==0)//AccountInfo Error, skip to next Lock
		{
			return;		
		}
		
		int i= Integer.parseInt(ClientIndex.get(0));
		file_stream.writeText_continue("Info1", "sign.txt", "after int ClientIndex"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		if(i== -1)//Client is admin of this Personal Account
		{
			// The admin's serial is two zero bytes, written "0000"; SaveDB keys on that value to
			// add the admin to tbClientList.
			get_tbDeviceList.DID_FID_SN= new byte[]{(byte)0, (byte)0};
			get_tbDeviceList.SN_Str= "0000";
			get_tbDeviceList.Admin_FID_Str= FID;
			int k= ConvertMap.GetAdminInfo(get_tbDeviceList.DID_Str, down);//Admin
			// k is this lock's admin entry; when there is none, the key, random bytes and
			// time-zone fields stay unset.
			if(k>-1)
			{
				byte[] DID_FID_Key= String_Byte.HextoByteArray(down.admins[k].DID_FID_Key);
				
				// Sixteen fresh SecureRandom bytes are stored with the row. RandomSimNO derives
				// SimNo from them, and the output of CallAesEncrypt on DID_FID_Key with SimNo is
				// cut to 16 bytes.
				byte[] rand= new byte[16];
				SecureRandom random = new SecureRandom();
				random.nextBytes(rand);
				get_tbDeviceList.DID_Key_RandomSimNO= rand;
				
				byte[] SimNo= ConvertMap.RandomSimNO(rand);
				get_tbDeviceList.SDID_FID_Key= Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key, SimNo), 16);//DID_FID_Key
				
				// The lock's country selects this year's DST pair through time_zone_scan.
				get_tbDeviceList.TimeZone_country= down.locks[Index].country;	
				get_tbDeviceList.PairDST= new time_zone_scan().ThisYearDST(get_tbDeviceList.TimeZone_country);
			}
			// CommSeq is the newest change time, in whole seconds, among this lock's stat,
			// is_suspended and dec_access_right properties. For entries at 5000 ms and 9500 ms it
			// becomes 9, and it stays 0 when no property matches.
			int CommSeq= 0;
			for(int idx= 0;idx< down.propertyInfos.length; idx++)
			{
				if(down.propertyInfos[idx].instance_id.equals(get_tbDeviceList.DID_Str))
				{
					if(down.propertyInfos[idx].property_name.equals("stat"))					
					{
						if((int)(down.propertyInfos[idx].modified_in_millis/(long)1000)> CommSeq)
						{
							CommSeq= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
						}
					}
					else if(down.propertyInfos[idx].property_name.equals("is_suspended"))
					{
						if((int)(down.propertyInfos[idx].modified_in_millis/(long)1000)> CommSeq)
						{
							CommSeq= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
						}
					}
					else if(down.propertyInfos[idx].property_name.equals("dec_access_right"))
					{
						if((int)(down.propertyInfos[idx].modified_in_millis/(long)1000)> CommSeq)
						{
							CommSeq= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
						}
					}			
				}
			}
			get_tbDeviceList.CommSeq_SN= CommSeq;
			get_tbDeviceList.FID_Str= FID;//only available when Administrator
			get_tbDeviceList.IsPairing= (byte)0x1;
		}
		else
		{
			get_tbDeviceList.DID_FID_SN= String_Byte.HextoByteArray(down.clients[i].DID_FID_SN);
			get_tbDeviceList.SN_Str= down.clients[i].DID_FID_SN;
			// Admin_FID_Str is filled only when the lock has an admin entry.
			int k= ConvertMap.GetAdminInfo(get_tbDeviceList.DID_Str, down);//Admin
			if(k>-1)
			{
				get_tbDeviceList.Admin_FID_Str= down.admins[k].auto_FID;
			}
			
			byte[] rand= new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(rand);
			
			// When the server gave a DID_FID_Key, it is protected as on the admin path, with a
			// SimNo derived from the random bytes. Otherwise the DID_TID_Key is encrypted with the
			// random bytes themselves, without RandomSimNO. Both ways keep 16 bytes.
			if(! down.clients[i].DID_FID_Key.equals(""))
			{
				byte[] DID_FID_Key= String_Byte.HextoByteArray(down.clients[i].DID_FID_Key);
				get_tbDeviceList.DID_Key_RandomSimNO= rand;
				byte[] SimNo= ConvertMap.RandomSimNO(rand);
				get_tbDeviceList.SDID_FID_Key= Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key, SimNo), 16);
			}
			else//DID_TID_Key which was sent from server
			{
				byte[] DID_TID_Key= String_Byte.HextoByteArray(down.clients[i].DID_TID_Key);
				get_tbDeviceList.DID_Key_RandomSimNO= rand;
				get_tbDeviceList.SDID_FID_Key= Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_TID_Key, get_tbDeviceList.DID_Key_RandomSimNO), 16);
			}
			String auto_FID2= down.clients[i].auto_FID;
			get_tbDeviceList.FID_Str= auto_FID2;
			file_stream.writeText_continue("Info1", "sign.txt", "after get_tbDeviceList.FID_Str= ClientFID"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		}
		file_stream.writeText_continue("Info1", "sign.txt", "before down.autoUnlocks.length"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		// Only the first autoUnlocks entry for this lock is used. Mode 2 turns ConstraintEnable on
		// and any other mode clears it, and the negative threshold is flipped, so -70 becomes
		// Rssi_Distance 70.
		for (int auIdx = 0; auIdx < down.autoUnlocks.length; auIdx++)
		{
			if(down.autoUnlocks[auIdx].auto_DID.equals(get_tbDeviceList.DID_Str))
			{
				if(down.autoUnlocks[auIdx].mode==2)
				{
					get_tbDeviceList.ConstraintEnable= "1";
				}
				else
				{
					get_tbDeviceList.ConstraintEnable= "";
				}
				//threshold of the lock is a negative value
				get_tbDeviceList.Rssi_Distance= down.autoUnlocks[auIdx].threshold * (-1);
			
				// The radius is parsed as a double and truncated, so "25.8" becomes 25, and a null
				// or empty radius leaves Locate_Distance as it was. Latitude and longitude are
				// parsed only when present; a non-numeric value throws, and the caller then drops
				// this lock.
				if(down.autoUnlocks[auIdx].radius!= null && !down.autoUnlocks[auIdx].radius.equals(""))
				{
			    	Double radius= Double.parseDouble(down.autoUnlocks[auIdx].radius);
			    	Double db_radius= new Double(radius);
					get_tbDeviceList.Locate_Distance= db_radius.intValue();
				}
			    if(down.autoUnlocks[auIdx].latitude!= null)
				{
					get_tbDeviceList.Locate_X= Double.parseDouble(down.autoUnlocks[auIdx].latitude);
				}
				if(down.autoUnlocks[auIdx].longitude!= null)
				{
					get_tbDeviceList.Locate_Y= Double.parseDouble(down.autoUnlocks[auIdx].longitude);
				}
				
				// Location trigger alone gives IsGPS_Unlock "1" and AutoUnlock "0", and is_on
				// alone gives AutoUnlock "1". With neither flag set, both fields keep their
				// earlier values.
				if(down.autoUnlocks[auIdx].trigger_by_location)
				{
					get_tbDeviceList.IsGPS_Unlock= "1";
					get_tbDeviceList.AutoUnlock= "0";
				}
				if(down.autoUnlocks[auIdx].is_on)
				{
					get_tbDeviceList.AutoUnlock= "1";
				}
				// When both flags are set, the values written above are undone, and AutoUnlock,
				// GPS unlock, location, distance, constraint and RSSI are reset to empty or zero.
				if(down.autoUnlocks[auIdx].is_on && down.autoUnlocks[auIdx].trigger_by_location)
				{
					get_tbDeviceList.AutoUnlock= "";
					
					get_tbDeviceList.IsGPS_Unlock= "";
					get_tbDeviceList.Locate_X= 0;
					get_tbDeviceList.Locate_Y= 0;
					get_tbDeviceList.Locate_Distance= 0;
					
					get_tbDeviceList.ConstraintEnable= "";
					get_tbDeviceList.Rssi_Distance= 0;
				}
				break;
			}
		}
		
		file_stream.writeText_continue("Info1", "sign.txt", "after down.autoUnlocks.length"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		// From here on, fields are copied from the lock record or set to fixed defaults, with the
		// sync flags at "0" and HideLock "1".
		get_tbDeviceList.DID_LoginHash= down.locks[Index].login_hash;
		get_tbDeviceList.BatteryDate= down.locks[Index].battery_updated;
		get_tbDeviceList.Notes= "";
		
		get_tbDeviceList.EnablePIN= "";
		get_tbDeviceList.EnableGIN= "";
		get_tbDeviceList.NeedDel_Sync= "0";
		get_tbDeviceList.NeedPIN_Sync= "0";
		get_tbDeviceList.NeedGIN_Sync= "0";
		get_tbDeviceList.HideLock= "1";
		get_tbDeviceList.EnableBLT= "";
		get_tbDeviceList.NeedBLT_Sync= "";
		get_tbDeviceList.GIN= "";
		get_tbDeviceList.FPIN= "";
		get_tbDeviceList.LowBattery= ConvertMap.LowBattery_down(down.locks[Index].battery_status);
		get_tbDeviceList.UR_NM_Sync= "";
		get_tbDeviceList.NeedFPIN_Sync= "";
		get_tbDeviceList.OriginalPIN= "";
		get_tbDeviceList.OriginalGIN= "";
		get_tbDeviceList.FW_Ver= down.locks[Index].firmware_version;
			
		file_stream.writeText_continue("Info1", "sign.txt", "after firmware_version"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		// Only the first four decoded bytes form LogSN, so last_log_sn must hold at least four
		// bytes. A shorter value throws, and the caller drops this lock.
		byte[] get_last_log_sn= String_Byte.HextoByteArray(down.locks[Index].last_log_sn);	
		get_tbDeviceList.LogSN= (int) String_Byte.BytesToInt(new byte[]{get_last_log_sn[0], get_last_log_sn[1], get_last_log_sn[2], get_last_log_sn[3]});
		get_tbDeviceList.LockNM_Sync= "0";
		get_tbDeviceList.Lock_NickNM= "";
		int b= (down.locks[Index].is_claimed) ? 1 : 0;
		if(b == 1)//claimed device
		{
			get_tbDeviceList.Otp1= "1";
		}
		else
		{
			get_tbDeviceList.Otp1= "0";
		}					
		file_stream.writeText_continue("Info1", "sign.txt", "after down.locks[Index].is_claimed"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		get_tbDeviceList.Otp2= "";
		get_tbDeviceList.Otp3= "";
		get_tbDeviceList.Otp4= "";
		get_tbDeviceList.Otp5= "";
		get_tbDeviceList.MimeType= GlobalVar.MimeType;
		get_tbDeviceList.SimKeyFlag= "";
		get_tbDeviceList.SeqHashKey= null;
		get_tbDeviceList.PhoneClient= "";
		get_tbDeviceList.OTA_Lock= "1";
		get_tbDeviceList.UnRead= "1";
		get_tbDeviceList.DuplicateNM= "";
		get_tbDeviceList.SetEvent= "1";
		get_tbDeviceList.NewClientEvent= "1";
		get_tbDeviceList.Lock_TwoNM= "";
		file_stream.writeText_continue("Info1", "sign.txt", "after get_tbDeviceList.Lock_TwoNM"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);					
		// OriginalMACID keeps the iOS form of the address. MACID keeps characters 6 to 16 of the
		// Android form, so that form needs at least 17 characters; for a 17-character
		// colon-separated address this is the last four octets with their colons.
		get_tbDeviceList.OriginalMACID= ConvertMap.MAC_Convert_iOS(down.locks[Index].mac_address);
		String MACID= ConvertMap.MAC_Convert_Android(down.locks[Index].mac_address).substring(6, 17);
		get_tbDeviceList.MACID= MACID;	
		file_stream.writeText_continue("Info1", "sign.txt", "after get_tbDeviceList.MACID"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		
		file_stream.writeText_continue("Info1", "sign.txt", "before int Gateway_Index= -1;"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		// Finds the first pair where a wifiInfos gateway_id matches a gateway and its auto_DID is
		// this lock. The inner break leaves only the wifiInfos loop, so the check after it ends
		// the outer loop. Both indexes stay -1 when either array is null or nothing matches, and
		// then no gateway parameters are written.
		int Wifi_Index= -1;//index in wifiGateways
		int Gateway_Index= -1;//index in wifiInfos
		if( (down.wifiGateways!= null) && (down.wifiInfos!= null) )
		{
			for (int GwIdx = 0; GwIdx < down.wifiGateways.length; GwIdx++)
			{
				for (int WifiIdx = 0; WifiIdx < down.wifiInfos.length; WifiIdx++)
				{
					if(down.wifiGateways[GwIdx].device_id.equals(down.wifiInfos[WifiIdx].gateway_id))
					{
						if(down.wifiInfos[WifiIdx].auto_DID.equals(get_tbDeviceList.DID_Str))
						{
							Wifi_Index= GwIdx;
							Gateway_Index= WifiIdx;
							break;
						}
					}
				}
				if(Wifi_Index>-1)
				{
					break;
				}
			}
		}
		String ParamID_Str;
		String ParamSync;
		byte[] ParamID;
		byte[] Value= null;//kept for the next parameter when a case does not set it
		// CustomerID_Str and ModalID_Str are the first two and the next two characters of the DID.
		// A DID shorter than four characters throws here, and the caller drops the lock.
		String CustomerID_Str= down.locks[Index].DID.substring(0, 2);
		String ModalID_Str= down.locks[Index].DID.substring(2, 4);
		file_stream.writeText_continue("Info1", "sign.txt", "after String Vaule_Str= "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
		// WifiEnable is set for any linked lock, admin or not; only admins also get gateway
		// parameter rows below.
		if(Gateway_Index>-1)
		{	
			if(down.wifiInfos[Gateway_Index].is_on)
			{
				get_tbDeviceList.WifiEnable= "2";//BIWIFI_ENABLE
			}
			else
			{
				get_tbDeviceList.WifiEnable= "1";//BIWIFI_DISABLE
			}
			if(i== -1)//check if user is owned the device
			{
				// Runs only when this account is admin and the lock is linked to a gateway. The
				// row is appended after the try, so each handled index adds one row even when a
				// case throws; indexes with no case add none.
				for (int idx = 0; idx <= 12; idx++)
				{
					try 
					{
						get_tbModalParam= new tbModalParam(mContext);
						
						switch (idx)
						{
						case 0:
							ParamID_Str = "20";
							get_tbModalParam.Value_Str = down.wifiGateways[Wifi_Index].ssid;
							// SSID, plan ID and enrollment token are stored as their String bytes,
							// while model, code version, device ID, MAC and firmware are read as
							// hex strings.
							Value= get_tbModalParam.Value_Str.getBytes();
							break;
							
						case 4:
							ParamID_Str = "0e";
							get_tbModalParam.Value_Str= "01";
							Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
							
						case 5:
							ParamID_Str = "0b";
							get_tbModalParam.Value_Str= "01";
							Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
						
						case 6:
							ParamID_Str = "26";							
							get_tbModalParam.Value_Str= down.wifiGateways[Wifi_Index].plan_id;
							Value= get_tbModalParam.Value_Str.getBytes();
							break;
							
						case 7:
							ParamID_Str = "27";
							get_tbModalParam.Value_Str= down.wifiGateways[Wifi_Index].enroll_token;
							Value= get_tbModalParam.Value_Str.getBytes();
							break;
							
						case 8:
							ParamID_Str = "37";
							get_tbModalParam.Value_Str= down.wifiGateways[Wifi_Index].model_name;
							Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
							
						case 9:
							ParamID_Str = "38";
							get_tbModalParam.Value_Str= down.wifiGateways[Wifi_Index].code_version;
							Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
							
						case 10:
							ParamID_Str = "39";
							get_tbModalParam.Value_Str= down.wifiGateways[Wifi_Index].device_id;
							Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
							
						case 11:
							ParamID_Str= "3a";
							get_tbModalParam.Value_Str= down.wifiGateways[Wifi_Index].mac_address;
							Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
							
						case 12:
							ParamID_Str= "3b";	
							get_tbModalParam.Value_Str= down.wifiGateways[Wifi_Index].firmware_version;
							Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
							
						default:
							ParamID_Str = "";
							continue;
						}
						
						ParamID= String_Byte.HextoByteArray(ParamID_Str);
						get_tbModalParam.DID_Str= down.locks[Index].DID;
						get_tbModalParam.CustomerID_Str= CustomerID_Str;
						get_tbModalParam.ModalID_Str= ModalID_Str;
						get_tbModalParam.Value= Value;
						get_tbModalParam.ParamID= ParamID;
						get_tbModalParam.ParamID_Str= ParamID_Str;
						get_tbModalParam.ParamSync= "";
					}
					catch (Exception e)
					{
						new LogException(e);
					}
					Convert_collect.get_DownCollectList.tbModalParam.add(get_tbModalParam);
				}
			}
		}
		
		//only when this phone account is main administrator of this lock, the listed paramters should be installed.
		if(i== -1)//check if user is owned the device
		{
			// Every index from -3 to 15 has a case, so each admin lock gets 19 rows, in the order
			// 00, 03, 04, 06, 0a, 0d, 0f, 11, 13, 25, 28, 2c, 30, 31, 33, 40, 45, 47, 4c, and the
			// default branch is not reached. A case that throws still appends its row, without the
			// common fields set after the switch.
			for (int idx = -3; idx <= 15; idx++)
			{
				try 
				{
					get_tbModalParam= new tbModalParam(mContext);
					switch (idx)
					{
					case -3:
						ParamID_Str = "00";
						if(down.locks[Index].is_mute)
						{
							get_tbModalParam.Value_Str= "01";
						}
						else
						{
							get_tbModalParam.Value_Str= "00";
						}
						// Mute and channel mode take their sync flag from the lock record's
						// changed flag, giving "1" or "". The cases that call ParamSync_Flag give
						// "1" or "0".
						if(down.locks[Index].is_mute_changed)
						{
							ParamSync= "1";
						}
						else
						{
							ParamSync= "";
						}
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						break;							
						
					case -2:
						ParamID_Str = "03";
						if (down.locks[Index].is_channel_mode)
						{
							get_tbModalParam.Value_Str= "01";//yes
						}
						else
						{
							get_tbModalParam.Value_Str= "00";
						}
						if(down.locks[Index].is_channel_mode_changed)
						{
							ParamSync= "1";//yes
						}
						else
						{
							ParamSync= "";
						}
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						break;
						
					case -1:
						ParamID_Str = "04";
						if (down.locks[Index].is_double_auth)
						{
							get_tbModalParam.Value_Str= "01";//yes
						}
						else
						{
							get_tbModalParam.Value_Str= "00";
						}
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);	
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "04");
						break;
						
					case 0:
						// The mode is written in decimal and zero-padded to two characters before
						// hex decoding, so mode 5 becomes "05", one byte 0x05.
						ParamID_Str= "06";	
						get_tbModalParam.Value_Str= Integer.toString(down.locks[Index].netcode_mode);//NetworkCodeMode
						if (get_tbModalParam.Value_Str.length() == 1)
						{
							get_tbModalParam.Value_Str= "0"+get_tbModalParam.Value_Str;
						}	
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "06");
						break;
						
					case 1:
						ParamID_Str = "0a";	
						// The delay is cast to one byte before hex encoding, so 30 gives 0x1e,
						// stored as "1e". Values above 255 keep only their low eight bits.
						int delay= down.locks[Index].auto_locking_delay;						
						byte[] temp_b= new byte[1];
						temp_b[0]= (byte) delay;
						get_tbModalParam.Value_Str= String_Byte.bytArrayToHex(temp_b);
						if (get_tbModalParam.Value_Str.length() == 1)
						{
							get_tbModalParam.Value_Str= "0"+get_tbModalParam.Value_Str;
						}	
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "0a");
						break;
						
					case 2:
						ParamID_Str = "0d";
						//bit flags: code 1, card 2, netcode 4
						int yes_no= (down.locks[Index].is_code_enabled)? 1 : 0;
						// Example: code and netcode enabled with card disabled gives 1 + 4 = 5,
						// stored as the single byte "05".
						yes_no= (down.locks[Index].is_card_enabled)? yes_no+2 : yes_no;
						yes_no= (down.locks[Index].is_netcode_enabled)? yes_no+4 : yes_no;
						Value= new byte[]{(byte)yes_no};
						get_tbModalParam.Value_Str= String_Byte.bytArrayToHex(Value);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "0d");
						break;
						
					case 3:
						ParamID_Str = "0f";
						// Day lock-out is taken as the server's hex string, and its sync flag is
						// always empty.
						get_tbModalParam.Value_Str= down.locks[Index].day_lock_out;//DayLockOut
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);	
						ParamSync= "";
						break;
						
					case 4:
						ParamID_Str = "11";
						get_tbModalParam.Value_Str= down.locks[Index].touch_ignore_prefix;
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "11");
						break;
						
					case 5:
						ParamID_Str = "13";
						get_tbModalParam.Value_Str= down.locks[Index].touch_random_digits;
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "13");
						break;
						
					case 6:
						ParamID_Str = "25";
						// A non-empty code-free value is reduced before storage. 16 bytes go
						// through AccessRight.AR_Portion_mask, and any other length goes through
						// AccessRight_4byte.AR_Portion with this lock's DID. Value_Str keeps the
						// server's hex while Value holds the reduced bytes, and an empty value
						// gets no sync flag.
						get_tbModalParam.Value_Str= down.locks[Index].code_free_mode;
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						if(!get_tbModalParam.Value_Str.equals(""))
						{
							if(Value.length== 16)
							{
								Value= new AccessRight(mContext).AR_Portion_mask(Value);
							}
							else
							{
								Value= new AccessRight_4byte().AR_Portion(get_tbDeviceList.DID_Str, "", Value);
							}
					        ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "25");
						}
						else
						{
							ParamSync= "";
						}
						break;
							
					case 7:
						ParamID_Str= "28";
						if(down.locks[Index].keypad_illum.equals("28"))//isIndependentFlag, Value is left as it is
						{
							ParamSync= "";
						}
						else
						{
							// Any keypad_illum other than proximity or pressing maps to mode 00.
							// Start and end hours are zero-padded to two digits and appended, so
							// proximity from 7 to 9 becomes "010709", three bytes 01 07 09.
							String mode= "00";
							if (down.locks[Index].keypad_illum.equals("proximity"))
							{
								mode= "01";
							}
							else if (down.locks[Index].keypad_illum.equals("pressing"))
							{
								mode= "02";
							}
							String time_1= Integer.toString(down.locks[Index].keypad_illum_start);
							if(time_1.length()==1)
							{
								time_1= "0"+ time_1;
							}
							String time_2= Integer.toString(down.locks[Index].keypad_illum_end);
							if(time_2.length()==1)
							{
								time_2= "0"+ time_2;
							}
							get_tbModalParam.Value_Str= mode+ time_1+ time_2;
							Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "28");
						}
						break;
					
					case 8:
						ParamID_Str= "2c";
						if(down.locks[Index].is_cancelling_emergency_open)
						{
							get_tbModalParam.Value_Str= "01";
						}
						else
						{
							get_tbModalParam.Value_Str= "00";
						}
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= "";
						break;
						
					case 9:	
						ParamID_Str= "30";	
						if(down.locks[Index].is_locking_status_led_enabled)
						{
							get_tbModalParam.Value_Str= "01";//yes
						}
						else
						{
							get_tbModalParam.Value_Str= "00";
						}
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "30");
						break;
					case 10:	
						ParamID_Str= "31";	
						if(down.locks[Index].is_lock_down_enabled)
						{
							get_tbModalParam.Value_Str= "01";//yes
						}
						else
						{
							get_tbModalParam.Value_Str= "00";
						}
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "31");
						break;
					case 11:
						// DST_Enable on the device row encodes both flags: default and enabled is
						// 1, default and disabled 0, custom and disabled 2, custom and enabled 3.
						// Exactly one of the four checks matches.
						ParamID_Str= "33";	
						if(!down.locks[Index].dst_use_default)
						{
							if(down.locks[Index].dst_enable)
							{
								get_tbDeviceList.DST_Enable= "3";
							}
						}
						if(down.locks[Index].dst_use_default)
						{
							if(!down.locks[Index].dst_enable)
							{
								get_tbDeviceList.DST_Enable= "0";
							}
						}
						if(!down.locks[Index].dst_use_default)
						{
							if(!down.locks[Index].dst_enable)
							{
								get_tbDeviceList.DST_Enable= "2";
							}
						}
						if(down.locks[Index].dst_use_default)
						{
							if(down.locks[Index].dst_enable)
							{
								get_tbDeviceList.DST_Enable= "1";
							}
						}
						// Month and day are parsed as days of the current year at local midnight.
						// The epoch seconds are cast to int before IntToBytes, and a date that
						// does not parse throws ParseException, so the row is appended without its
						// fields.
						String start_mon= Integer.toString(down.locks[Index].dst_start_month);
						String start_day= Integer.toString(down.locks[Index].dst_start_day);
						String end_mon= Integer.toString(down.locks[Index].dst_end_month);
						String end_day= Integer.toString(down.locks[Index].dst_end_day);
						int start_hour= down.locks[Index].dst_start_hour;
						Calendar calendar= Calendar.getInstance();
						String this_year= calendar.get(Calendar.YEAR)+ "";
						int start_second= (int) (dateFormat.parse(this_year+ "/"+ start_mon+ "/"+ start_day).getTime()/1000);
						int end_second= (int) (dateFormat.parse(this_year+ "/"+ end_mon+ "/"+ end_day).getTime()/1000);
						byte[] start_bits= String_Byte.IntToBytes(start_second);
						byte[] end_bits= String_Byte.IntToBytes(end_second);
						//start hour, start seconds (4 bytes), end seconds (4 bytes)
						byte[] dst= new byte[9];
						dst[0]= (byte)start_hour;
						for(int bdx= 0; bdx< 4; bdx++)
						{
							dst[bdx+1]= start_bits[bdx];	
						}
						for(int bdx= 0; bdx< 4; bdx++)
						{
							dst[bdx+5]= end_bits[bdx];	
						}
						get_tbModalParam.Value_Str= String_Byte.bytArrayToHex(dst);
						Value= dst;
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "33");
						break;
					case 12:
						ParamID_Str= "40";
						byte[] ba= new byte[1];
						// Grace period and sensor value are each cast to one byte, so only values
						// from 0 to 255 come through unchanged.
						ba[0]= (byte) down.locks[Index].netcode_grace_period;
						get_tbModalParam.Value_Str= String_Byte.bytArrayToHex(ba);
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "40");
						break;
					case 13:
						ParamID_Str= "45";
						byte[] sensors= new byte[1];
						sensors[0]= (byte) down.locks[Index].rem_sensors;
						get_tbModalParam.Value_Str= String_Byte.bytArrayToHex(sensors);
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "45");
						break;
					case 14:
						ParamID_Str= "47";	
						if(down.locks[Index].netcode_block_previous)
						{
							get_tbModalParam.Value_Str= "01";//yes
						}
						else
						{
							get_tbModalParam.Value_Str= "00";
						}
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "47");
						break;
					case 15:
						ParamID_Str= "4c";	
						if(down.locks[Index].is_first_man_in)
						{
							get_tbModalParam.Value_Str= "01";//yes
						}
						else
						{
							get_tbModalParam.Value_Str= "00";
						}
						Value= String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
						ParamSync= ParamSync_Flag(down, down.locks[Index].DID, "4c");
						break;
					default:
						ParamID_Str = "";
						ParamSync= "";
						break;
					}	
					
					// Common fields for every case; ParamID is ParamID_Str decoded from hex, one
					// byte for these two-character IDs.
					ParamID= String_Byte.HextoByteArray(ParamID_Str);
					get_tbModalParam.DID_Str= down.locks[Index].DID;
					get_tbModalParam.CustomerID_Str= CustomerID_Str;
					get_tbModalParam.ModalID_Str= ModalID_Str;
					get_tbModalParam.Value= Value;
					get_tbModalParam.ParamID= ParamID;
					get_tbModalParam.ParamID_Str= ParamID_Str;
					get_tbModalParam.ParamSync= ParamSync;
				}
				catch (Exception e)
				{
					new LogException(e);
				}
				Convert_collect.get_DownCollectList.tbModalParam.add(get_tbModalParam);
			}
		}
		file_stream.writeText_continue("Info1", "sign.txt", "final "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
	}
	
	/**
	 * Builds a tbClientList row for clients[jdx]. If the phone account administers the client's
	 * lock, a full row is built for that client whatever its FID, with the lock name, account
	 * details, sync flags from propertyInfos and a tbNewSeqNO row. Otherwise a row is built only
	 * when the client is the phone account itself, marked Administrator "Y". Entries of other
	 * accounts on locks the phone does not administer add nothing.
	 */
	private void ConvertClientList(BackupDownloader down, int jdx)
	{			
		String FID= Infos.singleton(mContext).getFid();
		get_tbClientList.DID_Str= down.clients[jdx].auto_DID;
		get_tbClientList.DID= String_Byte.HextoByteArray(get_tbClientList.DID_Str);
		ArrayList<String> ClientIndex= ConvertMap.GetClientInfo(get_tbClientList.DID_Str, FID, down);
		if(Integer.parseInt(ClientIndex.get(0))== -1)//DID_SN is Administrator in one account
		{
			int k= -1;
			for (int i = 0; i < down.locks.length; i++)
			{
				if(down.locks[i].DID.equals(get_tbClientList.DID_Str))
				{
					k= i;
					break;
				}
			}
			if(k>-1)
			{
				get_tbClientList.DN= down.locks[k].name;
			}
		 
			get_tbClientList.FID= String_Byte.HextoByteArray(down.clients[jdx].auto_FID);
			get_tbClientList.FID_Str= down.clients[jdx].auto_FID;
			// k is reused: after this loop it indexes down.accounts, and the serial check further
			// down reads it again for the account type and code.
			k= -1;
			for (int i = 0; i < down.accounts.length; i++)
			{
				if(down.accounts[i].FID.equals(get_tbClientList.FID_Str))
				{
					k= i;
					break;
				}
			}
			if(k>-1)
			{
				// The name is cut or zero-padded to 16 bytes and then trimmed, which also strips
				// the zero padding. So "abc" comes back as "abc", and a 20-byte name keeps its
				// first 16 bytes.
				byte[] name32= Arrays.copyOf(down.accounts[k].name.getBytes(), 16);
				get_tbClientList.UserName= new String(name32);
				get_tbClientList.UserName= get_tbClientList.UserName.trim();
				get_tbClientList.NickNM= down.accounts[k].nick_name.trim();
				get_tbClientList.IsCard= ConvertMap.ClientType(down.accounts[k].type);
				get_tbClientList.Email= down.accounts[k].email;
			}
			
			get_tbNewSeqNO= new tbNewSeqNO(mContext);
			ConvertNewSeqNO(down, jdx);
			
			//check SuspendSync, AccessSync flag and AR_TimeStamp
			for(int idx= 0;idx< down.propertyInfos.length; idx++)
			{
				// Only properties whose instance ids are this lock and this client are read. The
				// first dec_access_right match sets AR_TimeStamp in seconds and AccessSync and
				// then ends the scan, so later properties are not read; stat matches change
				// nothing.
				if(down.propertyInfos[idx].instance_id.equals(get_tbClientList.DID_Str))
				{
					if(down.propertyInfos[idx].instance_id_2.equals(get_tbClientList.FID_Str))
					{
						if(down.propertyInfos[idx].property_name.equals("stat"))					
						{
							
						}
						else if(down.propertyInfos[idx].property_name.equals("is_suspended"))
						{
							if(down.propertyInfos[idx].require_sync_to_user)
							{
								get_tbClientList.SuspendSync= "1";
							}
							else
							{
								get_tbClientList.SuspendSync= "0";
							}
						}
						else if(down.propertyInfos[idx].property_name.equals("dec_access_right"))
						{
							get_tbClientList.AR_TimeStamp= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
							if(down.propertyInfos[idx].require_sync_to_user)
							{
								get_tbClientList.AccessSync= "1";
							}
							else
							{
								get_tbClientList.AccessSync= "0";
							}
							break;
						}	
					}
				}
			}
			
			get_tbClientList.ClientStatus= ConvertMap.getClientStatus(down.clients[jdx].state);
			
			// A client without a serial is stored with SN_Str "ffff". When its account was found,
			// type 1 sets status "C" and type 2 "KnownCard", and the account's code becomes the
			// PIN.
			if(down.clients[jdx].DID_FID_SN== null || down.clients[jdx].DID_FID_SN.equals(""))//other type (C or KnownCard)
			{
				get_tbClientList.SN_Str= "ffff";
				if (k > -1)
				{
					if (down.accounts[k].type == 1)
					{
						get_tbClientList.ClientStatus= "C";
					}
					else if (down.accounts[k].type == 2)
					{
						get_tbClientList.ClientStatus= "KnownCard";			
					}
					get_tbClientList.PIN= down.accounts[k].code;
				}
			}
			else
			{
				get_tbClientList.SN_Str= down.clients[jdx].DID_FID_SN;						
			}
			get_tbClientList.UserID= String_Byte.HextoByteArray(down.clients[jdx].DID_FID_SN);
			
			//JoinTime here is unixtime* 1000.
			long JoinTime= down.clients[jdx].create_date * 1000L;
			// Example: create_date 1000 gives JoinTime "1000000".
			get_tbClientList.JoinTime= Long.toString(JoinTime);
			get_tbClientList.PhoneNM= "";
			get_tbClientList.ForceEnablePIN= "";
			get_tbClientList.FPIN_Sync= "0";		
			if (down.clients[jdx].is_suspended)
			{
				get_tbClientList.SuspendFlag= "1";
			}
			else
			{
				get_tbClientList.SuspendFlag= "";
			}
			get_tbClientList.AR_Type= Integer.toString(down.clients[jdx].type);
			get_tbClientList.NotifyFlag= "1";		
			get_tbClientList.UnRead= "1";
			get_tbClientList.DuplicateNM= "";
			get_tbClientList.SetEvent= "1";
			// The encrypted access right is kept as temp_Credential when present.
			if(! down.clients[jdx].enc_access_right.equals(""))
			{
				get_tbClientList.temp_Credential= String_Byte.HextoByteArray(down.clients[jdx].enc_access_right);				
			}
			Convert_collect.get_DownCollectList.tbClientList.add(get_tbClientList);
			
		}
		else
		{
			// Non-admin path: only the phone account's own client entry on this lock becomes a
			// row.
			if(FID.equals(down.clients[jdx].auto_FID))
			{
				get_tbClientList.FID= String_Byte.HextoByteArray(FID);
				get_tbClientList.FID_Str= FID;
				int k= -1;
				for (int i = 0; i < down.accounts.length; i++)
				{
					if(down.accounts[i].FID.equals(get_tbClientList.FID_Str))
					{
						k= i;
						break;
					}
				}
				
				if(k>-1)
				{
					get_tbClientList.UserName= down.accounts[k].name.trim();
					if(down.accounts[k].nick_name!= null)
					{
						get_tbClientList.NickNM= down.accounts[k].nick_name.trim();
					}
					else
					{
						get_tbClientList.NickNM= "";
					}
					get_tbClientList.IsCard= ConvertMap.ClientType(down.accounts[k].type);
					get_tbClientList.Email= down.accounts[k].email;
				}	
				
				int retSeq= 0;
				for(int idx= 0;idx< down.propertyInfos.length; idx++)
				{
					if(down.propertyInfos[idx].instance_id.equals(get_tbDeviceList.DID_Str))
					{
						if(down.propertyInfos[idx].property_name.equals("stat"))					
						{
							if((int)(down.propertyInfos[idx].modified_in_millis/(long)1000)>retSeq)
							{
								retSeq= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
							}
						}
						if(down.propertyInfos[idx].property_name.equals("is_suspended"))
						{
							if((int)(down.propertyInfos[idx].modified_in_millis/(long)1000)>retSeq)
							{
								retSeq= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
							}
						}
						if(down.propertyInfos[idx].property_name.equals("dec_access_right"))
						{	
							if((int)(down.propertyInfos[idx].modified_in_millis/(long)1000)>retSeq)
							{
								retSeq= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
							}
						}
					}
				}		
				
				// An empty serial is recorded as SN_Str "ffff", as on the admin path.
				if(down.clients[jdx].DID_FID_SN.equals(""))
				{
					get_tbClientList.UserID= new byte[]{(byte)0xff, (byte)0xff};
					get_tbClientList.SN_Str= String_Byte.bytArrayToHex(get_tbClientList.UserID);
				}
				else
				{
					get_tbClientList.SN_Str= down.clients[jdx].DID_FID_SN;
				}
				get_tbClientList.UserID= String_Byte.HextoByteArray(down.clients[jdx].DID_FID_SN);
				get_tbClientList.PIN= "";//do not change the clients PIN
				//JoinTime here is unixtime* 1000.
				long JoinTime= down.clients[jdx].create_date * 1000L;
				get_tbClientList.JoinTime= Long.toString(JoinTime);
				get_tbClientList.PhoneNM= "";
				get_tbClientList.ForceEnablePIN= "";
				get_tbClientList.FPIN_Sync= "0";
				// Here AccessSync comes from update_access_right, as "1" or "".
				if(down.clients[jdx].update_access_right)
				{
					get_tbClientList.AccessSync= "1";
				}
				else
				{
					get_tbClientList.AccessSync= "";
				}
				if (down.clients[jdx].is_suspended)
				{
					get_tbClientList.SuspendFlag= "1";//supend
				}
				else
				{
					get_tbClientList.SuspendFlag= "";
				}
				get_tbClientList.ClientStatus= ConvertMap.getClientStatus(down.clients[jdx].state);
				if (get_tbClientList.ClientStatus.equals("F"))
				{
					
				}
				get_tbClientList.AR_Type= Integer.toString(down.clients[jdx].type);
				get_tbClientList.NotifyFlag= "1";	
				get_tbClientList.UnRead= "1";
				get_tbClientList.DuplicateNM= "";
				get_tbClientList.SetEvent= "1";
				get_tbClientList.Administrator= "Y";
				if(! down.clients[jdx].enc_access_right.equals(""))
				{
				}
				Convert_collect.get_DownCollectList.tbClientList.add(get_tbClientList);
			}
		}
	}
	
	/**
	 * One row per account, holding FID, email, the name cut to 16 bytes and trimmed, the nick name
	 * when present, and the account type as a decimal string. DID_Str is the lock of the first
	 * client entry with the same FID, and it stays unset when there is none.
	 */
	private void ConvertDeleteList(BackupDownloader down, int jdx)
	{		
		get_tbDeleteList.FID_Str= down.accounts[jdx].FID;
		get_tbDeleteList.DelEmail= down.accounts[jdx].email;		
		byte[] name32= Arrays.copyOf(down.accounts[jdx].name.getBytes(), 16);
		get_tbDeleteList.UserName= new String(name32);
		get_tbDeleteList.UserName= get_tbDeleteList.UserName.trim();
		if(down.accounts[jdx].nick_name!= null && ! down.accounts[jdx].nick_name.equals(""))
		{
			get_tbDeleteList.NickNM= down.accounts[jdx].nick_name.trim();
		}
		get_tbDeleteList.ClientType= Integer.toString(down.accounts[jdx].type);
		
		for (int Jdx = 0; Jdx < down.clients.length; Jdx++)
		{
			if(get_tbDeleteList.FID_Str.equals(down.clients[Jdx].auto_FID))
			{
				get_tbDeleteList.DID_Str= down.clients[Jdx].auto_DID;
				break;
			}
		}
		Convert_collect.get_DownCollectList.tbDeleteList.add(get_tbDeleteList);
	}
	/**
	 * Needs the client's row already stored in tbClientList, because its SN_Str is read back from
	 * the database; without it the method returns and nothing is added.
	 * AccessRight.UpdateClientAccessText does the write, and the row object only records DID, FID
	 * and status in the collect list.
	 */
	private void ConvertAccessRight(BackupDownloader down, int jdx, tbAccessRight get_tbAccessRight)
	{
		get_tbAccessRight.DID_Str= down.clients[jdx].auto_DID;
		get_tbAccessRight.FID_Str= down.clients[jdx].auto_FID;
		if(down.clients[jdx].one_time_used)
		{
			get_tbAccessRight.AccessStatus= "1";//Complete
		}
		else
		{
			get_tbAccessRight.AccessStatus= "0";//Send
		}
		Cursor cursor2= Infos.singleton().W_db_Open("Run", "select SN_Str, AccessSync from tbClientList where DID_Str= ? and FID_Str= ?", new String[]{get_tbAccessRight.DID_Str, get_tbAccessRight.FID_Str}, mContext, true, null, "");
		if(cursor2.getCount()<= 0)
		{
			cursor2.close();
			return;
		}
		cursor2.moveToFirst();	
		byte[] SN= String_Byte.HextoByteArray(cursor2.getString(0));
		cursor2.close();
		String AccessSync;
		// AccessSync is "1" when the server flags an access-right update, else "".
		if(down.clients[jdx].update_access_right)
		{
			AccessSync= "1";
		}
		else
		{
			AccessSync= "";
		}
		byte[] AR_decrypt= String_Byte.HextoByteArray(down.clients[jdx].dec_access_right);
		byte[] AR_encrypt;
		if(down.clients[jdx].enc_access_right!= null &&  ! down.clients[jdx].enc_access_right.equals(""))
		{
			AR_encrypt= String_Byte.HextoByteArray(down.clients[jdx].enc_access_right);
		}
		else
		{
			AR_encrypt= null;
		}
		// SettingStr comes from a new AccessData, and null becomes "" before it is passed on.
		String SettingStr= new AccessData().PrimitiveData;
		if(SettingStr== null)
		{
			SettingStr= "";
		}
		AccessRight.UpdateClientAccessText(AR_decrypt, AR_encrypt, get_tbAccessRight.DID_Str, get_tbAccessRight.FID_Str, SN, SettingStr, AccessSync);
		
		Convert_collect.get_DownCollectList.tbAccessRight.add(get_tbAccessRight);
	}
	
	/**
	 * Same client lookup and flags as ConvertAccessRight, for the 12- and 40-byte formats.
	 * Byte40ToDB_DownLoad takes the decoded right. Then TempAccessCode, Access_Sync and SettingStr
	 * are updated on the tbAccessRight_4byte rows that match this DID and FID.
	 */
	private void ConvertAccessRight_4byte(BackupDownloader down, int jdx, tbAccessRight_4byte get_tbAccessRight_4byte, AccessRight_4byte byte4)
	{
		get_tbAccessRight_4byte.DID_Str= down.clients[jdx].auto_DID;
		get_tbAccessRight_4byte.FID_Str= down.clients[jdx].auto_FID;
		if(down.clients[jdx].one_time_used)
		{
			get_tbAccessRight_4byte.AccessStatus= "1";//Complete
		}
		else
		{
			get_tbAccessRight_4byte.AccessStatus= "0";//Send
		}
		Cursor cursor2= Infos.singleton().W_db_Open("Run", "select SN_Str, AccessSync from tbClientList where DID_Str= ? and FID_Str= ?", new String[]{get_tbAccessRight_4byte.DID_Str, get_tbAccessRight_4byte.FID_Str}, mContext, true, null, "");
		if(cursor2.getCount()<= 0)
		{
			cursor2.close();
			return;
		}
		cursor2.moveToFirst();	
		byte[] SN= String_Byte.HextoByteArray(cursor2.getString(0));
		cursor2.close();
		String AccessSync;
		if(down.clients[jdx].update_access_right)
		{
			AccessSync= "1";
		}
		else
		{
			AccessSync= "";
		}
		
		get_tbAccessRight_4byte.AR_Type= Integer.toString(down.clients[jdx].type);
		
		byte[] AR_decrypt= String_Byte.HextoByteArray(down.clients[jdx].dec_access_right);
		byte[] AR_encrypt;
		if(down.clients[jdx].enc_access_right!= null &&  ! down.clients[jdx].enc_access_right.equals(""))
		{
			AR_encrypt= String_Byte.HextoByteArray(down.clients[jdx].enc_access_right);
		}
		else
		{
			AR_encrypt= null;
		}
		String SettingStr= new AccessData().PrimitiveData;
		if(SettingStr== null)
		{
			SettingStr= "";
		}
		
		// The decoded length picks the format tag: 12 bytes, from 24 hex characters, take the
		// first tag, and the 40 bytes from 80 characters take the second.
		if(AR_decrypt.length== 12)
		{
			byte4.Byte40ToDB_DownLoad(AR_decrypt, get_tbAccessRight_4byte.DID_Str, get_tbAccessRight_4byte.FID_Str, SN, "kic");
		}
		else
		{
			byte4.Byte40ToDB_DownLoad(AR_decrypt, get_tbAccessRight_4byte.DID_Str, get_tbAccessRight_4byte.FID_Str, SN, "codelocks");
		}
		ContentValues c_value= new ContentValues();
		c_value.put("TempAccessCode", AR_encrypt);
		c_value.put("Access_Sync", AccessSync);
		c_value.put("SettingStr", SettingStr);		
		// AR_encrypt may be null here, which ContentValues keeps as a null column value.
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{get_tbAccessRight_4byte.DID_Str, get_tbAccessRight_4byte.FID_Str}, MyApp.mContext, false, c_value, "tbAccessRight_4byte");
		
		Convert_collect.get_DownCollectList.tbAccessRight_4byte.add(get_tbAccessRight_4byte);
	}
	
	/**
	 * Adds rows for one gateway. Each wifiInfos entry with status 2 and this gateway's device_id
	 * gives a link row carrying the lock's DID, and entries without a gateway_id are skipped. One
	 * more row describes the gateway itself, with no DID, carrying plan, token, rolling number,
	 * SSID and key.
	 */
	private void ConvertGatewayList(BackupDownloader down, int Index)//BIWIFI
	{		
		if(down.wifiInfos != null)
		{
			for (int WifiIdx = 0; WifiIdx < down.wifiInfos.length; WifiIdx++)
			{
				if (down.wifiInfos[WifiIdx].gateway_id == null)
				{
					continue;
				}
				if (down.wifiInfos[WifiIdx].status == 2 && down.wifiInfos[WifiIdx].gateway_id.equals(down.wifiGateways[Index].device_id))
				{
					get_tbGatewayList= new tbGatewayList(mContext);
					String DID_Str= down.wifiInfos[WifiIdx].auto_DID;
					
					get_tbGatewayList.GatewayID= down.wifiGateways[Index].device_id;
					get_tbGatewayList.MACID= down.wifiGateways[Index].mac_address;
					get_tbGatewayList.GatewayModel= down.wifiGateways[Index].model_name;
					get_tbGatewayList.GatewayNM= down.wifiGateways[Index].name;
					get_tbGatewayList.Code_Ver= down.wifiGateways[Index].code_version;
					get_tbGatewayList.FW_Ver= down.wifiGateways[Index].firmware_version;
					get_tbGatewayList.DID_Str= DID_Str;
					Convert_collect.get_DownCollectList.tbGatewayList.add(get_tbGatewayList);
				}
			}
		}		
		get_tbGatewayList= new tbGatewayList(mContext);
		get_tbGatewayList.GatewayID= down.wifiGateways[Index].device_id;
		get_tbGatewayList.MACID= down.wifiGateways[Index].mac_address;
		get_tbGatewayList.GatewayModel= down.wifiGateways[Index].model_name;
		get_tbGatewayList.GatewayNM= down.wifiGateways[Index].name;
		get_tbGatewayList.Code_Ver= down.wifiGateways[Index].code_version;
		get_tbGatewayList.PlainID= down.wifiGateways[Index].plan_id;
		get_tbGatewayList.Token= down.wifiGateways[Index].enroll_token;
		get_tbGatewayList.FW_Ver= down.wifiGateways[Index].firmware_version;
		get_tbGatewayList.GW_Rolling= down.wifiGateways[Index].roll;
		get_tbGatewayList.SSID= down.wifiGateways[Index].ssid;
		// A key that fails to decode is logged, and the gateway row is still added without
		// APP_MAC_Key.
		try
		{
			get_tbGatewayList.APP_MAC_Key= String_Byte.HextoByteArray(down.wifiGateways[Index].FID_MAC_Key);//obtain from server
		}
		catch (Exception e)
		{
			new LogException(e);
		}
		Convert_collect.get_DownCollectList.tbGatewayList.add(get_tbGatewayList);
	}
	
	
	/**
	 * Static, so it uses MyApp.mContext and touches no instance field. Login state "3" first sends
	 * message 78 to the main handler and calls LoginOK. Then tbParam is updated, with an empty
	 * where clause, from the first entry of down.params; without params the settings fall back to
	 * "0" and an empty secret key.
	 */
	private static void ConvertParam(BackupDownloader down)
	{
		if (Infos.singleton().getLogin()!= null && Infos.singleton().getLogin().equals("3"))
		{
			Message msg= new Message();
			msg.what = 78;
			QuaretorMain_1.mMsg= MyHandler.getInstance();
			QuaretorMain_1.mMsg.sendMessage(msg);
			
			RegisterValidateController_1.LoginOK();
		}
		
		ContentValues values= new ContentValues();			
		values.put("IsLogin", "1");		
		values.put("CloudCentric", "0");
		values.put("BackupNO", "0");
		values.put("Email", MyApp.register_email);//Email
		values.put("IsPassword", "1");
		values.put("IsBackup", "1");
		
		if((down.params!= null) && (down.params.length> 0))
		{
			//is_lock_list_tutorial_showed
			if(down.params[0].is_lock_list_tutorial_showed)
			{
				values.put("TutorialShow", "1");//turn off the tutorial
			}
			else
			{
				values.put("TutorialShow", "0");
			}
			
			//IFTTT
			if(down.params[0].maker_channel_access_denied)
			{
				values.put("IFTTT_Denied", "1");
			}
			else
			{
				values.put("IFTTT_Denied", "0");
			}
			
			if(down.params[0].maker_channel_self_unlocking)
			{
				values.put("IFTTT_Lock", "1");
			}
			else
			{
				values.put("IFTTT_Lock", "0");
			}
			
			values.put("SecretKey", down.params[0].maker_channel_key);
			
			if(down.params[0].upload_diagnosis_logs)
			{
				values.put("DiagnosisLog", "1");
			}
			else
			{
				values.put("DiagnosisLog", "0");
			}
		}
		else
		{
			values.put("TutorialShow", "0");
			values.put("IFTTT_Denied", "0");
			values.put("IFTTT_Lock", "0");
			values.put("SecretKey", "");
			values.put("DiagnosisLog", "0");
		}
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbParam");
		
		// The first update wrote CloudCentric "0", and this second update sets it to "1", the
		// value left in tbParam.
		ContentValues values2= new ContentValues();			
		values2.put("CloudCentric", "1");
		file_stream.writeText_continue("Info1", "Param.txt", "CloudCentric: "+"\n", true);
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values2, "tbParam");
	}
	
	/**
	 * Copies the phone account's FID, as bytes, and user name from Infos into tbSecurity; the
	 * download itself is not read.
	 */
	private void ConvertSecurity(BackupDownloader down)
	{
		ContentValues values= new ContentValues();
		byte[] FID= String_Byte.HextoByteArray(Infos.singleton(mContext).getFid());
		String UserName= Infos.singleton(mContext).getUserName();
		
		values.put("FID", FID);	
		values.put("UserName", UserName);	
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbSecurity");	
	}
	
	/**
	 * Builds a TID row for tempKeys[jdx] under the phone account's FID, with the rolling number
	 * and DID_FID_Key taken from Infos for the key's lock. A failed key lookup is logged. The row
	 * is added only when a DID_FID_Key exists, with SDID_TID_Key as the first 16 bytes of
	 * CallAesEncrypt on the temp key with that key.
	 */
	private void ConvertTID_Key(BackupDownloader down, int jdx)
	{
		get_tbPRC_TID.FID= String_Byte.HextoByteArray(Infos.singleton(mContext).getFid());
		get_tbPRC_TID.DID_Str= down.tempKeys[jdx].auto_DID;
		get_tbPRC_TID.DID= String_Byte.HextoByteArray(get_tbPRC_TID.DID_Str);
		get_tbPRC_TID.SN_Str= down.tempKeys[jdx].DID_TID_SN;//DID_TID_SN
		get_tbPRC_TID.TID_SN= String_Byte.HextoByteArray(get_tbPRC_TID.SN_Str);
		get_tbPRC_TID.RollingNO= Infos.singleton(mContext).getClientRolling(get_tbPRC_TID.DID_Str);
		byte[] DID_FID_Key= null;
		try
		{
			DID_FID_Key= Infos.singleton(mContext).getDID_FID_Key(get_tbPRC_TID.DID_Str);
		}
		catch (Exception e)
		{
			new LogException(e);
		}
		byte[] Rand= new byte[16];
		get_tbPRC_TID.RandomKey= Rand;
		byte[] DID_TID_Key;
		if(DID_FID_Key!= null)
		{
			DID_TID_Key= String_Byte.HextoByteArray(down.tempKeys[jdx].DID_TID_Key);
			get_tbPRC_TID.SDID_TID_Key= Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_TID_Key, DID_FID_Key), 16);
			Convert_collect.get_DownCollectList.tbPRC_TID.add(get_tbPRC_TID);
		}
	}
	
	/**
	 * Adds a TID row for the phone account's own client entry on locks[Index]. This happens only
	 * when the lock's first admin entry belongs to another account and such a client entry exists;
	 * a lock with no admin entry gets no row.
	 */
	private void ConvertTID_Key_Client(BackupDownloader down, int Index)
	{
		byte[] DID_TID_Key;
		boolean find= false;
		String controlDID= down.locks[Index].DID;
		String PhoneFID= Infos.singleton().getFid();
		//true when another account is the admin of this lock
		boolean IsMute= false;
		// Only the first admin entry for this lock counts.
		for (int i = 0; i < down.admins.length; i++)
		{
			if(down.admins[i].auto_DID.equals(controlDID))
			{
				if(down.admins[i].auto_FID.equals(PhoneFID))
				{
					break;
				}
				else
				{
					IsMute= true;
					break;
				}
			}
		}
		int i= -1;
		// i becomes the phone account's client entry on this lock, or stays -1.
		for (int j = 0; j < down.clients.length; j++)
		{
			if(down.clients[j].auto_DID.equals(controlDID) && down.clients[j].auto_FID.equals(PhoneFID))
			{
				i= j;
				break;
			}
		}
		if(IsMute)
		{
			if(i> -1)
			{
				get_tbPRC_TID.FID= String_Byte.HextoByteArray(PhoneFID);
				get_tbPRC_TID.DID_Str= down.clients[i].auto_DID;
				get_tbPRC_TID.DID= String_Byte.HextoByteArray(get_tbPRC_TID.DID_Str);
				get_tbPRC_TID.SN_Str= down.clients[i].DID_FID_SN;//DID_FID_SN
				get_tbPRC_TID.TID_SN= String_Byte.HextoByteArray(get_tbPRC_TID.SN_Str);
				get_tbPRC_TID.RollingNO= Infos.singleton(mContext).getClientRolling(get_tbPRC_TID.DID_Str);//for all kinds of key
				if(down.clients[i].auto_FID.equals(Infos.singleton(mContext).getFid()))
				{
					// An entry without a DID_FID_Key is treated as a client key: enc_access_right
					// is kept as Credential, DID_TID_Key is stored as given, and Admin_Client
					// becomes "C". With a DID_FID_Key, Admin_Client is "" and no key is set.
					if(down.clients[i].DID_FID_Key.equals(""))//clientsKey
					{
						get_tbPRC_TID.Credential= String_Byte.HextoByteArray(down.clients[i].enc_access_right);
						DID_TID_Key= String_Byte.HextoByteArray(down.clients[i].DID_TID_Key);
						get_tbPRC_TID.SDID_TID_Key= DID_TID_Key;
						find= true;
					}
					if(find)
					{
						get_tbPRC_TID.Admin_Client= "C";//client
					}
					else
					{
						get_tbPRC_TID.Admin_Client= "";
					}
				}
				Convert_collect.get_DownCollectList.tbPRC_TID.add(get_tbPRC_TID);
			}	
		}	
	}
	
	/**
	 * RollingNO comes from the lock with the same DID and stays unset when none matches. SeqNO is
	 * the newest stat or is_suspended change in seconds, and AR_TimeStamp is the dec_access_right
	 * change. Both come only from properties whose two instance ids equal the phone account's FID;
	 * the lock DID plays no part in that scan.
	 */
	private void ConvertNewSeqNO(BackupDownloader down, int jdx)
	{
		get_tbNewSeqNO.DID_Str= down.clients[jdx].auto_DID;
		for (int Index = 0; Index < down.locks.length; Index++)
		{
			if(get_tbNewSeqNO.DID_Str.equals(down.locks[Index].DID))
			{
				get_tbNewSeqNO.RollingNO= down.locks[Index].roll;
				break;
			}
		}
		int Max_Stat= 0;
		int counter= 0;
		for(int idx= 0;idx< down.propertyInfos.length; idx++)
		{
			if(down.propertyInfos[idx].instance_id.equals(Infos.singleton(mContext).getFid()))
			{
				if(down.propertyInfos[idx].instance_id_2.equals(Infos.singleton(mContext).getFid()))
				{					
					if(down.propertyInfos[idx].property_name.equals("stat"))					
					{
						if((int)(down.propertyInfos[idx].modified_in_millis/(long)1000)>Max_Stat)
						{
							Max_Stat= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
						}
						counter++;
					}
					if(down.propertyInfos[idx].property_name.equals("is_suspended"))
					{
						if((int)(down.propertyInfos[idx].modified_in_millis/(long)1000)>Max_Stat)
						{
							Max_Stat= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
						}
						counter++;
					}
					if(down.propertyInfos[idx].property_name.equals("dec_access_right"))
					{						
						get_tbNewSeqNO.AR_TimeStamp= (int)(down.propertyInfos[idx].modified_in_millis/(long)1000);
						counter++;
					}
					// The scan stops after three matched property entries, counting each stat,
					// is_suspended or dec_access_right hit.
					if(counter== 3)
					{
						break;
					}
				}
			}
		}	
		get_tbNewSeqNO.SeqNO= Max_Stat;
		Convert_collect.get_DownCollectList.tbNewSeqNO.add(get_tbNewSeqNO);
	}
	
	/**
	 * Converts logs[jdx]. The hex time is decoded as seconds and stored in milliseconds, so 100
	 * seconds gives EventTime "100000". NoNameLog makes the shown name from the user name in
	 * tbClientList, or from down.accounts when the FID is not there, and events 60 and 61 show a
	 * number instead. Both UserNM and NickNM end up as that shown name.
	 */
	private void ConvertLog(BackupDownloader down, int jdx)
	{		
		get_tbLog.Adjust_Flag= down.logs[jdx].adjust_flag;
		get_tbLog.DID_Str= down.logs[jdx].auto_DID;
		get_tbLog.DID= String_Byte.HextoByteArray(get_tbLog.DID_Str);
		get_tbLog.Event= down.logs[jdx].event;
		byte[] time= String_Byte.HextoByteArray(down.logs[jdx].time);
		long EventTime_Sec= (int) String_Byte.BytesToInt(time);
		long EventTime= EventTime_Sec*1000;
		get_tbLog.EventTime= Long.toString(EventTime);
		get_tbLog.FID_Str= down.logs[jdx].FID;
		try
		{
			// A serial of "0" is stored as LogSN -1, and any other value is hex-decoded. A decode
			// failure is logged and leaves LogSN as the new row had it.
			if(down.logs[jdx].SN.equals("0"))
			{
				get_tbLog.LogSN= -1;
			}
			else
			{
				byte[] IntSN= String_Byte.HextoByteArray(down.logs[jdx].SN);
				get_tbLog.LogSN= (int) String_Byte.BytesToInt(IntSN);
			}
		}
		catch (Exception e)
		{
			new LogException(e);
		}
		// tbClientList holds the rows saved by the first SaveDB pass.
		Cursor cursor= Infos.singleton().W_db_Open("Run", "select UserName, NickNM from tbClientList where FID_Str= ?", new String[]{get_tbLog.FID_Str}, mContext, true, null, "");
		if (cursor.getCount()<= 0)//client not in tbClientList: take the name from the accounts
		{
			for (int j= 0; j < down.accounts.length; j++)
			{
				if(get_tbLog.FID_Str.equals(down.accounts[j].FID))
				{
					get_tbLog.UserNM= down.accounts[j].name.trim();
					get_tbLog.NickNM= down.accounts[j].nick_name.trim();
					break;
				}
			}
		}
		else
		{
			 cursor.moveToFirst();
			 get_tbLog.UserNM= cursor.getString(0);
			 get_tbLog.NickNM= cursor.getString(1);
		}
		// Only the low byte of Event is used, through eventary[3], both for NoNameLog and for the
		// 60 and 61 check.
		byte[] eventary= new byte[4];
		eventary[3]= (byte) get_tbLog.Event;
		String ShowName= NewShowUI.NoNameLog(eventary[3], get_tbLog.UserNM);
		get_tbLog.additional_data= down.logs[jdx].additional_data;//byte which define temporay access code
		if(get_tbLog.additional_data!= null && ! get_tbLog.additional_data.equals(""))//LOG_DATA
		{
			//events 60 and 61: show the number taken from the first 4 bytes of additional_data
			if (eventary[3] == 60 || eventary[3] == 61)
			{							
				// additional_data must decode to at least four bytes; the first four give the
				// number shown.
				byte[] SN= String_Byte.HextoByteArray(get_tbLog.additional_data);
				ShowName= Long.toString(String_Byte.BytesToInt(new byte[]{SN[0], SN[1], SN[2], SN[3]}));
			}				
		}
		get_tbLog.UserNM= ShowName;
		get_tbLog.NickNM= ShowName;
		get_tbLog.initiator= down.logs[jdx].initiator;
		// The cursor stays open until here and is closed on both branches.
		cursor.close();
	}
	
	/**
	 * Adds the phone account as the admin client of the device row at Idx, with serial 00 00 and
	 * status "M". The DID is re-encoded to hex to find the lock's create_date, which is turned
	 * into milliseconds; the initial JoinTime stays when no lock matches.
	 */
	private void insertAdminClient(int Idx, BackupDownloader down)
	{
		byte[] DID= Convert_collect.get_DownCollectList.tbDeviceList.get(Idx).DID;
		String DID_Str= String_Byte.bytArrayToHex(DID);
		String DeviceNM= Convert_collect.get_DownCollectList.tbDeviceList.get(Idx).DeviceNM;
		String UserName= Infos.singleton(mContext).getUserName();//UserName
		String FID_Str= Convert_collect.get_DownCollectList.tbDeviceList.get(Idx).FID_Str;//AuThorBytes
		byte[] AuThorBytes= String_Byte.HextoByteArray(FID_Str);//AuThorBytes
		long JoinTime= 12345;
		for(int idx= 0;idx< down.locks.length; idx++)
		{
			if(down.locks[idx].DID.equals(DID_Str))
			{
				JoinTime= down.locks[idx].create_date * 1000L;
				break;
			}
		}
		
		Infos.singleton().appendClientList(DID, DeviceNM, new byte[]{(byte)0, (byte)0}, UserName, "1", "",JoinTime, "", "", "", "", "", AuThorBytes, FID_Str, "M", null, null, null, 0, 0, "", "", "", "1", 0, "1", "1", "0", "tbClientList");
	}
	
	/**
	 * Sends progress of Per + 50 percent, so 4 reports 54. Nothing is sent when the login state is
	 * "1", or when LastPhase is set and the percentage is 70, which is Per 20. Login state "3"
	 * uses message 91 and other states use 92; the percentage goes to MyHandler.getInstance, not
	 * into the message.
	 */
	public static void Show_Msg(int Per, boolean LastPhase)
	{
		int p= Per+ 50;
		LogShow.Log_Show("Auth Check", "Show_Msg getLogin(): "+ Infos.singleton(MyApp.mContext).getLogin());
		LogShow.Log_Show("Auth Check", "LastPhase: "+ LastPhase);
		LogShow.Log_Show("Auth Check", "Percent: "+ Integer.toString(Per));
		
		if (Infos.singleton(MyApp.mContext).getLogin().equals("1"))//no message after logout
		{
			return;
		}
		if(LastPhase && p==70)
		{
			return;
		}
		
		Message msg= new Message();
		if (Infos.singleton().getLogin()!= null && Infos.singleton().getLogin().equals("3"))
		{
			msg.what = 91;			
		}
		else
		{
			msg.what = 92;
		}
		QuaretorMain_1.mMsg= MyHandler.getInstance(p, MyApp.mContext);	
		QuaretorMain_1.mMsg.sendMessage(msg);
	}
	
	/**
	 * Returns "1" when the first property of this lock whose name maps to ParamID asks for sync to
	 * the lock, and "0" otherwise. Properties of other locks and unmapped names are passed over,
	 * and with no match the result is "0". For example, a netcode_mode entry for this DID with
	 * require_sync_to_lock true gives "1" for ParamID "06".
	 */
	private String ParamSync_Flag(BackupDownloader down, String DID_Str, String ParamID)
	{
		boolean IsChanged= false;
		for(int idx= 0;idx< down.propertyInfos.length; idx++)
		{
			if(! down.propertyInfos[idx].instance_id.equals(DID_Str))
			{
				continue;
			}
			// Each branch pairs one property name with one parameter ID; a name whose ID differs
			// from the request does not end the scan.
			if(down.propertyInfos[idx].property_name.equals("channel_mode"))
			{
				if(ParamID.equals("03"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("is_double_auth"))
			{
				if(ParamID.equals("04"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("netcode_mode"))
			{
				if(ParamID.equals("06"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("auto_locking_delay"))
			{
				if(ParamID.equals("0a"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("feature_selection"))
			{
				if(ParamID.equals("0d"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("day_lock_out"))
			{
				if(ParamID.equals("0f"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("touch_ignore_prefix"))
			{
				if(ParamID.equals("11"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("touch_random_digits"))
			{
				if(ParamID.equals("13"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("code_free_mode"))
			{
				if(ParamID.equals("25"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("keypad_illum"))
			{
				if(ParamID.equals("28"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("is_locking_status_led_enabled"))
			{
				if(ParamID.equals("30"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("is_lock_down_enabled"))
			{
				if(ParamID.equals("31"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("dst"))
			{
				if(ParamID.equals("33"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("netcode_grace_period"))
			{
				if(ParamID.equals("40"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("rem_sensors"))
			{
				if(ParamID.equals("45"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("netcode_block_previous"))
			{
				if(ParamID.equals("47"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
			else if(down.propertyInfos[idx].property_name.equals("is_first_man_in"))
			{
				if(ParamID.equals("4c"))
				{
					IsChanged= down.propertyInfos[idx].require_sync_to_lock;
					break;
				}
			}
		}
		if(IsChanged)
		{
			return "1";
		}
		else
		{
			return "0";
		}
	}
}
