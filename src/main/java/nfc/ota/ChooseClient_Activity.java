/*
 * A Fragment screen where the user picks which kind of client to add and is then sent on to the
 * matching next fragment. onCreateView inflates the layout and wires the listeners. onResume loads
 * Infos, lets Setting decide from two database counts whether ClientBtn is shown, and lets
 * InitialSet bind the right-hand header button according to ClientType. ClientHandler receives the
 * type picked in ChooseUserDialog, updates the views and ClientType, and reruns InitialSet. For a
 * phone client, onSelectLock checks Wi-Fi and calls GoLockList, which starts GetPublicKey on a
 * worker thread; its result comes back to MyHandler, which opens QuaretorActivity with the
 * looked-up key data. Much of the state sits in static fields, so GoLockList works only after
 * onCreateView and onResume have set fa, email, mMsg and mInfos.
 */
package nfc.ota;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.showMsg.ChooseUserDialog;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.controller.RegisterInfoController_1;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.UI_Focus_Disable;

public class ChooseClient_Activity extends Fragment {
	/**
	 * Key of the int extra read from the host activity's intent in onCreateView; the value
	 * MODE_Client_Email makes the right button go to onNextClick and sets a different title.
	 */
	public static final String INPUT_MODE = "input_mode";
	/**
	 * Static so that the static GoLockList and GetPublicKey, and the handlers, can reach the host
	 * activity; set first thing in onCreateView.
	 */
	private static FragmentActivity fa;

	private LinearLayout ll;

	private int mode = 0;
	public static final int MODE_Client_Email = 1;

	private Button ChooseClient;
	private LinearLayout ll_choose_client;
	private MyButton btn_IPA_CardFob;
	private TextView mDisplayText;

	/**
	 * Static so the static GoLockList can use them: mInfos is set in onResume, mMsg in
	 * onCreateView, and dlg is shared by GoLockList, MyHandler and onDestroy.
	 */
	private static Infos mInfos;
	private static Handler mMsg;
	private static CustomDialog dlg;
	private static EditText email;
	private static byte[] EnSessionKey;
	/**
	 * publicKey, FID_Str, ClientNM and NowVer are written by the GetPublicKey thread before it
	 * sends what=1, and read back by MyHandler to fill the next fragment's Bundle.
	 */
	private static byte[] publicKey;
	private static String FID_Str;

	// version
	private static int NowVer = 1;
	private static String ClientNM;

	// Client Choose List
	private ClientHandler mMsg_client;
	private ChooseUserDialog client_dlg;
	private LinearLayout ll_clientType;
	private TextView tv_email;
	private TextView tv_clientType;
	private MyButton CardBtn;
	private MyButton SourceLockBtn;
	private MyButton ClientBtn;

