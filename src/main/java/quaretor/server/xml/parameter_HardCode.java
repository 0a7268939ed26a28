/*
 * Manages the app's parameter data. WriteHardCode builds a ModelUpdater and a ParamConvert and
 * loads the parameter list, and getXml_Str reports the stored XML version. getXml checks the
 * server on a new thread: it fetches metadata, and only if that succeeds, a newer version exists
 * and tryStartXml claims IsUnderXML does it download everything and store it through CoreDB. Each
 * step is appended to sign.txt with a timestamp. A full download whose result name contains FAIL
 * starts another getXml run, limited by XmlRetries against XML_RETRIES.
 */
package quaretor.server.xml;

import quaretor.server.backup.Download_Convert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

public class parameter_HardCode {
	public static void WriteHardCode(){
		new ModelUpdater(MyApp.mContext);		
		
		ParamConvert    param = new ParamConvert(MyApp.mContext);
		param.getParamList();
	}
	
	public String getXml_Str(){
		return Integer.toString(Infos.singleton().getXmlVersion());
	}
	
	public static void getXml(){
		(new Thread(new Runnable() {			
			@Override
			public void run() {
				ModelUpdater up = new ModelUpdater(MyApp.mContext);
				Result r = up.getMetaData();			
				LogShow.Log_Show("Auth Check", "up.hasNewVersion()");
				if(r !=null)
					file_stream.writeText_continue("Info1", "sign.txt", "Result r:"+r+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
				// Because && short-circuits, tryStartXml claims the flag only after both earlier
				// checks pass, so a failed check never leaves it set.
				if (r==Result.SUCCESS && up.hasNewVersion()&& tryStartXml()) {	
					LogShow.Log_Show("Auth Check", "Result.SUCCESS && up.hasNewVersion()");
					IsUnderXML=true;
					file_stream.writeText_continue("Info1", "sign.txt", "Result.SUCCESS: IsUnderXML= true" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
					boolean retry = false;
					Result r2 = up.getAllData();
					// Message 20 is shown after the full download whatever its result.
					Download_Convert.Show_Msg(20, false);
					if(r2==Result.SUCCESS){
						file_stream.writeText_continue("Info1", "sign.txt", "r2 == Result.SUCCESS"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
						
						CoreDB.singleton(MyApp.mContext).updateModels(up);
					}else{
						if(r2.toString().contains("FAIL")){
							// retry the whole download on failure
							IsUnderXML=false;
							retry = true;
						}else{
							file_stream.writeText_continue("Info1", "sign.txt", "r2 :"+r2.toString()+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
						}
					}
					// The flag is cleared before any retry so the new thread's tryStartXml can
					// claim it. Once three retries have failed, the next failure raises XmlRetries
					// to 4, which is over the cap, so it resets to 0 and no further run starts.
					IsUnderXML=false;
					// At most XML_RETRIES retries in a row; a download that ends resets the count.
					if(retry && ++XmlRetries <= XML_RETRIES)
						getXml();
					else
						XmlRetries = 0;
				} else {
					// Reached when the metadata fetch fails, no newer version exists or another
					// run already holds the flag.
					LogShow.Log_Show("Auth Check", "Not Result.SUCCESS && up.hasNewVersion()");
					file_stream.writeText_continue("Info1", "sign.txt", "Result r: null"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
				}		
			}
		})).start();
	}
	/**
	 * Synchronized so that the check and the set happen together and only one thread can win the
	 * flag at a time.
	 */
	private static synchronized boolean tryStartXml(){
		if(IsUnderXML)
			return false;
		IsUnderXML=true;
		return true;
	}
	/**
	 * Volatile so that a clear made by one download thread is seen by the next thread that checks
	 * it.
	 */
	public static volatile boolean IsUnderXML=false;
	private static final int XML_RETRIES = 3;
	private static volatile int XmlRetries = 0;
}
