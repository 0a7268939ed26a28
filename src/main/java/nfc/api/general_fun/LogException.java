/*
 * Each constructor records an error as a side effect: it prints the stack trace and appends a line
 * with a year-less timestamp and the error text to the static LogOuput buffer, which LogShow also
 * writes to. Callers create instances only for this effect.
 */
package nfc.api.general_fun;

import com.melrato.ble.quaretor.MyApp;

import java.util.Date;

public class LogException extends Throwable {

	public static String LogOuput = "";
	
	/**
	 * The tag is placed between the timestamp and the error text.
	 */
	public LogException(Exception e,String tag){
		e.printStackTrace();
		String currentTimeStr = MyApp.mSDF_NoYear.format(new Date(System.currentTimeMillis()));
		String LogStrtemp = currentTimeStr + ","+tag;
		LogOuput+= LogStrtemp+":"+ e.toString()+"\n";
	}
	public LogException(Exception e) {
		e.printStackTrace();
		String currentTimeStr = MyApp.mSDF_NoYear.format(new Date(System.currentTimeMillis()));
		String LogStrtemp = currentTimeStr+","+e.toString();
		LogOuput+=LogStrtemp+"\n";
	}
	
	//OutOfMemoryError
		public LogException(OutOfMemoryError e) {
			e.printStackTrace();
			String currentTimeStr = MyApp.mSDF_NoYear.format(new Date(System.currentTimeMillis()));
			String LogStrtemp = currentTimeStr+","+e.toString();
			LogOuput+=LogStrtemp+"\n";
		}
	
	//Java.lang.Error
	public LogException(Throwable e) {
		e.printStackTrace();
		String currentTimeStr = MyApp.mSDF_NoYear.format(new Date(System.currentTimeMillis()));
		String LogStrtemp = currentTimeStr+","+e.toString();
		LogOuput+=LogStrtemp+"\n";
	}
}
