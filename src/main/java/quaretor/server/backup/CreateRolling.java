/*
 * Builds BPSLatestRollSeq records that pair a DID and FID with a rolling number and a sequence
 * number, taken from one of three snapshot lists chosen by name. Device rows take both numbers
 * from tbDeviceList. Client rows take the rolling number from the device row and the sequence from
 * the client row. Any other name reads the tbNewSeqNO row directly and fetches only the FID from
 * storage.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.quaretor.backup.model.BPSLatestRollSeq;
import com.melrato.keybutler.ota.storage.Infos;

public class CreateRolling {

	private static Context mContext;
	
	public CreateRolling(Context mm) {
		mContext = mm;
	}

	/**
	 * The key argument is not read. When the tbDeviceList query finds no row, the numbers it would
	 * supply stay 0 and a queried FID stays empty.
	 */
	public BPSLatestRollSeq makeRollingSeq(Convert_collect.CollectList info, int i, int key, String name) {
		
		BPSLatestRollSeq mRollSeq = new BPSLatestRollSeq();

		if(name.equals("DeviceList")){
			// For device rows, the FID comes from Infos.getFid(), not from the snapshot row.
			String FID 	= Infos.singleton(mContext).getFid();
			String DID	=  info.tbDeviceList.get(i).DID_Str;		

			mRollSeq.DID = DID;
			mRollSeq.FID = FID;

			String rolling = "select RollingNO, CommSeq_SN from tbDeviceList where DID_Str= ?";
			Cursor cursor = Infos.singleton().W_db_Open("Run", rolling, new String[] { DID }, mContext, true, null, "");
			cursor.moveToFirst();
			int rollingNo = 0;
			int CommSeq_sn = 0;
			if( cursor.getCount() > 0 ){
				rollingNo	= cursor.getInt(0);
				CommSeq_sn	= cursor.getInt(1);
			}
			cursor.close();
			mRollSeq.roll = rollingNo;											
			mRollSeq.seq = CommSeq_sn;
		}

		else if(name.equals("ClientList")) {
			String fid = "";
			String did = "";
			int rolling = 0;
			int serial = 0;

			fid = info.tbClientList.get(i).FID_Str;
			did = info.tbClientList.get(i).DID_Str; 				
			
			Cursor cursor = Infos.singleton().W_db_Open( "Run", "select RollingNO, SN_Str from tbDeviceList where DID_Str= ?", new String[] {did}, mContext, true, null, "" );
			cursor.moveToFirst();
			if(cursor.getCount() > 0) { 
				rolling = cursor.getInt(0); 
			}													
			serial	= info.tbClientList.get(i).CommSeq_SN;

			// A client serial of "0000" takes its sequence from the device row whose SN_Str is
			// also "0000", instead of the client's CommSeq_SN. Without such a row, the client
			// value is kept.
			if(info.tbClientList.get(i).SN_Str.equals("0000")){
				Cursor cursor2 = Infos.singleton().W_db_Open( "Run", "select CommSeq_SN from tbDeviceList where DID_Str= ? and SN_Str='0000'", new String[] {did}, mContext, true, null, "" );
				cursor2.moveToFirst();

				if(cursor2.getCount() > 0){
					serial = cursor2.getInt(0);
				}	    							    			    								

				cursor2.close();
			}								

			// The first cursor is closed only after the second query, so for "0000" rows both
			// cursors are open at the same time.
			cursor.close();		

			mRollSeq.DID = did;
			mRollSeq.FID = fid;
			mRollSeq.roll = rolling;											
			mRollSeq.seq = serial;
		}

		else {
			String did		= info.tbNewSeqNO.get(i).DID_Str;
			Cursor cursor	= Infos.singleton().W_db_Open( "Run", "select FID_Str from tbDeviceList where DID_Str= ?", new String[]{ did }, mContext, true, null, "");
			cursor.moveToFirst();
			String fid = "";
			if( cursor.getCount() > 0 ){ 
				fid = cursor.getString(0); 
			}
			cursor.close();
			int rollingNO = info.tbNewSeqNO.get(i).RollingNO;
			int serialNO = info.tbNewSeqNO.get(i).SeqNO;

			mRollSeq.DID = did;
			mRollSeq.FID = fid;
			mRollSeq.roll = rollingNO;											
			mRollSeq.seq = serialNO;
		}
		return mRollSeq;
	}
	
}
