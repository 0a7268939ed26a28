/*
 * Activity that, for the device id passed in the launching intent, builds a binary packet in
 * GlobalVar.PreparePRC_TID from tbDeviceList, tbPRC_TID and tbSecurity rows each time it resumes.
 * It also offers an NFC push message whose payload is the MAC address followed by a fresh UUID.
 * When a push completes, a server socket is started once with this activity's handler, and that
 * handler later shows status dialogs or finishes the activity. The static W_db is opened in
 * onResume and closed in onStop, so database work belongs between those calls. The packet code
 * uses the static CredentialData helper to build a padded, CRC-protected credential block, and
 * TID_Credential builds one from a stored credential.
 */
package com.melrato.ble.quaretor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import quaretor.server.xml.ParamConvert;

import norviRix.ServerSocket;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_MimeTypeParse;
import nfc.api.API_ShowMsg;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

import ralroRio.nfc.AppSetupActivity;

public class P2P_Activity extends Activity implements NfcAdapter.CreateNdefMessageCallback   ,NfcAdapter.OnNdefPushCompleteCallback{
	private NfcAdapter mAdapter;
	private NdefMessage Push_msg;
	private API_DBHelper helper;
    private Handler mMsg;
    private CustomDialog	dlg;
    /**
     * Static, so the flag survives across instances; when it is true the packet builder clears
     * AccessRight.temp_AccessData after copying it, and onAccessRight resets it to false.
     */
    private static boolean first_time=false;
    /**
     * Device id from the intent's DID extra; it is null when the extra is absent, and then the
     * packet builder does nothing but still returns true.
     */
    private String	get_DID_Str= "";
    private static Infos mInfos;
    private static AccessData GetAccess;
    public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN";
    /**
     * Shared by all instances because it is static; onResume opens it when null or closed and
     * onStop closes it, so the handler's dialogs use it only while the activity is started.
     */
    private static SQLiteDatabase W_db;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        Intent i = getIntent();
        if(i!=null){
        	get_DID_Str=i.getStringExtra("DID"); 
        }
		GlobalVar.DID_Get_Str=get_DID_Str;
		mMsg=new MyHandler(this);
		helper= new API_DBHelper(this);
		mInfos=Infos.singleton(this);
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// Devices without NFC get no callbacks, so neither createNdefMessage nor
		// onNdefPushComplete can run and the server socket is never started from here.
		if(mAdapter!=null){
			mAdapter.setNdefPushMessageCallback(this, this);
			mAdapter.setOnNdefPushCompleteCallback(this, this);
		}
    }
	 @Override
	 public void onResume(){
	    super.onResume(); 
	    // A pending restart request rebuilds the activity and is cleared so the next resume does
	    // not loop; the rest of this method still runs on the current instance.
	    if(MyApp.State_ReStart!=null && MyApp.State_ReStart.equals("true")){
			recreate();
			MyApp.State_ReStart="";
		}
	    // ErrorStatus is cleared just before the check below, so while NFC is off each resume
	    // opens AppSetupActivity again.
	    GlobalVar.ErrorStatus="";
		if( MyApp.mAdapter!=null && !MyApp.mAdapter.isEnabled() )
		{
			if(!GlobalVar.ErrorStatus.equals("NFC_Disabled"))
			{
				GlobalVar.ErrorStatus="NFC_Disabled";
				Intent intent = new Intent(this, AppSetupActivity.class);
				startActivity(intent);
			}
		}
	    // onStop closes the shared database, so it is reopened on each return to the foreground;
	    // the helper is created only if it is null.
	    if(helper==null) helper= new API_DBHelper(this);
		if(W_db==null || !W_db.isOpen())
			W_db = helper.getWritableDatabase();
	   
	    // A missing tbPRC_TID row sets NO_TID and ends the activity; any exception while building
	    // the packet also finishes it, after wrapping it in LogException.
	    try {
			if(!Pass_PRC_TID_toClient()){
				GlobalVar.ErrorStatus="NO_TID";
				MyApp.NowState=GlobalVar.ErrorStatus;
				finish();
			}
		} catch (Exception e) {
			LogException ee=new LogException(e);
			finish();
		}
		
	}
	//按返回鍵關閉
	 @Override
	public void onBackPressed() {
		this.finish();
	 }
	
	 @Override
	 public void onStop() {
		 super.onStop();
		 // Pairs with the reopen in onResume; because W_db is static, closing it here also affects
		 // any other instance holding it.
		 if(W_db!=null)
		   W_db.close();
	 }
	 @Override
	 public void onDestroy() {
		 if(dlg!=null && dlg.isShowing()){
				dlg.dismiss();
				dlg=null;
			}
		 super.onDestroy();
		 // Clearing InP2P lets the next completed push start the server socket again.
		 MyApp.InP2P=false;
	 }
	 
	View.OnClickListener onBackClick = new View.OnClickListener() {  
		  public void onClick(View view) { 
			  finish();
		  } 
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (resultCode) {
			case Activity.RESULT_OK:{
				break;
			}
		 }
	}
	 @Override
	 public void onNdefPushComplete(NfcEvent event) {
		MyApp.NowState="";
		try {
			// InP2P keeps the server socket from being started twice; if ServerSetting throws, the
			// flag stays false and the next completed push retries.
			if(!MyApp.InP2P){
				ServerSocket.ServerSetting(mMsg);
				MyApp.InP2P=true;
			}
		} catch (Exception e) {
			LogException ee=new LogException(e);
		}
	 }
	 @Override
	 public NdefMessage createNdefMessage(NfcEvent event) {
		  // Called by the NFC stack when a peer comes into range; each call stores a new UUID in
		  // GlobalVar, overwriting the previous one.
		  GlobalVar.MimeType="melrato/odin";

		  GlobalVar.uuid_str = UUID.randomUUID().toString();
		  // The payload is the MAC address text immediately followed by the 36-character UUID
		  // string, encoded as US-ASCII with no separator.
		  byte[] payload = (AppSetupActivity.MAC_addr+GlobalVar.uuid_str)
		      .getBytes(Charset.forName("US-ASCII"));
		  NdefRecord mimeRecord = new NdefRecord(
		          NdefRecord.TNF_MIME_MEDIA, /* tnf */
		          GlobalVar.MimeType.getBytes(Charset.forName("US-ASCII")),
		           new byte[0], /* id */
		          payload);
		  Push_msg = new NdefMessage(new NdefRecord[] {mimeRecord});
		  return Push_msg;
	  }

	 /**
	  * Returns false only when the device has no tbPRC_TID row. Otherwise it fills
	  * GlobalVar.PreparePRC_TID with fixed-width fields and two length-prefixed name strings,
	  * shifting every later offset by their byte lengths P and O, and advances the stored
	  * CommSeq_SN by one.
	  */
	 private boolean Pass_PRC_TID_toClient()throws Exception {
		byte Sub_Cmd[]={(byte) 0xFF};
		// Fixed 16-byte value copied verbatim into the packet at 141+P+O.
		byte Luid[]={	(byte)0x01, (byte)0xFF, (byte)0x02, (byte)0xFF, 
				(byte)0x01, (byte)0xFF, (byte)0x02, (byte)0xFF, 
				(byte)0x01, (byte)0xFF, (byte)0x02, (byte)0xFF, 
				(byte)0x01, (byte)0xFF, (byte)0x02, (byte)0xFF};
		
		// Cleared here; createNdefMessage sets it again whenever a push message is built.
		GlobalVar.MimeType="";//for init
		if(get_DID_Str!=null && !"".equals(get_DID_Str))
		{
			Cursor cu1 = Infos.singleton().W_db_Open("Run",
				"SELECT * FROM tbDeviceList where DID_Str=? "	, new String[] {get_DID_Str},this,true,null,"");
			// moveToFirst is not checked, so when no tbDeviceList row matches, reading column 3
			// throws and onResume finishes the activity.
			cu1.moveToFirst();
			String TID_Dec = cu1.getString(3);
			int PName_Length=0,POns_Length=0;
			if(cu1.getCount()>0){
				// These are byte counts in the platform default charset, not character counts;
				// they are later stored as single bytes, so only their low 8 bits reach the
				// packet.
				PName_Length=cu1.getString(1).getBytes().length;
				POns_Length=cu1.getString(2).getBytes().length;
				TID_Dec=String_Byte.GetString(TID_Dec,16);
			}
			Cursor cu2 = Infos.singleton().W_db_Open("Run",
					"SELECT * FROM tbPRC_TID where DID_Str=? "	, new String[] {get_DID_Str},this,true,null,"");
			cu2.moveToFirst();
			Cursor cu3 = Infos.singleton().W_db_Open("Run",
					"SELECT * FROM tbSecurity"	, null,this,true,null,"");
			cu3.moveToFirst();
			byte[] GetSC={};
			// An empty tbSecurity leaves GetSC empty, and the later steps that read 16 SC bytes
			// then throw.
			if(cu3.getCount()!=0) GetSC=cu3.getBlob(1);
			
			// Without a PRC_TID row there is no packet: all three cursors are closed, and the
			// false result triggers the NO_TID path in onResume.
			if(cu2.getCount()<=0){
				cu1.close();
				cu2.close();
				cu3.close();
				return false;
			}
			//*** TLV Format ==========================
	   		GlobalVar.PreparePRC_TID=new byte[ cu2.getBlob(1).length+cu2.getBlob(2).length+cu2.getBlob(3).length
	   				+cu2.getBlob(4).length+ cu3.getBlob(1).length+16+16+4
	   				+PName_Length+POns_Length+16+4+16+4+16+48 ]; 
	   		// Only the first 16 bytes of each blob are copied, so each must hold at least 16.
	   		for (int i=0;i<16;i++)
				GlobalVar.PreparePRC_TID[i]=cu2.getBlob(1)[i];
			for (int i=0;i<16;i++)
				GlobalVar.PreparePRC_TID[i+16]=cu2.getBlob(2)[i];
	   		for (int i=0;i<16;i++)
				GlobalVar.PreparePRC_TID[i+32]=cu2.getBlob(3)[i];
	   		GlobalVar.PreparePRC_TID[ 48 ]=cu2.getBlob(4)[0];//FTYPE
	   		GlobalVar.PreparePRC_TID[ 49 ]=Sub_Cmd[0];
	   		// Example: a 5-byte name and a 3-byte second name put the name at 51-55, O at 56, the
	   		// second name at 57-59, SC at 60-75 and the length byte 16 at 76.
	   		GlobalVar.PreparePRC_TID[50]=(byte)PName_Length;//NL
	   		for (int i=0;i<PName_Length;i++)
	   			GlobalVar.PreparePRC_TID[i+51]=cu1.getString(1).getBytes()[i];	
	   		GlobalVar.PreparePRC_TID[51+PName_Length]=(byte)POns_Length ;
	   		for (int i=0;i<POns_Length;i++)
	   			GlobalVar.PreparePRC_TID[i+52+PName_Length]=cu1.getString(2).getBytes()[i];
	   		//---SC Info
	   		for (int i=0;i<16;i++)
				GlobalVar.PreparePRC_TID[i+52+PName_Length+POns_Length]=GetSC[i];
	   		GlobalVar.PreparePRC_TID[68+ PName_Length + POns_Length]=(byte)16 ;
	   		for (int i=0;i<16;i++)
	   			GlobalVar.PreparePRC_TID[i+69+PName_Length+POns_Length]=TID_Dec.getBytes()[i];					
	   		
	   		// Column 37 of the device row goes in as the 4 bytes IntToBytes returns, at 85+P+O to
	   		// 88+P+O.
	   		byte[] CommSN = String_Byte.IntToBytes(cu1.getInt(37));
	   		for (int i=0;i<4;i++) GlobalVar.PreparePRC_TID[i+85+PName_Length+POns_Length]=CommSN[i];
	   		
	   		byte[] SID_Seed = cu1.getBlob(7);
	   		String_Byte.bytArrayToHex(GetSC);
	   		// The device key is decrypted from column 8. Its key is the first 16 bytes of
	   		// Call_SSL.GetSID, computed from the SIM value and the seed in column 7. It then
	   		// encrypts the access rights here and the credential below.
	   		byte[] DID_Key = AESencrypt.AES_Decrypt(Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, SID_Seed), 16),
	   				cu1.getBlob(8));
	   		byte[] Access = new byte[16];
	   		// Pending access rights take priority, with the standard set as the fallback; only
	   		// their first 16 bytes are used.
	   		if(AccessRight.temp_AccessData==null)
	   			AccessRight.temp_AccessData=AccessRight.Std_AccessData;
	   		for (int i=0;i<16;i++)
	   			Access[i]=AccessRight.temp_AccessData[i];
	   		if(first_time)
	   			AccessRight.temp_AccessData=null;
	   		// Only the first 16 encrypted bytes are kept; this ciphertext goes in at 89+P+O and
	   		// the plain Access bytes at 105+P+O.
	   		byte[] EnAccessRight = Arrays.copyOf(NDKactivity.CallAesEncrypt(Access, DID_Key), 16);
	   		for (int i=0;i<16;i++)
	   			GlobalVar.PreparePRC_TID[i+89+PName_Length+POns_Length]=EnAccessRight[i];
	   		for (int i=0;i<16;i++)
	   			GlobalVar.PreparePRC_TID[i+105+PName_Length+POns_Length]=Access[i];
	   		file_stream.writeText_continue("Info","TID.txt",
	   				"EnAccessRight: "+String_Byte.bytArrayToHex_Split(EnAccessRight)+"\n",true);
	   		
	   		// Both getCommSN reads happen before the update below, so the packet and the database
	   		// get the same incremented value. For example, a stored 7 puts 8 in both, and the next
	   		// resume sends 9.
	   		byte[] NextCommSN = String_Byte.IntToBytes(mInfos.getCommSN(get_DID_Str)+1);
	   		for (int i=0;i<4;i++)
	   			GlobalVar.PreparePRC_TID[i+121+PName_Length+POns_Length]=NextCommSN[i];
	   		int CommSeq_SN = mInfos.getCommSN(get_DID_Str)+1;
	   		ContentValues values = new ContentValues();
	   		values.put("CommSeq_SN", Integer.valueOf(CommSeq_SN));
	   		Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[] {get_DID_Str},this,false,values,"tbDeviceList");
	   		for (int i=0;i<16;i++)
	   			GlobalVar.PreparePRC_TID[i+125+PName_Length+POns_Length]=GetSC[i];
	   		for (int i=0;i<16;i++)
	   			GlobalVar.PreparePRC_TID[i+141+PName_Length+POns_Length]=Luid[i];
	   		
	   		String_Byte.bytArrayToHex_Split(cu2.getBlob(4));
	   		String_Byte.bytArrayToHex_Split(cu2.getBlob(2));
	   		String_Byte.bytArrayToHex_Split(cu2.getBlob(3));
	   		
	   		// The stored MIME type is parsed before the protocol test below, which reads
	   		// GlobalVar.DeviceProtocol.
	   		Cursor mcur = Infos.singleton().W_db_Open("Run",
	   				"SELECT MimeType FROM tbDeviceList where DID_Str=?", new String[] {get_DID_Str},this,true,null,"");
	   		mcur.moveToFirst();
	   		if(mcur.getCount()>0)
	   			API_MimeTypeParse.ParseMimeType(mcur.getString(0),get_DID_Str,this);
	   		mcur.close();
	   		
	   		// From protocol 5 on, the packet also carries the encrypted credential. Bytes 16-31
	   		// are replaced by a random value encrypted under the decrypted next TID, and bytes
	   		// 32-47 by that random value in plain form.
	   		if(GlobalVar.DeviceProtocol>=5){
	   			byte[] NextTID = NDKactivity.CallAesDecrypt(DID_Key, cu2.getBlob(2));
	   			// Access is 16 bytes, so CredentialData builds 48 bytes (16+22 rounded up to a
	   			// multiple of 16); the encrypted result is cut or zero-extended to exactly 48.
	   			byte[] EnCredential = Arrays.copyOf(NDKactivity.CallAesEncrypt(
	   					CredentialData(Access, NextTID, null, get_DID_Str, mInfos), DID_Key), 48);
	   			for (int i=0;i<48;i++)
	   				GlobalVar.PreparePRC_TID[i+157+PName_Length+POns_Length]=EnCredential[i];
	   			SecureRandom random = new SecureRandom();
	   			byte[] Rand = new byte[16];
	   			random.nextBytes(Rand);
	   			byte[] EnRand = NDKactivity.CallAesEncrypt(Rand, NextTID);
	   			for (int i=0;i<16;i++)
	   				GlobalVar.PreparePRC_TID[i+16]=EnRand[i];
	   			for (int i=0;i<16;i++)
	   				GlobalVar.PreparePRC_TID[i+32]=Rand[i];
	   		}
			
			cu1.close();
			cu2.close();
			cu3.close();
		}
		return true;
	}

	/**
	 * Opens the access-right editor in mode 3, passing the pending access data as ACCESS_DATA only
	 * when some exists.
	 */
	public void onAccessRight(){
		first_time=false;
		AccessData data = AccessRight.temp_AccessData!=null ? AccessRight.ToAccessData(AccessRight.temp_AccessData) : null;
		Intent intent = new Intent(this, AccessRightActivity.class);
		if(AccessRight.temp_AccessData!=null)
			intent.putExtra("ACCESS_DATA", data);
		intent.putExtra("access_mode", 3);
		startActivityForResult(intent, 0);
	}
	 
	/**
	 * Builds an unencrypted block: 4 bytes of time, a 16-byte TID (NextTID, or GetSC when NextTID
	 * is null; both shown callers pass a NextTID) and the access bytes, then a 2-byte CRC, then
	 * zero padding up to a multiple of 16.
	 */
	public static byte[] CredentialData(byte[] AccessRight, byte[] NextTID, byte GetSC[],String get_DID_Str,  Infos mInfos){
		int Len=AccessRight.length+4+16+2;
		int Len_Zero=0;
		// Example: 16 access bytes give 16+4+16+2=38, rounded up to 48 with Len_Zero 10; a length
		// already a multiple of 16 gets no padding.
		if((Len)%16 >0 ){Len=(Len)/16+1;Len=Len*16;Len_Zero=Len-(AccessRight.length+4+16+2);}//補齊為16的倍數
		byte[] CredentialData=new byte[ Len ];
		// Seconds since the epoch, truncated to int and stored in bytes 0-3.
		byte[] TimeMin=String_Byte.IntToBytes(((int)(System.currentTimeMillis()/1000L)));//目前秒數TIME 
		for(int j=0; j<4; j++){ 
			CredentialData[j]=TimeMin[j];//BYTE 0-3 時間
		}
		try {
			byte[] DID_FID_Key = mInfos.getDID_FID_Key(get_DID_Str);
		} catch (Exception e) {LogException ee =new LogException(e);}
			
		// Protocol 07 puts the TID at 4-19 and the access bytes from 20; other protocols put the
		// access bytes from 4 and the TID right after them.
		if(new ParamConvert(MyApp.mContext).IsProtocol_07(get_DID_Str)){
			if(NextTID!=null)
				for(int j=0; j<16; j++){ 
					CredentialData[(j+4)]=NextTID[j];
				}else{
					for(int j=0; j<16; j++){ 
						CredentialData[(j+4)]=GetSC[j];
					}
				}
			
			for(int j=0; j<AccessRight.length; j++){ 
				CredentialData[(j+4+16)]=AccessRight[j];
			}
		}else{
			
		for(int j=0; j<AccessRight.length; j++){ 
			CredentialData[(j+4)]=AccessRight[j];
		}
		if(NextTID!=null)
			for(int j=0; j<16; j++){ 
				CredentialData[(j+4+AccessRight.length)]=NextTID[j];
			}else{
				for(int j=0; j<16; j++){ 
					CredentialData[(j+4+AccessRight.length)]=GetSC[j];
				}
			}
		}
		// The CRC covers time, access bytes and TID, which fill the first length+20 bytes in
		// either order. With 16 access bytes, it covers 0-35, is stored at 36-37, and zeros fill
		// 38-47.
		byte[]Manipulation=new byte[AccessRight.length+20];
		for(int j=0; j<Manipulation.length; j++){ 
			Manipulation[j]=CredentialData[j];//包含時間
		}
		byte[] CRC= NDKactivity.CallCRC( Manipulation );
		byte[] Filling={(byte)0x00};
		for(int j=0; j<2; j++){//填入CRC16
			CredentialData[j+4+AccessRight.length+16]=CRC[j];
		}
		for(int j=0; j<Len_Zero; j++){//補零
			CredentialData[j+2+4+AccessRight.length+16]=Filling[0];
		}
		
		return CredentialData;
	}
	
	/**
	 * Takes the TID part from the stored temp_Credential for the given DID and FID: it is
	 * decrypted with the DID/FID key and bytes 4-19 are kept. With no row or a null blob, the TID
	 * part stays zero-filled; if fetching the key fails, GetSC is null.
	 */
	public static byte[] TID_Credential(byte[] AccessRight,String get_DID_Str,String get_FID_Str,  Infos mInfos){

		byte[] GetSC;
		try {
			GetSC=mInfos.getDID_FID_Key(get_DID_Str);
		} catch (Exception e) {LogException ee =new LogException(e);GetSC=null;}
		
		byte[] by_DB=new byte[ 16 ];
		Cursor cursor3 = Infos.singleton().W_db_Open("Run",
				"SELECT temp_Credential FROM tbClientList where DID_Str=? and FID_Str=?", new String[] {get_DID_Str,get_FID_Str},MyApp.mContext,true,null,"");
		if(cursor3.getCount()>0){
			cursor3.moveToFirst();
			if ( cursor3.getBlob(0)!=null ){
				byte[] GetSC_Temp=NDKactivity.CallAesDecrypt(GetSC, cursor3.getBlob(0));
				for (int j=0 ; j<16 ; j++) by_DB[j]=GetSC_Temp[j+4];
			}
		}
		cursor3.close();
		
		return CredentialData(AccessRight, by_DB,null,get_DID_Str,mInfos);
	}

	 /**
	  * Non-static inner class, so it reaches the activity's dlg, W_db and get_DID_Str; it is
	  * handed to ServerSetting when a push completes.
	  */
	 class MyHandler extends Handler {
		 	private Context mContext;
		    public MyHandler(Context context) {
		    	mContext=context;
		    }
		    @Override
		    public void handleMessage(Message msg) {
		    	// One CustomDialog is created on the first message and reused for every later one;
		    	// onDestroy dismisses it.
		    	if(dlg==null) dlg= new CustomDialog(mContext);
		    	switch(msg.what){
		    	// Codes 1 and 3 both show the current ErrorStatus through API_ShowMsg and differ
		    	// only in the boolean passed: false for 1, true for 3.
		    	case 1:{
		    		  API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus,P2P_Activity.this,W_db,false,null,dlg);
		    		  break;
		    	}
		    	case 2:{
		    		// Code 2 ends the activity with NowState set to ShowP2P_Msg; when the message
		    		// carries no object, get_DID_Str is overwritten first.
		    		if((String)msg.obj==null)
		    			get_DID_Str="00000000000000000000000000000000";
		    		MyApp.NowState="ShowP2P_Msg";
		    		finish();
		    		
		    		break;
		    	}
		    	case 3:{
		    		API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus,P2P_Activity.this,W_db,true,null,dlg);
		    		break;
		    	}
		    	}
		    	    
		    	super.handleMessage(msg);
		    }
	 }
}
