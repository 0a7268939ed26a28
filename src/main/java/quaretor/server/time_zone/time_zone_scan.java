/*
 * Keeps each paired lock's DST parameter (ID "33") in step with the current DST period.
 * ThisYearDST reshapes getDST_Period's record into the 9-byte layout the parameter uses.
 * ScanDST_Lock caches that layout for the system zone in MyApp.nowYearDST, walks the device rows
 * and calls UpdateDST for any row that differs. UpdateDST rewrites the parameter, sets ParamSync
 * and stores the same bytes as the row's PairDST. The list page is refreshed only when some row
 * was updated.
 */
package quaretor.server.time_zone;

import android.content.ContentValues;
import android.database.Cursor;

import quaretor.param.GetParam;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;
import java.util.Calendar;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class time_zone_scan {


    // Result: [0] start transition hour - 1, [1..4] DST start, [5..8] DST end
    public byte[] ThisYearDST(String Country_ID)
    {
	   // Byte 8 of the period moves to the front and bytes 0-7 follow it; the DST savings byte 9
	   // is dropped.
	   byte bytes_DSTAll[] = new byte[9];
	   time_zone_handle tzH = new time_zone_handle(); 
	  byte byte_DST[] = tzH. getDST_Period(Country_ID);

	  byte IsInDST = byte_DST[8];
	  bytes_DSTAll [0] = IsInDST;
	  
	  for (int i = 0; i < 8; i++)
		  bytes_DSTAll[i+1] = byte_DST[i];
	  
	  return bytes_DSTAll;
	}
	
	// Compares the DST parameter of each paired lock with the system DST and updates it where it differs
	public static void ScanDST_Lock()
	{
       try{
          // Caches the system zone's record in MyApp.nowYearDST, which both branches below compare
          // against.
          MyApp.nowYearDST = new time_zone_scan().ThisYearDST( "" );
      	  String System_ID = new time_zone_handle().geSystemTimeZoneID();
      	  boolean refreshPage = false;
    	  Cursor cursor = Infos.singleton().W_db_Open("Run",
   	    		"select DID_Str from tbDeviceList where SN_Str='00' or SN_Str='0000' ", null, MyApp.mContext, true, null, "");
    	  try{
    	   cursor.moveToFirst();
    	  // The for loop only counts rows and the cursor is advanced by hand, so every path
    	  // through the body must call moveToNext.
    	  for(int i = 0; i < cursor.getCount(); i++){
    		String DID_Str = cursor.getString(0);
    	    String DST_Str = "";
	        DST_Str = new GetParam().GetValue( DID_Str, "33");
	 
      	    if(DST_Str == null || DST_Str.equals(""))
      	    {
      	    	cursor.moveToNext();
      	    	continue;
      	    }

    		// The stored value is hex text. If it has fewer than nine bytes, the copy in the
    		// no-zone branch throws, which ends the whole scan in the outer catch.
    		byte[] byte_DST = String_Byte.HextoByteArray(DST_Str);

      	    String Access_ID = Infos.singleton().getTimeZoneID(DID_Str);
      	    byte[] byte_DST_InDST = Infos.singleton().getPairDST(DID_Str);
      	    // A row with a zone ID is acted on only when that ID equals the system ID. On the
      	    // first visit the lock's current bytes are recorded as PairDST; on later visits the
      	    // row is updated when PairDST no longer matches the cached record.
      	    if( (Access_ID != null) && !(Access_ID.equals("")) ){
      	    	//Compare it with System ID
      	    	if( System_ID.equals(Access_ID) ){
      	    		if( byte_DST_InDST == null ){
           		  	  	  ContentValues cv = new ContentValues();
       		  	  		  cv.put("PairDST", byte_DST);
       		  	  		  Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, MyApp.mContext, false, cv, "tbDeviceList");
           		  }
           		  else if( (byte_DST_InDST != null) && !Arrays.equals(byte_DST_InDST, MyApp.nowYearDST ) ){
              		UpdateDST(DID_Str);
              		refreshPage = true;
              	  }
          	}
      	    }
                else{//update zone id 
    	  	  	  // A row without a zone ID is given the system ID and is then compared on bytes
    	  	  	  // 1-8 only.
    	  	  	  ContentValues cv = new ContentValues();
		  	  		  cv.put("TimeZone_country", System_ID); 
		  	  		  Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{ DID_Str }, MyApp.mContext, false, cv, "tbDeviceList");

		  	  	  // compare the start/end dates, skipping the leading hour byte
		  	  	  byte[] byte_Lock = new byte[8];
		  	  	  for (int n = 0; n < 8; n++)
		  	  		  byte_Lock[n] = byte_DST[n + 1];
		  	  	  byte[] byte_System = new byte[8];
		  	  	  for (int n = 0; n < 8; n++)
		  	  		  byte_System[n] = MyApp.nowYearDST[n + 1];
		  	  	  if( !Arrays.equals(byte_System, byte_Lock) ){
		  	  		  UpdateDST(DID_Str);
		  	  		  refreshPage = true;
		  	  	  }
              	    }         
                
		cursor.moveToNext();
        }
    	  } finally {
        cursor.close();
    	  }

          // The refresh is posted to the UI handler only while the "HomeLock" list page is
          // showing.
          if(refreshPage && (MyApp.ListPage != null ) )
          {
			if(MyApp.ListPage.equals("HomeLock"))
				MyApp.handler_event_UI.post(new CoreDB.RefreshUI("Unlock_Refresh", true));
          }
       }
       catch(Exception e)
       {
       	new LogException(e, "ScanDST_Lock()");
       }  
    
	}
	
    private static void UpdateDST(String MAC)
    {
      ContentValues cv_DST_para = new ContentValues();
      byte[] byte_DST = new byte[9];
      time_zone_handle tzH = new time_zone_handle();
      byte[] byte_DST_timezone = tzH.getDST_Period(Infos.singleton().getTimeZoneID(MAC));
      // This holds byte 8 of the period (start hour minus one), and the next variable holds byte 9
      // (DST savings in hours).
      byte byteDSTStart_Date = byte_DST_timezone[8];
      byte byteDSTEnd_Date = byte_DST_timezone[9];
      long now = System.currentTimeMillis();
	  Calendar cDST = Calendar.getInstance();
	  cDST.setTimeInMillis(now);
	  // Passes the savings hours of the MAC's zone when the default zone is in DST now, and 0
	  // otherwise.
	  byte byteTimeZone = tzH.getTimeZone_PairngSet(tzH.IsInDST(cDST.getTime()) == true? byteDSTEnd_Date:0);
	  byte[] byte_Start = new byte[4];
      for (int i = 0; i < 4; i++)
    	  byte_Start[i] = byte_DST_timezone[i];
      byte[] byte_End = new byte[4];
      for (int i = 0; i < 4; i++)
    	  byte_End[i] = byte_DST_timezone[i+4];

      String_Byte.bytArrayToHex( byte_Start );
      String_Byte.bytArrayToHex( byte_End );
      String_Byte.bytArrayToHex( new byte[]{byteTimeZone} );
      
      byte_DST[0] = byteDSTStart_Date;
	  for (int i = 0; i < 4; i++)
		  byte_DST[i + 1] = byte_Start[i];
	  for (int i = 0; i < 4; i++)
		  byte_DST[i + 5] = byte_End[i];

      cv_DST_para.put("Value", byte_DST); 
      cv_DST_para.put("Value_Str", String_Byte.bytArrayToHex(byte_DST)); 
      cv_DST_para.put("ParamSync", "1");
	  Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{ MAC, "33" }, MyApp.mContext, false, cv_DST_para, "tbModalParam");
      cv_DST_para.clear();
	  cv_DST_para.put("PairDST", byte_DST);
	  // Rows with SN_Str '00' or '0000' get PairDST here, matching the rows the scan selects.
	  Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000') ", new String[]{ MAC }, MyApp.mContext, false, cv_DST_para, "tbDeviceList");
    }

}
