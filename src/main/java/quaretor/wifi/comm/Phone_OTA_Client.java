/*
 * Builds the screen from which a lock administrator invites a phone client by e-mail and then
 * sends that invitation. onCreateView reads the lock DID, FID, client e-mail and mode from the
 * fragment arguments, wires the views and loads the current access rights from the static
 * temp_AccessData holders it shares with the access-right editor fragments. Pressing send first
 * checks the leashed client limit, then packs either the 16-byte standard rights or the code-lock
 * rights built from 4-byte slots. Pass_to_Message then assembles the unencrypted payload and a
 * Credential from stored keys, and send either posts them to the cloud API or records the client
 * and queues a first-credential request locally. onDestroy clears both static holders.
 */
package quaretor.wifi.comm;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.cloud_centric.API_Add_Client;
import com.melrato.quaretor.cloud_centric.API_GetBPSClient;
import com.melrato.quaretor.cloud_centric.Data_Add_Client;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.GuestAccessLockInfo;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AR_Standard_Onece;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.NDK_AR_Data;
import com.melrato.keybutler.accessright.NDK_Convert16;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_FirstCredential;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.UI_Focus_Disable;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.API_OTA_Prepare;

public class Phone_OTA_Client extends Fragment{

	private EditText txt_message;
	private TextView tv_user_nm,tv_LockNM,tv_access,tv_AR_Type;
	private RelativeLayout rl_Accessright,rl_AR_Type;
	/**
	 * Access-right bytes for the current lock: the rights derived by AssignAR_Obj for ordinary
	 * locks, or the portion from AR_Portion_Assign for code locks; the cloud path decodes them
	 * with Byte2Desc and getAccessMode.
	 */
	private byte[] AccessData;
	private static String IPA_Mode="";
	private Button SendBtn;
	private  String get_DID_Str="",get_FID_Str="";
	private LinearLayout ll;
	private FragmentActivity fa;
	private ParamConvert Xml_Obj;
	/**
	 * After AssignAR_Obj this points at the shared AccessRight_4byte.temp_AccessData, and it is
	 * handed to Code_FreeMode as the starting data for the slot editor.
	 */
	private AccessRight_4byte.temp_AR_4byte AR_4byte = new AccessRight_4byte.temp_AR_4byte();
	private AccessRight_4byte AR_Obj=new AccessRight_4byte();
	private ImageView img_AR_Type;
	/**
	 * Decided once in onCreateView before Initial_set runs, because Initial_set uses it to pick
	 * the access-right click handler and whether the type row is shown.
	 */
	private boolean IsCodeLock = false;
	private String Email="";
	/**
	 * Client type as a digit string. PrepareAR_CodeLock copies it from the code-lock data and
	 * defaults it to "0"; it becomes Credential.client_type, the cloud Client_Type and the
	 * adminAddClient argument.
	 */
	private String AR_Type="0";
	/**
	 * Set only for code locks, in Initial_set. The value "kic" hides the type picker, selects
	 * AssignedAR(0x3) instead of 0xa and forces credential version "3".
	 */
	private String codelock_kic = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa=super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.a_phone_client, container, false);
		Intent intent = fa.getIntent();
        Bundle bundle = this.getArguments();
   

        
        if (intent != null) {
	        get_DID_Str = bundle.getString("DID");
	        get_FID_Str = bundle.getString("FID_Str"); 
	        Email =bundle.getString("email_mode"); 
	        IPA_Mode = bundle.getString("Command_OTA_IPA ");
        }
        Xml_Obj = new ParamConvert(MyApp.mContext);
        // Must be set before Initial_set, which branches on it when wiring the access-right row.
        IsCodeLock = Xml_Obj.IsCodeLock(get_DID_Str);
 
		// Order matters: Initial_set finds the views (including tv_AR_Type for code locks) that
		// AssignAR_Obj later writes to, and it sets codelock_kic, which AssignAR_Obj reads.
		Initial_set();
		InitialSet();
		AssignAR_Obj();
	
		String LockName=Infos.singleton(fa).getLockNameByDID(get_DID_Str);
		tv_LockNM.setText(LockName);
		return ll;
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
    @Override
    public void onStop(){
    	super.onStop();
    }
	@Override
	public void onDestroy() {
		// Both static holders are cleared so that the next invitation screen and the editors
		// rebuild default rights instead of reusing this client's rights.
		AccessRight_4byte.temp_AccessData = null;
		 AccessRight.temp_AccessData =null;
		super.onDestroy();
	}
 
	private void Initial_set()
	{
		SendBtn = (Button) ll.findViewById(R.id.SendBtn);
		SendBtn.setOnClickListener(onSend);
		
		tv_user_nm=(TextView) ll.findViewById(R.id.tv_user_nm);
		tv_LockNM=(TextView) ll.findViewById(R.id.tv_LockNM);
		tv_access=(TextView) ll.findViewById(R.id.tv_access);
		rl_Accessright=(RelativeLayout) ll.findViewById(R.id.rl_Accessright);

		
		rl_AR_Type=(RelativeLayout) ll.findViewById(R.id.rl_AR_Type);
	    
		txt_message=(EditText) ll.findViewById(R.id.txt_message);

		
		
		// Ordinary locks open the full access-right editor and hide the type row. Code locks open
		// the slot editor and, unless the lock is a kic variant, let the user pick a type.
		if (!IsCodeLock){
	
	
			rl_Accessright.setOnClickListener(OnAccessClick);
			rl_AR_Type.setVisibility(View.GONE);
		}
		else
		{
			rl_Accessright.setOnClickListener(OnAccess_4byte_Click);
			tv_AR_Type=(TextView) ll.findViewById(R.id.tv_AR_Type);
			ParamConvert Xml = new ParamConvert(MyApp.mContext);
			codelock_kic = Xml.IsCodeLock_KIC(get_DID_Str);
			// For kic code locks the type cannot be chosen: the arrow image is hidden and the
			// label's right margin is set to 20.
			if (codelock_kic.equals("kic")) {
				img_AR_Type = (ImageView) ll.findViewById(R.id.img_AR_Type);
				img_AR_Type.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) tv_AR_Type
						.getLayoutParams();
				lparams.rightMargin = 20;
				tv_AR_Type.setLayoutParams(lparams);
			} else {
				rl_AR_Type.setOnClickListener(OnAR_Type);
			}
		}
		
		tv_user_nm.setText(Email);
	}
 
	
	/**
	 * Opens AR_Standard_Onece for this DID with the Add_Client command. The chosen type comes back
	 * through AccessRight_4byte.temp_AccessData, which AssignAR_Obj reads.
	 */
	View.OnClickListener OnAR_Type =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment fmt;
			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			bundle.putString("Command_OTA_IPA ", "Add_Client");
			
				fmt = new AR_Standard_Onece();
				Fragment_Initial.Initial_FragParam(fa, fmt, bundle, true, "AR_Standard_OneceFragment");
		}
	};
	/**
	 * Passes the slot data currently shown (AR_4byte) to Code_FreeMode so that the code-lock
	 * editor starts from it.
	 */
	View.OnClickListener OnAccess_4byte_Click=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
             Fragment fmt;
			 Bundle bundle = new Bundle();
			 bundle.putSerializable("4byte_AR_Data", AR_4byte);
		     bundle.putString("Command_OTA_IPA ", "Add_Client");
		 	fmt = new Code_FreeMode();
		 	Fragment_Initial.Initial_FragParam(fa, fmt,bundle,true, "Code_FreeModeFragmentFragment");

		}
	} ;
	
	/**
	 * Converts the current 16-byte rights to an AccessData object and forwards everything needed
	 * to resume the invitation to AccessRightActivity, including the typed message and the access
	 * mode computed from the bytes.
	 */
	View.OnClickListener OnAccessClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AccessData access_data = AccessRight.ToAccessData(AccessData);	
			Bundle bundle = new Bundle();					
	        bundle.putString("DID", get_DID_Str);
	        bundle.putString("FID_Str", get_FID_Str);
	        bundle.putString("Command_OTA_IPA ", "Add_Client");
	        bundle.putString("email_mode", Email);
	        bundle.putString("ClientNM", getArguments().getString("ClientNM"));
	        bundle.putString("MESSAGE", txt_message.getText().toString().trim());
	        bundle.putSerializable("ACCESS_DATA", access_data);
	        final int access_mode=GuestAccessLockInfo.getAccessMode(AccessData);
	        bundle.putInt("access_mode", access_mode);
	        Fragment fmt = new AccessRightActivity();
 	          Fragment_Initial.Initial_FragParam(fa, fmt, bundle,true, "AccessRightActivityFragment");
		}
	};
	/**
	 * Builds the ordinary-lock rights and hands them to Pass_to_Message. If bytes 2 to 17 of the
	 * shared buffer equal the standard default, the default is sent as is. Otherwise the state
	 * held by the AccessRightActivity editors is collected and converted to AccessData and back to
	 * bytes, so edits made there win. The buffer is cleared afterwards, so the next send reloads
	 * it.
	 */
	private void PrepareAR_16Byte()
	{ 
	 // Defaults are reloaded when nothing is staged; the copy below needs a buffer of at least 18
	 // bytes.
	 if (AccessRight.temp_AccessData==null || AccessRight.temp_AccessData.length == 0)
		 AssignAR_Obj();
	 
   	 byte[] AR_Obj=new byte[16];
	 byte[] Result_Data=AccessRight.Std_AccessData; 
	 // the 16 access-right bytes follow a 2-byte header
	 for(int i=0;i<16;i++) {
		 AR_Obj[i]=AccessRight.temp_AccessData[i+2];
	 } 
	 
     if ( !Arrays.equals(AR_Obj, AccessRight.Std_AccessData))
     {   
    	AccessRightActivity.checkAllManagers();
    	Map<String, Object> Access_right=AccessRightActivity.collectAllData();
    	AccessData new_access=new NDK_Convert2AccessData().getAccessData(Access_right);
    	Result_Data=new NDK_Convert2AccessData().AccessData2Byte(new_access);    	
     }
     
     AccessRight ExeObj = new AccessRight(fa);
 
     // AR_Portion_mask yields the portion placed in the credential, while Result_Data itself
     // travels as Old_AR_Data for the summary text and dec_access_right.
     byte[] Re_AR_Portion=ExeObj.AR_Portion_mask(Result_Data);
     
     Pass_to_Message(Re_AR_Portion,Result_Data);
     
     AccessRight.temp_AccessData=null;
   
	}
	/**
	 * Builds the code-lock payload: a 4-byte header of type flags followed by the portion made
	 * from the slots. temp_ar holds 40 bytes, so at most 10 slots of 4 bytes fit, and
	 * Re_AR_Portion must be no longer than 48 bytes to fit in temp after the header.
	 */
	private void PrepareAR_CodeLock()
	{ 
	 if (AccessRight_4byte.temp_AccessData==null|| AccessRight_4byte.temp_AccessData.AR_4byte.size() == 0)
		 AssignAR_Obj();
	 
	 byte[] temp=new byte[52];
	 byte[] temp_ar=new byte[40];
	 byte[] S1=new byte[1];
	 // The header bytes start from fixed values: S1 and S2 at -128, S3 and S4 at 0.
	 S1[0]= -128; 
	 byte[] S2=new byte[1];
	 S2[0]=-128; 
	 byte[] S3=new byte[1];
	 S3[0]=0;	 
	 byte[] S4=new byte[1];
	 S4[0]=0;
	 
	
	 // Type "1" adds 2 to S1 and S2 (-128 + 2 = -126), and type "2" adds 4 to S3 and S4 (0 + 4 =
	 // 4); any other type keeps the starting values.
	 if (AccessRight_4byte.temp_AccessData.AR_Type!=null && AccessRight_4byte.temp_AccessData.AR_Type.equals("1")){
		S1[0]=(byte) (S1[0]+(byte) 0b00000010);
		S2[0]=(byte) (S2[0]+(byte) 0b00000010);	
	}  
	else if (AccessRight_4byte.temp_AccessData.AR_Type!=null && AccessRight_4byte.temp_AccessData.AR_Type.equals("2")) {
		S3[0]=(byte) (S3[0]+(byte) 0b00000100);
		S4[0]=(byte) (S4[0]+(byte) 0b00000100);
	}

	AR_Type= AccessRight_4byte.temp_AccessData.AR_Type;
	if (AR_Type == null || AR_Type.equals(""))
	{
		AR_Type="0";
	}
	 // 4-byte header carrying the one-time / technician flags
	 temp[0]=S2[0];
	 temp[1]=S1[0];
	 temp[2]=S4[0];
	 temp[3]=S3[0];
	 
	 // This local shadows the field of the same name and is used only for the AR_Portion call.
	 AccessRight_4byte AR_Obj=new AccessRight_4byte();

	for(int i=0;i<AccessRight_4byte.temp_AccessData.AR_4byte.size();i++)
	{
		for(int j=0;j<4;j++) 
		{
			// Slot i fills bytes i*4 to i*4+3; for example, slot 2 fills bytes 8 to 11.
			temp_ar[i*4+j]=AccessRight_4byte.temp_AccessData.AR_4byte.get(i)[j];
		}
	}
	
    byte[] Re_AR_Portion=AR_Obj.AR_Portion(get_DID_Str,"",temp_ar);

	for(int i=0;i<Re_AR_Portion.length;i++) {
		 temp[i+4]=Re_AR_Portion[i];
	}

    // The raw 40-byte rights go along as Old_AR_Data. send later decodes them from
    // dec_access_right into tbAccessRight_4Byte.
    Pass_to_Message(temp,temp_ar);
   
	}
	/**
	 * Delivers a prepared invitation. With cloud-centric storage it passes the unencrypted payload
	 * to CloudCentric_Handle and returns true at once, because the outcome arrives later on the UI
	 * handler. Otherwise it first refreshes the stored 4-byte rights for code locks. It then
	 * records the client through CoreDB and queues a Request_FirstCredential; false means
	 * adminAddClient did not return SUCCESS, and nothing was queued.
	 */
	private boolean send(Credential CredentialStr, byte[] that_DeviceUID_tid_UnCredentialData, int Seq)
	{
				
		if (Infos.singleton().IsCloudCentri())
		{
			CloudCentric_Handle(that_DeviceUID_tid_UnCredentialData);
			return true;
		}
		
		
		ParamConvert Xml = new ParamConvert(fa);
		if (Xml.IsCodeLock(get_DID_Str)){
		 	AccessRight_4byte AR_Obj_4byte=new AccessRight_4byte();
		 	byte[] AR_byte=String_Byte.HextoByteArray(CredentialStr.dec_access_right);		 	
		 	final String DID_Str=CredentialStr.DID;
		 	byte[] TID= String_Byte.HextoByteArray(CredentialStr.DID_TID_SN);
		 	// Old rows for this DID/FID pair are removed first; Byte40ToDB then writes the rights
		 	// decoded from dec_access_right together with the TID taken from DID_TID_SN.
		 	Infos.singleton().W_db_Open("Delete", " delete from tbAccessRight_4Byte where DID_Str= ? and FID_Str= ?", new String[] { DID_Str,get_FID_Str }, fa, false,null, "");
		 	AR_Obj_4byte.Byte40ToDB(AR_byte,DID_Str,get_FID_Str,TID);
		}
		
		if (CoreDB.singleton(fa).adminAddClient(Email, null,that_DeviceUID_tid_UnCredentialData,
                Seq, AR_Type) != Result.SUCCESS)
			return false;
		Request_FirstCredential FirstCredentialObj = new Request_FirstCredential(fa, Email ,CredentialStr);
		PendingRequestMaker.singleton(fa.getApplicationContext()).put(FirstCredentialObj);	
	
		
		return true;
	}
	/**
	 * Assembles the invitation. UnCredentialData becomes 16 DID bytes, then the type byte at
	 * offset 48 of what Pass_OTA_TID_toClient returns, then AccessData; a 52-byte code-lock
	 * payload gives 69 bytes. It then reads the TID key and serial plus the SID material, decrypts
	 * the key, builds and encrypts CredentialData, fills a Credential and calls send.
	 */
	private void Pass_to_Message(byte[] AccessData, byte[] Old_AR_Data)
	{
		Infos Main_db=Infos.singleton(fa);
	    byte[]	UnCredentialData = null;
	    try {
		UnCredentialData=API_OTA_Prepare.Pass_OTA_TID_toClient(get_DID_Str,Main_db,AccessData,fa);
		// Any exception in this block is only logged, so processing goes on with UnCredentialData
		// as far as it got, possibly still null.
		byte AR_TYPE = UnCredentialData[48];
		// lock DID (16 bytes), access-right type, then the access-right portion
	    UnCredentialData = new byte[AccessData.length+17];
	    
        // The DID hex string must decode to at least 16 bytes for this copy.
        byte[] this_DeviceUID = String_Byte.HextoByteArray(this.get_DID_Str);
        for(int i=0;i<16;i++) {
         	UnCredentialData[i]=this_DeviceUID[i];
        }			        
        UnCredentialData[16]=AR_TYPE;
       
	    for(int i=0;i<AccessData.length;i++) {
			UnCredentialData[i+17]=AccessData[i];
		}
	
	    }   catch (Exception e) {new LogException(e); }
	    
	    // Client serial number for this add; it becomes seq_number and is passed to send as Seq.
	    int pick_ClientSN=Main_db.getAddCommSN(get_DID_Str,1);
	    String pick_Protocol=Main_db.getMimeType(get_DID_Str);
       
	    
       // From the tbPRC_TID row, column 2 is read as the stored TID key and column 4 as the TID
       // serial.
       Cursor c=Infos.singleton().W_db_Open("Run","SELECT * FROM tbPRC_TID where DID_Str=? ", new String[] { this.get_DID_Str }, MyApp.mContext, true, null,"");
       c.moveToFirst();
       byte[] S2_DID_TID_Key=null;
       byte[] DID_TID_SN=null;
       if (c.getCount()>0)
       {
   		   S2_DID_TID_Key=c.getBlob(2);
   		   DID_TID_SN=c.getBlob(4); 
   		   String sn_Str =String_Byte.bytArrayToHex(DID_TID_SN);
   		   // A 2-byte serial keeps only its second byte; for example {0x00,0x05} becomes {0x05}.
   		   if (DID_TID_SN.length == 2 )
   			DID_TID_SN = new byte[] { DID_TID_SN[1]};
       }
      
       Cursor c_2=Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[] { this.get_DID_Str }, MyApp.mContext, true, null,"");
       c_2.moveToFirst();
       byte[] CredentialData=null;
   	   // Credential encryption runs only when both the device row and the TID row exist; otherwise
   	   // CredentialData stays null.
   	   if ( c_2.getCount()>0 && c.getCount()>0 )
   	   {
   		byte[] SID_sim =c_2.getBlob(7);
   		byte[] SID_Str=null;
		try {
			// The SID derived from the SIM number and column 7 is truncated or zero-padded to 16
			// bytes by Arrays.copyOf.
			SID_Str = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, SID_sim), 16);
 
		} catch (Exception e) { new LogException(e); }

   		byte[] ECB_SID=null;
		try {
			// Column 8 is decrypted with that SID to give ECB_SID, which then both decrypts the
			// stored TID key and encrypts the credential.
			ECB_SID = AESencrypt.AES_Decrypt(SID_Str,c_2.getBlob(8));
		} catch (Exception e) { new LogException(e); }

   		S2_DID_TID_Key= NDKactivity.CallAesDecrypt(ECB_SID,S2_DID_TID_Key);
		CredentialData=P2P_Activity.CredentialData(AccessData, S2_DID_TID_Key,null,get_DID_Str,Main_db);
		
   		int mClientSidTotalSize = CredentialData.length;
		 	try {
		  		// Arrays.copyOf trims the ciphertext back to the plaintext's length.
		  		CredentialData = Arrays.copyOf(NDKactivity.CallAesEncrypt(CredentialData, ECB_SID),  mClientSidTotalSize);
			}   catch (Exception e) {new LogException(e); }    

   		byte[] Random_Str = new byte[16]; 
   		SecureRandom SR  =  new SecureRandom(); 
   		SR.nextBytes(Random_Str);
   	    }
   	    
   	    c_2.close();
   	  
		Credential CredentialStr= new Credential();
		
			CredentialStr.DID =	get_DID_Str;
		
			CredentialStr.rolling_number = Integer.toString(Main_db.getAdminRollingNO(get_DID_Str));
			CredentialStr.seq_number = Integer.toString(pick_ClientSN);
						
		    if (txt_message.getText().toString()!=null)
			   CredentialStr.message = txt_message.getText().toString().trim();
			else
				CredentialStr.message = "";
			if (AR_Type!=null && !AR_Type.equals(""))
				CredentialStr.client_type = Integer.parseInt(AR_Type);
			else
				CredentialStr.client_type = 0;

			// Version is "3" for kic code locks; otherwise it is "2" when the lock version is 7 or
			// above and "1" below that, so a lock version of 6 gives "1".
			final int lock_version=new ParamConvert(fa).getLockVersion(get_DID_Str);

			if (codelock_kic.equals("kic"))
				CredentialStr.version = "3";
			else
			{
				if (lock_version>=7) CredentialStr.version = "2";
				else CredentialStr.version = "1";
			}
		
			// Key, serial and the encrypted and plain rights are filled only when a TID row
			// exists; otherwise send receives a Credential with these fields unset.
			if (c.getCount()>0)
			{
				CredentialStr.S2_DID_TID_Key  = String_Byte.bytArrayToHex(S2_DID_TID_Key);
				CredentialStr.DID_TID_SN =  String_Byte.bytArrayToHex(DID_TID_SN);
				CredentialStr.enc_access_right =  String_Byte.bytArrayToHex(CredentialData);
				CredentialStr.dec_access_right =  String_Byte.bytArrayToHex(Old_AR_Data);
			
				String Old_AR_Str=GetAR_Str(Old_AR_Data);
			
		        Bundle bundle = new Bundle();					
		        bundle.putString("DID", get_DID_Str);
	     	    bundle.putByteArray("CredentialData", null);
	     	    bundle.putString("ProtocolVer", pick_Protocol);
	     	    bundle.putByteArray("UnCredentialData", UnCredentialData);
	     	    bundle.putString("AccessRight", Old_AR_Str);
	     	    bundle.putInt("CommSN", pick_ClientSN);
	     	    bundle.putString("FID_Str", get_FID_Str);
	     	    bundle.putInt("access_mode",4);
	     	    bundle.putSerializable("CredentialStr", CredentialStr);
	     	    bundle.putSerializable("AR_Type", AR_Type);
			}
		// The TID cursor stays open until here because its row count is checked again above.
		c.close();
		send(CredentialStr,UnCredentialData,pick_ClientSN);


	}

	/**
	 * Decodes raw rights bytes with Byte2AccessData and returns the text summary that SummaryMaker
	 * builds from them.
	 */
	private String GetAR_Str(byte[] Old_AR_Data) {
		String Old_AR_Str="";
     	AccessData MyAccessRight=new AccessData();
     	
     	MyAccessRight=new NDK_Convert2AccessData().Byte2AccessData(Old_AR_Data);
     	
     	Old_AR_Str= new SummaryMaker(fa,MyAccessRight).make();
     	
		return Old_AR_Str;
	}
	
	/**
	 * Disables the floating window, then pops this fragment off the back stack.
	 */
	View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			UI_Focus_Disable.FloatWindow_Disable(fa);
			fa.getSupportFragmentManager().popBackStack();
		}
	};
    /**
     * Loads the rights to show and send from the shared static holders and creates defaults when
     * none are staged. For code locks it shows the number of active slots and the type label. For
     * ordinary locks it sets AccessData to the 16-byte rights.
     */
    private void AssignAR_Obj() 
	{
	
		if (Xml_Obj.IsCodeLock(get_DID_Str)) {
			
			// Default slot set 0x3 is used for kic locks and 0xa otherwise.
			if (AccessRight_4byte.temp_AccessData == null) {
				AccessRight_4byte AR_C = new AccessRight_4byte();
				if (codelock_kic.equals("kic"))
					AccessRight_4byte.temp_AccessData = AR_C.AssignedAR(0x3);
				else
					AccessRight_4byte.temp_AccessData = AR_C.AssignedAR(0xa);
			}
			AR_4byte = AccessRight_4byte.temp_AccessData;
			AccessData = AR_Obj.AR_Portion_Assign(get_DID_Str);
            int number_AR_qty=0;
			if (AccessRight_4byte.temp_AccessData !=null)
			{
				// Counts slots whose SuspendFlag is not "1"; flags "0","1","0" give 2 and the
				// label shows 2 plus the activated-quantity text, while zero active slots shows
				// All Time.
				for(int i=0;i<AccessRight_4byte.temp_AccessData.SuspendFlag.size();i++)
				{
					if (!AccessRight_4byte.temp_AccessData.SuspendFlag.get(i).equals("1"))
					{
						number_AR_qty+=1;
					}
				}
			}
			else
			{
				 AccessRight_4byte AR_C=new AccessRight_4byte();
				 if (codelock_kic.equals("kic"))
					AccessRight_4byte.temp_AccessData=AR_C.AssignedAR(0x3);
				 else
					AccessRight_4byte.temp_AccessData=AR_C.AssignedAR(0xa);
			}
			
			if (number_AR_qty > 0)
				tv_access.setText(Integer.toString(number_AR_qty)
						+ " "
						+ fa.getString(R.string.Access_ActivateQty));
			else
				tv_access.setText("All Time");
			rl_Accessright.setVisibility(View.VISIBLE);
			tv_AR_Type.setText(R.string.AR_Standard);
			// Type "1" replaces the count text and hides the period icon.
			if (AccessRight_4byte.temp_AccessData.AR_Type != null)
			{
			if (AccessRight_4byte.temp_AccessData.AR_Type.equals("1"))
			{
				tv_AR_Type.setText(R.string.one_time);
				tv_access.setText(R.string.ParamIlliminate_none);
				ImageView img_p = (ImageView) ll.findViewById(R.id.img_period);
				img_p.setVisibility(View.INVISIBLE);
			}
				
			else if (AccessRight_4byte.temp_AccessData.AR_Type.equals("2"))
				tv_AR_Type.setText(R.string.AR_Technician);
			else
				tv_AR_Type.setText(R.string.AR_Standard);
			}
		}
		else
		{          
	        AccessRight AR_C = new AccessRight(fa);
	        if (AccessRight.temp_AccessData==null)
	     	{
	            AR_C = new AccessRight(fa);
	     		AccessRight.temp_AccessData=AccessRight.Std_AccessData;
	     	}
	    
	        // A buffer longer than 16 bytes is converted with AR_PortionToAR into AccessData.
	        // Otherwise the bytes themselves become AccessData, and the holder is replaced by
	        // AR_Portion of them.
	        if (AccessRight.temp_AccessData.length > 16)	         
	         	AccessData=AR_C.AR_PortionToAR(AccessRight.temp_AccessData,false);
	        else
	        {
	        	 AccessData=AccessRight.temp_AccessData;
	        	 AccessRight.temp_AccessData=AR_C.AR_Portion(AccessData);
	        	 
	        }
	        
	        final int access_mode = GuestAccessLockInfo.getAccessMode(AccessData);
			
			
			tv_access.setText(access_mode);
	        if (AccessRight.temp_AccessData != null && AccessRight.temp_AccessData.length > 16) {
				AccessRight.ToAccessData(new AccessRight(fa).AR_PortionToAR(AccessRight.temp_AccessData,
						false));
	        }
		}

	}   

	/**
	 * Stops when ReachMaxClient reports the limit; otherwise it routes to the code-lock or 16-byte
	 * preparation, and both end in Pass_to_Message and send.
	 */
	View.OnClickListener onSend = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (ReachMaxClient(get_DID_Str)) return;
						
			if (!Xml_Obj.IsCodeLock(get_DID_Str))
				PrepareAR_16Byte();
			else
				PrepareAR_CodeLock(); 
		}
	};
	/**
	 * Only when ShowLeash(DID,false) is true does it count clients with status F or 1 and SN other
	 * than 0000, comparing that count with this DID's limit. Reaching the limit calls ShowLeash
	 * with true and blocks the send; a limit of 3 with 3 such clients returns true. A DID with
	 * index -1 never blocks.
	 */
	private boolean ReachMaxClient(String DID_Str)
	{
		boolean temp_boolean = false;
		if (QuaretorMain_1.ShowLeash(DID_Str,false,fa))
		{
			Cursor c=Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where "
					+ " (ClientStatus= 'F' or "
					+"ClientStatus= '1') and "
					+ "SN_Str<>'0000' and DID_Str=? ", new String[] { DID_Str },  fa, true,null, "");
			int client_qty=c.getCount();
			c.close();
			ParamConvert Xml = new ParamConvert(MyApp.mContext);
			int my_DID_index = Xml.getIndexByDID(DID_Str);
			if (my_DID_index>-1)
			{
				if (client_qty>=MyApp.getParam.max_phone_clients_for_leashed_state.get(my_DID_index))
				{
					QuaretorMain_1.ShowLeash(DID_Str,true,fa);
					temp_boolean = true;
				}
			}
		}
 
		return temp_boolean;
	}

    /**
     * Sends the invitation to the cloud service on a background thread while a wait dialog is
     * shown. Code locks send one entry per slot with an enabled flag, start and end text and
     * weekday flags. Other locks send a mode, with timestamps only for mode 2. The server reply is
     * mapped to a result string and posted as a RefreshUI on the UI handler.
     */
    private void CloudCentric_Handle(final byte[] unencryptedCredential_pass){
    	
   	 	final a_CustomDialog Clould_Popdlg= new a_CustomDialog(fa);
   		Clould_Popdlg.show();
   		Clould_Popdlg.show();
		
	   	Clould_Popdlg.setTitleText(R.string.please_wait); 
	   	Clould_Popdlg.setMessageText(R.string.please_wait);
		
	   	final Data_Add_Client.Add_Client_V2_Data cloud_data_pass = new Data_Add_Client.Add_Client_V2_Data();			
	   	cloud_data_pass.DID_Str = get_DID_Str;
	   	cloud_data_pass.Client_Email = Email;
	   	cloud_data_pass.Message = txt_message.getText().toString().trim();
	   	final String protocol_str;
	 
   	if (Xml_Obj.IsCodeLock(get_DID_Str)) {
		cloud_data_pass.AR_Data_CodeLock = new Data_Add_Client.AccessRight_Data_CodeLock[AccessRight_4byte.temp_AccessData.SuspendFlag.size()];
		
		cloud_data_pass.DID_Str = get_DID_Str;
		cloud_data_pass.Client_Email = Email;
		cloud_data_pass.Message = txt_message.getText().toString().trim();
	   	if (AR_Type!=null && !AR_Type.equals(""))
	   		cloud_data_pass.Client_Type = Integer.parseInt(AR_Type);
		else
		    cloud_data_pass.Client_Type = 0;
	   	for(int i=0;i<AccessRight_4byte.temp_AccessData.SuspendFlag.size();i++){
		   	Data_Add_Client.AccessRight_Data_CodeLock  pass_ArData = new Data_Add_Client.AccessRight_Data_CodeLock();
		   	Data_Add_Client.AR_Sub_CodeLock  pass_SubData = new Data_Add_Client.AR_Sub_CodeLock();
        	String temp_Str = AccessRight_4byte.temp_AccessData.SuspendFlag.get(i);
        	// A suspend flag of "0" or empty means the slot is enabled; any other value disables
        	// it.
        	if (temp_Str.equals("0") || temp_Str.equals(""))
        		pass_SubData.enabled = true;
        	else
        	    pass_SubData.enabled = false;
		   	String starts,ends;
		   	starts = AR_Obj.TimeDescription(AccessRight_4byte.temp_AccessData.StartTime.get(i));
		   	ends = AR_Obj.TimeDescription(AccessRight_4byte.temp_AccessData.EndTime.get(i));
		   	pass_SubData.starts= starts;
		   	pass_SubData.ends= ends;
		   	
		   
		   	// WeekMark is read as seven characters, Monday first; "1111100" enables Monday to
		   	// Friday. A string shorter than seven characters makes substring throw.
		   	String weekmarks =  AccessRight_4byte.temp_AccessData.WeekMark.get(i);
		   	boolean mon_bool = weekmarks.substring(0, 1).equals("1");
		   	boolean tue_bool = weekmarks.substring(1, 2).equals("1");
		   	boolean wed_bool = weekmarks.substring(2, 3).equals("1");
		   	boolean thu_bool = weekmarks.substring(3, 4).equals("1");
		   	boolean fri_bool = weekmarks.substring(4, 5).equals("1");
		   	boolean sat_bool = weekmarks.substring(5, 6).equals("1");
		   	boolean sun_bool = weekmarks.substring(6, 7).equals("1");
		   	pass_SubData.mon = mon_bool;
		   	pass_SubData.tue = tue_bool;
		   	pass_SubData.wed = wed_bool;
		   	pass_SubData.thu = thu_bool;
		   	pass_SubData.fri = fri_bool;
		   	pass_SubData.sat = sat_bool;
		   	pass_SubData.sun = sun_bool;
		   	
	  		pass_ArData.AR_NO = Integer.toString(i);
		   	pass_ArData.AR_SubData = pass_SubData;
		   	cloud_data_pass.AR_Data_CodeLock[i] = pass_ArData;
	   	}
	   	protocol_str="codelock";
	}
   	else
   	{
 

		Data_Add_Client.AccessRight_Data_PK  pass_ArData = new Data_Add_Client.AccessRight_Data_PK();
		NDK_AR_Data myAR;	
		myAR = new NDK_Convert16().Byte2Desc(AccessData);
		pass_ArData.mode = getAccessMode(AccessData);
		// Mode 2 is a time window, sent as year_month_day_hour_minute with no zero padding; modes
		// 0 and 1 send empty start and end.
		if (pass_ArData.mode == 2)
		{
			pass_ArData.count = 0;
			pass_ArData.start = Integer.toString(myAR.StartYear)+"_"+Integer.toString(myAR.Month_Start)+"_"+Integer.toString(myAR.Day_Start)+
					"_"+Integer.toString(myAR.Hr_Start)+"_"+Integer.toString(myAR.Min_Start);
			pass_ArData.end = Integer.toString(myAR.EndYear)+"_"+Integer.toString(myAR.Month_End)+"_"+Integer.toString(myAR.Day_End)+
					"_"+Integer.toString(myAR.Hr_End)+"_"+Integer.toString(myAR.Min_End);
		}
		else
		{
			pass_ArData.start = "";
			pass_ArData.end = "";
			pass_ArData.count = 0;
		}
		cloud_data_pass.AR_Data_PK = pass_ArData;
		protocol_str="melrato";
    }   		
	// The network call runs off the main thread. On CONFLICT it re-fetches client data with
	// GetBPSClient and dismisses the dialog only when that call returns OK.
	new Thread()  {  
		 public void run() {
			 LogShow.Log_Show("**ServerLog**Sequence", "Add Start Seq"+Integer.toString(Infos.singleton().getClientSeqNObyFID(cloud_data_pass.DID_Str,get_FID_Str)));
		   	 String result_str="";
		     result_str = API_Add_Client.AddClient_V2_Post(cloud_data_pass,protocol_str,unencryptedCredential_pass);
		     LogShow.Log_Show("**ServerLog**Sequence", "Add End Seq "+Integer.toString(Infos.singleton().getClientSeqNObyFID(cloud_data_pass.DID_Str,get_FID_Str)));
		       
		     if (result_str.equals("Success"))
		     {
		    	 Clould_Popdlg.dismiss();
		    	 result_str="AddClient_Result";
		     }
		     else if (result_str.equals("CONFLICT"))
		     {
		    	 result_str="AddClient_Result";
		    	 String ret=API_GetBPSClient.GetBPSClient_V2_Post(cloud_data_pass.DID_Str, get_FID_Str,"conflict");
		    	 if (ret.equals("OK"))
		    		Clould_Popdlg.dismiss();
		    	 else
		    	 {
		    		Clould_Popdlg.setTitleText(R.string.warning);
		   	    	Clould_Popdlg.setMessageText(R.string.data_writing_failed);
		    	 }
		     }
		     else if (result_str.contains("Phone clients are full"))
		     {
		    	result_str="AddClient_Result";
		    	Clould_Popdlg.setTitleText(R.string.warning);
		    	Clould_Popdlg.setMessageText(R.string.Max_PhoneClient);
		     }
		     else
		     {
		    	 Clould_Popdlg.dismiss();
		    	 result_str="ConnectFail";
		     }

		     // Every branch, failures included, ends in this single RefreshUI post.
		     CoreDB.RefreshUI xx = new CoreDB.RefreshUI(result_str, true);
			 MyApp.handler_event_UI.post( xx);
		 }
    }.start();
    }   
    /**
     * Returns 0 for the standard rights, 1 for the once-access pattern and 2 for anything else,
     * which the cloud path treats as a time window.
     */
    private int getAccessMode(byte[] access_right)
	 {

		int access_mode=2;
		 if (Arrays.equals(access_right,AccessRight.Std_AccessData))
			 access_mode=0;
		 else  if (Arrays.equals(access_right,AccessRight.once_access))
				access_mode=1;

			return access_mode;
	 }

	/**
	 * Hides the shared main header and turns this layout's own bar into a back button with the
	 * ready-to-send title; the right button is hidden.
	 */
	private void InitialSet() {
		final ImageButton leftBtn = (ImageButton)  ll.findViewById(R.id.leftMenuBtn);
		final TextView titleText = (TextView)  ll.findViewById(R.id.titleText);
		final View rightTwoBtn = ll.findViewById(R.id.rightMenuBtn);

		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		rightTwoBtn.setVisibility(View.INVISIBLE);
		leftBtn.setImageResource(R.drawable.a_back_n);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(onBackPress);

		titleText.setText(R.string.UI_OTA_ReadySend);
	}
}
