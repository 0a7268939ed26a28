/*
 * Pushes this phone's MAC address to a peer as an NDEF text record, routes NFC intents to the
 * current activity, and sends the user to the setup screen when NFC is off. The constructor stores
 * the context in static fields, so every instance shares the activity from the most recent
 * construction, and both methods act on that activity.
 */
package nfc.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;

import com.melrato.ble.quaretor.MyApp;

import nfc.api.general_fun.LogException;

import ralroRio.nfc.AppSetupActivity;

public class API_AllActivity {
	private static Context mContext;
	private static Activity mPassA;
	
	public API_AllActivity(Context context){
		mContext = context;
		// The context must be an Activity, or this cast throws ClassCastException.
		mPassA = (Activity) context;	
	}
	
	public void Ndef_P2P(){//push the MAC address out and set up foreground dispatch
		NfcAdapter   mAdapter = NfcAdapter.getDefaultAdapter(mContext);
		NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
		
		// Nothing is pushed or dispatched unless both a MAC address and an NFC adapter exist.
		if(AppSetupActivity.MAC_addr != null && mNfcAdapter != null){
			NdefMessage msg = new NdefMessage(
		    		new NdefRecord[] { AppSetupActivity.newTextRecord(AppSetupActivity.MAC_addr)});
			
			mNfcAdapter.enableForegroundNdefPush(mPassA, msg);//Ndef push
			
			IntentFilter mNfcFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);  
			try {
				/* Set up an intent filter for all MIME based dispatches */
		        mNfcFilter.addDataType("*/*");
		    }
			catch (Exception e) {
		    	// addDataType can throw a malformed MIME type exception; it is logged and rethrown
		    	// unchecked, so a failure here aborts the caller.
		    	new LogException(e,"Ndef_P2P()");
		          throw new RuntimeException("fail", e);
			}
			IntentFilter[] mIntentFilters = new IntentFilter[] {
		    	mNfcFilter,
		    };
			
			String[][] mTechLists = new String[][] { new String[] { NfcF.class.getName() } };
			// Foreground dispatch is enabled only after the setup activity has created its pending
			// intent.
			if(AppSetupActivity.mPendingIntent != null){
				mNfcAdapter.enableForegroundDispatch(mPassA, AppSetupActivity.mPendingIntent, mIntentFilters, mTechLists);//Foreground Dispatch
			}
		}		
	}
		
	public void CheckNFC_Enable(){
		if(MyApp.mAdapter != null)
			if(!MyApp.mAdapter.isEnabled()){
				// The redirect happens once: the first call sets the status, and later calls do
				// nothing while it is still "NFC_Disabled". The current activity is finished so
				// the setup page replaces it.
				if(!GlobalVar.ErrorStatus.equals("NFC_Disabled")){
					GlobalVar.ErrorStatus = "NFC_Disabled";
					Intent NFC_SetupPage = new Intent(mPassA, AppSetupActivity.class);
					mPassA.startActivity(NFC_SetupPage);
					mPassA.finish();
				}
			}
	}
	
}
