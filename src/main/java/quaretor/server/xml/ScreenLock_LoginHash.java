/*
 * Creates a Request_QueryLock for each device ID stored in tbDeviceList. Both methods run the same
 * query and walk the cursor row by row, reading column 0 (DID_Str). CheckLoginHash puts each
 * request into the PendingRequestMaker singleton, while CheckLoginHash_Block calls execute on each
 * request itself.
 */
package quaretor.server.xml;

import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_QueryLock;
import com.melrato.keybutler.ota.storage.Infos;

public class ScreenLock_LoginHash {
	public static void CheckLoginHash(){
		String sql_data = "SELECT DID_Str, DID_LoginHash FROM tbDeviceList ";
		Cursor cursor_tbDeviceList = Infos.singleton().W_db_Open("Run", sql_data, null, MyApp.mContext, true, null, "");
		
		cursor_tbDeviceList.moveToFirst();
		// An empty table gives a count of 0, so the loop is skipped and the cursor is still
		// closed.
		for(int j = 0; j < cursor_tbDeviceList.getCount(); j++){
			String DID_Str			= cursor_tbDeviceList.getString(0);
			Request_QueryLock op = new Request_QueryLock(MyApp.mContext, DID_Str);
			PendingRequestMaker.singleton(MyApp.mContext).put(op);
			
			cursor_tbDeviceList.moveToNext();
		}
		
		cursor_tbDeviceList.close();		
	}
	public static void CheckLoginHash_Block(){
		String sql_data = "SELECT DID_Str, DID_LoginHash FROM tbDeviceList ";
		Cursor cursor_tbDeviceList = Infos.singleton().W_db_Open("Run", sql_data, null, MyApp.mContext, true, null, "");
		
		cursor_tbDeviceList.moveToFirst();
		for(int j = 0; j < cursor_tbDeviceList.getCount(); j++){
			String DID_Str			= cursor_tbDeviceList.getString(0);
			Request_QueryLock op = new Request_QueryLock(MyApp.mContext, DID_Str);
			// Runs the request right here in the loop instead of handing it to
			// PendingRequestMaker.
			op.execute();
			
			cursor_tbDeviceList.moveToNext();
		}
		
		cursor_tbDeviceList.close();		
	}
}
