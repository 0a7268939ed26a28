/*
 * Parses parameter frames and client-list frames received from a lock, writes their contents into
 * local database tables through the Infos singleton, and keeps the gateway list consistent when a
 * lock pairs with a WiFi gateway. ParamParse stores each parameter in tbModalParam. When a gateway
 * parameter (37, 38 or 39) arrives, Append_Update_GatewayList reads the stored values back, purges
 * other gateways and their parameters through DeleteOtherGatewayParam and DelObseleteGateway, and
 * writes fresh gateway rows. ClientParse walks variable-length client records and updates access
 * rights, tbClientList, tbDeleteList and tbDeviceList. The static mContext is set by the
 * constructor and read by several methods, including static ones, so those rely on an instance
 * having been constructed first.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.param.GetParam;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.LogList;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class GetParam_Parse {
	/**
	 * Static, so every instance and static method here uses the context of the most recently
	 * constructed instance.
	 */
	private static Context mContext;
	
	public GetParam_Parse(Context context) { mContext = context; }

	/**
	 * Byte 13 holds the parameter count, and records start at byte 14. Each record is ParamID (1
	 * byte), DataLen (1 byte), DataLen value bytes and 4 CRC bytes. Each ID and value is written
	 * as hex into the tbModalParam row for DID_Str. Rolling is only passed on to the gateway
	 * update. Null frames and frames shorter than 14 bytes are ignored.
	 */
	public void ParamParse( byte[] bytreceive, String DID_Str, int Rolling) {
		int DataLen,index_abs=0,length;
		byte[] ParamID_byte = new byte[1]; 
		byte[] CRC = new byte[4];
		if (bytreceive == null || bytreceive.length < 14) return;
		byte ParamNum = bytreceive[13];
		String ParamID_Str, Value_Str;
		byte[] Value;
		boolean WiFi_Param=false;
		for (int i=0;i<ParamNum;i++){
			// Stops when the next record's ParamID/DataLen pair would lie past the buffer, even if
			// ParamNum claims more; records already stored stay stored.
			if (15+index_abs >= bytreceive.length) break;
			ParamID_byte[0] = bytreceive[14+index_abs];
			// DataLen is a signed byte, so lengths 0x80 to 0xFF read as negative and end parsing
			// in the next check.
			DataLen = bytreceive[15+index_abs];
			// A record ends at byte 20+DataLen+index_abs (start 14, plus 2 header bytes, DataLen,
			// and 4 CRC bytes). For example, DataLen 2 at index_abs 0 occupies bytes 14 to 21, so
			// the buffer must hold at least 22 bytes.
			if (DataLen < 0 || 20+DataLen+index_abs > bytreceive.length) break;
			Value = new byte[DataLen];
			for (int j=0;j<DataLen;j++)
				Value[j] = bytreceive[16+j+index_abs]; 
			for (int j=0;j<4;j++)
				CRC[j] = bytreceive[16+DataLen+j+index_abs]; 
			// ParamID + DataLen + data + CRC
			length=2+DataLen+4;
			// With DataLen 2, index_abs grows by 8, so the next ParamID is read at byte 22.
			index_abs += length;

			ParamID_Str = String_Byte.bytArrayToHex(ParamID_byte);
			Value_Str = String_Byte.bytArrayToHex(Value);

			ContentValues values=new ContentValues();
    		values.put("Value",Value);
			values.put("Value_Str",Value_Str);
				
			// Written in Update mode, keyed by lock DID and the hex parameter ID.
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str = ?", new String[] {DID_Str, ParamID_Str}, MyApp.mContext, false, values,"tbModalParam"); 
				
            // IDs are compared as hex strings of the single ID byte; Append_Update_GatewayList
            // reads 37, 38 and 39 back as IP address, PT and gateway ID.
            if (ParamID_Str.equals("37") || ParamID_Str.equals("38") || ParamID_Str.equals("39"))
            	WiFi_Param=true;
		}
		// Runs once after every record is stored, so it sees the new values. It must come before
		// the flag reset below, because Append_Update_GatewayList acts only while GatewayPair or
		// GatewayStartScan is true.
		if (WiFi_Param==true){
			Append_Update_GatewayList(DID_Str,Rolling);
			//執行過一次後，重新規劃pair流程
			GlobalVar.GatewayPair=false;
			GlobalVar.GatewayStartScan=false;
		}
	}
	
	/**
	 * Completes gateway pairing for a lock. The polling and pair-clear timers are always
	 * cancelled. Tables change only when the gateway is not yet recorded for this lock, a pair or
	 * scan is in progress, and Rolling is at least the gateway's stored rolling value. On success
	 * it writes two tbGatewayList rows: one tied to the lock, and one with an empty DID_Str
	 * carrying key, PT, SSID, token and PlainID. It then refreshes in-memory lists and moves
	 * pairing to step 3.
	 */
	private void Append_Update_GatewayList(String DID_Str_1, int Rolling) {
		QuaretorMain_1.handler.removeCallbacks(ParseAdvertise.timer_Polling);
		ParamActivity_1.handler_Timing_pair.removeCallbacks(ParamActivity_1.timer_ClearPair);
		GetParam GetParam_1=new GetParam();
		String GatewayID = GetParam_1.GetValue(DID_Str_1, "39");
		String GatewayIPAddr = GetParam_1.GetValue(DID_Str_1, "37");
		String GatewayNM_1 = GetParam_1.GetValue(DID_Str_1, "3a");
		String Key = GetParam_1.GetValue(DID_Str_1, "3b");
		String PT = GetParam_1.GetValue(DID_Str_1, "38");
		String Token = GetParam_1.GetValue(DID_Str_1, "27");
		// Token and PlainID default to empty strings so the ContentValues below never hold null
		// for them.
		Token=(Token==null)?"":Token;
		String PlainID = GetParam_1.GetValue(DID_Str_1, "26");
		PlainID=(PlainID==null)?"":PlainID;
		if (Infos.singleton().IsGatewayAdd(GatewayID,DID_Str_1)==false)
		{
			if (GlobalVar.GatewayPair==true ||  GlobalVar.GatewayStartScan==true){ //確認Gateway只被執行一次
				// A frame whose rolling value is below the stored one, e.g. 5 against 7, is
				// ignored, so an older frame cannot re-pair.
				if (Rolling>=Infos.singleton().getGW_Rolling(GatewayID)){//以Rolling code做為搭配的辨認
					// Name and SSID must be read before DeleteOtherGatewayParam. That method
					// deletes rows by every GatewayID linked to this lock, including the empty-ID
					// staged row read here.
					String GatewayName= getGatewayNM_Pair(DID_Str_1,0);
					String SSID= getGatewayNM_Pair(DID_Str_1,1);
					DeleteOtherGatewayParam(GatewayID, DID_Str_1);
					//Save to GatewayList DataBase
					Infos.singleton().appendGatewayList (GatewayID,GatewayIPAddr,GatewayName,GatewayNM_1,DID_Str_1,"","","tbGatewayList");
					ContentValues values = new ContentValues();
					// GW_Seq is reset to 0 on the lock-bound row just appended.
					values.put("GW_Seq",0);
					Infos.singleton().W_db_Open("Update","DID_Str= ? and GatewayID= ? ", new String[] {DID_Str_1,GatewayID}, MyApp.mContext, false,values,"tbGatewayList");
    				
					//新增後，再給值
					Infos.singleton().appendGatewayList (GatewayID,GatewayIPAddr,GatewayName,GatewayNM_1,"",Key,PT,"tbGatewayList");
					ContentValues values_1 = new ContentValues();
					values_1.put("SSID",SSID);
					values_1.put("Token",Token);
					values_1.put("PlainID",PlainID);
					values_1.put("GW_Rolling",Rolling);
					values_1.put("GW_Seq",0);
					Infos.singleton().W_db_Open("Update","DID_Str= '' and GatewayID= ? ",new String[] {GatewayID}, MyApp.mContext, false,values_1,"tbGatewayList");
    			
    				//更新一次Gateway, 使其與app同步
    				int Gateway_Status= (int) (System.currentTimeMillis() / 1000L);
    				// GatewayStatus holds the current Unix time in seconds cast to int. Both it
    				// and the cleared GatewayMiss apply to every row with this GatewayID,
    				// including the lock-bound and empty-DID rows.
    				ContentValues values_2 = new ContentValues();
    				values_2.put("GatewayStatus",Gateway_Status);
    				values_2.put("GatewayMiss",0);
    				Infos.singleton().W_db_Open("Update","GatewayID= ?", new String[] {GatewayID}, MyApp.mContext, false,values_2,"tbGatewayList");
    			
    				// Mirrors the cleared miss count in the in-memory gateway list; gateways
    				// absent from that list are left alone.
    				int index=MyApp.getGatewayList.GatewayID.indexOf(GatewayID);                    		

    				if (index>-1)
    					MyApp.getGatewayList.GatewayMiss.set(index, 0);
    		
    				index=MyApp.LockMac.DID_Str.indexOf(DID_Str_1);
    				if (index>=0)
        				MyApp.LockMac.GatewayLockStatus.set(index, "2"); //配對成功，此狀態為2

    				a_API_SetProperty.InsertApp_MAC_Key(DID_Str_1);
					
    				ContentValues values_3 = new ContentValues();  
    				values_3.put("Flag","3");
    				// Marks this lock's pending request with CommCode '03' as Flag 3.
    				Infos.singleton().W_db_Open("Update","DID_Str= ? and CommCode='03'",new String[] {DID_Str_1}, MyApp.mContext, false,values_3,"tbWifi_Request");
    			
    				ContentValues values_4 = new ContentValues();  
    				values_4.put("GatewayLockTime","");
    				Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] {DID_Str_1}, MyApp.mContext, false,values_4,"tbDeviceList");
    				//顯示訊息
    				LogShow LogShow_1 = new LogShow();
    				LogShow_1.Log_Show_Warm("Final Pairing", "Before Show Message");
					CoreDB.Null_dataA_temp();
					
    				// Moves the pairing screen to step 3 only after every table write above.
    				ParamActivity_1.StartGW_Pair(3);
				}
			}
		}
	}
	
	/**
	 * Reads the name and SSID staged for this lock in a tbGatewayList row with an empty GatewayID.
	 * Type 0 returns the name, defaulting to MyGateway when there is no row or the name is empty.
	 * Any other Type returns the SSID, which stays empty whenever the name was missing, even if an
	 * SSID was stored.
	 */
	private String getGatewayNM_Pair(String DID_Str, int Type){
		Cursor c_get_key = Infos.singleton().W_db_Open("Run", "select GatewayNM, SSID from tbGatewayList where DID_Str= ? and GatewayID= ''   ", new String[]{ DID_Str}, mContext, true, null,"");
		c_get_key.moveToFirst();
		String GatewayName="";
		String SSID ="";
		// getCount is tested first, so getString is never called on an empty cursor.
		if (c_get_key.getCount()>0 && c_get_key.getString(0)!= null && !c_get_key.getString(0).equals("")) {
			GatewayName= c_get_key.getString(0);
			if (c_get_key.getString(1)!= null)
				SSID= c_get_key.getString(1);
		}
		else
			GatewayName= "MyGateway";
		c_get_key.close();
		if (Type==0) return GatewayName; else return SSID;
	}

	/**
	 * Returns the name from the first row for this gateway, falling back to MyGateway when no row
	 * exists or the name is null or empty.
	 */
	public String getGatewayNM_Add(String GatewayID){
		Cursor c_get_key = Infos.singleton().W_db_Open("Run", "select GatewayNM from tbGatewayList where GatewayID= ?   ", new String[]{GatewayID}, mContext, true, null,"");
		c_get_key.moveToFirst();
		String GatewayName="";
		if (c_get_key.getCount()>0 && c_get_key.getString(0)!= null && !c_get_key.getString(0).equals(""))
			GatewayName= c_get_key.getString(0);
		else
			GatewayName= "MyGateway";
		c_get_key.close();
		return GatewayName;
	}
	
	/**
	 * Parses a lock's client list. Bytes 9–12 hold a frame timestamp shared by all clients, and
	 * byte 13 holds the client count. Each record from byte 14 holds SN (2), FID (16), Flag_1,
	 * Flag_2, UserType, Flag_3, AddTime (4), NameLength (1), the name, a role block, RecordTime
	 * (4) and LastModifyTime (4). Access rights are replaced only when the frame timestamp is
	 * newer than the stored one. Client rows change only when RecordTime is not older than the
	 * stored LML time.
	 */
	public void ClientParse(byte[] ReceiveMail, String DID_Str){
		byte[] DID_Str_byte = String_Byte.HextoByteArray(DID_Str);
		String FID_Str = "";
		String SN_Str ="";
		String NickName = "";
		String IsCard = "M"; 
		String Role = "";
	    byte[] FID_byte= new byte[16];
	    byte[] SN_byte= new byte[2];
	    byte[] temp_Byte= new byte[4];
	    byte[] AR_byte= new byte[16];
	    		
		if (ReceiveMail == null || ReceiveMail.length < 14) return;
		byte ClientNumber = ReceiveMail[13];
		int index_abs=0,length;
		byte[] Flag_1 = new byte[1]; //delete，set，block
	    byte[] Flag_2 = new byte[1]; //set as admin
	    byte[] FlagTemp = new byte[1];
		byte[] Flag_3 = new byte[1];
	    byte[] TimeStampArray= new byte[4];
	    byte[] RecordTimeArray= new byte[4];
	    byte[] LastModifyTimeArray= new byte[4];
	    byte NameLength;
	    byte[] NameByte= new byte[0]; 
	    int RecordTime=0;
	    int CommSeq_SN;
	    String DeleteClient;
	    String CodeLockKic = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(DID_Str); //pin code / KIC
	    boolean CodeLock = new ParamConvert(MyApp.mContext).IsCodeLock(DID_Str);
	    // Counts the 4-byte access-right entries read for admins; it becomes 3 once a KIC lock is
	    // seen and stays so for the rest of the loop.
	    int LengthByteSize = 10; //for PIN code and KIC
	    for (int i=0;i<ClientNumber;i++){
	    	//取得timestamp
			for (int j=0;j<4;j++)
				TimeStampArray[j] = ReceiveMail[j+9];
			int AR_TimeStamp = (int) String_Byte.BytesToInt(new byte[]{TimeStampArray[0], TimeStampArray[1], TimeStampArray[2], TimeStampArray[3]});

			//取得FID
			if (40+index_abs >= ReceiveMail.length) break;
			SN_byte[0] = ReceiveMail[14+index_abs];
			SN_byte[1] = ReceiveMail[15+index_abs];
			SN_Str = String_Byte.bytArrayToHex(SN_byte);
			for (int j=0;j<16;j++)
				FID_byte[j] = ReceiveMail[16+j+index_abs];
			FID_Str = String_Byte.bytArrayToHex(FID_byte);
				
			//取Flag_1，判斷Delete，set，block
			Flag_1[0] = ReceiveMail[32+index_abs];   
			Flag_2[0] = ReceiveMail[33+index_abs];
			//UserType
			byte UserType = ReceiveMail[34+index_abs];
			//AddMethod
			Flag_3[0] = ReceiveMail[35+index_abs];  
				
			// Role is 1 when Flag_2 has 0x02, otherwise 2 when Flag_3 has 0x04, otherwise empty.
			// For example, Flag_2 0x22 gives role 1 and IsCard C.
			if (((Flag_2[0]&0x02)==0x02))
				Role="1";
			else if ((Flag_3[0] & 0x04)==0x04)  //時間地區者
				Role="2";
			else
				Role="";
			FlagTemp[0] = Flag_2[0];
				
			if ((FlagTemp[0] & 0x20)==0x20)
				IsCard = "C";    //特共鑰匙
			else if((FlagTemp[0] & 0x08)==0x08)
				IsCard ="P";    //密碼"P"
			else
				IsCard ="M";    //一般手機"M"
				
			//取AddTime
			for (int j=0;j<4;j++)
				temp_Byte[j] = ReceiveMail[36+j+index_abs];

			//取NickNameLength
			NameLength = ReceiveMail[40+index_abs];
			// NameLength is a signed byte, so values over 127 read as negative and stop parsing.
			if (NameLength < 0 || 41+NameLength+index_abs > ReceiveMail.length) break;
				
			NameByte = new byte[NameLength];
				
			for(int k =0; k<NameLength; k++)
				NameByte[k] = ReceiveMail[41+k+index_abs];
				
			//取Role
			byte[] RoleType = new byte[18];
				
			// The role block is 48 bytes for a code lock, 20 for a KIC code lock and 18 otherwise.
			if (CodeLock){
				RoleType = new byte[48];
				if (CodeLockKic.equals("kic")) {
					RoleType = new byte[20];
					LengthByteSize = 3;
				}
			}
			else
				RoleType = new byte[18];
				
			// A record ends at 49+NameLength+role size+index_abs: start 14, plus 35 fixed bytes,
			// plus name and role. For example, a 4-byte name and an 18-byte role at index_abs 0
			// need 71 bytes.
			if (49+NameLength+RoleType.length+index_abs > ReceiveMail.length) break;
			for (int k=0;k<RoleType.length;k++)
				RoleType[k] = ReceiveMail[41+k+NameLength+index_abs];

			AccessRight_4byte AR = new AccessRight_4byte();
			byte AR_Type=RoleType[0];
			int AR_TimeStamp_DB = Infos.singleton().getAR_TimeStamp_Admin(DID_Str,FID_Str);
    			
			// Admin path (role byte 0x01, or any KIC lock): drops the stored 4-byte rights and
			// re-adds one entry per 4 bytes from role offset 4. The bound keeps reads inside the
			// block. An 18-byte block gives 3 entries (bytes 4–15), a 48-byte block gives 10
			// (bytes 4–43), and a 20-byte KIC block gives 3.
			if (AR_Type==0x01||CodeLockKic.equals("kic")){  //if Admin
				if (AR_TimeStamp>AR_TimeStamp_DB ){
					Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str=? and FID_Str=?", new String[] {DID_Str, FID_Str},mContext,false,null,"");
    					
					for (int k=0;k<LengthByteSize && 4*k+8<=RoleType.length;k++)
					{
						byte[]  AR_byteTemp = new byte[4];
						for (int j=0;j<4;j++)
							AR_byteTemp[j] = RoleType[j+4*k+4];
					
						AR.AppendARfromDevice_OnebyOne_1(AR.TransferByteToAR(AR_byteTemp), DID_Str,FID_Str, SN_byte,k);
					}
				}
			}
			else  //if client
			{
				// The client path takes role bytes 2–17 as the 16-byte access-right block.
				if (AR_TimeStamp>AR_TimeStamp_DB){
					for(int k =0; k<16; k++)
						AR_byte[k] = RoleType[k+2];
					AccessRight.ByteToDBAccess(AR_byte, null, DID_Str, FID_Str, SN_byte, "");
				}
			}
				
			for (int j=0;j<4;j++)
				RecordTimeArray[j] = ReceiveMail[41+NameLength+RoleType.length+j+index_abs];
			
			RecordTime =   (int)String_Byte.BytesToInt(RecordTimeArray);
			
			for (int j=0;j<4;j++)
				LastModifyTimeArray[j] = ReceiveMail[41+NameLength+RoleType.length+4+j+index_abs];
				
			String_Byte.BytesToInt(LastModifyTimeArray);                	

			// The offset advances before the staleness check, so a record skipped by continue
			// still moves parsing on. For example, a 4-byte name and an 18-byte role add 57.
			length=35+NameLength+RoleType.length;
			index_abs += length;
    			
	    	Infos.singleton().LML_Time(DID_Str, FID_Str);
	    	// Records older than the stored LML time are skipped, but by then their access rights
	    	// above have already been applied.
	    	if (Infos.singleton().LML_Time(DID_Str, FID_Str)>RecordTime) continue;  //判斷是否為舊的資料

			// Cursor c stays open through all three branches below and is closed at the end of the
			// iteration.
			Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[]{DID_Str, FID_Str},mContext,true,null, "");
			c.moveToFirst();
			// Name bytes decode with the platform default charset and are then trimmed.
			NickName=new String(NameByte);
			NickName=NickName.trim();

			String NickNM_DB="";
			// Looks up a nickname for this FID across all locks and uses the first row's NickNM if
			// one exists.
			Cursor c_nickname = Infos.singleton().W_db_Open("Run", "SELECT NickNM, FID_Str FROM tbClientList where FID_Str =?", new String[]{FID_Str},mContext,true,null, "");
			if (c_nickname.getCount()>0){
				c_nickname.moveToFirst();
				NickNM_DB =  c_nickname.getString(0);
			}
			c_nickname.close();

			// Delete applies when Flag_1 has bit 0x01 and Flag_2 lacks it; this wins over insert
			// or update.
			if((Flag_1[0]&0x01)==0x01 && (Flag_2[0]&0x01)==0){
				file_stream.writeText_continue("Info1", "Response_delete.txt", "07_ClientParse, DID_Str: "+DID_Str+", FID: "+FID_Str+", "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);

				String SQL_1_delete = "Delete from tbClientList where DID_Str=? and FID_Str=?";
				Infos.singleton().W_db_Open("Delete", SQL_1_delete, new String[] {DID_Str, FID_Str}, mContext, false, null, "");

				ContentValues values_4 =new ContentValues();
				values_4.put("RecordTime",RecordTime);
				Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str=?",new String[] {DID_Str,FID_Str}, mContext, false,values_4,"tbDeleteList");

				API_General_Fun.DeletePureClient(DID_Str, FID_Str, mContext);
			}
			else if(c.getCount()==0){  //更新DataBase
				file_stream.writeText_continue("Info1", "Response_delete.txt", "new client_ClientParse, DID_Str: " + DID_Str + ", FID: " + FID_Str + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

				GlobalVar.ErrorStatus="AddNewClient";
				
				//client 資料不同步時，先刪掉原有的，再執行新增
				DeleteClient = "Delete from tbClientList where DID_Str=? and SN_Str=?";  
				Infos.singleton().W_db_Open("Delete", DeleteClient, new String[] {DID_Str, SN_Str}, mContext, false, null, "");
	
				CommSeq_SN  = Infos.singleton(mContext).getCommSN(DID_Str);
    	    	// A negative CommSeq_SN from the store is clamped to 0.
    	    	if (CommSeq_SN <=0) CommSeq_SN=0;

    	    	Infos.singleton().appendClientList(DID_Str_byte, "", SN_byte, NickName, "Y", "", System.currentTimeMillis(), "", "", "", "", "", FID_byte, FID_Str, IsCard, null, null, null, 0L, 0L, "", "", "", "1", CommSeq_SN, "1",  "1",Role, "tbClientList");
				ContentValues values =new ContentValues();
				values.put("Unread", "1");
				values.put("RecordTime", RecordTime);
				values.put("AR_TimeStamp", AR_TimeStamp);
				// This update targets this lock's rows whose SN_Str is '00' or '0000'.
				Infos.singleton().W_db_Open("Update","DID_Str= ? and (SN_Str='00' or SN_Str='0000')",new String[] {DID_Str}, mContext, false,values,"tbClientList");
	
				LogList.HandleDeleteList(NickName,DID_Str,FID_Str,SN_Str,CommSeq_SN, "",0);

				ContentValues values_3 =new ContentValues();
				values_3.put("CommSeq_SN",CommSeq_SN);
				Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] {DID_Str}, mContext, false,values_3,"tbDeviceList");
			}
			else
			{
				Infos api_API_IO = Infos.singleton(mContext);
				
				CommSeq_SN  = api_API_IO.getCommSN(DID_Str);
    	    	if (CommSeq_SN <=0) CommSeq_SN=0;
    	    	
				ContentValues values =new ContentValues();
				values.put("UserName", NickName);
				// An existing nickname from any lock wins over the received name for Nick_UserNM;
				// both are lowercased.
				if (NickNM_DB.equals(""))
					values.put("Nick_UserNM", NickName.toLowerCase());
				else
					values.put("Nick_UserNM", NickNM_DB.toLowerCase());
				
				values.put("IsCard", IsCard);
				// A stored IsCard of Q (column 17 of the SELECT * row) is written as M instead of
				// the parsed type.
				if(c.getString(17).equals("Q"))
					values.put("IsCard", "M");
				Infos.singleton().W_db_Open("Update","DID_Str=? and FID_Str=?",new String[] {DID_Str,FID_Str}, mContext, false,values,"tbClientList");
				values.clear();
    		
				values.put("CommSeq_SN",CommSeq_SN);
				Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] {DID_Str}, mContext, false,values,"tbDeviceList");
				values.clear();
				
				values.put("SN_Str",SN_Str);
				Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[] {DID_Str, FID_Str}, mContext, false, values,"tbDeleteList");
	
				String ExistSN_Str = c.getString(13);
				// When the stored SN (column 13) differs and equals ffff, the client is rebuilt.
				// Its own row and any row holding the new SN are deleted, then it is appended with
				// the new SN. Other mismatches keep the row as updated above.
				if (!ExistSN_Str.equals(SN_Str) )
				{
					if (ExistSN_Str.equals("ffff"))
					{
						file_stream.writeText_continue("Info1", "Response_delete.txt", "ExistSN_Str.equals(SN_Str)_ClientParse, DID_Str: " + DID_Str + ", FID: " + FID_Str + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

						String DeleteClient_1 = "Delete from tbClientList where DID_Str=? and FID_Str=?";
						Infos.singleton().W_db_Open("Delete", DeleteClient_1, new String[] {DID_Str, FID_Str}, mContext, false, null, "");
					
						//當FID不同，而SN_Str相同時，表示已經被取代了，所以把前一個刪掉
						DeleteClient = "Delete from tbClientList where DID_Str=? and SN_Str=?";
						Infos.singleton().W_db_Open("Delete", DeleteClient, new String[] {DID_Str, SN_Str}, mContext, false, null, "");					

						CommSeq_SN  = api_API_IO.getCommSN(DID_Str);
	    	    		if (CommSeq_SN <=0) CommSeq_SN=0;
						
		    	    	Infos.singleton().appendClientList(DID_Str_byte, "", SN_byte, NickName, "Y", "", System.currentTimeMillis(), "", "", "", "", "", FID_byte, FID_Str, IsCard, null, null, null, 0L, 0L, "", "", "", "1", CommSeq_SN, "1", "1", Role,"tbClientList");
		    	    	ContentValues values_2 =new ContentValues();
		    	    	values_2.put("Unread", "1");
		    	    	values_2.put("RecordTime", RecordTime);
		    	    	
						Infos.singleton().W_db_Open("Update","DID_Str= ? and (SN_Str='00' or SN_Str='0000')",new String[] {DID_Str}, mContext, false,values_2,"tbClientList");
						
						ContentValues values_3 =new ContentValues();
		    	    	values_3.put("CommSeq_SN",CommSeq_SN);
		    	    	Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] {DID_Str}, mContext, false,values_3,"tbDeviceList");
					}
				}
			}			
			c.close();
	    }
	}
	

	/**
	 * Detaches a lock before it is added again. Other gateways are asked to drop the lock through
	 * DelObseleteGateway, then every tbGatewayList row for the lock is deleted, including the row
	 * for GatewayID_1.
	 */
	public static void DeleteBeforeAddLock (String DID_Str_1, String GatewayID_1){
		DelObseleteGateway(DID_Str_1, GatewayID_1);
		Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where DID_Str= ?  ", new String[] {DID_Str_1}, mContext, false, null,"");
    }
	
	/**
	 * Clears gateway state before a lock pairs with GatewayID_1, in passes. First it deletes
	 * parameters of other locks listed under this gateway, then parameters of other locks whose
	 * parameter 39 names it. Next it removes this lock remotely from its other gateways. Finally
	 * it deletes every gateway row tied to this lock or gateway, plus rows whose GatewayID
	 * contains ten zeros. The DID_Str <> ? clause spares the current lock's parameters.
	 */
	private static void DeleteOtherGatewayParam(String GatewayID_1, String DID_Str_1){
		Cursor list = Infos.singleton().W_db_Open("Run", "SELECT GatewayID, DID_Str FROM tbGatewayList where GatewayID= ?",new String[]{(GatewayID_1)},MyApp.mContext,true,null,"");
		list.moveToFirst();
		for (int j=0;j< list.getCount();j++){
			String DID_Str = list.getString(1);
			if (DID_Str!= null){
				Infos.singleton().W_db_Open("Delete", " delete from tbModalParam where DID_Str= ? and DID_Str <> ?", new String[] {DID_Str,DID_Str_1}, mContext, false, null,"");
			}
			list.moveToNext();
		}
		list.close();
		
		//只要其他GW連接到此，就要清掉
		Cursor list_1 = Infos.singleton().W_db_Open("Run", "SELECT DID_Str FROM tbModalParam where ParamID_Str= '39' and Value_Str= ?",new String[]{(GatewayID_1)},MyApp.mContext,true,null,"");
		list_1.moveToFirst();
		for (int j=0;j< list_1.getCount();j++){
			String DID_Str = list_1.getString(0);
			if (DID_Str!= null){
				Infos.singleton().W_db_Open("Delete", " delete from tbModalParam where DID_Str= ? and DID_Str <> ?", new String[] {DID_Str,DID_Str_1}, mContext, false, null,"");
			}
			list_1.moveToNext();
		}
		list_1.close();		
		// Must run before the gateway rows are deleted below, because it finds the other gateways
		// from those rows.
		DelObseleteGateway(DID_Str_1, GatewayID_1);

		//只要其他lock連接到此GW，就要清掉
		Cursor list_2 = Infos.singleton().W_db_Open("Run", "SELECT GatewayID FROM tbGatewayList where DID_Str= ? or GatewayID= ?",new String[]{(DID_Str_1),(GatewayID_1)},MyApp.mContext,true,null,"");
		list_2.moveToFirst();
		for (int j=0;j< list_2.getCount();j++){
			String GatewayID = list_2.getString(0);
			if (GatewayID!= null){
				Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID= ?  ", new String[] {GatewayID}, mContext, false, null,"");
			}
			list_2.moveToNext();
		}
		list_2.close();		

		//把tbGateway有0000000000的GW刪掉
		Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID like '%0000000000%'", null, mContext, false, null,"");
	}
	
	/**
	 * For each non-empty gateway ID recorded for this lock other than GatewayID_1, asks Wifi_Sync
	 * to remove the lock from that gateway; local rows are left for the caller to delete.
	 */
	private static void DelObseleteGateway(String DID_Str_1, String GatewayID_1){
		Cursor list_3 = Infos.singleton().W_db_Open("Run", "SELECT GatewayID FROM tbGatewayList where DID_Str= ? and GatewayID <>?",new String[]{DID_Str_1,GatewayID_1},MyApp.mContext,true,null,"");
		list_3.moveToFirst();
		for (int j=0;j< list_3.getCount();j++){
			String GatewayID = list_3.getString(0);
			if (GatewayID!= null && !GatewayID.equals("")){
				new Wifi_Sync().Wifi_DeleteLock_Gateway(DID_Str_1, "", null, GatewayID, "1", MyApp.mContext);
			}
			list_3.moveToNext();
		}
		list_3.close();		
	}
	
	/**
	 * Removes every row for the gateway, whichever lock it is tied to.
	 */
	public static void DelGatewayByGateway(String GatewayID_1){
		Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID= ? ", new String[] {GatewayID_1}, MyApp.mContext, false, null,"");				
	}
	
	
	/**
	 * Handles a lock now paired elsewhere. It removes the lock through Wifi_Sync from the gateway
	 * in its first tbGatewayList row and deletes the lock's rows. It then deletes the gateway's
	 * remaining row when exactly one is left. If the lock had no row, GatewayID_1 stays empty and
	 * the second step looks at rows with an empty GatewayID.
	 */
	public void LockPairedByOther_Info_Gateway (String DID_Str_1){
		String GatewayID_1="";
		Cursor list = Infos.singleton().W_db_Open("Run", "SELECT GatewayID, DID_Str FROM tbGatewayList where DID_Str= ?",new String[]{(DID_Str_1)},MyApp.mContext,true,null,"");
		list.moveToFirst();
		if (list.getCount()>0 && list.getString(0)!= null){
			GatewayID_1 = list.getString(0);
			Wifi_Sync Wifi_Sync_1= new Wifi_Sync();
			Wifi_Sync_1.Wifi_DeleteLock_Gateway(DID_Str_1, "", null, GatewayID_1, "1", MyApp.mContext);
			Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where DID_Str= ? ", new String[] {DID_Str_1}, MyApp.mContext, false, null,"");				
		}
		list.close();
		
		//用同樣的GatewayID刪掉原有的GW
		Cursor list_1 = Infos.singleton().W_db_Open("Run", "SELECT GatewayID, DID_Str FROM tbGatewayList where GatewayID= ?",new String[]{(GatewayID_1)},MyApp.mContext,true,null,"");
		list_1.moveToFirst();
		// With two or more rows still sharing the ID, nothing is deleted.
		if (list_1.getCount()==1){
			Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID= ? ", new String[] {GatewayID_1}, MyApp.mContext, false, null,"");				
		}		
		list_1.close();
	}
	
}