	/**
	 * Selects the branch InitialSet takes; ClientHandler changes it, and onCreateView resets it to
	 * "Phone" so a new view starts in phone mode.
	 */
	private String ClientType = "Phone";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.ota_choose_client,
				container, false);

		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);

		// ClientType
		ll_clientType = (LinearLayout) ll.findViewById(R.id.ll_clientType);
		ll_clientType.setOnClickListener(onClientTypeClick);
		
		tv_clientType = (TextView) ll.findViewById(R.id.tv_clientType);
		ChooseClient = (Button) ll.findViewById(R.id.ChooseClient);
		ChooseClient.setOnClickListener(onChooseClient);
        
		// Choose Client
		ll_choose_client = (LinearLayout) ll.findViewById(R.id.ll_choose_client);
		ll_choose_client.setVisibility(View.VISIBLE);
		
		mDisplayText = (TextView) ll.findViewById(R.id.titleText);
		tv_email = (TextView) ll.findViewById(R.id.tv_email);
		email = (EditText) ll.findViewById(R.id.email);
		ClientBtn = (MyButton) ll.findViewById(R.id.ClientBtn);
		ClientBtn.setOnClickListener(onChooseClient);
		CardBtn = (MyButton) ll.findViewById(R.id.CardBtn);
		CardBtn.setOnClickListener(onChooseCard);
		SourceLockBtn = (MyButton) ll.findViewById(R.id.SourceLockBtn);
		SourceLockBtn.setOnClickListener(onChooseSourceLock);
		btn_IPA_CardFob = (MyButton) ll.findViewById(R.id.ipa_card_fob);
		btn_IPA_CardFob.setOnClickListener(onIPA_Card_Fob_Click);

		// Reads the extra from the host activity's intent, not from fragment arguments.
		Intent it = fa.getIntent();
		if (it != null) {
			mode = it.getIntExtra(INPUT_MODE, 0);
			if (mode == MODE_Client_Email) {
				ImageView rightMenuBtn = (ImageView) ll
						.findViewById(R.id.rightMenuBtn);
				rightMenuBtn.setImageResource(R.drawable.icon_next);
				// onResume runs after this and its InitialSet call binds a new listener on the
				// same button.
				rightMenuBtn.setOnClickListener(onNextClick);

				mDisplayText.setText(R.string.UI_OTA_access);
			}
		}
		ClientType = "Phone";

		// handler
		mMsg = new MyHandler(fa);

		// Clears any access data left in these static holders by an earlier flow before this
		// screen starts.
		AccessRight_4byte.temp_AccessData = null;
		AccessRight.temp_AccessData = null;
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Renames the page marker only when it is "HomeClient"; onDestroy sets it back to
		// "HomeClient" for this name or "IPA_Pass_Activity_007".
		if (MyApp.ListPage.equals("HomeClient")) {
			MyApp.ListPage = "ChooseClient_Activity";
		}
		// Must run before GoLockList, which calls mInfos.hasEmail.
		mInfos = Infos.singleton(fa);
		Setting();
		InitialSet();
	}

	@Override
	public void onStop() {
		super.onStop();
		UI_Focus_Disable.FloatWindow_Disable(fa);
	}

	@Override
	public void onDestroy() {
		// Nulling dlg after dismissing it makes MyHandler's null checks skip a dialog that belongs
		// to a destroyed screen.
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			dlg = null;
		}
		super.onDestroy();
		if (MyApp.ListPage.equals("ChooseClient_Activity")
				|| MyApp.ListPage.equals("IPA_Pass_Activity_007")) {
			MyApp.ListPage = "HomeClient";
		}
	}

	View.OnClickListener onNextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty argument makes GoLockList keep whatever is already typed in the email
			// field.
			GoLockList("");
		}
	};

	View.OnClickListener onIPA_Card_Fob_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle newData = new Bundle();
			newData.putInt("input_mode", 11);
			QuaretorActivity bfm = new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, bfm, newData, true, "QuaretorActivityFragment");
		}
	};

	View.OnClickListener onClientTypeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A fresh handler and dialog on each tap; ChooseUserDialog reports the chosen type as
			// a message whose what value ClientHandler maps to a ClientType.
			mMsg_client = new ClientHandler();
			client_dlg = new ChooseUserDialog(mMsg_client, fa);
			client_dlg.show();
			client_dlg.setTitleText(R.string.UI_ClientType);

		}
	};

	/**
	 * Shared by the ChooseClient button and ClientBtn; both open Client_Email_List with input_mode
	 * 8.
	 */
	View.OnClickListener onChooseClient = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle data = new Bundle();
			data.putInt("input_mode", 8);
			Client_Email_List bfm = new Client_Email_List();
			Fragment_Initial.Initial_FragParam(fa, bfm, data, true, "Client_Email_ListFragment");
		}
	};

	/**
	 * Same target fragment as onChooseClient, but with input_mode 15.
	 */
	View.OnClickListener onChooseCard = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle data = new Bundle();
			data.putInt("input_mode", 15);
			Client_Email_List bfm = new Client_Email_List();
			Fragment_Initial.Initial_FragParam(fa, bfm, data, true, "Client_Email_ListFragment");
		}
	};
	
	View.OnClickListener onChooseSourceLock = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle newData = new Bundle();
			newData.putInt("input_mode", 17);
			QuaretorActivity bfm = new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, bfm, newData, true, "QuaretorActivityFragment");
		}
	};

	/**
	 * When online, only ClientType "Phone" does anything here; any other type falls through
	 * silently.
	 */
	View.OnClickListener onSelectLock = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// check network
			if (Check_Wifi.isWifiConnected(fa) == true) {
				boolean check;
				if(ClientType!=null){
					if(ClientType.equals("Phone")){
						// GoLockList returns false only when Infos has an email and the trimmed
						// field is empty, so the error dialog appears only in that case.
						check = email.getText().toString() != null
								&& GoLockList(email.getText().toString());
						if (check == false) {
							a_CustomDialog New_dlg = new a_CustomDialog(fa);
							New_dlg.show();
							New_dlg.setProgressBar(false);
							New_dlg.setTitleText(R.string.Msg_FieldWrong_title);
							New_dlg.setMessageText(R.string.Msg_FieldWrong_cont);
						}
					}
				}
			} else {
				String err_title;
				String err_conts;
				String err_cancel;

				// Creates a showMsg.MyHandler for fa and stores getInstance() in
				// QuaretorMain_1.mMsg before ShowMsg shows the connection-failed message.
				new com.melrato.quaretor.showMsg.MyHandler(fa, null, "", "");
				QuaretorMain_1.mMsg = com.melrato.quaretor.showMsg.MyHandler
						.getInstance();
				err_title = getString(R.string.connection_failed);
				err_conts = getString(R.string.check_network_availability);
				err_cancel = getString(R.string.cancel);

				com.melrato.quaretor.showMsg.MyHandler.ShowMsg(err_title,
						err_conts, err_cancel, true, fa);
			}
		}
	};

	/**
	 * This handler and the three that follow differ only in the input_mode value they hand to
	 * QuaretorActivity.
	 */
	View.OnClickListener onNetCode_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle newData = new Bundle();
			newData.putInt("input_mode", 13);
			QuaretorActivity bfm = new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, bfm, newData, true, "QuaretorActivityFragment");
		}
	};

	View.OnClickListener onIPA_Password_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle newData = new Bundle();
			newData.putInt("input_mode", 12);
			QuaretorActivity bfm = new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, bfm, newData, true, "QuaretorActivityFragment");
		}
	};

	View.OnClickListener onVariCode_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle newData = new Bundle();
			newData.putInt("input_mode", 14);
			QuaretorActivity bfm = new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, bfm, newData, true, "QuaretorActivityFragment");
		}
	};
	
	View.OnClickListener onTadCode_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle newData = new Bundle();
			newData.putInt("input_mode", 14);
			QuaretorActivity bfm = new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(fa, bfm, newData, true, "QuaretorActivityFragment");
		}
	};

	/**
	 * Outcomes when Infos has an email: a field equal to that stored email shows the
	 * UI_OTA_NoValid dialog and returns true; an empty field returns false; any other address
	 * starts GetPublicKey, shows a connecting dialog and returns true. When Infos has no email,
	 * nothing is shown and true is returned.
	 */
	public static boolean GoLockList(String Email_str) {
		// A non-empty argument replaces the field text before it is checked.
		if (Email_str.equals("") == false)
			email.setText(Email_str);
		if (mInfos.hasEmail() == true) {
			if (mInfos.getEmail().equals(email.getText().toString().trim()) == true) {
				dlg = new CustomDialog(fa);
				dlg.show();
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.UI_OTA_NoValid);
				dlg.setMessageText(R.string.UI_OTA_NoValid_cont);
			} else {
				if (email.getText().toString().trim().equals(""))
					return false;
				else {
					// The worker may finish before dlg is assigned, but MyHandler was built on the
					// main thread and this code runs there too, so its message is handled only
					// after this method returns and dlg exists.
					GetPublicKey(email.getText().toString().trim(), mMsg, fa);
					dlg = new CustomDialog(fa);
					dlg.show();
					dlg.setProgressBar(false);
					dlg.setTitleText(R.string.connecting);
					dlg.setMessageText(R.string.please_wait);
				}
			}
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 is used: its "Account" extra is copied into the email field.
		if (data != null) {
			switch (requestCode) {
			case 0:
				Bundle bundle = data.getExtras();
				String scanResult = (String) bundle.get("Account");
				email.setText(scanResult);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Network call off the main thread. The results are written to static fields before the
	 * message is sent, because the handler reads them from there. A successful lookup sends what=1
	 * and REQUEST_DATA_INVALID sends what=2. CONNECTION_FAILED and SERVER_CRASHED send what=3.
	 * Any other result sends what=0, which MyHandler ignores. An exception is logged and sends
	 * what=3.
	 */
	private static void GetPublicKey(final String Email, final Handler mMsg,
			final Context context) {
		new Thread(new Runnable() {
			public void run() {
				try {
					final ResultWithData result;
					result = AccountApi.getPublicInfo(Email);
					Message msgtodlg = new Message();
					if (result.result == Result.SUCCESS) {
						msgtodlg.what = 1;
						ChooseClient_Activity.publicKey = ((PublicAccount) result.data).publicKey;
						ChooseClient_Activity.FID_Str = ((PublicAccount) result.data).FID;
						ChooseClient_Activity.ClientNM = ((PublicAccount) result.data).username;
						// A second lookup by the FID just received supplies end_version for
						// NowVer; if result12 is null, NowVer keeps its earlier value, which
						// starts at 1.
						ResultWithData result12 = AccountApi.getPublicInfoByFIDs(new String[] { FID_Str });
						if (result12 != null)
							ChooseClient_Activity.NowVer = ((PublicAccount[]) result12.data)[0].end_version;
					} else if (result.result == Result.REQUEST_DATA_INVALID) {
						msgtodlg.what = 2;
					} else if (result.result == Result.CONNECTION_FAILED) {
						msgtodlg.what = 3;
					} else if (result.result == Result.SERVER_CRASHED) {
						msgtodlg.what = 3;
					}
					mMsg.sendMessage(msgtodlg);
				} catch (Exception e) {
					new LogException(e);
					mMsg.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	/**
	 * Shows ClientBtn when either count is non-zero, e.g. 0 clients and 2 delete-list rows keeps
	 * it visible; only when both are 0 is it hidden.
	 */
	private void Setting() {
		Infos mInfo;
		mInfo = Infos.singleton();
		String FID = mInfo.getFid();
		// Counts rows that have an email, an SN_Str other than '00' and '0000', IsCard not 'P' or
		// 'F', a FID_Str other than the one from Infos, and a device with HideLock and Otp1 not
		// '0'; the GROUP BY makes the count one per FID_Str.
		Cursor db = Infos.singleton().W_db_Open("Run",
				"SELECT Email FROM tbClientList where (SN_Str<>'00' and SN_Str<>'0000')"
						+ " and Email<> '' "
						+ " and IsCard <> 'P' and IsCard <>'F' "
						+ " and FID_Str<> ? and DID_Str in "
						+ "(select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0')"
						+ " group by FID_Str", new String[] {FID}, MyApp.mContext, true, null, "");
		int nRowCount = db.getCount();
		db.close();
		// Non-empty DelEmail rows in tbDeleteList also count toward showing the button.
		Cursor db_del = Infos.singleton().W_db_Open("Run",
                "SELECT DelEmail from tbDeleteList where DelEmail is not null and DelEmail<>'' ", null, MyApp.mContext, true, null, "");
	    int nRowCount_del = db_del.getCount();
	    db_del.close();
		// hide the client button when there are no clients to choose from
		if (nRowCount+ nRowCount_del == 0) {
			ClientBtn.setAlpha(100);
			ClientBtn.setTextColor(ClientBtn.getTextColors().withAlpha(100));
			ClientBtn.setClickable(false);
			ClientBtn.setVisibility(View.GONE);
		} else {
			ClientBtn.setVisibility(View.VISIBLE);
		}
		db_del.close();
	}
	
	/**
	 * Maps ClientType to QuaretorMain_1.NowPage and to the right button's action. Unknown types,
	 * including "Phone", clear NowPage and bind onSelectLock.
	 */
	private void InitialSet() {
		MyApp.fromIPA_Page =false;
		// ll_head is a static view of QuaretorMain_1 that this screen hides.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		// rightMenuBtn, leftMenuBtn, titleText
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton rightMenuBtn = (ImageButton) ll
				.findViewById(R.id.rightMenuBtn);
		ImageButton leftMenuBtn = (ImageButton) ll
				.findViewById(R.id.leftMenuBtn);
		leftMenuBtn.setImageResource(R.drawable.a_back_n);
		leftMenuBtn.setVisibility(View.VISIBLE);
		leftMenuBtn.setOnClickListener(onBackPress);
		TextView  mDisplayText = (TextView) ll.findViewById(R.id.titleText);
		mDisplayText.setText(R.string.Tran_UI_AddNewClient_title);
		rightMenuBtn.setVisibility(View.VISIBLE);
		rightMenuBtn.setImageResource(R.drawable.a_next_n);
		if (ClientType.equals("Client_ChooseEmail")) {
			onSelectLock.onClick(null);
		} else if (ClientType.equals("Card")) {
			QuaretorMain_1.NowPage="Client_ChooseC";
			rightMenuBtn.setOnClickListener(onIPA_Card_Fob_Click);
		} else if (ClientType.equals("Password")) {
			QuaretorMain_1.NowPage="Client_ChooseP";
			rightMenuBtn.setOnClickListener(onIPA_Password_Click);
		} else if (ClientType.equals("NetCode")) {
			QuaretorMain_1.NowPage="Client_ChooseNetCode";
			rightMenuBtn.setOnClickListener(onNetCode_Click);
		} else if (ClientType.equals("VariCode")) {
			QuaretorMain_1.NowPage="Client_ChooseVariCode";
			rightMenuBtn.setOnClickListener(onVariCode_Click);
		} else if (ClientType.equals("TadCode")) {
			QuaretorMain_1.NowPage="Client_ChooseTadCode";
			rightMenuBtn.setOnClickListener(onTadCode_Click);
		} else {
			QuaretorMain_1.NowPage="";
			rightMenuBtn.setOnClickListener(onSelectLock);
		}
	}
	
	/**
	 * Pops the fragment back stack; the fragment's onDestroy then resets MyApp.ListPage.
	 */
	View.OnClickListener onBackPress = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	fa.getSupportFragmentManager().popBackStack();
	    }
	};


	/**
	 * Runs on the thread that created it, the main thread in onClientTypeClick. Cases 1 and 2
	 * toggle the individual buttons, while the others hide the whole choose block. A what value
	 * not listed, such as 4, leaves everything as it was and only reruns InitialSet.
	 */
	class ClientHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// ClientType_PN
				tv_clientType.setText(R.string.ClientPhone);
				ClientType = "Phone";
				email.setVisibility(View.VISIBLE);
				tv_email.setVisibility(View.VISIBLE);
				ll_choose_client.setVisibility(View.VISIBLE);
				// Case 2 hides ClientBtn, so Setting decides again from the database whether it
				// comes back.
				Setting();
				CardBtn.setVisibility(View.GONE);
				SourceLockBtn.setVisibility(View.GONE);
				break;
			case 2:// ClientType_CD
				tv_clientType.setText(R.string.ClientCard);
				ClientType = "Card";
				email.setVisibility(View.GONE);
				tv_email.setVisibility(View.GONE);
				ll_choose_client.setVisibility(View.VISIBLE);
				ClientBtn.setVisibility(View.GONE);
				CardBtn.setVisibility(View.VISIBLE);
				SourceLockBtn.setVisibility(View.VISIBLE);
				break;
			case 3:// ClientType_PW
				tv_clientType.setText(R.string.ClientPassword);
				ClientType = "Password";
				email.setVisibility(View.GONE);
				tv_email.setVisibility(View.GONE);
				ll_choose_client.setVisibility(View.GONE);
				break;
			case 5:// ClientType_NC
				tv_clientType.setText(R.string.NetCode);
				ClientType = "NetCode";
				email.setVisibility(View.GONE);
				tv_email.setVisibility(View.GONE);
				ll_choose_client.setVisibility(View.GONE);
				break;
			case 6:// ClientType_VC
				tv_clientType.setText(R.string.VariCode);
				ClientType = "VariCode";
				email.setVisibility(View.GONE);
				tv_email.setVisibility(View.GONE);
				ll_choose_client.setVisibility(View.GONE);
				break;
			case 7:// ClientType_TC
				tv_clientType.setText(R.string.TAD_Code_Choose);
				ClientType = "TadCode";
				email.setVisibility(View.GONE);
				tv_email.setVisibility(View.GONE);
				ll_choose_client.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			// Rebinds the right button and NowPage for the ClientType just chosen.
			InitialSet();
			super.handleMessage(msg);
		}
	}


	// handler
	class MyHandler extends Handler {

		private Context mContext;

		/**
		 * Built in onCreateView, so handleMessage runs on the main thread.
		 */
		public MyHandler(Context Vm_context) {
			mContext = Vm_context;
		}

		/**
		 * what=1 follows a successful key lookup, what=2 a rejected address, what=3 a failed
		 * connection.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle newData = new Bundle();
				newData.putInt("input_mode", 7);
				// The address is read again from the field, not carried in the message.
				newData.putString("email_mode", email.getText().toString().trim());
				// These key strings must match the ones QuaretorActivity reads, spelling included.
				newData.putByteArray("PublicKey",ChooseClient_Activity.publicKey);
				newData.putByteArray("SeesionKey",ChooseClient_Activity.EnSessionKey);
				newData.putString("FID_Str", ChooseClient_Activity.FID_Str);
				newData.putString("ClientNM", ChooseClient_Activity.ClientNM);
				// Fixed to CHANGE_EMAIL for every client added from this screen.
				newData.putSerializable("PURPOSE",RegisterInfoController_1.Purpose.CHANGE_EMAIL);
				newData.putInt("ClientVer", ChooseClient_Activity.NowVer);

				QuaretorActivity bfm = new QuaretorActivity();
				Fragment_Initial.Initial_FragParam(fa, bfm, newData, true,
						"QuaretorActivityFragment");
				// The connecting dialog from GoLockList is closed only after the next fragment has
				// been requested.
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
					dlg = null;
				}
				break;
			case 2: {
				// dlg is null here if onDestroy cleared it after GoLockList set it.
				if (dlg != null) {
					dlg.setProgressBar(false);
					dlg.setTitleText(R.string.UI_OTA_NoValid);
					dlg.setMessageText(R.string.UI_OTA_NoValid_cont);
				}
			}
				break;
			// Also reached when GetPublicKey catches an exception.
			case 3:
				if (dlg != null) {
					dlg.setProgressBar(false);
					dlg.setTitleText(R.string.connection_failed);
					dlg.setMessageText(R.string.check_network_availability);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
