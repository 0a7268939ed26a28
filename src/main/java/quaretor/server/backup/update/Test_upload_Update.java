/*
 * Collects changed rows from local tables into the lists of Convert_collect.get_CollectList
 * through db_backup. Each flagged row becomes a backup model object, which is queued on the shared
 * static BackupUploader up under a fresh number from Infos.getBackupNO_Add. Start loads the tables
 * and then runs combine_Send, which calls the Up_ steps in a fixed order and hands off to
 * Partition_Count. Partition_Count either sends the queue through db_backup.NetConnect or goes to
 * Up_CheckRemianPending, which drains OTABackupManager and ends in UpDone. getDeleteList is a
 * separate pass that queues deletes for rows Infos no longer knows. All state is static, so every
 * instance shares it.
 */
package quaretor.server.backup.update;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import quaretor.server.backup.Convert_collect;
import quaretor.server.backup.db_backup;
import quaretor.server.login_out.login_backup;

import com.melrato.quaretor.backup.BackupUploader;
import com.melrato.quaretor.backup.LockItem;
import com.melrato.quaretor.backup.OTABackupManager;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAutoUnlock;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLatestRollSeq;
import com.melrato.quaretor.backup.model.BPSLatestSnFid;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.quaretor.backup.model.BPSLog;
import com.melrato.quaretor.backup.model.BPSParameter;
import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.quaretor.backup.model.BPSTempKey;
import com.melrato.quaretor.backup.model.WIFIGateway;
import com.melrato.quaretor.backup.model.WIFIInfo;
import com.melrato.quaretor.backup.model.WIFIRequest;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.PersonalSetting;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.TransferDB_Trigger;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

public class Test_upload_Update
{

	/**
	 * Static fields get their values in textual order, so mContext is still null and both flags
	 * still false when this first uploader is built. Each backup's getDeleteList, and
	 * Up_CheckRemianPending later, replace it with an uploader built from the current context and
	 * logout flag.
	 */
	public static BackupUploader up = new BackupUploader(Test_upload_Update.mContext, Test_upload_Update.stopIfError, Test_upload_Update.IsLogout);

	/**
	 * event_cycle is logged and incremented by each Up_CheckRemianPending pass that finds
	 * remaining items, and zeroed together with pending_cycle once none remain.
	 */
	private static int event_cycle, pending_cycle;

	/**
	 * IsLogout changes only through AssginLogout and is handed to new uploaders and NetConnect
	 * calls. stopIfError is private and never assigned in this class, so it stays false.
	 */
	private static boolean IsLogout, stopIfError;

	/**
	 * Static and overwritten by every constructor call, so the context of the most recently
	 * created instance is the one used by all instances.
	 */
	private static Context mContext;

	/**
	 * IsDelete is true during a getDeleteList pass and false once Start runs. DeleteDone turns
	 * true when the trigger tables gave db_backup.Total_UpQty of zero.
	 */
	public static boolean IsDelete, DeleteDone;
	/**
	 * Threshold read by MatchMaxSize. It is public and static, so callers can change the batch
	 * size for every instance.
	 */
	public static int SendMaxQty = 30;

	public Test_upload_Update(Context tmp)
	{
		mContext = tmp;
	}

	public static db_backup new_test;

	/**
	 * True once the shared queue holds at least SendMaxQty items: with the default of 30, 30
	 * queued items give true and 29 give false.
	 */
	public boolean MatchMaxSize()
	{
		boolean result = false;
		if( up.mItems.size() >= SendMaxQty )
		{
			result = true;
		}
		return result;
	}

	/**
	 * Empties the item list of the current shared uploader while keeping the uploader object and
	 * its logout setting.
	 */
	public void ClearUpItem()
	{
		up.mItems.clear();
	}

	public void AssginLogout(boolean Logout)
	{
		IsLogout = Logout;
	}

