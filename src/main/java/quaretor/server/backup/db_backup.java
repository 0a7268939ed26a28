package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.login_out.login_backup;

import com.melrato.quaretor.backup.BackupResult;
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
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Data_Process;

public class db_backup {
	/**
	 * Static, so the last constructed instance sets the context for every instance and for the
	 * static test1; an instance must be built before test1 or getData is used.
	 */
	private static Context  mContext;
	public db_backup(Context pContext){
		mContext=pContext;
		Convert_collect ccUpload = new Convert_collect(mContext, "upload");
	}
	/**
	 * Running count of rows collected by getData since the last NetConnect, checked by
	 * MaxGetUpdateQty against the cap.
	 */
	public static int Total_UpQty;

	/**
	 * Writes "test" into whichever field of a new tbLog comes first in getDeclaredFields(); access
	 * or type errors are logged, not thrown.
	 */
	public static void test1()
	{
		tbLog tbLogC_insert = new tbLog(mContext);
		try {
			Class<?> obj = tbLogC_insert.getClass();
			Field[] fields = obj.getDeclaredFields();
			fields[0].set(tbLogC_insert, "test");
			
		
		} catch (IllegalAccessException e) {
			new LogException(e, "test1");
		} catch (IllegalArgumentException e) {
			new LogException(e, "test1");
		}
	}

