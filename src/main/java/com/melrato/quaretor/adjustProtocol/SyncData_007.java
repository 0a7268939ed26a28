/*
 * Builds a sync payload for one device and, in a later call, commits the database changes that
 * payload carried. Sync_DataIN reads the device's pending deletes, access-right assignments and
 * suspends from local tables. It packs as many of them as fit into a fixed 173-byte budget behind
 * an IV and counters, then marks the rows it used with DeleteNow='1', Access_Sync='2' or
 * SuspendSync='2'. Sync_2nd must run afterwards: it reads the static ChangeQty and mask_type left
 * by Sync_DataIN, removes the DeleteNow clients and their related rows, and clears every '2' mark.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import quaretor.server.xml.ParamConvert;

import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class SyncData_007 {
	public static String mask_type = "";
	/**
	 * ChangeQty is the entry count written to payload byte 26: the capped deletes plus the
	 * assignments, the auth card and the suspends.
	 */
	public static int AssignQty, ChangeQty; 
	/**
	 * The packet is built only for reset_mode "Normal" or "Normal_IPA"; any other mode returns an
	 * empty array. AssignQty, ChangeQty and mask_type are kept in static fields for Sync_2nd to
	 * read. mask_type is "Delete" only when delete rows exist.
	 */
	public static byte[] Sync_DataIN(byte[] IV, byte[] Auth_Cmd, byte[] DIV, String reset_mode, String ena_disable, byte[] BleOpenCard_check, byte[] AliveCounter, int LogSN, Context context, Boolean reset_counter, boolean Send_Tag) throws Exception { int data_Tail=3;
		// AR_4byte supplies the 48-byte access-right portions, which are used only on the CodeLock
		// path.
		AccessRight_4byte AR_4byte        = new AccessRight_4byte();
		Cursor CtA, CtC, del_dA_Ct; 
		// Ar_Ct and Sys_Info stay 0 in every entry. Delete_Mask starts at 0xff but is set to 0x00
		// before any delete entry is written.
		byte Delete_Mask[]={(byte)0xff}, Delete_Cmd[]={0x01}, Sys_Info[]={0}, Ar_Ct[]={0};  
		byte PassCode_Card[]; 
		byte[] fin_Packet_Byte = new byte[0]; 
		ContentValues cv = new ContentValues(); 
		String DID_Str   = String_Byte.bytArrayToHex(DIV);
		boolean CodeLock = new ParamConvert(context).IsCodeLock(DID_Str);
		int LOLA, AS_Ct; 	
		// Every entry starts with a 9-byte head: SN byte, command, mask, Ar_Ct, Sys_Info and a
		// 4-byte passcode. A CodeLock entry adds a 48-byte access-right portion (57 bytes in all);
		// any other adds a 22-byte one (31 bytes). CodeLock also picks which table the pending
		// assignments come from.
		if(CodeLock){		
			LOLA = 57;  //Little Large
			CtA = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str=? and Access_Sync='1'", new String[]{DID_Str}, context, true, null, ""); 
			// With CodeLock the pending row count is divided by ten, so 25 rows give an AssignQty
			// of 2.
			AssignQty = CtA.getCount()/(10);
		}else{
			CtA = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and Access_Sync='1'", new String[]{DID_Str}, context, true, null, ""); 
			AssignQty = CtA.getCount();
			LOLA = 31;  //Little Large		
		}
		// PassCode_Card is the 4-byte value from getAddCommSN, copied into bytes 5 to 8 of every
		// entry head.
		PassCode_Card  = String_Byte.IntToBytes(Infos.singleton().getAddCommSN(DID_Str, 1)); 			
		//get the each SN No start///////////////////////////////////////////////////////////////////////////////////////////////////////////////
		del_dA_Ct = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and DeleteCheck='1'", new String[]{DID_Str}, context, true, null, ""); 
		int del_Ct = del_dA_Ct.getCount(); 
		mask_type = (del_Ct>0) ? "Delete" : "";		
		// At most 12 delete slots of 9 bytes are reserved, so deletes never take more than 108 of
		// the 173 bytes.
		del_Ct=(del_Ct>12) ? 12:del_Ct;	//9*12 = 108	9:delete sn length	
		// An auth card entry is considered only when Auth_Cmd is exactly {5,4}.
		int Add_Auth_Card = Arrays.equals(Auth_Cmd, new byte[]{5,4}) ? 1 : 0;
		
		//Suspend_Manage start////////////////////////////////////////////////////////////////////////////////////////////////////
		CtC = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and SuspendSync='1'", new String[]{DID_Str}, context, true, null, ""); 
		int CC = CtC.getCount();
		
		int sn_length=9;
		int Del_Len = del_Ct*sn_length;
		// Space goes in a fixed order: deletes, then the auth card, then assignments, then
		// suspends. For example, with 12 deletes and LOLA 31, remain is 65. The auth card leaves
		// 34, one assignment fits (34/31), and (34-31)/9 gives 0 suspends.
		int remain = 173-Del_Len;
		// no room left for the auth. card
		if(remain/LOLA == 0) Add_Auth_Card=0;
		int Auth_Qty = LOLA*Add_Auth_Card;
		remain = remain-Auth_Qty;
		// limit the assignments and suspends to the remaining space
		if(AssignQty > remain/LOLA) AssignQty = remain/LOLA;
		AS_Ct = AssignQty;
		// Suspends get only what the assignments leave, so all sections together never exceed 173
		// bytes.
		int max_Suspend = (remain-AS_Ct*LOLA)/sn_length;
		if(CC > max_Suspend) CC = max_Suspend;
		//get the each SN No end///////////////////////////////////////////////////////////////////////////////////////////////////////////////

		ChangeQty = del_Ct+AS_Ct+Add_Auth_Card+CC;

		try{
		if( (reset_mode.equals("Normal")) || (reset_mode.equals("Normal_IPA")) ){
			// Entries start at payload offset 27. Before them come 16 IV bytes, the check byte at
			// 16, the next counter at 17-20, AliveCounter at 21, the current counter at 22-25 and
			// ChangeQty at 26. Assignments start right after the reserved delete slots.
			int Assign_Start = Del_Len+27;
			int Suspend_Len = CC*sn_length;
			// data_Tail adds room for the 3-byte header {0x05, 0x03, length} prepended below, so
			// SData_inside is exactly the payload without it.
			int Packet_Len = AS_Ct*LOLA+Assign_Start+Auth_Qty+Suspend_Len+data_Tail;
			
			// SData is the MIME-type prefix sized for the full Packet_Len; it is joined with the
			// payload in the NDEF_data call at the end.
			byte[] SData = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, Packet_Len);
			byte[] SData_inside = new byte[Packet_Len-data_Tail];
			for(int i=0; i<16; i++) SData_inside[i] = IV[i]; 
		
			SData_inside[16]= BleOpenCard_check[0];
			byte[] Counter_Next = String_Byte.IntToBytes(LogSN+1);
			for(int i=0; i<4; i++) SData_inside[17+i] = Counter_Next[i];
			SData_inside[21]= AliveCounter[0];
			// LogSN of -1 sends 0 as both the current and the next counter.
			byte[] Counter_Now = (LogSN==-1)? String_Byte.IntToBytes(0) : String_Byte.IntToBytes(LogSN);
			for(int i=0; i<4; i++) SData_inside[22+i] = Counter_Now[i];
			//**Delete Start Section*****************************************************************************************			
			SData_inside[26] = (byte)ChangeQty;
			del_dA_Ct.moveToFirst(); 
			
			// Only rows whose column 11 is "1" fill a slot. sn_order advances only for those rows,
			// which packs written deletes from offset 27, while reserved slots left unused stay
			// zero.
			boolean del_log = false;
			for(int i=0, sn_order=0; i<del_Ct; i++ ){
				if( (del_dA_Ct.getString(11) != null) && (del_dA_Ct.getString(11).equals("1"))){ //delete for mySQL
					Delete_Mask = new byte[]{0x00};
					Delete_Cmd = new byte[]{0x01};
					del_log = true;
				}
				//Delete SN use System Command																															
 				if(del_log){
 					file_stream.writeText_continue("Info", "log.txt", "IPA Delete SN: "+String_Byte.bytArrayToHex(del_dA_Ct.getBlob(3))+"\n", true);
 					int CZ = sn_order*sn_length;
 					// An SN byte of 0x00 is sent as 0xff.
 					SData_inside[27+CZ]= del_dA_Ct.getBlob(3)[0];	if(del_dA_Ct.getBlob(3)[0]==0x00)  SData_inside[27+CZ] = (byte)0xff;											
					SData_inside[28+CZ]= Delete_Cmd[0];  
					SData_inside[29+CZ] = Delete_Mask[0];
					SData_inside[30+CZ] = Ar_Ct[0];
					SData_inside[31+CZ] = Sys_Info[0];
					for(int ii=0; ii<4; ii++)	 SData_inside[32+CZ+ii] = PassCode_Card[ii]; 
					cv.put("DeleteNow", "1");
					// Flagging the client DeleteNow='1' is what lets Sync_2nd later remove it and
					// its related rows.
					Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ? and DeleteCheck='1'", new String[]{DID_Str, del_dA_Ct.getString(13)}, context, false, cv, "tbClientList");
					sn_order++;
					del_log = false;
				}
				del_dA_Ct.moveToNext();
			}
		    //**Assignment Start Section*****************************************************************************************			
			if(AS_Ct>0 ){ //Assignment, Ar_Ct==>Assignment
				byte Assign_Mask[]={(byte)0x80}, Assign_Cmd[]={(byte)0x80};
				CtA.moveToFirst();	
				for(int ii=0; ii<AS_Ct; ii++ ){					
	            	int CZ = ii*LOLA;
	            	// Assignment entries use command and mask 0x80. Assign_Start+CZ and
	            	// Del_Len+28+CZ are consecutive bytes of the same entry.
	            	SData_inside[Assign_Start+CZ]= CtA.getBlob(3)[0];    
	            	SData_inside[Del_Len+28+CZ]= Assign_Cmd[0];
	            	SData_inside[Del_Len+29+CZ]= Assign_Mask[0];
	            	SData_inside[Del_Len+30+CZ]= Ar_Ct[0];
	            	SData_inside[Del_Len+31+CZ]= Sys_Info[0];
	            	for(int ii2=0; ii2<4; ii2++)	 SData_inside[Del_Len+32+CZ+ii2] = PassCode_Card[ii2];
	            	
	    			String FID =  CtA.getString(2);	
	            	if(CodeLock){	
	            		// The portion is written from Del_Len+36+CZ, which is offset 9 of the
	            		// entry, just past the head.
	            		byte[] AR_Portion = AR_4byte.AR_Portion(DID_Str, FID, null);
	            		for(int j=0; j<48; j++)  SData_inside[Del_Len+36+CZ+j]=AR_Portion[j];
	            	}else{
                		// Without CodeLock, the 22-byte portion is built from this FID's
                		// tbAccessRight rows.
                		Cursor c3 = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID}, context, true, null, "");		
	    				byte[] dt_port_temp = AccessRight.TransferDB_Access(c3);
	    				byte[] Static_port = new AccessRight(context).AR_Portion(dt_port_temp);
	    				c3.close();           		
	               		for(int j=0; j<22; j++)  SData_inside[Del_Len+36+CZ+j] = Static_port[j];
	            	}
	    			
	    			cv.clear();
	    			// Access_Sync '2' marks the row as sent. Sync_2nd resets every '2' to empty,
	    			// while rows still at '1' stay pending for the next sync.
	    			cv.put("Access_Sync", "2");
	    			if(CodeLock)
	    				Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?" , new String[]{DID_Str, FID}, context, false, cv, "tbAccessRight_4byte");
	    			else
	    				Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?" , new String[]{DID_Str, FID}, context, false, cv, "tbAccessRight");
	    					    			
	    			CtA.moveToNext();
				}
			}
			
			//**Authorization Start Section*****************************************************************************************
			if(Add_Auth_Card>0 ){ 
				// The auth entry sits right after the assignments and has SN byte 0xff. Its
				// command and mask are 0x80, raised to 0x82 when the relevant AR_Type is "1".
				byte Auth_Mask[]={(byte)0x80}, Auth_Cmd_Byte[]={(byte)0x80};
				if(CodeLock){
					if(AccessRight_4byte.temp_AccessData.AR_Type != null && AccessRight_4byte.temp_AccessData.AR_Type.equals("1")){
						Auth_Mask[0] += 2;
						Auth_Cmd_Byte[0] += 2;
					}
				}else if(AccessRight.AR_Type != null && AccessRight.AR_Type.equals("1")){
					Auth_Mask[0] += 2;
					Auth_Cmd_Byte[0] += 2;
				}
				int CZ = AS_Ct*LOLA;
				
				SData_inside[Assign_Start+CZ]= (byte)0xff; 
				SData_inside[Del_Len+28+CZ]= Auth_Cmd_Byte[0];
				SData_inside[Del_Len+29+CZ]= Auth_Mask[0];
				SData_inside[Del_Len+30+CZ]= Ar_Ct[0];
				SData_inside[Del_Len+31+CZ]= Sys_Info[0];
    			for(int ii2=0; ii2<4; ii2++){
    				SData_inside[Del_Len+32+CZ+ii2] = PassCode_Card[ii2];
    			}
            	if(CodeLock){	
            		byte[] AR_Portion = AR_4byte.AR_Portion_Assign(DID_Str);
            		for(int j=0; j<48; j++)  SData_inside[Del_Len+36+CZ+j]=AR_Portion[j];
            	}else{
					// Only the first 22 bytes of AccessRight.temp_AccessData are copied, so it
					// must hold at least 22 bytes before this call.
					byte[] Static_port = AccessRight.temp_AccessData; 	
	           		for(int j=0; j<22; j++)  SData_inside[Del_Len+36+CZ+j] = Static_port[j];
            	}
			}

			//**Suspend Start Section*****************************************************************************************
			CtC.moveToFirst();
			// Suspend entries are 9-byte heads only, with command 4. The mask is 4 when
			// getClientSuspend returns "1" and 0 otherwise.
			if(CC>0){
				byte Suspend_Mask[]={4}, Suspend_Cmd[]={4};
				for(int j=0; j<CC; j++){ // sn_length=9
					String SNno = CtC.getString(16);
					int CZ = AS_Ct*LOLA+Auth_Qty+(j*sn_length);
					SData_inside[Assign_Start+CZ]= CtC.getBlob(3)[0];
					SData_inside[Del_Len+28+CZ]= Suspend_Cmd[0]; 						
					Suspend_Mask[0] = Infos.singleton().getClientSuspend(DID_Str, SNno).equals("1")? (byte)4 : (byte)0; 
					SData_inside[Del_Len+29+CZ]= Suspend_Mask[0]; 				
					SData_inside[Del_Len+30+CZ]= Ar_Ct[0];
					SData_inside[Del_Len+31+CZ]= Sys_Info[0];
					for(int ii2=0; ii2<4; ii2++){SData_inside[Del_Len+32+CZ+ii2] = PassCode_Card[ii2]; }
					
					cv.clear();
					cv.put("SuspendSync", "2");			
					// SuspendSync '2' is cleared again by Sync_2nd.
					Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?" , new String[]{DID_Str, SNno}, context, false, cv, "tbClientList");
					CtC.moveToNext();
				}
			}
			// The inner NDEF_data prefixes {0x05, 0x03, payload length}. That length is at most
			// 27+173 = 200, so it fits in one unsigned byte.
			fin_Packet_Byte = IsoDep_Access.NDEF_data(SData, IsoDep_Access.NDEF_data(new byte[]{0x05, 0x03,
				(byte)(Assign_Start+LOLA*AS_Ct+Auth_Qty+Suspend_Len)}, SData_inside));
			
			// With Send_Tag set, the method returns the tag's reply to the wrapped packet, not the
			// packet itself.
			if(Send_Tag) fin_Packet_Byte = IsoDep_Access.TransceiveTag(IsoDep_Access.Wrap_NDEF(fin_Packet_Byte));
		}
		} finally {
			// All three cursors are closed even when the mode is not Normal or building fails.
			del_dA_Ct.close(); CtA.close(); CtC.close();
		}

		return fin_Packet_Byte;
	} 
	
	public static byte[] Sync_Parse(byte[] EC, String reset_mode){
		return null; 
	}
	
	public static void Sync_2nd(String DID_Str, Context context)
	{
		// ErrorStatus is overwritten only when it holds none of DeleteOK, AddNewClient, Bypass or
		// Keep_Sync. It then becomes "DeleteOK" if the last Sync_DataIN reported changes with
		// delete rows, and empty otherwise.
		if( !(GlobalVar.ErrorStatus.equals("DeleteOK")) ){
			if( !(GlobalVar.ErrorStatus.equals("AddNewClient") )){
				if( !(GlobalVar.ErrorStatus.equals("Bypass") )){
					if( !(GlobalVar.ErrorStatus.equals("Keep_Sync") ))
					{
						GlobalVar.ErrorStatus = "";
						if( (SyncData_007.ChangeQty>0) && SyncData_007.mask_type.equals("Delete")){
							GlobalVar.ErrorStatus = "DeleteOK";
						}
					}
				}
			}
		}
		// Remove the clients marked DeleteNow and their related records
		Cursor dC =Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and DeleteNow=?", new String[]{DID_Str, "1"}, context, true, null, ""); 
		dC.moveToFirst();
		if(dC.getCount()>0){
			// These delete statements take no bind arguments, so IDs are embedded through
			// sqlEscapeString, which quotes them and doubles any embedded quotes.
			String DID_Literal = DatabaseUtils.sqlEscapeString(String.valueOf(DID_Str));
			for(int i=0; i<dC.getCount(); i++)
			{
				String SN_Literal = DatabaseUtils.sqlEscapeString(String.valueOf(dC.getString(13)));
				// Column 13 holds the client SN, which keys the removal of its device,
				// access-right and PRC_TID rows.
				Infos.singleton().W_db_Open("Delete", "Delete from tbDeviceList where DID_Str="+ DID_Literal+ " and SN_Str="+SN_Literal, null, context, false, null, "");
				Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str="+ DID_Literal+ " and SN_Str="+SN_Literal, null, context, false, null, "");
				Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str="+ DID_Literal+ " and SN_Str="+SN_Literal, null, context, false, null, "");
				Infos.singleton().W_db_Open("Delete", "Delete from tbPRC_TID where DID_Str="+ DID_Literal+ " and SN_Str="+SN_Literal, null, context, false, null, "");
				try{
					if(!dC.getString(8).equals(""))
						dC.getString(8);
					else
						dC.getString(4);
					dC.getString(26);
				}catch(Exception e){  new LogException(e);}
				dC.moveToNext(); 
			}
			// tbClientList rows are deleted last, after the rows that depend on their SN.
			Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList where DID_Str="+DID_Literal+" and DeleteNow='1'", null, context, false, null, "");
		}
		ContentValues cv2 = new ContentValues();
		// Clearing Access_Sync '2' in both tables commits the assignments that were sent; rows
		// still at '1' remain for the next packet.
		cv2.put("Access_Sync", "");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and Access_Sync='2'", new String[]{DID_Str}, context, false, cv2, "tbAccessRight");
		cv2.put("Access_Sync", "");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and Access_Sync='2'", new String[]{DID_Str}, context, false, cv2, "tbAccessRight_4byte");
		cv2.clear();		
		cv2.put("SuspendSync", "");
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and SuspendSync= '2'" , new String[]{DID_Str}, context, false, cv2, "tbClientList"); 	
	}
	
	public static byte[] BLE_Read(){return null;}
}
