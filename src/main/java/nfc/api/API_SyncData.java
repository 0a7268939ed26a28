/*
 * Sends sync acknowledgements to the card held in GlobalVar.myCard and queues client deletions in
 * the local database. Sync_Ack packs a tag serial, a status byte and a work counter into an NDEF
 * message and writes it in two parts. When the card answers 90 00, it turns the status byte into a
 * success value in GlobalVar.ErrorStatus. DeleteOneClient finds a pending TID for a device and
 * records it in tbClientList as a client to remove, flagged for a delete check.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class API_SyncData {
     //Sync Data Acknowledgement
     /**
      * 
      * @param TID_SN TID SN
      * @param Status Hex 1 byte
      * @param Work_Counter int
      * @return false if an error occurred
     * @throws Exception 
      */
	
    public static boolean Sync_Ack(byte[] TID_SN, byte[] Status,int Work_Counter) throws Exception{
		try{
			//產生Ack內容
			byte[] Content_Type = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 24);
			// The payload is 21 bytes: TID_SN at indices 0 to 15, Status at 16, and the first four
			// counter bytes at 17 to 20. A shorter TID_SN, Status or counter array throws, and the
			// method then returns false.
			byte[] Ack_Content=new byte[21];
			for(int i=0;i<16;i++){
				Ack_Content[i]=TID_SN[i];
			}
			Ack_Content[16]=Status[0];
			byte[] BigEnd=String_Byte.IntToBytes(Work_Counter);
			for(int i=0;i<4;i++){
				Ack_Content[i+17]=BigEnd[i];
			}
			byte[] Command=new byte[3];
			Command[0]=(byte) 0x05;
			Command[1]=(byte) 0x0A;
			// The third header byte is the payload length, 21 (0x15).
			BigInteger Counter=BigInteger.valueOf(21);
			Command[2]=Counter.toByteArray()[0];
			Command=IsoDep_Access.NDEF_data(Command, Ack_Content);
			Command=IsoDep_Access.NDEF_data(Content_Type, Command);
			byte[] WrapNDEF=IsoDep_Access.Wrap_NDEF(Command);
			// 0x90 0x00 is the ISO 7816 success status word. Only that exact reply sets a success
			// status.
			byte[] Res={(byte)0x90,(byte)0x00};//[0x90 0x00]	Command follow.
			byte[]Result=IsoDep_Access.TransceiveTag(GlobalVar.myCard, WrapNDEF, "Sync_Ack_Write","write");
			byte[] Wrap=IsoDep_Access.Wrap_NDEF_2nd(Command);
	        Result=IsoDep_Access.TransceiveTag(GlobalVar.myCard, Wrap, "Sync_Ack_Write","");
			byte[] StatIPA={1};
			byte[] Unlock={0};
			byte[] RemoveGIN={3};
			byte[] ChangeNM={5};
			// While ErrorStatus is DeleteOK, AddNewClient or Bypass, the status mapping and the
			// card close are both skipped, so the card stays connected.
			if(!(GlobalVar.ErrorStatus.equals("DeleteOK"))&&!(GlobalVar.ErrorStatus.equals("AddNewClient"))&&!(GlobalVar.ErrorStatus.equals("Bypass"))){
				if(Arrays.equals(Result, Res)){
					// Status 1 gives StatIPA_OK, 0 gives Unlock_OK, 3 gives RemoveGIN_OK and 5
					// gives ChangeNM_OK. Any other byte leaves ErrorStatus unchanged.
					if(Status[0]==(StatIPA[0]))
						GlobalVar.ErrorStatus="StatIPA_OK";
					else if(Status[0]==(Unlock[0]))
						GlobalVar.ErrorStatus="Unlock_OK";
					else if(Status[0]==(RemoveGIN[0]))
						GlobalVar.ErrorStatus="RemoveGIN_OK";
					else if(Status[0]==(ChangeNM[0]))
						GlobalVar.ErrorStatus="ChangeNM_OK";
				}
				GlobalVar.myCard.close();
			}
		}
		catch (Exception e)
		{
			new LogException(e);
			return false;
		}
		
		return true;
    }
    
    /**
     * 檢查被設定刪除Client是否已送出, 若已送出, 刪除資料
     * @param DID device ID string
     * @param mContext context
     * @return true if a client was marked for deletion
     */
	public static boolean DeleteOneClient(String DID,Context mContext)
    {
		//找出所有skip keep sync的SN
		Cursor cursor =Infos.singleton().W_db_Open("Run", "SELECT DID, TID_SN FROM tbPRC_TID where DID_Str= ?", new String[]{DID}, mContext, true, null, "");
		cursor.moveToFirst();
    	// The row count is logged before anything is changed.
    	int cntcursor=cursor.getCount();
    	file_stream.writeText_continue("Info", "log.txt", "Left TID Qty: "+Integer.toString(cntcursor)+"\n", true);
    	//若有未送出資料, 進行刪除
    	if(cntcursor>0){
	    	// Only the first matching row is used on each call.
	    	byte[] TID=cursor.getBlob(1);
	    	byte[] DID_byte=cursor.getBlob(0);
	    	cursor.close();
	    	// Before the new entry is appended, every tbClientList row with IsCard 'D' is deleted
	    	// for all devices, not just this DID.
	    	String TID_Qty_Str=String_Byte.bytArrayToHex(TID);
	    	//Delete the Client List First
	    	Infos.singleton().W_db_Open("Delete", "delete FROM tbClientList where IsCard='D'", null, MyApp.mContext, false, null, "");
	    	int TID_Qty=Infos.singleton(mContext).getCommSN(DID);
	 		// The appended row carries fixed names, the TID as its serial, IsCard "D" and the
	 		// count returned by getCommSN.
	 		Infos.singleton().appendClientList(DID_byte, "TestLock", TID, "TestUser***", "Y", "", System.currentTimeMillis(), "", "","","","",new byte[] {},"","D",null,null,null,0L,0L,"","","","1",TID_Qty,"0","0","0","tbClientList")	;
	 		ContentValues cv = new ContentValues();
	 		cv.put("DeleteCheck","1");	
	 		// The new row is then flagged DeleteCheck=1. It is matched by DID_Str and by the TID's
	 		// hex string in SN_Str.
	 		Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ?", new String[]{DID, TID_Qty_Str}, MyApp.mContext, false, cv, "tbClientList")	;
	 		file_stream.writeText_continue("Info", "log.txt", "Delete SN: "+TID_Qty_Str+"\n", true);
	 		return true;
    	}
    	else {
    		cursor.close();
    		return false;
    	}
    	
    }
    
}