	/**
	 * Clears IsDelete, builds a new db_backup and fills every collect list before combine_Send
	 * reads them. A reflective exception from any getData is printed, and combine_Send is then
	 * never reached.
	 */
	public void Start(String SNTO)
	{
		try
		{
			IsDelete = false;
			new_test = new db_backup(mContext);
			new_test.getData("tbParam", "tbParam", "");
			new_test.getData("tbSecurity", "tbSecurity", "");
			new_test.getData("tbDeviceList", "tbDeviceList", "");
			new_test.getData("tbClientList", "tbClientList", "");
			// Log rows come from the trigger table but are loaded under the tbLog name, which is
			// the list Up_Log walks.
			new_test.getData("tbLog_Trigger", "tbLog", "");
			new_test.getData("tbNewSeqNO", "tbNewSeqNO", "");
			new_test.getData("tbPRC_TID", "tbPRC_TID", "");
			new_test.getData("tbDeleteList", "tbDeleteList", "");
			new_test.getData("tbModalParam", "tbModalParam", "");
			new_test.getData("tbAccessRight", "tbAccessRight", "");
			new_test.getData("tbAccessRight_4byte", "tbAccessRight_4byte", "");
			new_test.getData("tbtemp_DeviceList", "tbtemp_DeviceList", "");
			new_test.getData("tbWifi_Request", "tbWifi_Request", "");
			new_test.getData("tbGatewayList", "tbGatewayList", "");

			combine_Send();
		}
		catch( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		catch( IllegalArgumentException e )
		{
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the shared uploader with a fresh one and loads the _Trigger variant of each table
	 * into the same-named lists. It then queues a delete for each device, client, temp key and
	 * gateway row that Infos no longer holds. If anything was loaded, the deletes are sent with
	 * NetConnect; otherwise a full Start follows at once with the application context.
	 */
	public void getDeleteList()
	{
		try
		{
			IsDelete = true;
			DeleteDone = false;
			// The trigger tables are screened before the uploader is rebuilt and before any of
			// them is read.
			new TransferDB_Trigger(mContext).ScrrenTable();
			up = new BackupUploader(mContext, stopIfError, IsLogout);
			new_test = new db_backup(mContext);
			new_test.getData("tbDeviceList" + "_Trigger", "tbDeviceList", "");
			new_test.getData("tbClientList" + "_Trigger", "tbClientList", "");
			new_test.getData("tbNewSeqNO" + "_Trigger", "tbNewSeqNO", "");
			new_test.getData("tbPRC_TID" + "_Trigger", "tbPRC_TID", "");
			new_test.getData("tbDeleteList" + "_Trigger", "tbDeleteList", "");
			new_test.getData("tbModalParam" + "_Trigger", "tbModalParam", "");
			new_test.getData("tbAccessRight" + "_Trigger", "tbAccessRight", "");
			new_test.getData("tbAccessRight_4byte" + "_Trigger", "tbAccessRight_4byte", "");
			new_test.getData("tbtemp_DeviceList" + "_Trigger", "tbtemp_DeviceList", "");
			new_test.getData("tbWifi_Request" + "_Trigger", "tbWifi_Request", "");
			new_test.getData("tbGatewayList" + "_Trigger", "tbGatewayList", "");

			// Total_UpQty is the static count left by the loads above; zero means the trigger
			// tables gave nothing to upload.
			if( db_backup.Total_UpQty == 0 )
			{
				DeleteDone = true;
			}

			for( int j = 0; j < Convert_collect.get_CollectList.tbDeviceList.size(); ++j )
			{
				// A device whose DID maps to no serial in Infos (null or empty) is treated as
				// removed, so a delete of it is queued.
				String sn_str = Infos.singleton().getSN_Str(Convert_collect.get_CollectList.tbDeviceList.get(j).DID_Str);
				if( sn_str == null || sn_str.equals("") )
				{
					// The backup number is taken just before the item is built, so the model
					// object and the queued delete carry the same number.
					int backupNo_local = Infos.singleton(mContext).getBackupNO_Add();
					BPSLock lock = new_test.UpdateLock(Convert_collect.get_CollectList, j, backupNo_local);
					up.delete(lock, backupNo_local);
				}
			}
			// 清空客戶因為被刪除鎖所導致的帳號
			for( int j = 0; j < Convert_collect.get_CollectList.tbClientList.size(); ++j )
			{
				String DID = Convert_collect.get_CollectList.tbClientList.get(j).DID_Str;
				String FID = Convert_collect.get_CollectList.tbClientList.get(j).FID_Str;
				String lockSN = Infos.singleton().getSN_Str_Client(DID, FID);
				// Only clients without a lock serial for their DID/FID pair are deleted. Pairing
				// records with serial 00 or 0000 are kept out of the delete pass.
				if( (lockSN == null || lockSN.equals(""))
						&& (!Convert_collect.get_CollectList.tbClientList.get(j).SN_Str.equals("00") && !Convert_collect.get_CollectList.tbClientList
								.get(j).SN_Str.equals("0000")) )
				{
					// The true flag builds the client for deletion. A null result is skipped
					// before any backup number is consumed.
					BPSClient client = new_test.CreatePureClient(Convert_collect.get_CollectList, j, true);
					if( client != null )
					{
						int backupNo_local = Infos.singleton(mContext).getBackupNO_Add();
						up.delete(client, backupNo_local);
					}
				}
			}
			// Every temp key row from the trigger table is queued for deletion, without any lookup
			// in Infos.
			for( int i = 0; i < Convert_collect.get_CollectList.tbPRC_TID.size(); i++ )
			{
				int backupNo_Add = Infos.singleton(mContext).getBackupNO_Add();
				BPSTempKey tempKey = new_test.CreateTID_Key(Convert_collect.get_CollectList, i, backupNo_Add);
				up.delete(tempKey, backupNo_Add);
			}

			// 清空Gateway刪除項目
			for( int i = 0; i < Convert_collect.get_CollectList.tbGatewayList.size(); ++i )
			{
				// Each gateway row has its own try block, so one failing lookup is logged and the
				// remaining rows are still processed.
				try
				{

					// A null key for the GatewayID means Infos no longer holds that gateway.
					if( Infos.singleton().getGatewayList_APP_MAC_Key(Convert_collect.get_CollectList.tbGatewayList.get(i).GatewayID) == null )
					{
						int backupNo_Add = Infos.singleton(mContext).getBackupNO_Add();
						WIFIGateway gateway = new_test.CreateGateway_Request(Convert_collect.get_CollectList, i, backupNo_Add);
						up.delete(gateway, backupNo_Add);
					}

				}
				catch( Exception e )
				{
					new LogException(e);
				}
			}
			// With data pending, the queued deletes go out in Continue mode. Otherwise the regular
			// upload starts directly.
			if( !DeleteDone )
			{
				new_test.NetConnect(up, "Continue", IsLogout, null);
			}
			else
			{
				new Test_upload_Update(MyApp.mContext).Start("");
			}
		}
		catch( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		catch( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runnable posted to PersonalSetting.handler_closeMsg so that UpdateUI runs on that handler's
	 * thread, receiving IsCloseMsg unchanged.
	 */
	private class RefreshUI_Backup implements Runnable
	{
		private boolean IsCloseMsg;

		public RefreshUI_Backup(boolean tmp)
		{
			IsCloseMsg = tmp;
		}

		@Override
		public void run()
		{
			PersonalSetting.UpdateUI(IsCloseMsg);
		}
	}

	/**
	 * Does nothing unless Infos reports the login value "1". Param and lock rows use the lists
	 * Start loaded. Between the later steps, lists are cleared and reloaded with step-specific
	 * selections named by the first getData argument, so each Up_ method walks the rows loaded
	 * just before it. Reordering steps changes which rows they see.
	 */
	public void combine_Send()
	{
		if( !Infos.singleton(mContext).getLogin().equals("1") )
			return;

		int total_Qty = db_backup.Total_UpQty;

		Up_Param();
		Up_Lock();
		// Any exception in this block is logged, clears MyApp.UnderBackup and ends the run before
		// the temp key, Wi-Fi, gateway and log steps and before Partition_Count.
		try
		{
			Convert_collect.get_CollectList.tbDeviceList.clear();
			new_test.getData("Up_Rolling", "tbDeviceList", "");
			Up_Rolling();

			new_test.getData("Up_AutoUnlock", "tbDeviceList", "");
			Up_AutoUnlock();

			Up_Account();

			Up_Client();

			Convert_collect.get_CollectList.tbClientList.clear();
			new_test.getData("Up_Account", "tbClientList", "");
			Convert_collect.get_CollectList.tbClientList.clear();
			new_test.getData("Up_Account", "tbClientList", "");

			Up_LastSN_FID();
			Convert_collect.get_CollectList.tbClientList.clear();
			new_test.getData("Up_PropertyInfo_Client", "tbClientList", "");
			new_test.getData("Up_PropertyInfo_ModalParam", "tbModalParam", "");
			Up_PropertyInfo();
		}
		catch( Exception e )
		{
			new LogException(e);
			MyApp.UnderBackup = false;
			return;
		}

		Up_TempKey();
		// Each step's finish time is appended to UpTime.txt, so a slow stage can be found from the
		// gaps between entries.
		file_stream.writeText_continue("Info", "UpTime.txt", "After Up_TempKey(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n" , true);
		Up_WifiInfo();
		file_stream.writeText_continue("Info", "UpTime.txt", "After Up_WifiInfo(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n" , true);
		Up_WifiRequest();
		file_stream.writeText_continue("Info", "UpTime.txt", "After Up_WifiRequest(): " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n" , true);
		Up_Gateway();
		Up_Log();
		// An empty ListPage string stops here with the backup flag cleared and nothing sent. A
		// null or non-empty ListPage goes on to Partition_Count.
		if( (MyApp.ListPage != null && MyApp.ListPage.equals("")) )
		{
			MyApp.UnderBackup = false;
		}
		else
		{
			new LogShow().Log_Show_Warm("OTA_Backup", "HomeEvent");
			Partition_Count("", IsLogout, false, false);
		}
	}

	/**
	 * A non-empty queue is sent in Continue mode. An empty one leads to the remaining-item check,
	 * using the current backup number from Infos, with tmp1 passed on as the up_data flag of
	 * UpDone.
	 */
	public void Partition_Count(String mydata, boolean logout, boolean tmp1, boolean tmp2)
	{
		new BackupUploader(mContext, false, logout);
		if( up.mItems.size() > 0 )
			new_test.NetConnect(up, "Continue", logout, null);
		else
		{
			new LogShow().Log_Show_Warm("OTA_Backup_next", "OTA start");

			file_stream.writeText_continue("Info", "UpTime.txt", "After Partition_Count, mydata: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
			int backupNO = Infos.singleton().getBackupNO();
			Up_CheckRemianPending(tmp1, logout, backupNO);
		}
	}

	/**
	 * Rows with a null or empty DB_Trigger have no change to back up and are skipped. Each other
	 * row is queued as createOrUpdate under its own number.
	 */
	public void Up_Param()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbParam.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbParam.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbParam.get(j).DB_Trigger.equals("") )
				continue;
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSParameter param = new_test.CreateParameter(Convert_collect.get_CollectList, j, backupNO_Add);

			up.createOrUpdate(param, backupNO_Add);
			continue;
		}
	}

	/**
	 * Changed device rows take one of two paths. Pairing rows (serial 00 or 0000) that were newly
	 * inserted first queue a delete of the lock and then a create, and every pairing row then
	 * queues an update and a pending Request_UpdateLock. Other rows queue a client-style create
	 * when inserted, then an update. An inserted pairing row thus uses three backup numbers, e.g.
	 * n, n+1 and n+2.
	 */
	public void Up_Lock()
	{
		// The list size and each processed row are appended to Backup.txt, recording which devices
		// were queued and with which trigger.
		file_stream.writeText_continue("Info1", "Backup.txt", "tbDeviceList.size(): " + Integer.toString(Convert_collect.get_CollectList.tbDeviceList.size()) + "\n", true);
		for( int j = 0; j < Convert_collect.get_CollectList.tbDeviceList.size(); ++j )
		{

			if( Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger.equals("") )
				continue;
			file_stream.writeText_continue("Info1", "Backup.txt", "DB_Trigger" + Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger + ", SN_Str: "
					+ Convert_collect.get_CollectList.tbDeviceList.get(j).SN_Str + ", RollNO: " + Integer.toString(Convert_collect.get_CollectList.tbDeviceList.get(j).RollingNO)
					+ ", DID:" + Convert_collect.get_CollectList.tbDeviceList.get(j).DID_Str + "\n", true);
			// an "I" trigger marks a newly inserted lock
			boolean IsFetchLock = ( Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger != null && Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger
					.equals("I") ) ? true : false;
			if( Convert_collect.get_CollectList.tbDeviceList.get(j).SN_Str.equals("00") || Convert_collect.get_CollectList.tbDeviceList.get(j).SN_Str.equals("0000") )
			{
				if( IsFetchLock )
				{
					int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
					BPSLock lock = new_test.UpdateLock(Convert_collect.get_CollectList, j, backupNO_Add);
					up.delete(lock, backupNO_Add);
					int backupNO_Add2 = Infos.singleton(mContext).getBackupNO_Add();
					LockItem item = new_test.CreateLock(Convert_collect.get_CollectList, j, backupNO_Add2);
					up.createLock(item);
				}
				// The update is queued whether or not the row was newly inserted, and after any
				// delete and create for it.
				int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
				BPSLock lock = new_test.UpdateLock(Convert_collect.get_CollectList, j, backupNO_Add);
				up.update(lock, backupNO_Add);

				// 向APP同步此鎖的資訊。
				String did = Convert_collect.get_CollectList.tbDeviceList.get(j).DID_Str;

				String NowFW = Infos.singleton().getFW_Version(did);

				String myLockName = Infos.singleton(mContext).getLockNameByDID(did);
				// The pending request carries the lock name and firmware version read from Infos
				// for this DID.
				Request_UpdateLock pendingRequest = new Request_UpdateLock(mContext, did, new String(myLockName), NowFW);
				PendingRequestMaker.singleton(mContext).put(pendingRequest);
			}
			else
			{
				if( IsFetchLock )
				{
					int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
					LockItem item = new_test.CreateLockClient(Convert_collect.get_CollectList, j, backupNO_Add);
					up.createLock(item);
				}

				int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
				BPSLock lock = new_test.UpdateLock_Client(Convert_collect.get_CollectList, j, backupNO_Add);
				up.update(lock, backupNO_Add);
			}
		}
	}

	/**
	 * Queues one auto-unlock record per changed row of the device list loaded with the
	 * Up_AutoUnlock selection.
	 */
	public void Up_AutoUnlock()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbDeviceList.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger.equals("") )
				continue;
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSAutoUnlock autoUnlock = new_test.CreateAutoUnlock(Convert_collect.get_CollectList, j, backupNO_Add);

			up.createOrUpdate(autoUnlock, backupNO_Add);
		}
	}

	/**
	 * Queues one account record per changed row of the client list loaded by Start.
	 */
	public void Up_Account()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbClientList.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger.equals("") )
				continue;
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSAccount account = new_test.CreateAccount(Convert_collect.get_CollectList, j, backupNO_Add);

			up.createOrUpdate(account, backupNO_Add);
		}
	}

	/**
	 * A changed client is skipped when Infos gives it status "E", when it is a pairing record, or
	 * when CreatePureClient returns null. In cloud-centric mode, a client whose FID differs from
	 * Infos' own FID and whose type is O or M is queued with create; every other case uses
	 * createOrUpdate.
	 */
	public void Up_Client()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbClientList.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger.equals("") )
				continue;

			String ono = Infos.singleton().getClientStatus(Convert_collect.get_CollectList.tbClientList.get(j).DID_Str, Convert_collect.get_CollectList.tbClientList.get(j).FID_Str);
			boolean notAdd = ( ono != null && ono.equals("E") );
			if( notAdd )
				continue;
			else if( (Convert_collect.get_CollectList.tbClientList.get(j).SN_Str.equals("00") || Convert_collect.get_CollectList.tbClientList.get(j).SN_Str.equals("0000")) )
			{
				continue;
			}

			BPSClient client = new_test.CreatePureClient(Convert_collect.get_CollectList, j, false);
			if( client == null )
				continue;
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			if( Infos.singleton().IsCloudCentri() )
			{
				String clientType = Infos.singleton().getClientType(Convert_collect.get_CollectList.tbClientList.get(j).DID_Str, Convert_collect.get_CollectList.tbClientList.get(j).FID_Str);
				if( !Infos.singleton().getFid().equals(Convert_collect.get_CollectList.tbClientList.get(j).FID_Str) && (clientType.equals("O") || clientType.equals("M")) )
					up.create(client, backupNO_Add);
				else
					up.createOrUpdate(client, backupNO_Add);
			}
			else
				up.createOrUpdate(client, backupNO_Add);
		}
	}

	/**
	 * Rolling sequences come from three lists, and the tag passed to CreateRolling names the list
	 * that index j belongs to. Only pairing device rows are taken, but every changed client row
	 * and every changed new-sequence row is taken.
	 */
	public void Up_Rolling()
	{
		// 從devicelist只抓SN==00 （即配對中的紀錄）
		for( int j = 0; j < Convert_collect.get_CollectList.tbDeviceList.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbDeviceList.get(j).DB_Trigger.equals("") )
				continue;
			if( Convert_collect.get_CollectList.tbDeviceList.get(j).SN_Str.equals("00") || Convert_collect.get_CollectList.tbDeviceList.get(j).SN_Str.equals("0000") )
			{
				int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
				BPSLatestRollSeq initRollingSeqNO = new_test.CreateRolling(Convert_collect.get_CollectList, j, backupNO_Add, "DeviceList");
				up.createOrUpdate(initRollingSeqNO, backupNO_Add);
			}
		}
		for( int j = 0; j < Convert_collect.get_CollectList.tbClientList.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger.equals("") )
				continue;
			{
				int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
				BPSLatestRollSeq clientRollingSeqNO = new_test.CreateRolling(Convert_collect.get_CollectList, j, backupNO_Add, "ClientList");
				up.createOrUpdate(clientRollingSeqNO, backupNO_Add);
			}
		}

		for( int j = 0; j < Convert_collect.get_CollectList.tbNewSeqNO.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbNewSeqNO.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbNewSeqNO.get(j).DB_Trigger.equals("") )
				continue;
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSLatestRollSeq newSeqNo = new_test.CreateRolling(Convert_collect.get_CollectList, j, backupNO_Add, "NewSeqNO");
			up.createOrUpdate(newSeqNo, backupNO_Add);
		}
	}

	/**
	 * Latest serial/FID records are built from changed delete-list rows and changed client rows,
	 * with the tag telling CreateBPSLatestSnFid which list j indexes.
	 */
	public void Up_LastSN_FID()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbDeleteList.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbDeleteList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbDeleteList.get(j).DB_Trigger.equals("") )
				continue;
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSLatestSnFid latestSnFid = new_test.CreateBPSLatestSnFid(Convert_collect.get_CollectList, j, backupNO_Add, "DeleteList");
			up.createOrUpdate(latestSnFid, backupNO_Add);
		}

		for( int j = 0; j < Convert_collect.get_CollectList.tbClientList.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger.equals("") )
				continue;
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSLatestSnFid latestSnFid = new_test.CreateBPSLatestSnFid(Convert_collect.get_CollectList, j, backupNO_Add, "ClientList");
			up.createOrUpdate(latestSnFid, backupNO_Add);
		}
	}

	/**
	 * Modal parameter rows are walked without a DB_Trigger check. Each changed client gives up to
	 * two property records, suspend and update, each under its own number. A number is drawn
	 * before the null check, so a null property still consumes one.
	 */
	public void Up_PropertyInfo()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbModalParam.size(); ++j )
		{
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSPropertyInfo prop = new_test.CreateProperty(Convert_collect.get_CollectList, j, backupNO_Add);
			if( prop != null )
				up.createOrUpdate(prop, backupNO_Add);
		}

		for( int j = 0; j < Convert_collect.get_CollectList.tbClientList.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbClientList.get(j).DB_Trigger.equals("") )
				continue;
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSPropertyInfo prop = new_test.CreateProperty_Client(Convert_collect.get_CollectList, j, "suspend");
			if( prop != null )
				up.createOrUpdate(prop, backupNO_Add);
			backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			prop = new_test.CreateProperty_Client(Convert_collect.get_CollectList, j, "update");
			if( prop != null )
				up.createOrUpdate(prop, backupNO_Add);
		}
	}

	/**
	 * Only changed rows whose FID_Str is an empty string are queued: a null FID or any non-empty
	 * FID is skipped. Temp keys use create rather than createOrUpdate.
	 */
	public void Up_TempKey()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbPRC_TID.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbPRC_TID.get(j).DB_Trigger == null || Convert_collect.get_CollectList.tbPRC_TID.get(j).DB_Trigger.equals("") )
				continue;
			if( Convert_collect.get_CollectList.tbPRC_TID.get(j).FID_Str == null || !Convert_collect.get_CollectList.tbPRC_TID.get(j).FID_Str.equals("") )
				continue;

			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			BPSTempKey key = new_test.CreateTID_Key(Convert_collect.get_CollectList, j, backupNO_Add);

			up.create(key, backupNO_Add);
		}
	}

	/**
	 * Every row of the device list currently loaded, which after combine_Send's reloads is the
	 * Up_AutoUnlock selection, gets a Wi-Fi info record, with no DB_Trigger filter.
	 */
	public void Up_WifiInfo()
	{

		for( int j = 0; j < Convert_collect.get_CollectList.tbDeviceList.size(); ++j )
		{
			int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
			WIFIInfo wifiInfo = new_test.CreateWifiInfo(Convert_collect.get_CollectList, j, backupNO_Add);
			up.createOrUpdate(wifiInfo, backupNO_Add);
		}

	}

	/**
	 * Only gateways with a MAC ID and no DID are queued, regardless of DB_Trigger.
	 */
	public void Up_Gateway()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbGatewayList.size(); ++j )
		{
			if( !Convert_collect.get_CollectList.tbGatewayList.get(j).MACID.equals("") && (Convert_collect.get_CollectList.tbGatewayList.get(j).DID_Str == null || Convert_collect.get_CollectList.tbGatewayList
					.get(j).DID_Str.equals("")) )
			{
				int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
				WIFIGateway gateway = new_test.CreateGateway_Request(Convert_collect.get_CollectList, j, backupNO_Add);
				up.createOrUpdate(gateway, backupNO_Add);
			}

		}
	}

	/**
	 * Rows with trigger D are skipped. Every other row, including ones with a null trigger, is
	 * turned into a log record, and a number is drawn even when CreateLog returns null.
	 */
	public void Up_Log()
	{

		for( int j = 0; j < Convert_collect.get_CollectList.tbLog.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbLog.get(j).DB_Trigger != null && Convert_collect.get_CollectList.tbLog.get(j).DB_Trigger.equals("D") )
				;
			else
			{
				int backupNO_Add = Infos.singleton(mContext).getBackupNO_Add();
				BPSLog log = new_test.CreateLog(Convert_collect.get_CollectList, j, backupNO_Add);
				if( log != null )
					up.createOrUpdate(log, backupNO_Add);

			}
		}
	}

	/**
	 * Records whether it runs on the main looper thread in Thread.txt. With items still pending in
	 * OTABackupManager, a fresh uploader receives them and is sent in CheckRemain mode together
	 * with the manager. With none left, the counters reset, an empty uploader replaces up and
	 * UpDone finishes the run. check1 becomes up_data and check2 the logout flag.
	 */
	public void Up_CheckRemianPending(boolean check1, boolean check2, int backupNO)
	{

		if( Thread.currentThread() == Looper.getMainLooper().getThread() )
		{
			file_stream.writeText_continue("Info1", "Thread.txt", "Main: Up_CheckRemianPending" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
		}
		else
			file_stream.writeText_continue("Info1", "Thread.txt", "Sub: Up_CheckRemianPending" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

		if( OTABackupManager.remainingBackupItemCount() > 0 )
		{

			boolean isLogout = check2;
			up = new BackupUploader(mContext, false, isLogout);
			OTABackupManager backUpManager = new OTABackupManager();
			backUpManager.addBackupItems(up);

			new LogShow().Log_Show_Warm("OTA_Backup_OTA", Integer.toString(event_cycle));
			event_cycle++;
			new_test.NetConnect(up, "CheckRemain", isLogout, backUpManager);
		}
		else
		{
			pending_cycle = 0;
			event_cycle = 0;
			up = new BackupUploader(mContext, false, check2);
			new LogShow().Log_Show_Warm("OTA_Backup_OTA", "DOWN");
			UpDone(check1, check2, backupNO);
		}
	}

	/**
	 * Only Wi-Fi request rows with a non-empty DB_Trigger are queued.
	 */
	public void Up_WifiRequest()
	{
		for( int j = 0; j < Convert_collect.get_CollectList.tbWifi_Request.size(); ++j )
		{
			if( Convert_collect.get_CollectList.tbWifi_Request.get(j).DB_Trigger != null && !Convert_collect.get_CollectList.tbWifi_Request.get(j).DB_Trigger.equals("") )
			{
				int backupNo_Add = Infos.singleton(mContext).getBackupNO_Add();
				WIFIRequest wifiRequest = new_test.CreateWifi_Request(Convert_collect.get_CollectList, j, backupNo_Add);

				up.createOrUpdate(wifiRequest, backupNo_Add);
			}
		}

	}

	/**
	 * When up_data is false, the trigger tables and update flags for backupNo are cleared first. A
	 * manual backup while logged in then shows message 26, and a logout run resets IsLogout
	 * through a new instance (which also sets mContext to the application context) and performs
	 * the logout. In every case the backup time is stored, the UI is refreshed and the three
	 * backup flags are cleared.
	 */
	public void UpDone(boolean up_data, boolean isLogout, int backupNo)
	{
		if( !up_data )
		{
			TransferDB transfer = new TransferDB(mContext);
			transfer.DeleteTriggerTables(true, backupNo);
			db_backup back = new db_backup(mContext);
			back.ClearUpdateFlag(false, backupNo);

			if( !isLogout )
			{
				// The completion message appears only for a manual backup while GlobalVar does not
				// report Logout.
				if( MyApp.UnderBackup_Manual && !GlobalVar.LoginStatus.equals("Logout") )
				{
					login_backup params = new login_backup("", "", true, true, mContext);
					params.MSG_Code(26);
					RefreshUI_Backup Backup = new RefreshUI_Backup(true);
					PersonalSetting.handler_closeMsg.post(Backup);
				}
			}
			else
			{
				// set Back IsLogout
				new Test_upload_Update(MyApp.mContext).AssginLogout(false);
				PersonalSetting prc = new PersonalSetting();
				prc.RunLogout(true, mContext);
			}
			file_stream.writeText_continue("Info", "UpTime.txt", "Done " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n" , true);
		}
		ContentValues values = new ContentValues();
		// The backup time is written to tbParam in epoch milliseconds.
		values.put("BackupTime", Long.valueOf(System.currentTimeMillis()));
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbParam");

		RefreshUI_Backup Backup = new RefreshUI_Backup(false);
		PersonalSetting.handler_closeMsg.post(Backup);

		// The busy flags are cleared only after the UI refresh has been posted, so a new backup is
		// allowed only once this run has finished.
		MyApp.UnderBackup = false;
		MyApp.UnderBackup_Manual = false;
		MyApp.UnderBackup_Try = false;
	}

}
