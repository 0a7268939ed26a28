/*
 * Reads and writes per-device parameter rows in tbModalParam, each keyed by DID_Str and
 * ParamID_Str, through Infos.W_db_Open, and reflects their state in views. GetValue and IsSync
 * read a single row. SetParamValue writes the new value with ParamSync "1", flags the device as
 * changed, optionally refreshes a title and a status image, and then starts a Wi-Fi sync of the
 * whole device. The SetParamColor methods paint a title red only when the row's ParamSync is "1"
 * or "2", so rows saved through SetParamValue appear highlighted.
 */
package quaretor.param;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

public class GetParam {
	
	//Get value thru Param ID
	public String GetValue(String DID_Str,String ParamID_Str){
		Cursor cursor;
		cursor = Infos.singleton().W_db_Open("Run","SELECT ParamID_Str, Value_Str, Value FROM tbModalParam where DID_Str=? and ParamID_Str= ?",
				new String[]{DID_Str,ParamID_Str},
				MyApp.mContext,
				true,
				null,"");
		// When the cursor is empty, moveToFirst returns false; the count check below keeps
		// getString from being called on a cursor with no rows.
		cursor.moveToFirst();
		String Value_Str = "";
		if(cursor.getCount() > 0){
			// Column 1 is Value_Str. A missing row leaves the result as "", and callers such as
			// Illuminate_Form treat "" as "not stored".
			Value_Str = cursor.getString(1);
		}
		cursor.close();
		return Value_Str;
	}
	
	//Param Status(Sync or not) thru Param ID
	public boolean IsSync(String DID_Str,String ParamID_Str){
		Cursor cursor;
		cursor = Infos.singleton().W_db_Open("Run","SELECT ParamSync FROM tbModalParam where DID_Str=? and ParamID_Str= ?",
				new String[]{DID_Str,ParamID_Str},
				MyApp.mContext,
				true,
				null,"");
		cursor.moveToFirst();
		boolean IsSync = false;
		// A null ParamSync is tested first so that equals is never called on null; only "1" or "2"
		// count as synced, so "0" or any other value gives false.
		if(cursor.getCount() > 0 && !(cursor.getString(0) == null)){
				if(cursor.getString(0).equals("1") || cursor.getString(0).equals("2"))
					IsSync = true;
		}
		cursor.close();
		return IsSync;
	}
	
	//Param Value thru status
	public String ShowParamStatus(String DID_Str,
			   					  String ParamID_Str,
			   					  ImageView param_status,
			   					  String InputSwitch){
		String Value_Str = GetValue(DID_Str,ParamID_Str);
		// An empty InputSwitch means "use the stored value". A non-empty one overrides it; for
		// example, SetParamValue passes the value it just wrote.
		if(InputSwitch.equals(""))
			InputSwitch = Value_Str;
		
		// Only the exact string "01" shows the checked image; "1", "00" or "" all show unchecked.
		// The effective switch string is returned to the caller.
		if(InputSwitch.equals("01")){
			param_status.setImageResource(R.drawable.check_button_c);
			}
		else{
			param_status.setImageResource(R.drawable.check_button_n);
		}
		return InputSwitch;
	}
	
	//Set Param value to DB.
    public void SetParamValue(String DID_Str,
    						  String ParamID_Str,
    						  String Value_Str,
    						  byte[] Value,
    						  FragmentActivity fa,
    						  TextView property_title,
    						  ImageView param_status){
    	CoreDB.Null_dataA_temp();
    	ContentValues args = new ContentValues();
		args.put("Value", Value);
		args.put("Value_Str", Value_Str);
		// ParamSync "1" is one of the two values that make IsSync return true and that let
		// SetParamColor select the row.
		args.put("ParamSync", "1");
		// Update mode: the second argument is the WHERE clause and the last one is the table name,
		// whereas Run queries pass SQL text and "".
		Infos.singleton().W_db_Open("Update","DID_Str= ? and ParamID_Str= ?",
				new String[]{DID_Str,ParamID_Str},
				MyApp.mContext,
				false,
				args,"tbModalParam");
		ParamActivity_1.MakeDeviceChange(DID_Str);
		// Both views are optional; passing null skips that refresh, as NetCode_Grace_Adjust does.
		if(property_title != null)
			SetParamColor(DID_Str,ParamID_Str,property_title,true);
		if(param_status != null)
			ShowParamStatus(DID_Str,ParamID_Str,param_status,Value_Str);   		
		
		Wifi_Sync wifi_sync = new Wifi_Sync();
		// The empty second argument is passed for every parameter here, so the sync is requested
		// for the device as a whole after the row is written.
		wifi_sync.Wifi_SyncParam(DID_Str, "", MyApp.mContext);
		
    }
    
    //Param Text color set.
  	public void SetParamColor(String DID_Str,
  							  String ParamID_Str,
  							  TextView text_param,
  			    			  boolean IsPress){
  		Cursor cursor;
  		cursor = Infos.singleton().W_db_Open("Run","SELECT ParamSync FROM tbModalParam where DID_Str=? and ParamID_Str= ? and (ParamSync= '1' or ParamSync= '2')",
  				new String[]{DID_Str,ParamID_Str},
  				MyApp.mContext,
  				true,
  				null,"");
  		// The query itself filters on ParamSync '1' or '2', so any row returned means the
  		// parameter is flagged.
  		if(cursor.getCount() > 0){
  			text_param.setTextColor(Color.RED);
  		}
  		else{
  			text_param.setTextColor(Color.BLACK);
  		}
  		// IsPress forces red even when no flagged row exists; SetParamValue always passes true.
  		if(IsPress)
  			text_param.setTextColor(Color.RED);
  		cursor.close();
  	}
  	
  	//Param Text color set by comparing with the stored value.
  	public void SetParamColor_withValue(String DID_Str,
 							  String ParamID_Str,
 							  TextView text_param,
 							  String value,
 							  boolean IsRed){
 		Cursor cursor;
 		String titleStr = "";
 		cursor = Infos.singleton().W_db_Open("Run",
 				"SELECT ParamSync, Value_Str FROM tbModalParam where DID_Str=? and ParamID_Str= ? and (ParamSync= '1' or ParamSync= '2')",
 				new String[]{DID_Str,ParamID_Str},
 				MyApp.mContext,
 				true,
 				null,"");
 		// Unflagged rows are always black. For flagged rows, IsRed=true paints red when value
 		// equals the stored Value_Str, and IsRed=false paints red when it differs. For example,
 		// stored "05" with value "05" and IsRed=false gives black.
 		if(cursor.getCount() > 0){
 			cursor.moveToFirst();
 			// A null Value_Str is compared as "".
 			if(!(cursor.getString(1) == null))
 				titleStr = cursor.getString(1);
 			if(IsRed){
	 			if(value.equals(titleStr))
	 				text_param.setTextColor(Color.RED);
	 			else
	 				text_param.setTextColor(Color.BLACK);
 			}else{
 				if(!value.equals(titleStr))
 	 				text_param.setTextColor(Color.RED);
 	 			else
 	 				text_param.setTextColor(Color.BLACK);
 			}
 		}
 		else{
 			text_param.setTextColor(Color.BLACK);
 		}
 		cursor.close();
 	}
    
}
