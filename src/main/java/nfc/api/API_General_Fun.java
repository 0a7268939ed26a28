/*
 * Ends an NFC authentication session with a lock over IsoDep and syncs the local database with the
 * lock's reply. AuthFinishCode moves pending keys from tbtemp_DeviceList into tbDeviceList and
 * packs the finish command into an NDEF mime record. It sends that record in two wrapped parts,
 * reads the reply, maps its status byte to GlobalVar.ErrorStatus, then passes the reply to
 * GetAdminLockNM. GetAdminLockNM walks the reply's type-length items into table updates and queued
 * log requests, and on protocol 0x10 or later schedules a ClientSync that may start an auto scan.
 * AuthAbort and DeleteClientLock tear a lock down; all shared state lives in GlobalVar, MyApp and
 * tables keyed by the hex DID_Str.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.GetParam_Parse;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.event.LocalEvent_DenounceLock;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_AddLog;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.comm.nfc_communication;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Holds only static helpers; callers read results from GlobalVar.ErrorStatus and the database
 * rather than from fields here.
 */
public class API_General_Fun {


	//============= Auth Abort =======================	
	public static String AuthAbort( boolean DeleCliLock, byte []DID, int SeqNo,Context mContext) throws Exception 
	{
		// Nothing in this method assigns GlobalVar.ErrorStatus, so callers get back whatever value
		// it already held. Exceptions are logged and swallowed, and then that same value is
		// returned.
		try {
			//invoke Del Lock
			if(DeleCliLock)
			{
				
				// Forget_Seq is false here, so SeqNo is written back into tbNewSeqNO instead of
				// being dropped. The local wipe finishes before the abort command is sent.
				DeleteClientLock( DID, false,SeqNo,mContext,false);
			}
			
			//step 1. format auth abort
			byte []
					AbortCMD_byte=IsoDep_Interface.NoData_Combine(new byte[]{(byte)0x02,(byte)0x05});
		
			// The same command is framed twice: the first frame goes out in "write" mode and its
			// reply is ignored, and the second frame carries the part whose reply is checked.
			byte []
					AuthAbort_Wrap=IsoDep_Access.Wrap_NDEF(AbortCMD_byte);
			byte []
					Success={(byte)0x90,(byte)0x00};

			//step 2. Cmd to get wrap NDEF
			IsoDep_Access.TransceiveTag(GlobalVar.myCard, AuthAbort_Wrap, "AuthAbort_Write","write");


			//step 3. send 2nd part
			AuthAbort_Wrap=IsoDep_Access.Wrap_NDEF_2nd(AbortCMD_byte);
			// 90 00 is the ISO 7816 success status word; only that exact two-byte reply clears
			// MyApp.NowState.
			byte []
					Result=IsoDep_Access.TransceiveTag(GlobalVar.myCard, AuthAbort_Wrap, "AuthAbort_Write","");

			//step 3. if success reset state
			if(Arrays.equals(Result, Success))
			{
				MyApp.NowState="";
			}

			// The card is closed whatever the reply was; an exception thrown earlier skips this
			// close.
			GlobalVar.myCard.close();

			//step 4. Return Error Code
			return GlobalVar.ErrorStatus;

		} catch (Exception ioe) {
			new LogException(ioe);
		}
		return GlobalVar.ErrorStatus;
	}
	
	
	//=============Auth Finish Flow ===================
	public static String AuthFinishCode( byte[] StatIPA, byte [] AutnPart0,String ExtraCmd, byte []DID,int SeqNO, byte [] Auth_NDEF_Str,Context mContext, boolean AES128) throws Exception 
	{
		// With AES128 the raw NDEF auth string is first converted by NFCtoBLE; otherwise it is
		// used unchanged.
		byte AutnPart0_Trans[];
		if(AES128)
		{	
			AutnPart0_Trans= adjust_protocol.NFCtoBLE(Auth_NDEF_Str);			
		}
		else
		{
			AutnPart0_Trans=Auth_NDEF_Str;
		}
		//---parameter collection
		String DID_Str=String_Byte.bytArrayToHex(DID);
		
		
		//step 1.  Move pending device keys into DB
		String StrSQL_Str2="Select * FROM tbtemp_DeviceList where DID_Str= '"+ DID_Str + "'";
		// This query runs outside the try block below, so a database failure here propagates to
		// the caller instead of becoming "ComError".
		Cursor c_modalParam_Db=Infos.singleton().W_db_Open("Run",StrSQL_Str2,null, mContext,true,null,"");
		
		if (c_modalParam_Db.getCount()>0)
		{
			// If several temp rows share the DID, the last one wins; columns 2 to 4 hold the key
			// blobs copied into tbDeviceList.
			c_modalParam_Db.moveToLast();
			ContentValues cv  = new ContentValues();
			cv.put("SDID_FID_Key",c_modalParam_Db.getBlob(2));
			cv.put("DID_FID_SN",c_modalParam_Db.getBlob(3));
			cv.put("DID_Key_RandomSimNO",c_modalParam_Db.getBlob(4));
			cv.put("EnablePIN","");
			Infos.singleton().W_db_Open("Update","DID_Str=?",new String[] {DID_Str},MyApp.mContext, false, cv,"tbDeviceList");
			
			// AutnPart0 is recomputed only when a temp row exists; otherwise the caller's
			// AutnPart0 supplies the 16 leading bytes of the finish command.
			AutnPart0=IsoDep_Interface.AuthRespose(AutnPart0_Trans,"Response",false,mContext,false,true);
			
			//step 2. remove temp device record			
			String StrSQL_Str="Delete FROM tbtemp_DeviceList where DID_Str= '"+ DID_Str + "'";
			// The temp row is removed after its keys are copied, so a later finish does not copy
			// them again.
			Infos.singleton().W_db_Open("Delete",StrSQL_Str,null, MyApp.mContext,false,null,"");
		}
		c_modalParam_Db.close();
		
		try
		{
			//===============step 3: Collect finish cmd into NDEF ========   
			int KeyLengthIn=0;
			// KeyLengthIn counts the 3-byte prefix 02 02 len plus the payload. For example, a
			// 2-byte ExtraCmd gives 2+18+3 = 23, and without one it is 17+3 = 20.
			if(!ExtraCmd.equals(""))
			{
				KeyLengthIn=ExtraCmd.getBytes().length+18+3;
			}
			else
			{
				KeyLengthIn=20;
			}
			
			// The payload buffer below is KeyLengthIn-3 bytes: bytes 0-15 auth part, byte 16
			// status, and, with an extra command, byte 17 its length followed by the command from
			// byte 18.
			byte [] 
					NDEF_HeaderStr_Byte=	MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,KeyLengthIn);

			byte[]
					finishCmd_in=new byte[KeyLengthIn-3];
			// AutnPart0 must hold at least 16 bytes, or this copy throws and the method falls
			// through to the "ComError" path.
			for(int i=0;i<16;i++)
			{
				finishCmd_in[i]=AutnPart0[i];
			}

			finishCmd_in[16]=StatIPA[0];//Write to Pass or Fail;	 
			//--Case finish back with extra command in			
			
			if(!ExtraCmd.equals(""))
			{
				// For lengths up to 127, toByteArray yields a single byte equal to the length.
				byte[] LengthToByteArray=BigInteger.valueOf(ExtraCmd.getBytes().length).toByteArray();
				finishCmd_in[17]=LengthToByteArray[0];//SCI command length;	 
				int i;
				for( i=0;i<ExtraCmd.getBytes().length;i++)
				{
					finishCmd_in[18+i]=ExtraCmd.getBytes()[i];
				}
			}		 
		
			// Matches the length of finishCmd_in: 17 without an extra command, and the character
			// count plus 18 with one; this equals the byte count for single-byte text.
			int PayloadLength=!ExtraCmd.equals("") ? ExtraCmd.length()+18 : 17;
			// Nesting builds mime header + [02 02 len] + payload, the same layout whose size
			// KeyLengthIn already accounts for.
			byte []  
					MimeType_NDEF=IsoDep_Access.NDEF_data(NDEF_HeaderStr_Byte,
							IsoDep_Access.NDEF_data(new byte[]{(byte)0x02,(byte)0x02,BigInteger.valueOf(PayloadLength).toByteArray()[0]},finishCmd_in));
					
			//4.send Finish Auth Cmd to device    
			byte []
					FinishAuth_Wrap = IsoDep_Access.Wrap_NDEF(MimeType_NDEF);
			// Same two-part send as AuthAbort; neither reply is examined here.
			IsoDep_Access.TransceiveTag(GlobalVar.myCard, FinishAuth_Wrap, "AuthFinishCode_Write","write");
			
			FinishAuth_Wrap = IsoDep_Access.Wrap_NDEF_2nd(MimeType_NDEF);
			IsoDep_Access.TransceiveTag(GlobalVar.myCard, FinishAuth_Wrap, "AuthFinishCode_Write","");

			//5.Get Feed back data and save into db
			byte []
					ReqKey = {
						(byte) 0x01};

			byte []
					ChangePIN = {
						(byte) 0x00};

			byte []
					RemoveGIN ={
						(byte) 0x03};

			byte []
					ChangeNM ={
						(byte) 0x05};
			
			// The byte at index 1 of this reply is used as the NDEF length for the read command
			// that follows.
			byte[]
					NDEFShort = IsoDep_Access.TransceiveTag(GlobalVar.myCard, IsoDep_Access.Read_NDEF_Len(), "AuthFinishCode_Finish_Read","");
			
			byte []
					ReAdd ={
						(byte) 0x04};
			
			//step.3 Read NDEF data
			byte []
					Result=IsoDep_Access.Read_NDEF_Data(new byte []{
				NDEFShort[1]
			});
			
			//step 5. Check data if there's store error code			
			byte []
					ReadData=IsoDep_Access.TransceiveTag(GlobalVar.myCard, Result, "AuthFinishCode_Finish_Read","");

			// The status byte sits just past the 3 header bytes and the mime type string, at
			// 3+MimeLength.
			int MimeLength=GlobalVar.MimeType.length();
			
			//low 6 bits: status code, high 2 bits: suspend status
			byte statusCode=(byte)(ReadData[3+MimeLength]&0x3F);
			// The suspend bits stay in place, so only 0x00, 0x40, 0x80 or 0xC0 are possible. For
			// example, 0x84 gives status 4 and suspend 0x80.
			byte suspendStatus=(byte)(ReadData[3+MimeLength]&0xC0)  ;
			
			// Stays "1" when both suspend bits are set (0xC0).
			String FW_SuspendFlag="1";
			
			//check permission first
			if(!GlobalVar.ErrorStatus.equals("Delete_Client"))//Delete client and invoke Auth Abort will affect this part.
			{
				// When ErrorStatus is already "Delete_Client" the whole switch is skipped, and
				// control goes straight to the suspend and ReAdd handling.
				switch(statusCode)
				{
							
				case 0:	
											
					ContentValues cv = new ContentValues();
					cv.put("HideLock","1");
					Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[] {DID_Str}, MyApp.mContext, false, cv, "tbDeviceList");
			
					// These three modes keep their ErrorStatus. A StatIPA value other than 1, 0, 3
					// or 5 also leaves it unchanged, and the later Unlock_OK assignment overwrites
					// these results unless the status is ReAdd.
					if(!GlobalVar.ErrorStatus.equals("Bypass") &&
						!GlobalVar.ErrorStatus.equals("DND_Mode") &&
						!GlobalVar.ErrorStatus.equals("Channel_Mode"))
					{

						if(StatIPA[0]==ReqKey[0])
						{//PIN status response					
							GlobalVar.ErrorStatus="StatIPA_OK";									

						}
						else if (StatIPA[0]==ChangePIN[0])
						{//Reset Pin Status									
							GlobalVar.ErrorStatus="Unlock_OK";
						}
						else if (StatIPA[0]==RemoveGIN[0])
						{//Remove GIN										

							GlobalVar.ErrorStatus="RemoveGIN_OK";
						}
						else if (StatIPA[0]==ChangeNM[0])
						{//Change name		

							GlobalVar.ErrorStatus="ChangeNM_OK";												
						}								
					}

					//change FW NM sync
					if (GlobalVar.ErrorStatus.equals("ChangeNM_OK"))
					{
						API_DB_Check_Write.SetDB_Mark("tbDeviceList","UR_NM_Sync","0",DID_Str,mContext);
						MyApp.NowState="";
						
					}	
			
					break;
					
					// Codes 6 and 8 return at once, skipping GetAdminLockNM, the sync timer,
					// GoRead and the UI broadcast.
					case 6: //status code 6, no permission
						GlobalVar.ErrorStatus="NoPermission";
						return GlobalVar.ErrorStatus;
					
					case 8: //status code 8, unlock OK
						GlobalVar.ErrorStatus="Unlock_OK";
						return GlobalVar.ErrorStatus;
					
									
					// Every other code, ReAdd (4) included, returns from here. Only status 1 with
					// 02 02 in the next two bytes wipes the lock.
					default://delete lock information when error  	
						if(ReadData[4+MimeLength] == (byte)0x02 && ReadData[5+MimeLength] == (byte)0x02 && statusCode==0x01)
						{
							GlobalVar.ErrorStatus="Delete_Client";	
							
							//Delete Client Manager first
							String Client_DB="Delete from tbClientList where DID_Str='" + DID_Str + "'";
							Infos.singleton().W_db_Open("Delete",Client_DB,null, MyApp.mContext,false,null,"");					

							//delete device  DB 
							String Dev_DB="Delete from tbDeviceList where DID_Str='" + DID_Str + "'";
							Infos.singleton().W_db_Open("Delete",Dev_DB,null, MyApp.mContext,false,null,"");	

							//TID
							String TIDDB="Delete from tbPRC_TID where DID_Str='" + DID_Str + "'";			
							Infos.singleton().W_db_Open("Delete",TIDDB,null, MyApp.mContext,false,null,"");

							//Access right
							String Access_DB="Delete from tbAccessRight where DID_Str='" + DID_Str + "'";			
							Infos.singleton().W_db_Open("Delete",Access_DB,null, MyApp.mContext,false,null,"");	
							
							
							//Invoke Abort
							AuthAbort(true, DID,SeqNO,mContext);
						
						}
						return GlobalVar.ErrorStatus;
						
				}//End of Switch
			}
			
