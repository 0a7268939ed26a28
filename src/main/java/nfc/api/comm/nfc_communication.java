package nfc.api.comm;

import java.io.IOException;

import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class nfc_communication {

	
	
	/**
	 * Posted as a timeout. Setting CloseTimer stops the read loop in GoRead.
	 */
	public static Runnable timerRun_Sync_Block = new Runnable() {

		@Override
		public void run() {
			GlobalVar.CloseTimer = true;
		}
	};
	
	/**
	 * Reads the tag on a background thread up to 10000 times. It stops early when CloseTimer is
	 * set or the status is "ComError".
	 */
	public static void GoRead(){
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				for(int i=0;i<10000;i++){
					if(GlobalVar.CloseTimer || GlobalVar.ErrorStatus.equals("ComError")){
						break;
					}else{
						IsoDep_Access.TransceiveTag(GlobalVar.myCard, IsoDep_Access.Read_NDEF_Len(), "Pure_Read","");
					}
				}
				try {
					file_stream.writeText_continue("Info", "Timer.txt", "Edn read\n", true);
					GlobalVar.myCard.close();
				} catch (IOException e) {
					LogException ErrorLog = new LogException(e);
				} finally {
					// Reset after closing, so the next GoRead does not stop at once. The reset
					// runs even if writing the log or closing throws.
					GlobalVar.CloseTimer = false;	
				}
					 
			}
		});
		
		thread.start();
	}
	
}