	/**
	 * Reads the pending rows of Table, copies matching columns into a new instance of
	 * quaretor.server.backup.ClassNM, and records the same values in a ContentValues. It then marks
	 * each row as taken for upload. ClassNM must name a class with a constructor taking a Context.
	 */
	public void getData(String Table, String ClassNM, String Where_Str) throws IllegalAccessException, IllegalArgumentException {
		// Returns before opening any cursor when the cap is already reached.
		if(MaxGetUpdateQty())
			return;
		Cursor fs_Upload = null;
		// "Up_" kinds are not real tables: they select rows of a source table whose concatenated
		// DID_Str/FID_Str key matches an entry queued in tbTempBackup under that kind, with the
		// key built the same way on both sides.
		if(Table.equals("Up_AutoUnlock")) {
			fs_Upload = Infos.singleton().W_db_Open("Run","SELECT *, (DID_Str || \"\"  || FID_Str) as DID_FID " +
					"FROM tbDeviceList where DID_FID in  " +
					"(select (DID_Str || \"\"  || FID_Str) as DID_FID from tbTempBackup where BackupTableNM='Up_AutoUnlock') " 
					,null,mContext,true,null,"");
		}else if(Table.equals("Up_Rolling")) {
			fs_Upload = Infos.singleton().W_db_Open("Run","SELECT *, (DID_Str || \"\"  || FID_Str) as DID_FID " +
					"FROM tbDeviceList where DID_FID in  " +
					"(select (DID_Str || \"\"  || FID_Str) as DID_FID from tbTempBackup where BackupTableNM='Up_Rolling') " 
					,null,mContext,true,null,"");
		}else if(Table.equals("Up_Account") || Table.equals("Up_LastSN_FID")) {
			fs_Upload = Infos.singleton().W_db_Open("Run","SELECT *, (DID_Str || \"\"  || FID_Str) as DID_FID " +
					"FROM tbClientList where DID_FID in  " +
					"(select (DID_Str || \"\"  || FID_Str) as DID_FID from tbTempBackup where BackupTableNM='Up_Account') " 
					,null,mContext,true,null,"");

		}else if(Table.equals("Up_PropertyInfo_ModalParam")) {
			fs_Upload = Infos.singleton().W_db_Open("Run","SELECT *, (DID_Str || \"\"  || ParamID_Str) as DID_Param " +
					" FROM tbModalParam where DID_Param in  " +
					"(select (DID_Str || \"\"  || ParamID_Str) as DID_Param from tbTempBackup where BackupTableNM='Up_PropertyInfo') " 
					,null,mContext,true,null,"");
				
		}else if(Table.equals("Up_PropertyInfo_Client")) {
			fs_Upload = Infos.singleton().W_db_Open("Run","SELECT *, (DID_Str || \"\"  || FID_Str) as DID_FID " +
					"FROM tbClientList where DID_FID in  " +
					"(select (DID_Str || \"\"  || FID_Str) as DID_FID from tbTempBackup where BackupTableNM='Up_PropertyInfo') "
					,null,mContext,true,null,"");
		}else if(Table.equals("tbLog_Trigger")) {
			// The table name is concatenated into the SQL, so Table must be an existing table; the
			// log trigger table takes every row not flagged 'D'.
			fs_Upload = Infos.singleton().W_db_Open("Run","SELECT * FROM " + Table + " where DB_Trigger <>'D' "
					,null,mContext,true,null,"");
		}else
			fs_Upload = Infos.singleton().W_db_Open("Run","SELECT * FROM " + Table + " where DB_Trigger <>'' and DB_Trigger is not null "
					,null,mContext,true,null,"");

		// Holds the target class's field names, read once and reused for every row.
		class Name_ValueList {
			private ArrayList<String> Field_List = new ArrayList<String>();
		}
		Name_ValueList Field_ValueL = new Name_ValueList();
		String strTmp = "";
		Class<?> objSource = null;
		Object objTarget=null;
		// This first instance serves only to read field names; if reflection fails the error is
		// logged and objTarget stays null.
		try {
			objSource = Class.forName("quaretor.server.backup."+ClassNM);
			Constructor<?> constructor;
			constructor = objSource.getDeclaredConstructor(android.content.Context.class);
			constructor.setAccessible(true); 
			objTarget = constructor.newInstance(mContext);
		} catch (ClassNotFoundException e) {
			new LogException(e, "getData");
		} catch (NoSuchMethodException e) {
			new LogException(e, "getData");
		} catch (InstantiationException e) {
			new LogException(e, "getData");
		} catch (InvocationTargetException e) {
			new LogException(e, "getData");
		}		
		
		// One ContentValues serves all rows, so each put replaces the previous row's value under
		// the same column name before StoreBack receives it.
		ContentValues tmpBackup = new ContentValues();

		// An empty result skips straight to closing the cursor.
		if (fs_Upload.getCount() > 0){
			// Field_List keeps getDeclaredFields() order, so index i here matches
			// getDeclaredFields()[i] used by the set calls below.
			for(int y=0;y<objTarget.getClass().getDeclaredFields().length;y++) {
				strTmp = objTarget.getClass().getDeclaredFields()[y].getName().toString();//单项字段名
				Field_ValueL.Field_List.add(strTmp);
			}
            fs_Upload.moveToFirst();
            int fs_Count = fs_Upload.getCount();
            int k=0;
            // The cap is checked per row, so collection stops mid-cursor once Total_UpQty reaches
            // SendMaxQty.
            for( k=0;k<fs_Upload.getCount();k++) {//資料
				if(MaxGetUpdateQty()) {
					fs_Upload.close();
					return;
				}
				// A fresh target per row keeps values from leaking between rows.
				try {
					objSource = Class.forName("quaretor.server.backup."+ClassNM);
					Constructor<?> constructor;
					constructor = objSource.getDeclaredConstructor(android.content.Context.class);
					constructor.setAccessible(true); 
					objTarget = constructor.newInstance(mContext);
				} catch (ClassNotFoundException e) {
					new LogException(e, "getData");
				} catch (NoSuchMethodException e) {
					new LogException(e, "getData");
				} catch (InstantiationException e) {
					new LogException(e, "getData");
				} catch (InvocationTargetException e) {
					new LogException(e, "getData");
				}

            	// Each field is matched to the column of the same name by linear search; a field
            	// with no such column keeps its constructor value and adds nothing to tmpBackup.
            	for(int i=0;i< Field_ValueL.Field_List.size();i++) {

            		strTmp = Field_ValueL.Field_List.get(i).toString();
            		int Index=-1;
            		String Field_NM="";
            		for(int m=0;m<fs_Upload.getColumnCount();m++)
            		{
            			Field_NM = fs_Upload.getColumnName(m);
                    	if(Field_NM.equals(strTmp))
                    	{
                    		Index=m;
                    		break;
                    	}
            		}
                	if(Index>-1){
						// Dispatches on the storage type of this row's value, so the same column
						// can take different branches in different rows.
						switch(fs_Upload.getType(Index))  
		                {  
		                    case Cursor.FIELD_TYPE_INTEGER:  
		                    	// StartTime and EndTime keep full long precision, except for the
		                    	// tbAccessRight classes, whose integers all take the int path.
		                    	if(ClassNM.equals("tbAccessRight") || ClassNM.equals("tbAccessRight_4byte") || (!strTmp.equals("StartTime") && !strTmp.equals("EndTime"))) {
		                    		if(strTmp.equals("EventTime")){//EventTime 由毫秒轉成秒，以字串寫入物件
		                    			// The millisecond value is divided then cast to int, e.g.
		                    			// 125000 becomes 125, which is stored as a number in
		                    			// tmpBackup and as text in the object.
		                    			int Event_Time = (int) (fs_Upload.getLong(Index)/1000); 
		                    			tmpBackup.put(Field_NM, Event_Time);
		                    			objTarget.getClass().getDeclaredFields()[i].set(objTarget, Integer.toString(Event_Time));
		                    		}else if(strTmp.equals("JoinTime")){//JoinTime 以字串寫入物件，備份值轉成秒
		                    			objTarget.getClass().getDeclaredFields()[i].set(objTarget, fs_Upload.getString(Index));
		                    			tmpBackup.put(Field_NM, Integer.toString((int) (fs_Upload.getLong(Index)/1000)));
		                    		}else{
		                    			// getInt keeps only the low 32 bits; if the field's type
		                    			// cannot take an Integer, Field.set throws
		                    			// IllegalArgumentException, which leaves getData as
		                    			// declared.
		                    			objTarget.getClass().getDeclaredFields()[i].set(objTarget, fs_Upload.getInt(Index));
		                    			tmpBackup.put(Field_NM, fs_Upload.getInt(Index));
		                    		}
		                    	}else {
		                    		// Stored as long in both the backup values and the object.
		                    		long StartTime_Long = fs_Upload.getLong(Index); 
		                    		tmpBackup.put(Field_NM, StartTime_Long);
		                    		objTarget.getClass().getDeclaredFields()[i].set(objTarget, StartTime_Long);
		                    	}
		                    	break;  
		                    case Cursor.FIELD_TYPE_FLOAT:  
		                    	objTarget.getClass().getDeclaredFields()[i].set(objTarget, fs_Upload.getFloat(Index));
		                    	tmpBackup.put(Field_NM, fs_Upload.getFloat(Index));
		                    	break;  
		                    case Cursor.FIELD_TYPE_STRING:  
		                    	objTarget.getClass().getDeclaredFields()[i].set(objTarget, fs_Upload.getString(Index));
		                    	tmpBackup.put(Field_NM, fs_Upload.getString(Index));
		                    	break;  
		                    case Cursor.FIELD_TYPE_BLOB:  
		                         	objTarget.getClass().getDeclaredFields()[i].set(objTarget, fs_Upload.getBlob(Index));
		                         	tmpBackup.put(Field_NM, fs_Upload.getBlob(Index));
		                         	break;  
		                    // A null column nulls the field and puts "" in the backup; the null
		                    // set throws on a primitive field, and that error is only logged here.
		                    case Cursor.FIELD_TYPE_NULL:
		                         	try {
		                         		objTarget.getClass().getDeclaredFields()[i].set(objTarget, null);
		                         		tmpBackup.put(Field_NM, "");
		                         	} catch (Exception e) {
		                         		new LogException(e, "getData");
		                         	}
		                         	break;
		                    default:  
		                         	objTarget.getClass().getDeclaredFields()[i].set(objTarget, "");
		                         	tmpBackup.put(Field_NM, "");
		                            break;  
		                }  
		            }
            	}
            	
            	// When a source table is read under its own class, the device's queue entries are
            	// replaced with fresh ones, so the derived Up_ kinds are collected for it later;
            	// columns 23 and 29 are read by position and follow tbDeviceList's column order.
            	if(ClassNM.equals("tbDeviceList") && Table.equals("tbDeviceList"))
            	{
                	String did_str = fs_Upload.getString(23),fid_str=fs_Upload.getString(29);
            		Infos.singleton().W_db_Open("Delete"," delete from tbTempBackup where DID_Str= ? and FID_Str= ?  and (BackupTableNM='Up_AutoUnlock' or BackupTableNM='Up_Rolling') "
            				,new String[] {did_str,fid_str},MyApp.mContext,false,null,"");
            		Infos.singleton().appendTempBackup(did_str,fid_str,"","Up_AutoUnlock","tbTempBackup");
            		Infos.singleton().appendTempBackup(did_str,fid_str,"","Up_Rolling","tbTempBackup");
            	}else if(ClassNM.equals("tbClientList") && Table.equals("tbClientList"))
            	{
                	// Client rows requeue three kinds from positional columns 12 and 16 of
                	// tbClientList.
                	String did_str = fs_Upload.getString(12),fid_str=fs_Upload.getString(16);
            		Infos.singleton().W_db_Open("Delete"," delete from tbTempBackup where DID_Str= ? and FID_Str= ?  and (BackupTableNM='Up_Account' or BackupTableNM='Up_LastSN_FID' " +
            				"or BackupTableNM='Up_PropertyInfo') "
            				,new String[] {did_str,fid_str},MyApp.mContext,false,null,"");
            		Infos.singleton().appendTempBackup(did_str,fid_str,"","Up_Account","tbTempBackup");
            		Infos.singleton().appendTempBackup(did_str,fid_str,"","Up_LastSN_FID","tbTempBackup");
            		Infos.singleton().appendTempBackup(did_str,fid_str,"","Up_PropertyInfo","tbTempBackup");
            	}else if(ClassNM.equals("tbModalParam") && Table.equals("tbModalParam"))
            	{
                	// Model parameter rows requeue with an empty FID, keyed by columns 1 and 5.
                	String did_str = fs_Upload.getString(1);
                	String paramid_str = fs_Upload.getString(5);
            		Infos.singleton().W_db_Open("Delete"," delete from tbTempBackup where DID_Str= ? and ParamID_Str= ?  and (BackupTableNM='Up_PropertyInfo') "
            				,new String[] {did_str,paramid_str},MyApp.mContext,false,null,"");
            		Infos.singleton().appendTempBackup(did_str,"",paramid_str,"Up_PropertyInfo","tbTempBackup");
            	}
            	// Column 0 is matched against SN in the updates below, so each flagged table needs
            	// its SN as the first column.
            	int Table_ID = fs_Upload.getInt(0);
            	// Up_ kinds mark their tbTempBackup entries with BackupNO '1' instead of touching
            	// source rows; ClearUpdateFlag deletes entries with that mark after an upload.
            	if(Table.contains("Up_")) {
            		int BackupNO = Infos.singleton().getBackupNO();
					ContentValues tmpF = new ContentValues();
					tmpF.put("BackupNO", "1");
					// Both the AutoUnlock and Rolling entries of the device are marked, so
					// collecting one kind marks the other as taken too.
					if(Table.equals("Up_AutoUnlock") || Table.equals("Up_Rolling")) {
	            		String did_str = fs_Upload.getString(23),fid_str=fs_Upload.getString(29);
						Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ? and (BackupTableNM='Up_AutoUnlock' or BackupTableNM='Up_Rolling') "
								,new String[] {did_str,fid_str},mContext,false,tmpF,"tbTempBackup");
					}else if(Table.equals("Up_Account") || Table.equals("Up_LastSN_FID")) {
	            		String did_str = fs_Upload.getString(12),fid_str=fs_Upload.getString(16);
						Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ? and (BackupTableNM='Up_Account' or BackupTableNM='Up_LastSN_FID') "
								,new String[] {did_str,fid_str},mContext,false,tmpF,"tbTempBackup");
					}else if(Table.equals("Up_PropertyInfo_ModalParam")) {
	            		String did_str = fs_Upload.getString(1);
	            		String paramID_str = fs_Upload.getString(5);
						Infos.singleton().W_db_Open("Update","DID_Str= ? and ParamID_Str= ?  and (BackupTableNM='Up_PropertyInfo') "
								,new String[] {did_str,paramID_str},mContext,false,tmpF,"tbTempBackup");
						Cursor tmpCur = Infos.singleton().W_db_Open("Run","SELECT * FROM tbTempBackup "
								,null,mContext,true,null,"");
						int tmpQty = tmpCur.getCount();
						tmpCur.close();
						tmpCur = Infos.singleton().W_db_Open("Run","SELECT * FROM tbTempBackup where BackupNO='1' "
								,null,mContext,true,null,"");
						tmpQty = tmpCur.getCount();
						tmpCur.close();
					}else if(Table.equals("Up_PropertyInfo_Client")) {
	            		String did_str = fs_Upload.getString(12);
	            		String fid_str = fs_Upload.getString(16);
						Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ? and (BackupTableNM= 'Up_PropertyInfo') "
								,new String[] {did_str,fid_str},mContext,false,tmpF,"tbTempBackup");
					}
            	}else if(Table.equals("tbLog_Trigger"))
            	{
            		// Marks the row with LastUpdateNO '1' in both the class table and the read
            		// table; ClearUpdateFlag later resets exactly the rows carrying that mark.
            		ContentValues tmpF = new ContentValues();
            		Infos.singleton().getBackupNO();
            		tmpF.put("LastUpdateNO", "1");
            		Infos.singleton().W_db_Open("Update","DB_Trigger <>'D' and SN= " + Integer.toString(Table_ID) 
            		,null,mContext,false,tmpF,ClassNM);
            		Infos.singleton().W_db_Open("Update","DB_Trigger <>'D' and SN= " + Integer.toString(Table_ID) 
                    		,null,mContext,false,tmpF,Table);
            	}else{
            		Infos.singleton().getBackupNO();
            		ContentValues tmpF = new ContentValues();
            		tmpF.put("LastUpdateNO", "1");
            		Infos.singleton().W_db_Open("Update","DB_Trigger <>'' and SN= " + Integer.toString(Table_ID) 
            		,null,mContext,false,tmpF,ClassNM);
            		Infos.singleton().W_db_Open("Update","DB_Trigger <>'' and SN= " + Integer.toString(Table_ID) 
            		,null,mContext,false,tmpF,Table);
            	}
            	