			// Maps the suspend bits to the flag stored with the lock: 0x00 gives "4", 0x40 gives
			// "3", 0x80 gives "2".
			if(suspendStatus==0x00)
			{
				FW_SuspendFlag="4";
			}
			else if (suspendStatus==(byte)0x40)
			{
				FW_SuspendFlag="3";
			}
			else if (suspendStatus==(byte)0x80 )
			{
				FW_SuspendFlag="2";
			}
			else if (suspendStatus!=(byte)0xC0 )
			{
				FW_SuspendFlag="";
			}
			
			// Status 4 reaches this point only when the switch was skipped, because otherwise the
			// default branch has already returned.
			if(statusCode==ReAdd[0])
			{
				GlobalVar.ErrorStatus="IPA_ReAdd";
			}
			
			//fill suspend flag
			GetAdminLockNM(ReadData,DID_Str,mContext,false,false,FW_SuspendFlag,"");
			
			// The sync block timer fires 5 s after GoRead starts.
			QuaretorMain_1.handler.postDelayed(nfc_communication.timerRun_Sync_Block,5000);
			nfc_communication.GoRead();
			file_stream.writeText_continue("Info","flow.txt","run GoRead()\n",true);
			if(GlobalVar.CloseTimer)
			{
				file_stream.writeText_continue("Info","Timer.txt","CloseTimer: true out\n",true);
			}
			else
			{
				file_stream.writeText_continue("Info","Timer.txt","CloseTimer: false out\n",true);
			}
			// CloseTimer is logged and then reset, so each finish starts with it false.
			GlobalVar.CloseTimer=false;
			// Replaces the StatIPA result set in case 0 with "Unlock_OK"; only ReAdd keeps
			// "IPA_ReAdd".
			if(statusCode!=ReAdd[0])
			{
				GlobalVar.ErrorStatus="Unlock_OK";
			}
			UpdateUI("",mContext);
			return GlobalVar.ErrorStatus;
		}
		catch(Exception ioe)
		{
			new LogException(ioe);
		}
		
		// An earlier ErrorStatus survives an exception; only an empty one becomes "ComError".
		if(GlobalVar.ErrorStatus.equals(""))
		{
			GlobalVar.ErrorStatus="ComError";
		}
		return GlobalVar.ErrorStatus;
	}
	
	
	
	
	
	//============ Get Admin Lock Name ======================	
	//Updates administrator, lock name, access right, log and suspend status from the lock response
	public static void GetAdminLockNM( byte[] Result_1,String DID_Str,Context mContext,boolean No_Record,boolean Protocol1,String NL_Suspend_Flag,String Is_management_site) 

	{
		// Set before any length check, so even a short reply marks the BLE step done.
		GlobalVar.ble_Done=true;

		//check if success
		if(Result_1.length>20)
		{
			String_Byte.bytArrayToHex_Split(Result_1);

			//offset of the current item
			int ButtomNM=0;

			// Layout relative to OffSet: the item count is at 18, and each item is type, length,
			// then data. For example, with OffSet 0 the first item has type at 19, length at 20
			// (say 3) and data at 21-23, so the next type is at 24.
			if(Result_1.length>18+GlobalVar.OffSet && Result_1[18+GlobalVar.OffSet]>0)
			{
				// Kept outside the loop, so the "-1" substitution below carries over to later log
				// items.
				String Log_SuspendFlag=NL_Suspend_Flag;
				for(int i=0;i<Result_1[18+GlobalVar.OffSet];i++)
				{
					if(Result_1.length<=20+ButtomNM+GlobalVar.OffSet)
					{
						break;
					}
					byte itemLength=Result_1[20+ButtomNM+GlobalVar.OffSet];
					// Lengths of 128 or more read as negative in a signed byte and end parsing.
					if(itemLength<0)
					{
						break;
					}
					byte[] e = new byte[itemLength];
								
					//check length first
					if(Result_1.length>= itemLength+21+ButtomNM+GlobalVar.OffSet)
					{
						for(int y=0;y<itemLength;y++)
						{
							e[y]=Result_1[21+y+ButtomNM+GlobalVar.OffSet];

						}

						byte itemType=Result_1[19+ButtomNM+GlobalVar.OffSet];
						// Types 0 and 1 write the administrator and the lock name; No_Record
						// suppresses both writes. Bytes are decoded with the platform default
						// charset.
						if(itemType==0)
						{
							if(!No_Record)
							{
								ContentValues cv = new ContentValues();
								cv.put("Administrator",new String(e));
								Infos.singleton().W_db_Open("Update","DID_Str= ? ",new String[] {DID_Str},MyApp.mContext, false, cv,"tbDeviceList");
							}
						}
						else if(itemType==1)
						{
							if(!No_Record)
							{
								ContentValues cv = new ContentValues();
								cv.put("DeviceNM",new String(e));
								GlobalVar.SelectDeviceNM=new String(e);
								Infos.singleton().W_db_Open("Update","DID_Str= ? ",new String[] {DID_Str},MyApp.mContext, false, cv,"tbDeviceList");
							}
						}
						else if(itemType==2)//Access Right
						{
							// The old access-right string and blob are read before the rows are
							// deleted, so ByteToDBAccess can merge them with the new data.
							byte[] AR_Blob=new byte[0];
							Cursor c_access_DB=Infos.singleton().W_db_Open("Run","select * from tbAccessRight where DID_Str='"+ DID_Str +"'",null, mContext,true,null,"");
							c_access_DB.moveToFirst();
							String AR_Str;
							if(c_access_DB.getCount()>0)
							{
								AR_Blob=c_access_DB.getBlob(3);
								AR_Str=c_access_DB.getString(2);
							}
							else
							{
								AR_Str="";
							}
							Infos.singleton().W_db_Open("Delete","Delete from tbAccessRight where DID_Str= ?",new String[] {DID_Str},MyApp.mContext,false,null,"");
							AccessRight.ByteToDBAccess(e,new byte[0],DID_Str,AR_Str,AR_Blob,"");
							c_access_DB.close();
						}
						else if(itemType==3)//log record
						{
							// Protocol 08 log items are one byte longer: ID in bytes 0-3, type at
							// 6 and time at 7-10, instead of type at 5 and time at 6-9.
							boolean IsProtocol_08=new ParamConvert(mContext).IsProtocol_08();
							if(itemLength>=(IsProtocol_08 ? 11 : 10))
							{
								String Log_ID=Integer.toString((int) String_Byte.BytesToInt(new byte[]{e[0],e[1],e[2],e[3]}));
								byte[] Log_TimeByte=new byte[4];
								String Log_Type;
								if(IsProtocol_08)
								{
									Log_Type=Integer.toString((int) String_Byte.BytesToInt(new byte[]{0,0,0,e[6]}));
									for(int z=0;z<4;z++)
									{
										Log_TimeByte[z]=e[7+z];
									}
								}
								else
								{
									Log_Type=Integer.toString((int) String_Byte.BytesToInt(new byte[]{0,0,0,e[5]}));
									for(int z=0;z<4;z++)
									{
										Log_TimeByte[z]=e[6+z];
									}
								}
								// The lock sends seconds; the value is scaled to milliseconds for
								// the log request.
								long Log_Time=String_Byte.BytesToInt(Log_TimeByte)*1000L;
								Infos infos=Infos.singleton(mContext);
								byte[] SN_Byte=String_Byte.HextoByteArray(infos.getSN_Str(DID_Str));
								// The stored SN may be one or two bytes; either form is read as an
								// unsigned number.
								String SN_No=Integer.toString(SN_Byte.length==1
										? (int) String_Byte.BytesToInt(new byte[]{0,0,0,SN_Byte[0]})
										: (int) String_Byte.BytesToInt(new byte[]{0,0,SN_Byte[0],SN_Byte[1]}));
								String Admin_FID=infos.getAdminFID(DID_Str);
								String Rolling_NO=Integer.toString(Infos.singleton().getAdminRollingNO(DID_Str));
								if(Log_SuspendFlag.equals(""))
								{
									Log_SuspendFlag="-1";
								}
								Request_AddLog addLog=new Request_AddLog(mContext,DID_Str,"1",Log_Type,Long.toString(Log_Time),Log_ID,"1",Log_SuspendFlag,Admin_FID,Rolling_NO,SN_No,"");
								PendingRequestMaker.singleton(mContext).put(addLog);
							}
						}
						else if(itemType==4)//Access and suspend status
						{						
							// Bit 0 marks access granted, and bit 1 marks suspended; for example,
							// 0x03 sets AccessStatus 1 and SuspendFlag 1.
							if(itemLength==1)
							{
								int AccessBit=e[0]&1;
								int SuspendBit=e[0]&2;
								if(AccessBit==1)
								{
									String FID=Infos.singleton().getFid();
									String AR_Table=new ParamConvert(mContext).IsCodeLock(DID_Str) ? "tbAccessRight_4byte" : "tbAccessRight";
									ContentValues cv = new ContentValues();
									cv.put("AccessStatus","1");
									Infos.singleton().W_db_Open("Update","DID_Str=? and FID_Str= ?",new String[] {DID_Str,FID},MyApp.mContext, false, cv,AR_Table);
								}
								String ClientSuspend=Infos.singleton().getClientSuspend(DID_Str,Infos.singleton().getFid());
								boolean RefreshNeeded;
								// The UI refreshes only when the stored suspend state flips:
								// empty, null or "0" becoming suspended, or "1" becoming
								// unsuspended. The update covers every tbClientList row for this
								// DID.
								if(SuspendBit==2)
								{
									RefreshNeeded=ClientSuspend==null || ClientSuspend.equals("0") || ClientSuspend.equals("");
									ContentValues cv = new ContentValues();
									cv.put("SuspendFlag","1");
									Infos.singleton().W_db_Open("Update","DID_Str= ? ",new String[] {DID_Str},MyApp.mContext, false, cv,"tbClientList");
								}
								else
								{
									RefreshNeeded="1".equals(ClientSuspend);
									ContentValues cv = new ContentValues();
									cv.put("SuspendFlag","0");
									Infos.singleton().W_db_Open("Update","DID_Str= ? ",new String[] {DID_Str},MyApp.mContext, false, cv,"tbClientList");
								}
								if(RefreshNeeded)
								{
									CoreDB.Null_dataA_temp();
									CoreDB.RefreshUI my = new CoreDB.RefreshUI( "Refresh",  true);
									MyApp.handler_event_UI.post(my);
								}
							}
						}
						else if(itemType==5)//Access Right Matrix
						{
							// Only a 48-byte matrix is accepted; the current user's 4-byte rows
							// are cleared before the decoded rows are written.
							if(itemLength==48)
							{
								String FID = Infos.singleton().getFid();

								//delete all Access Right first
								String StrSQL=" delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ? ";
								Infos.singleton().W_db_Open("Delete",StrSQL,new String[] {DID_Str,FID},MyApp.mContext,false,null,"");	

								byte[] SN_Str = String_Byte.HextoByteArray(Infos.singleton().getSN_Str(DID_Str));

								//check length and decode
								byte[] v =new AccessRight_4byte().AR_PortionToAR_Byte(e,DID_Str);		
								new AccessRight_4byte().Byte40ToDB(v,DID_Str,FID,SN_Str);							
							}
						}

						// Advances past the type and length bytes and the data for every item, so
						// unknown types are skipped rather than stopping the walk.
						ButtomNM=ButtomNM+itemLength+2;
					}
					else
					{
						break;
					}
				}

			}
		}
			
		// Runs even when the reply was too short to parse.
		if (GlobalVar.DeviceProtocol>=0x10)//Device Protocol 16 or later 
		{
			ClientSync process = new ClientSync(DID_Str);
			Log_Service.mHandler_ClientSync.postDelayed(process,2000);
		}
			 
	}

	/**
	 * Carries the DID to SendLog when posted on the client sync handler.
	 */
	private static class ClientSync implements Runnable
	{
        private String DID_Str="";
        public ClientSync(String DID_Str1)
        {
      	  DID_Str=DID_Str1;
        }

        @Override
        public void run() {
      	 SendLog(DID_Str);
        }
	}
	
	
	
	//============ Delete Client Manager and update Seq NO ============
	public static void DeleteClientLock( byte[] Get_Key0_15, boolean Forget_Seq, int DeviceSeqNO,Context mContext,boolean mannual_remove_leave) 
	{
		try
		{
			// The DID bytes become the hex key used by every table touched below.
			String DID_Str= String_Byte.bytArrayToHex(Get_Key0_15);
	
			//=======step 1.  Get rolling number if any======
			String StrSQL_Str2="SELECT RollingNO FROM tbNewSeqNO where DID_Str=? ";		
			Cursor c_modalParam_DB=Infos.singleton().W_db_Open("Run",StrSQL_Str2,new String[]{DID_Str}, mContext,true,null,"");

			// RollingNO must be read before tbNewSeqNO is cleared below, so step 4 can write it
			// back.
			int RollingNO=0;
			if (c_modalParam_DB.getCount()>0)
			{		
				c_modalParam_DB.moveToFirst();
				RollingNO=c_modalParam_DB.getInt(0);
			}
			c_modalParam_DB.close();
			
			//step 2. Leave Gateway
			GetParam_Parse  LockInfor = new  GetParam_Parse(mContext);
			LockInfor.LockPairedByOther_Info_Gateway(DID_Str);
			
			// Only a manual removal records a denounce event; visible events for the DID are
			// cleared in every case.
			if(mannual_remove_leave)
			{
				LocalEvent_DenounceLock localEvent_denounceLock = new LocalEvent_DenounceLock(
						mContext, DID_Str, Infos.singleton().getLockNameByDID(DID_Str));
				localEvent_denounceLock.saveAndRefreshUI();
			}
			VisibleEventKeeper.singleton(mContext).deleteSpecificDID(DID_Str);

			//step 3.Deleted DB, include all information		
			StrSQL_Str2="Delete FROM tbLog where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			
			StrSQL_Str2="Delete FROM tbLog_Trigger where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			
			// Each lock also has its own log table named after its DID.
			String sql = "DROP TABLE IF EXISTS tbLog_"+ DID_Str;
			Infos.singleton().W_db_Open("Delete",sql,null, mContext,false,null,"");
						
			StrSQL_Str2="Delete FROM tbNewSeqNO where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
					
			StrSQL_Str2="Delete FROM tbGatewayList where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	

			StrSQL_Str2="Delete FROM tbDeviceList where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			
			StrSQL_Str2="Delete FROM tbClientList where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
					
			//clear out modal param
			StrSQL_Str2="Delete FROM tbModalParam where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
		
			//TID table
			StrSQL_Str2="Delete FROM tbPRC_TID where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			
			//Access Right
			StrSQL_Str2="Delete FROM tbAccessRight where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			
			StrSQL_Str2="Delete FROM tbAccessRight_4byte where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
		
			
			
			//Temp modal param DB
			StrSQL_Str2="Delete FROM tbtemp_DeviceList where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
						
			
			StrSQL_Str2="Delete FROM tbTempPRC_TID where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			
						
			//--Wifi bridge response cmd
			StrSQL_Str2="Delete FROM tbWifi_Response where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			
			//--Wifi bridge request cmd
			StrSQL_Str2="Delete FROM tbWifi_Request where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			
									
			StrSQL_Str2="Delete FROM tbGatewayList where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");
			
			//--Temp BackUp  List 
			StrSQL_Str2="Delete FROM tbTempBackup where DID_Str= '"+ DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");
			
			//reload locks in background
			Thread remote_lock = new Thread () {

					@Override
					public void run()
					{
						MyApp.getLock();
    				 
					}
		     		
				};

			remote_lock.start();
			
			//step 4. Reset Sequence NO.
			if(!Forget_Seq)
			{
				
				// The row was deleted above, so normally nothing is found and a new row is
				// appended with DeviceSeqNO and the saved RollingNO.
				String StrSQL_Str="SELECT * FROM tbNewSeqNO where DID_Str= ? ";		
				Cursor ct=Infos.singleton().W_db_Open("Run",StrSQL_Str,new String[]{DID_Str}, mContext,true,null,"");
			
				if(ct.getCount()>0)//Overwrite existing SeqNO
				{
					ContentValues cv = new ContentValues();
					cv.put("SeqNO",DeviceSeqNO);
					cv.put("RollingNO",RollingNO);

					file_stream.writeText_continue("Info1","Rolling.txt","DeleteClientLock: "+ Integer.toString(RollingNO) + "\n",true);
					
					Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] {DID_Str},mContext, false, cv,"tbNewSeqNO");
				}
				else//Add new SeqNO
				{
					Infos.singleton().appendNewSeqNO(DID_Str,DeviceSeqNO,RollingNO,"tbNewSeqNO");
				}
				
				ct.close();
			}
			else
			{
				//Delete SequenceNO
				StrSQL_Str2="Delete FROM tbNewSeqNO where DID_Str= '"+ DID_Str + "'";
				Infos.singleton().W_db_Open("Delete",StrSQL_Str2,null, mContext,false,null,"");	
			}
			
			Cursor ut=Infos.singleton().W_db_Open("Run","SELECT * FROM tbPRC_TID ",null, mContext,true,null,"");
			ut.close();
			
			// The UI refresh is posted only while the home lock list is showing.
			if(MyApp.ListPage.equals("HomeLock"))
			{
				CoreDB.RefreshUI my = new CoreDB.RefreshUI( "Refresh",  true);
				MyApp.handler_event_UI.post(my);	

			}
		}
		catch(Exception ioe)
		{
			// Any failure stops the remaining deletions, leaves the already-run ones in place, and
			// is only logged.
			new LogException(ioe);
		}
		
	}
	
	
	//============ Delete Only Client Manager Lock DB ======================
		public static void DeletePureClient( String DID_Str,String FID, Context mContext) 
		{

			
			//=============== Case Delete Self ================
			String mainFID = Infos.singleton().getFid();
	
			//if is self
			if(mainFID.equals(FID))
			{
				// The current user's own FID is never removed through this path.
				return;				
			}
			//if is client
			else
			{
				//step 1. get client info and email address
				String LockName = "";
				String devEmailAddress = "";
				
				String StrSQL_Str2="SELECT UserName, SN_Str, NickNM FROM tbClientList where DID_Str= ? and FID= ?";	
				Cursor c_modalParam_DB=Infos.singleton().W_db_Open("Run",StrSQL_Str2,new String[] {DID_Str,FID},mContext, true,null,"");
				c_modalParam_DB.moveToFirst();
				String Client_Status="";
				
				if (c_modalParam_DB.getCount()>0)
				{
					// NickNM (column 2) is preferred over UserName (column 0) when it is
					// non-empty.
					if(c_modalParam_DB.getString(2)!= null && !c_modalParam_DB.getString(2).equals(""))
					{
						LockName =c_modalParam_DB.getString(2);
					}
					else
					{
						LockName =c_modalParam_DB.getString(0);
					}
	
					
					//Get Client Type
					if(c_modalParam_DB.getString(1)!= null)
					{
						Client_Status =c_modalParam_DB.getString(1);
					}
				}			
				
				c_modalParam_DB.close();
				devEmailAddress=Infos.singleton().GetEmailByFID(FID);
				
				//step 3.   Delete Device and Client table and key
						
				Infos.singleton().W_db_Open("Delete","Delete from tbDeviceList where DID_Str= ? and FID_Str= ?",new String[] {DID_Str,FID},mContext, false, null, "");	
				
				// Every delete is scoped to both DID and FID, so other clients of the same lock
				// keep their rows.
				Infos.singleton().W_db_Open("Delete","Delete from tbClientList where DID_Str= ? and FID_Str= ?",new String[] {DID_Str,FID},mContext, false, null, "");	

				Infos.singleton().W_db_Open("Delete","Delete from tbAccessRight where DID_Str= ? and FID_Str= ?",new String[] {DID_Str,FID},mContext, false, null, "");	

				Infos.singleton().W_db_Open("Delete","Delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ?",new String[] {DID_Str,FID},mContext, false, null, "");	

				
			
			 }
			
		}
	
	//=============Update Card Activity ===========
	private static void UpdateUI(String SenderPass,Context mContext) 
	{		
		// Receivers registered for this action get the sender_pass extra, which is empty when
		// AuthFinishCode sends it.
		Intent intent=new Intent("com.android.list_filter");
		intent.putExtra("sender_pass", SenderPass);
		mContext.sendBroadcast(intent);
	
	}
	
	public static void DeleteSpecificLock_FW(String DID_Str,Context mContext)
	{
		// Runs on a new thread, so the firmware events may still exist when this method returns.
		new Thread(new Runnable(){
			@Override
			public void run(){
				VisibleEventKeeper.singleton(mContext).deleteSpecificUpdateFirmware(DID_Str);
			}}).start();
		
	}
	
	public static void DeleteBatteryNotify(String DID_Str,Context mContext)
	{
		// Unlike DeleteSpecificLock_FW, this removal runs on the caller's thread.
		VisibleEventKeeper.singleton(mContext).deleteSpecificLowBattery(DID_Str);
	}
	
	private static void SendLog(String DID_Str)
	{
		// An empty DID does nothing, and a busy or connected BLE session skips the sync with no
		// retry.
		if(!DID_Str.equals(""))
	    {
	        if(GlobalVar.BLE_DisConnected && BluetoothLeService.SessionDone)
	        {
	       	 new ClearGlobal_Var();
	       	 GlobalVar.ManualLock = true;
	       	 // API 21 and later use AutoScan_21; older releases use AutoScan.
	       	 if (Build.VERSION.SDK_INT >= 21)
	       		new AutoScan_21(true,DID_Str,"Client_Sync");
	       	 else
	       		new AutoScan(true,DID_Str,"Client_Sync");
	       	// The client sync is closed 15 s after the scan starts.
	       	Log_Service.mHandler_ClientSync.postDelayed(Log_Service.Close_Sync,15000);
	        }
	    }
	}
}
