/*
 * Only when MyApp.WriteDebug is set, writes a message to the Android log and to
 * LogException.LogOuput. The log tag is a timestamp plus the given class name. Log_Show is static;
 * the warning and error forms need an instance and differ only in log level.
 */
package nfc.api.general_fun;

import android.util.Log;

import com.melrato.ble.quaretor.MyApp;

import java.util.Date;

public class LogShow {
	public static void Log_Show(String classname,String LogStr){
		if(MyApp.WriteDebug){
			String currentTimeStr = MyApp.mSDF_NoYear.format(new Date(System.currentTimeMillis()));
			String LogStrtemp = currentTimeStr + ", " + classname;
			LogException.LogOuput+= LogStrtemp+": " + LogStr + "\n";
			Log.i(LogStrtemp, LogStr);
		}
	}
	
	public void Log_Show_Warm(String classname,String LogStr){
		if(MyApp.WriteDebug){
			String currentTimeStr = MyApp.mSDF_NoYear.format(new Date(System.currentTimeMillis()));
			String LogStrtemp = currentTimeStr + ", " + classname;
			LogException.LogOuput+=LogStrtemp+": "+ LogStr+"\n";
			Log.w(LogStrtemp, LogStr);
		}
	}
	
	public void Log_Show_Err(String classname,String LogStr){
		if(MyApp.WriteDebug){
			String currentTimeStr = MyApp.mSDF_NoYear.format(new Date(System.currentTimeMillis()));
			String LogStrtemp = currentTimeStr + ", " + classname;
			LogException.LogOuput+=LogStrtemp+": "+ LogStr+"\n";
			Log.e(LogStrtemp, LogStr);
		}
	}
	
}