            	// With k counting from zero, rows 0, 10, 20 count, so 25 rows add 3.
            	if(ClassNM.equals("tbAccessRight_4byte")) {//tbAccessRight_4byte 每10筆才計數一次
            		if((k % 10) == 0)
            			Total_UpQty ++;
            	}else
            		Total_UpQty ++;
    			// Appends a progress line with the running total to UpLoad.txt.
    			file_stream.writeText_continue("Info1", "UpLoad.txt", Table + ", " + ClassNM+ ", " + Integer.toString(Total_UpQty) + "\n", true);
            	// Passes this row's object and values to Convert_collect under the class name.
            	Convert_collect.StoreBack(ClassNM,tmpBackup,objTarget);
            	fs_Upload.moveToNext();
            }
        }        
        fs_Upload.close();
	}
	public LockItem CreateLock(Convert_collect.CollectList objCL_upload, int y, int UpLoadType) {

    	CreateLockAdmin objJCL = new CreateLockAdmin(mContext);
    	return objJCL.makeLockItemForAdmin(objCL_upload, y, UpLoadType);
	}
	public BPSLatestRollSeq CreateRolling(Convert_collect.CollectList objCL_upload, int y, int DeviceSN, String IsAdmin) {
		CreateRolling objJCL = new CreateRolling(mContext);
		return objJCL.makeRollingSeq(objCL_upload, y, DeviceSN, IsAdmin);
	}
	public BPSAutoUnlock CreateAutoUnlock(Convert_collect.CollectList objCL_upload, int y, int UpLoadType) {
    	CreateAutoUnlock objJCL = new CreateAutoUnlock(mContext);
    	return objJCL.makeAutoUnlock(objCL_upload, y, UpLoadType);
	}

	public BPSPropertyInfo CreateProperty(Convert_collect.CollectList objCL_upload, int y, int DeviceSN) {
		CreatePropertyInfo objBKThread = new CreatePropertyInfo(mContext);
		return objBKThread.makePropertyInfo(objCL_upload, y, DeviceSN);
	}
	/**
	 * Unlike CreateProperty, this takes the device serial as a String and calls the client
	 * variant.
	 */
	public BPSPropertyInfo CreateProperty_Client(Convert_collect.CollectList objCL_upload, int y, String DeviceSN) {
    	CreatePropertyInfo objJCL = new CreatePropertyInfo(mContext);
    	return objJCL.makePropertyInfo_Client(objCL_upload, y, DeviceSN);
	}

	
	public BPSParameter CreateParameter(Convert_collect.CollectList objCL_upload, int y, int UpLoadType) {
		CreateParameter objJCL = new CreateParameter(mContext);
		return objJCL.makeParameter(objCL_upload, y, UpLoadType);
	}

	public BPSAccount CreateAccount(Convert_collect.CollectList objCL_upload, int y, int DeviceSN) {
    	CreateAccountClient objJCL = new CreateAccountClient(mContext);
    	return objJCL.makeAccount(objCL_upload, y, DeviceSN);
	}

	public BPSClient CreatePureClient(Convert_collect.CollectList objCL_upload, int y,boolean forClient) {
    	CreatePureClient objJCL = new CreatePureClient(mContext);
    	return objJCL.makePureClient(objCL_upload, y, forClient);
	}

	public LockItem CreateLockClient(Convert_collect.CollectList objCL_upload, int y, int DeviceSN) {
    	CreateLockClient objJCL = new CreateLockClient(mContext);
    	return objJCL.makeLockItemForClient(objCL_upload, y, DeviceSN);
	}
	public BPSLog CreateLog(Convert_collect.CollectList objCL_upload, int y, int DeviceSN) {
    	CreateLog objJCL = new CreateLog(mContext);
    	return objJCL.makeLog(objCL_upload, y, DeviceSN);
	}
	public BPSTempKey CreateTID_Key(Convert_collect.CollectList objCL_upload, int y, int DeviceSN) {
    	CreateTID_Key objJCL = new CreateTID_Key(mContext);
    	return objJCL.makeTID_Key(objCL_upload, y, DeviceSN);
	}
	/**
	 * Uses the same admin helper as CreateLock but returns a BPSLock from its update method.
	 */
	public BPSLock UpdateLock(Convert_collect.CollectList objCL_upload, int y, int UpLoadType) {
    	CreateLockAdmin objJCL = new CreateLockAdmin(mContext);
    	return objJCL.UpdateLockItemForAdmin(objCL_upload, y, UpLoadType);
	}
	public BPSLock UpdateLock_Client(Convert_collect.CollectList objCL_upload, int y, int DeviceSN) {
    	CreateLockClient objJCL = new CreateLockClient(mContext);
    	return objJCL.UpdateLockItemForClient(objCL_upload, y, DeviceSN);
	}
	
	public BPSLatestSnFid CreateBPSLatestSnFid(Convert_collect.CollectList objCL_upload, int y, int DeviceSN, String IsAdmin) {
		CreateLastSN_FID objJCL = new CreateLastSN_FID(mContext);
		return objJCL.makeBPSLatestSnFid(objCL_upload, y, DeviceSN, IsAdmin);
	}
	
	public WIFIInfo CreateWifiInfo(Convert_collect.CollectList objCL_upload, int y, int UpLoadType) {
		CreateWifi_Info objJCL = new CreateWifi_Info(mContext);
		return objJCL.makeWifiInfo(objCL_upload, y, UpLoadType);
	}

	public WIFIRequest CreateWifi_Request(Convert_collect.CollectList objCL_upload, int y, int UpLoadType) {
		CreateWifi_Request objJCL = new CreateWifi_Request(mContext);
		return objJCL.makeWifi_Request(objCL_upload, y, UpLoadType);
	}
	public WIFIGateway CreateGateway_Request(Convert_collect.CollectList objCL_upload, int y, int UpLoadType) {
		CreateGateway objJCL = new CreateGateway(mContext);
		return objJCL.makeGateway(objCL_upload, y, UpLoadType);
	}

	/**
	 * BackupCount is reset before the login check, so it is zeroed even when the upload is skipped
	 * because the login flag is not "1".
	 */
	public void NetConnect(BackupUploader objUploader, String BK_Type, boolean pFlag, OTABackupManager objManager) {
		Log_Service.BackupCount=0;
		if(!Infos.singleton(mContext).getLogin().equals("1"))
			return;

		// execute runs on the calling thread, and its result decides which cleanup path follows.
		ResultWithData rwd = objUploader.execute();
		if (rwd.result == Result.SUCCESS) {
			BackupResult out[] = (BackupResult[])rwd.data;
			boolean arbitInd = false;
			// An error is checked first, so a result carrying both an error and an exception is
			// logged only as an error; only exception-only results set arbitInd.
			for(BackupResult temp : out) {
				if (temp.error != null && temp.error.length() > 0) {
					file_stream.writeText_continue("Info1", "BackupNO.txt", "BackupNO: " + temp.num + ", "
							+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
				}else if (temp.exception != null && temp.exception.length() > 0) {
					file_stream.writeText_continue("Info1", "BackupNO.txt", "BackupNO_exp: " + temp.num + ", "
							+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
					arbitInd = true;
				}
			}
			int lastBackupNO;
			// The last element's num becomes lastBackupNO, e.g. nums 4, 5, 6 give 6; an empty
			// array gives 0.
			if (rwd.data != null && ((BackupResult[])rwd.data).length > 0)
				lastBackupNO = ((BackupResult[])rwd.data)[((BackupResult[])rwd.data).length -1].num ;
			else 
				lastBackupNO = 0;

			// After a "Continue" upload, pending items, trigger tables up to lastBackupNO and the
			// rows marked '1' are cleared before the backup function is turned off; other BK_Type
			// values skip the cleanup.
			if(BK_Type.equals("Continue")) {
				new Test_upload_Update(mContext).ClearUpItem();
				new TransferDB(mContext).DeleteTriggerTables(true, lastBackupNO);
				new db_backup(mContext).ClearUpdateFlag(false, lastBackupNO);
				PersonalSetting.BackupFunction(false);
			}else if (BK_Type.equals("CheckRemain")) {
				file_stream.writeText_continue("Info", "UpTime.txt", "After continue, mydata: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
				new TransferDB(mContext).DeleteTriggerTables(true, lastBackupNO);
				new db_backup(mContext).ClearUpdateFlag(false, lastBackupNO);
				objManager.handleBackupResult(rwd);
				new Test_upload_Update(mContext).Up_CheckRemianPending(false, pFlag, lastBackupNO);
			}

			// Only a manual backup with an exception result resets the login status and shows
			// message 37.
			if (arbitInd && MyApp.UnderBackup_Manual) {
				GlobalVar.LoginStatus = "";
				new login_backup("", "", true, true, mContext).MSG_Code(37);
			}
		}else if (rwd.result == Result.ABORT_ACTION) {
			MyApp.UnderBackup = false;
			MyApp.UnderBackup_Manual = false;
			GlobalVar.LoginStatus = "";
		} else if (rwd.result == Result.BECOME_GHOST) {
			// Prepares a restart, then waits one second; an interrupt is only logged.
			try {
				OTA_Data_Process.Re_StartPrepare(true, MyApp.mContext);
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				new LogException(e, "NetConnect");
			}
		} else {
			GlobalVar.LoginStatus = "";
			login_backup objLB = new login_backup(
									""
									,""
									,true,true,mContext
								);
			if(MyApp.UnderBackup_Manual)
				objLB.MSG_Code(18);
			MyApp.UnderBackup = false;
			MyApp.UnderBackup_Manual = false;
		}
		// Reached on every path after the login check, so the next getData round starts from zero;
		// an early return leaves the counter as it was.
		Total_UpQty=0;
	}

	/**
	 * Walks every table listed in sqlite_master and resets the DB_Trigger and LastUpdateNO
	 * columns, then removes tbTempBackup entries.
	 */
	public void ClearUpdateFlag(boolean clearall, int BackupNO){
		Cursor fs_Upload = null;
    	ContentValues tmpF = new ContentValues();        		            	
		fs_Upload = Infos.singleton().W_db_Open("Run","SELECT name FROM sqlite_master WHERE type='table' " ,null,mContext,true,null,"");
    	if (fs_Upload.moveToFirst()) {
    		while(!fs_Upload.isAfterLast()) {
    			tmpF = new ContentValues();
    			String tmpTable = fs_Upload.getString(0);
    			// SQLite's internal tables and tbEventCtl_Trigger are skipped.
    			if (!tmpTable.equals("android_metadata") && !tmpTable.equals("sqlite_sequence") && !tmpTable.equals("tbEventCtl_Trigger")){
    				// tbTempBackup tables get no values to set; their entries are removed by the
    				// deletes after the loop.
    				if (tmpTable.contains("tbTempBackup")) {
    				}else {
	    				tmpF.put("DB_Trigger", "");
	    				tmpF.put("LastUpdateNO", "");
    				}
    				// Each table has its own try, so a table without these columns is logged and
    				// the walk goes on to the next table.
    				try {
    					// clearall or BackupNO -1 resets every row; otherwise only rows that
    					// getData marked with LastUpdateNO '1' are reset.
    					if (clearall || BackupNO == -1) {
    						Infos.singleton().W_db_Open("Update","", null,mContext,false,tmpF,tmpTable);
    					}else {
    						Infos.singleton().W_db_Open("Update","LastUpdateNO is not null and LastUpdateNO = ? " ,new String[] {"1"} ,mContext,false,tmpF,tmpTable);
    					}
    				}catch(Exception e) {
    					new LogException(e, "ClearUpdateFlag");
    				}
    			}
    			fs_Upload.moveToNext();
			}
    	}
    	fs_Upload.close();		
		
		// The same rule holds for the queue: delete everything, or only entries marked with
		// BackupNO '1'.
		if (clearall || BackupNO == -1) {
			Infos.singleton().W_db_Open("Delete", "Delete from tbTempBackup ", null ,mContext,false,null,"");
		}else {
			Infos.singleton().W_db_Open("Delete", "Delete from tbTempBackup where BackupNO= ? ", new String[] {"1"} ,mContext,false,null,"");
		}
		
		
		Cursor tmpCur = Infos.singleton().W_db_Open("Run","SELECT * FROM tbTempBackup "
				,null,mContext,true,null,"");
		int tmpQty = tmpCur.getCount();
		tmpCur.close();
		tmpCur = Infos.singleton().W_db_Open("Run","SELECT * FROM tbTempBackup where BackupNO='1' "
				,null,mContext,true,null,"");
		tmpQty = tmpCur.getCount();
		tmpCur.close();
	}
	/**
	 * True once the counter reaches the cap; for example, with SendMaxQty at 50, a counter of 50
	 * stops getData before its next row.
	 */
	public static boolean MaxGetUpdateQty() {	
		if (Total_UpQty >= Test_upload_Update.SendMaxQty) {
			return true;
		}else
			return false;
	}

	
}
