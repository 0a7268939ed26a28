/*
 * Shows the result of a card operation in a CustomDialog. ShowInfo records the status in
 * GlobalVar.ErrorStatus and maps it through NewShowUI.StateShowUI_New to two string resources. It
 * then fills the dialog. The icon comes from the device ID. The low-battery flag and the lock name
 * are looked up in tbDeviceList. GlobalVar.OK_icon picks the granted or denied icon and decides
 * whether the lock name or the status title is shown.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class API_ShowMsg {
	  public API_ShowMsg(Context mContext,CustomDialog MyDialog)
	  {
		  
	  }
	  public static void ShowInfo(String status,Context mContext,SQLiteDatabase db,boolean Navigated, byte[] DID_byte,CustomDialog MyDialog){
		   GlobalVar.ErrorStatus=status;
		   // Show[0] is the title resource and Show[1] is the message resource.
		   int[] Show=NewShowUI.StateShowUI_New(status);
		   try {
		  	   String SystemMes = mContext.getString(Show[0]);
		  	   String SystemMes_msg = mContext.getString(Show[1]);
		  	   try {
					// Failures in the dialog setup are caught here, so ModalID_Str is still
					// cleared. A failing getString above skips the clearing.
					API_ShowMsg.ShowAlertDialogAnd3Button(SystemMes,SystemMes_msg,"",status,mContext,db,Navigated,DID_byte,MyDialog);
				} catch (Exception e) {
					new LogException(e);
				}
		  	   GlobalVar.ModalID_Str="";
		   } catch (Exception e) {
			   new LogException(e);
		   }
	  }
	  
	   private static void ShowAlertDialogAnd3Button(String title, String msg,String BatteryMsg,String Status,Context TranRunningActiv,SQLiteDatabase db,boolean Navigated, byte[] DID_byte,CustomDialog MyDialog) 
	     { 
	  	      MyDialog.show();
	  	      
	  	      String DID_Str="";
	  	      // The device ID is taken in this order: DID_byte as hex, then GlobalVar.DID_Get_Str,
	  	      // then the all-zero string. The all-zero string later selects the home icon.
	  	      if(DID_byte!=null)
	  	    		  DID_Str=String_Byte.bytArrayToHex(DID_byte);
	  	      else if(GlobalVar.DID_Get_Str!=null)
	  	    	   DID_Str=GlobalVar.DID_Get_Str;
	  	      else
	  	    	    DID_Str="00000000000000000000000000000000";
	  	      
	  	      MyDialog.setProgressBar(Navigated);
	           if(!Status.equals("ComError")&&(!Status.equals(""))&&(!DID_Str.equals("00000000000000000000000000000000"))){
	        	   		// The drawable name ends with the first four hex characters of the ID. For
	        	   		// example, an ID starting "0102" gives "icon_admin_lock_0102".
	        	   		// getIdentifier returns 0 when no such drawable exists.
	        	   		String ICON_Str="icon_admin_lock_"+DID_Str.substring(0, 4);
	        	   		int resource = TranRunningActiv.getResources().getIdentifier(ICON_Str, "drawable", "com.melrato.keybutler");
	        	   		MyDialog.setICon(resource);
	        	   }
	        	   else{
	        		   int resource=R.drawable.icon_home_app;
	        		   MyDialog.setICon(resource);
	        	   }
	            
	           String BatterySt="";
	           String Title_Name="";
	           //檢查是否有LowBattery           
	           if(db.isOpen()){
	        	 // The passed db is only checked for being open. The query itself runs through
	        	 // Infos.
	        	 Cursor cursor =Infos.singleton().W_db_Open("Run", "select LowBattery, Lock_TwoNM, DeviceNM from tbDeviceList where DID_Str=?", new String[]{DID_Str}, TranRunningActiv, true, null, "");
		  	   	 cursor.moveToFirst();
		  	   	 if(cursor.getCount()>0) //有此DID
		  	   	 {
	           	 // Title_Name is set below to Lock_TwoNM (column 1), or to DeviceNM (column 2)
	           	 // when Lock_TwoNM is empty. If the device has no row, Title_Name stays empty.
	           	 String LowBattery=cursor.getString(0);
	           	 
	           	if(LowBattery.equals("1"))
	            {
	             BatterySt=TranRunningActiv.getString(R.string.Tran_MesBox_cont_Battery);         	 
	             BatteryMsg=BatteryMsg+BatterySt;
		  	     MyDialog.setMessageICon(R.drawable.icon_low_battery); 
	             // low battery text replaces both title and message
	             title=BatterySt;
	             msg=BatterySt;
	            }
	           	//找NDEF目前的Title是TWO還是ONE
  	   	        //1.LockName
	           	if(!cursor.getString(1).equals(""))
	           		Title_Name=cursor.getString(1);
	           	else
	           		Title_Name=cursor.getString(2);
		  	   	 }
		  	   	 cursor.close();
	           }
		  	  
	           // OK_icon "false" shows the denied icon and "true" shows the granted icon. Any
	           // other value keeps the granted icon hidden.
	           if(GlobalVar.OK_icon.equals("false"))
	        	   MyDialog.setGrantedICon(R.drawable.message_denied, true);
	           else if(GlobalVar.OK_icon.equals("true"))
	        	   MyDialog.setGrantedICon(R.drawable.icon_granted, true);
	           else
	        	   MyDialog.setGrantedICon(R.drawable.icon_granted, false);
	           // For a granted result, the lock name becomes the title and the message is framed
	           // by newlines. Otherwise, the status or battery title is used. In both branches,
	           // the left icon is turned off when the chosen title is longer than 16 characters.
	           // For the lock name, that length is measured before trimming.
	           if(GlobalVar.OK_icon.equals("true")){
	        	   if(Title_Name.length()>16)
	        		  MyDialog.DisableLeftICon();
	           		  MyDialog.setMessageText("\n"+msg+"\n");
	           		  MyDialog.setTitleText(Title_Name.trim());
	           }else{
	        	   MyDialog.setMessageText("\n"+msg);
	        	   MyDialog.setTitleText(title);
	        	   if(title.length()>16)
		        		  MyDialog.DisableLeftICon();
	           }
	     }
}
