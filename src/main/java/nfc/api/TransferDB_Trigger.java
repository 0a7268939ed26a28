/*
 * Installs SQLite triggers that mark each inserted, updated or deleted row in a DB_Trigger column
 * ('I', 'U' or 'D') and copy rows about to be deleted into a matching table named with a
 * "_Trigger" suffix. Renew_Trigger drives the work: TransferDB drops and recreates the "_Trigger"
 * tables, then CombineTrigger builds each table's SQL with InsertTrigger, UpdateTrigger and
 * DeleteTrigger and runs it through Infos.W_db_Open. The Context lives in a static field set by
 * the constructor, which must run before any database call.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;

public class TransferDB_Trigger {

	/**
	 * Static, so the Context from the most recent constructor call is the one every instance uses.
	 */
	private static Context mContext;
	
	public TransferDB_Trigger(Context context){
		TransferDB_Trigger.mContext = context;
	}
	
	/**
	 * The "_Trigger" tables are rebuilt before any trigger is created, because the delete triggers
	 * insert into them.
	 */
	public void Renew_Trigger(){
		TransferDB xTransferDB = new TransferDB(mContext);
		xTransferDB.DropNowTables("_Trigger");
		xTransferDB.CreateNewTable("_Trigger");
		CombineTrigger("tbParam");
		CombineTrigger("tbLog");
		CombineTrigger("tbClientList");
		CombineTrigger("tbSecurity");
		CombineTrigger("tbDeviceList");
		CombineTrigger("tbPRC_TID");
		CombineTrigger("tbDeleteList");
		CombineTrigger("tbModalParam");
		CombineTrigger("tbAccessRight");
		CombineTrigger("tbAccessRight_4byte");
		CombineTrigger("tbNewSeqNO");
		CombineTrigger("tbtemp_DeviceList");
		CombineTrigger("tbWifi_Request");
		CombineTrigger("tbWifi_Response");
		CombineTrigger("tbGatewayList");	
		
		AccessRightChange("tbAccessRight","tbClientList");
		AccessRight_4byte_Change("tbAccessRight_4byte","tbClientList");
		ParameterChange();
	}
	
	public void ScrrenTable(){
		
	}
	
	/**
	 * Each trigger is dropped if present and then created, so running this again replaces the
	 * triggers instead of failing on an existing name. tbDeviceList gets the insert trigger that
	 * also clears child shadow rows, and tbLog gets no insert trigger. Every table, tbLog
	 * included, gets update and delete triggers.
	 */
	public void CombineTrigger(String DBTable){
		try{	
		
			String xCreate = "";
			String xDrop = "";
			if(DBTable.equals("tbDeviceList")){
				xCreate = InsertTrigger_Device_Client(DBTable);
				xDrop = "DROP trigger IF EXISTS trigger_insert"+ DBTable;
				Infos.singleton().W_db_Open("Create", xDrop, null, mContext,false,null,"");
				Infos.singleton().W_db_Open("Create", xCreate, null, mContext,false,null,"");
			}else if(DBTable.equals("tbLog")){
				//NoNeed to Create
			}else{
				xCreate = InsertTrigger(DBTable);
				xDrop = "DROP trigger IF EXISTS trigger_insert"+ DBTable;
				Infos.singleton().W_db_Open("Create", xDrop, null, mContext,false,null,"");
				Infos.singleton().W_db_Open("Create", xCreate, null, mContext,false,null,"");
			}
			xCreate = UpdateTrigger(DBTable);
			xDrop = "DROP trigger IF EXISTS trigger_update"+ DBTable;
			Infos.singleton().W_db_Open("Create", xDrop, null, mContext,false,null,"");
			Infos.singleton().W_db_Open("Create", xCreate, null, mContext,false,null,"");
			xCreate = DeleteTrigger(DBTable);
			xDrop = "DROP trigger IF EXISTS trigger_delete"+ DBTable;
			Infos.singleton().W_db_Open("Create", xDrop, null, mContext,false,null,"");
			Infos.singleton().W_db_Open("Create", xCreate, null, mContext,false,null,"");
		}catch(Exception ex){
			LogException ErrorLog = new LogException(ex);
		}
	}
	
	/**
	 * The new row is marked 'I'. Its DID_Str is found again through new.SN and used to delete rows
	 * with that DID_Str from six child "_Trigger" tables, so shadow rows recorded for that device
	 * are cleared when it is inserted.
	 */
	public String InsertTrigger_Device_Client(String DBTable){
		String TriggerString = "";
		
		
		TriggerString = "CREATE TRIGGER trigger_insert"+DBTable+" AFTER INSERT ON "+DBTable+" for each row " +
				 " BEGIN " +
				 " Update "+DBTable+" Set DB_Trigger = 'I' where SN= new.SN; " +
				 " Delete from tbPRC_TID_Trigger where DID_Str in "+
				 " (select DID_Str from "+DBTable+" where SN= new.SN ); "+
				 " Delete from tbModalParam_Trigger where DID_Str in "+
				 " (select DID_Str from "+DBTable+" where SN= new.SN ); "+
				 " Delete from tbAccessRight_Trigger where DID_Str in "+
				 " (select DID_Str from "+DBTable+" where SN= new.SN ); "+
				 " Delete from tbAccessRight_4byte_Trigger where DID_Str in "+
				 " (select DID_Str from "+DBTable+" where SN= new.SN ); "+
				 " Delete from tbWifi_Request_Trigger where DID_Str in "+
				 " (select DID_Str from "+DBTable+" where SN= new.SN ); "+
				 " Delete from tbGatewayList_Trigger where DID_Str in "+
				 " (select DID_Str from "+DBTable+" where SN= new.SN ); "+
				 " END;";
		String xTrigger = TriggerString;
		
		return xTrigger;
		
	}
	
	/**
	 * Marks the new row 'I' through its SN. For tbGatewayList it also marks tbDeviceList rows with
	 * the same DID_Str 'U', unless they are already 'D'.
	 */
	public String InsertTrigger(String DBTable){
		String xTrigger = "CREATE TRIGGER trigger_insert"+DBTable+" AFTER INSERT ON "+DBTable+" for each row " +
						" BEGIN " +
						" Update "+DBTable+" Set DB_Trigger = 'I' where SN= new.SN; " +
						" END;";
		if(DBTable.equals("tbGatewayList")){
			xTrigger = "CREATE TRIGGER trigger_insert" + DBTable + " AFTER INSERT ON " + DBTable + " for each row " +
						" BEGIN " +
						" Update " + DBTable + " Set DB_Trigger = 'I' where SN= new.SN; "+
						" Update tbDeviceList Set DB_Trigger = 'U' where DB_Trigger <> 'D' and " +
						" DID_Str= new.DID_Str; " +
						" END;";
		}
		return 	xTrigger;
	}
	
	/**
	 * Runs before the update and marks the row 'U' and blanks LastUpdateNO. This happens only when
	 * the row is not 'I' or 'D' and the update leaves LastUpdateNO unchanged, so a row inserted as
	 * 'I' keeps 'I' through later edits.
	 */
	public String UpdateTrigger(String DBTable){
		String xTrigger = "CREATE TRIGGER trigger_update"+DBTable+" BEFORE UPDATE ON "+DBTable+" for each row " +
						" BEGIN " +
						" Update "+DBTable+" Set DB_Trigger = 'U', LastUpdateNO= '' where SN= old.SN and " +
						"DB_Trigger <> 'D' and DB_Trigger <> 'I'  and old.LastUpdateNO= new.LastUpdateNO" +
						"; " +
						" END;";
		
		// Also marks the tbDeviceList rows that share the old DID_Str as 'U'.
		if(DBTable.equals("tbGatewayList")){
			xTrigger = "CREATE TRIGGER trigger_update"+DBTable+" BEFORE UPDATE ON "+DBTable+" for each row " +
				 " BEGIN " +
				 " Update "+DBTable+" Set DB_Trigger = 'U', LastUpdateNO= '' where SN= old.SN and " +
				 "DB_Trigger <> 'D' and DB_Trigger <> 'I'  and old.LastUpdateNO= new.LastUpdateNO" +
				 "; " +
				 " Update tbDeviceList Set DB_Trigger = 'U', LastUpdateNO= '' where DB_Trigger <> 'D' and " +
				 " DID_Str= old.DID_Str; " +
				 " END;";
		}else if(DBTable.equals("tbParam")){
			// For tbParam the LastUpdateNO test is replaced: the row is marked only when one of
			// the six listed columns changes. A change to or from NULL does not count, since <>
			// against NULL is not true.
			xTrigger = "CREATE TRIGGER trigger_update"+DBTable+" BEFORE UPDATE ON "+DBTable+" for each row " +
					" BEGIN " +
					" Update "+DBTable+" Set DB_Trigger = 'U', LastUpdateNO= '' where SN= old.SN and " +
					"DB_Trigger <> 'D' and DB_Trigger <> 'I'  and ( old.SecretKey<> new.SecretKey " +
					" or old.IFTTT_Lock<> new.IFTTT_Lock " +
					" or old.IFTTT_Denied<> new.IFTTT_Denied " +
					" or old.DiagnosisLog<> new.DiagnosisLog " +
					" or old.CloudCentric<> new.CloudCentric " +
					" or old.TutorialShow<> new.TutorialShow" +
					"); " +
					" END;";
		}
		return xTrigger;
	}
	
	/**
	 * Marks the row 'D' and then copies it into DBTable+"_Trigger". The mark comes first, so the
	 * copy carries 'D' whenever DB_Trigger is among the copied columns. InsertTable with StartNO 1
	 * leaves source column 0 out of the copy.
	 */
	public String DeleteTrigger(String DBTable){
		String xTrigger = "CREATE TRIGGER trigger_delete"+DBTable+" BEFORE DELETE ON "+DBTable+" for each row " +
						" BEGIN " +
						" Update "+DBTable+" Set DB_Trigger = 'D' where SN= old.SN; " +
						InsertTable(DBTable,DBTable+"_Trigger",1)+" where SN= old.SN; " +
						" END;";
		
		// Copies the row only when APP_MAC_Key is not null, and marks tbDeviceList rows with the
		// same DID_Str 'U' unless they are 'D'.
		if(DBTable.equals("tbGatewayList")){
			xTrigger = "CREATE TRIGGER trigger_delete"+DBTable+" BEFORE DELETE ON "+DBTable+" for each row " +
						" BEGIN " +
						" Update "+DBTable+" Set DB_Trigger = 'D' where SN= old.SN; " +
						InsertTable(DBTable,DBTable+"_Trigger",1)+" where SN= old.SN and APP_MAC_Key is not null; " +
						
						" Update tbDeviceList Set DB_Trigger = 'U' where DB_Trigger <> 'D' and " +
						" DID_Str= old.DID_Str; " +
						" END;";
		}
		return xTrigger;
	}
	
	/**
	 * Returns, without running it, a trigger that marks every non-'D' row of DBTable2 'U' on any
	 * update of DBTable that keeps DID_Str and FID_Str. The condition tests only the updated row,
	 * so it picks all of DBTable2 or none.
	 */
	public String AccessRightChange(String DBTable, String DBTable2){
		
		String xTrigger = "CREATE TRIGGER trigger_change"+DBTable+" BEFORE UPDATE ON "+DBTable+
						" for each row  BEGIN " +
						" Update "+DBTable2+" Set DB_Trigger = 'U' where DB_Trigger <> 'D' " +
						" and old.DID_Str= new.DID_Str and old.FID_Str= new.FID_Str; " +
						" END;";
		return xTrigger;
	}
	
	/**
	 * Produces the same text as AccessRightChange; the trigger name differs only through DBTable.
	 */
	public String AccessRight_4byte_Change(String DBTable, String DBTable2){
		
		String xTrigger = "CREATE TRIGGER trigger_change"+DBTable+" BEFORE UPDATE ON "+DBTable+
						" for each row  BEGIN " +
						" Update "+DBTable2+" Set DB_Trigger = 'U' where DB_Trigger <> 'D' " +
						" and old.DID_Str= new.DID_Str and old.FID_Str= new.FID_Str; " +
						" END;";
		return xTrigger;
	}
	
	
	/**
	 * The column list comes from a SELECT * cursor, starting at index StartNO: columns (A, B, C)
	 * with StartNO 1 give "B, C". The caller appends the WHERE clause. Columns are read now, not
	 * when the trigger fires, so the source table must already exist.
	 */
	public String InsertTable(String SourceDBTable, String DestDBTable, int StartNO){
		String DBTable = "SELECT  * FROM " + SourceDBTable;
		String SelectStatment = "";
		Cursor xCursor = Infos.singleton().W_db_Open("Run",DBTable, null, mContext,true,null,"");
		int ColumnNo = xCursor.getColumnCount();
		String ColumnList = "";
		for(int I=StartNO;I< ColumnNo;I++){
			if(I==(ColumnNo-1)){
				ColumnList += xCursor.getColumnName(I);
			}else{
				ColumnList += xCursor.getColumnName(I)+", ";
			}
		}
		SelectStatment = "INSERT INTO "+DestDBTable+"("+ColumnList+") "+
						" SELECT "+ColumnList+" from "+SourceDBTable;
		xCursor.close();
		return SelectStatment;
		
	}
	
	//---------------------------------------------------------------------------------------
	
	private void ScreenTriggerDB(String DBTable){

		// For each 'I' row whose DID_Str and FID_Str are both set, deletes shadow rows with that
		// pair; rows with a null in either column are skipped.
		String StrSQL = "select DID_Str, FID_Str from "+DBTable+" where DB_Trigger= 'I'";
		
		Cursor xCursor = Infos.singleton().W_db_Open("Run", StrSQL, null, mContext,true,null,"");
		xCursor.moveToFirst();
		for(int J = 0; J < xCursor.getCount(); J++){
			if(xCursor.getString(0)!=null && xCursor.getString(1)!=null){
				String xDID = xCursor.getString(0);
				String xFID = xCursor.getString(1);
				String par[] = {xDID,xFID};
				String DeleteStatment = " delete from "+DBTable+"_Trigger where DID_Str = ? and FID_Str= ?";
				Infos.singleton().W_db_Open("Delete", DeleteStatment, par, mContext,false,null,"");
			}
			xCursor.moveToNext();
		}
		xCursor.close();		
	}
	
	//---------------------------------------------------------------------------------------
	
	private void ScreenTriggerDB_TempKey(String DBTable){
		
			
		
			// Same as ScreenTriggerDB, keyed on DID_Str and SN_Str.
			String StrSQL = "select DID_Str, SN_Str from "+DBTable+" where DB_Trigger= 'I'";
			Cursor xCursor = Infos.singleton().W_db_Open("Run", StrSQL, null, mContext,true,null,"");
			xCursor.moveToFirst();
			for(int J = 0; J < xCursor.getCount(); J++){
				if(xCursor.getString(0)!=null && xCursor.getString(1)!=null){
					String xDID = xCursor.getString(0);
					String xSN = xCursor.getString(1);
					String par[] = {xDID,xSN};
					String DeleteStatment = " delete from "+DBTable+"_Trigger where DID_Str = ? and SN_Str= ?";
					Infos.singleton().W_db_Open("Delete", DeleteStatment, par, mContext,false,null,"");
				}
				xCursor.moveToNext();	
			}
			xCursor.close();

	}
	
	/**
	 * Matches on DID_Str alone, so all of a device's shadow rows go once any of its rows is 'I'.
	 */
	private void ScreenTriggerDB_DID_only(String DBTable){

		String StrSQL = "select DID_Str from "+DBTable+" where DB_Trigger= 'I'";
		
		Cursor xCursor = Infos.singleton().W_db_Open("Run", StrSQL, null, mContext,true,null,"");
		xCursor.moveToFirst();
		for(int J = 0; J < xCursor.getCount(); J++){
			if(xCursor.getString(0)!=null ){
				String xDID = xCursor.getString(0);
				String par[] = {xDID};
				String DeleteStatment = " delete from "+DBTable+"_Trigger where DID_Str = ?";
				Infos.singleton().W_db_Open("Delete", DeleteStatment, par, mContext,false,null,"");
			}
			xCursor.moveToNext();
		}
		xCursor.close();		
	}
	
	/**
	 * Returns, without running it, a trigger that marks tbDeviceList rows with the new DID_Str 'U'
	 * on any update of tbModalParam, even rows already marked 'D'.
	 */
	public String ParameterChange(){
	
		String xTrigger = "CREATE TRIGGER trigger_change_ModalParam BEFORE UPDATE ON tbModalParam"+
						" for each row  BEGIN " +
						" Update tbDeviceList  Set DB_Trigger = 'U' " +
						" where tbDeviceList.DID_Str= new.DID_Str ; " +
						" END;";
		return xTrigger;
	}
	
}
