/*
 * Fragment that shows the detail page of one event, passed in as an "EVENT" string argument.
 * onCreateView rebuilds the Event, clears its notification, marks it read and passes itself to the
 * event with setBriefing. The public setters then reveal and fill single sections, and the
 * show*Buttons methods wire the actions. Accept and reject report a first-credential answer and
 * retry the same choice on failure. The shared firmware button opens the lock firmware form or the
 * store page, or requests a gateway update. That request flags the event and gateway in the
 * database and starts a dialog loop kept in the static dlg.
 */
package com.melrato.keybutler.ota.controller;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.FW_UpdateForm;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.model.event.Event_FirstCredential;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.ui.Dialogs;
import com.melrato.keybutler.util.ui.NotificationSender;

import nfc.api.general_fun.LogException;

import ralroRio.nfc.AppSetupActivity;

public class BriefingController extends Fragment {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public Event mEvent;
	private LinearLayout layout;
    private FragmentActivity activity;
    private TextView tv_lock_nm;
	/**
	 * Both ids stay empty until the event calls setGatewayID or setDID_Str; the firmware handlers
	 * send whatever is stored at click time.
	 */
	private String getGatewayID="";
    private String get_DID_Str="";
    /**
     * Both setFW_Version and setApp_Version write this field, so it holds whichever was called
     * last; onFW_Update passes it as "getFW".
     */
    private String FW_Version="";
    /**
     * Static so that CloseFW_Msg can dismiss the current firmware dialog without a fragment
     * instance; ShowFW_Msg and ShowKeepMsg replace it.
     */
    private static a_CustomDialog dlg;
    /**
     * Static and replaced on every onCreateView. It posts the two-minute gateway reminder, which
     * still runs after this fragment is popped.
     */
    private static Handler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        activity=super.getActivity();
        layout = (LinearLayout)inflater.inflate(R.layout.ota_event, container, false);
        mHandler=new Handler();

		initVariable();
		// initData sets mEvent, which every following call uses, so it must stay ahead of them.
		initData();
		initCaptionBar();
		cancelNotification();
		setReadOnApp();
        setTopBar(mEvent.title());
		// The layout is already inflated here, which the public setters below need because each
		// one writes into it.
		mEvent.setBriefing(this);
        // Runs after initCaptionBar, so the left button ends up visible as a back button while the
        // right one stays hidden.
        InitialSet();
		return layout;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the page marker kept on QuaretorMain_1 once this page is gone.
        QuaretorMain_1.StatusPage= "";
    }
	
	private void initData() {
		// Arguments must be set with an "EVENT" string; without arguments, getArguments returns
		// null and this line throws.
		String eventbundle = this.getArguments().getString("EVENT");
		mEvent = EventInflater.inflateFromServer(activity, eventbundle);
	}

    public void setTopBar(String str){
        try {
            TextView tv = (TextView) layout.findViewById(R.id.titleText);
            tv.setText(str);
            // After setting the title, asks the event UI handler to refresh with the "Event_Brief"
            // key. Any exception here is logged and swallowed, so the page still opens.
            CoreDB.RefreshUI myTask = new CoreDB.RefreshUI("Event_Brief", true);
            MyApp.handler_event_UI.post(myTask);
        }catch (Exception e){new LogException(e, "setTopBar");}
    }

	public void setTime(String time) {
		layout.findViewById(R.id.timeSection).setVisibility(View.VISIBLE);
		TextView tv = (TextView) layout.findViewById(R.id.time);
		tv.setText(time);
	}
	
	public void setAdmin(String email, String name) {
		layout.findViewById(R.id.adminSection).setVisibility(View.VISIBLE);
		TextView tv = (TextView) layout.findViewById(R.id.adminEmail);
		tv.setText(email);
		tv = (TextView) layout.findViewById(R.id.adminName);
		tv.setText(name);
	}
	
	public void setClient(String email, String name) {
		layout.findViewById(R.id.clientSection).setVisibility(View.VISIBLE);
		TextView tv = (TextView) layout.findViewById(R.id.clientEmail);
		tv.setText(email);
		tv = (TextView) layout.findViewById(R.id.clientName);
		tv.setText(name);
	}
	
	public void setLock(String lockName) {
		layout.findViewById(R.id.lockNameSection).setVisibility(View.VISIBLE);
		TextView tv = (TextView) layout.findViewById(R.id.lockName);
		tv.setText(lockName);
	}

    public void setFW_Version(String str){
        FW_Version=str;
        layout.findViewById(R.id.FW_Section).setVisibility(LinearLayout.VISIBLE);
        TextView tv = (TextView)layout.findViewById(R.id.fw_ver_cont);
        tv.setText(FW_Version);
    }

    public void setApp_Version(String str){
        FW_Version=str;
        layout.findViewById(R.id.App_Section).setVisibility(LinearLayout.VISIBLE);
        TextView tv = (TextView)layout.findViewById(R.id.app_ver_cont);
        tv.setText(FW_Version);
    }
	
	/**
	 * Reuses the lock-name section and only relabels its caption, so calling both setLock and
	 * setGateway leaves the later value shown.
	 */
	public void setGateway(String gateway) {
		layout.findViewById(R.id.lockNameSection).setVisibility(View.VISIBLE);
		tv_lock_nm = (TextView) layout.findViewById(R.id.tv_lock_nm);
		tv_lock_nm.setText(MyApp.mContext.getString(R.string.GatewayNM));
		TextView tv = (TextView) layout.findViewById(R.id.lockName);
		tv.setText(gateway);
	}
	
	public void setAccessRight(String accessRight) {
		layout.findViewById(R.id.accessRightSection).setVisibility(View.VISIBLE);
		TextView tv = (TextView)layout.findViewById(R.id.accessRight);
		tv.setText(accessRight);
	}

	public void setMessage(String message) {
		layout.findViewById(R.id.messageSection).setVisibility(View.VISIBLE);
		TextView tv = (TextView)layout.findViewById(R.id.message);
		tv.setText(message);
	}
	
	public void showFirstCredentialButtons(){
        layout.findViewById(R.id.acceptButton).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.rejectButton).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.acceptButton).setOnClickListener(onAcceptClick);
        layout.findViewById(R.id.rejectButton).setOnClickListener(onRejectClick);
	}

    /**
     * showGatewayFWButtons, showNewFWButtons and showNewAppButtons share the one GatewayFW_Request
     * button, and the last call sets its listener. This method keeps the layout's label.
     */
    public void showGatewayFWButtons(){
        layout.findViewById(R.id.GatewayFW_Request).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.GatewayFW_Request).setOnClickListener(onGatewayFW_Request);
    }

    public void showNewFWButtons(){
        Button btn=(Button)layout.findViewById(R.id.GatewayFW_Request);
        btn.setText(R.string.FW_Update_Now);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(onFW_Update);
    }

    public void showNewAppButtons(){
        Button btn=(Button)layout.findViewById(R.id.GatewayFW_Request);
        btn.setText(R.string.LockFW_UpdateNow);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(onGoGooglePlay);
    }

	/**
	 * Hides both buttons before reporting so that a second tap cannot report again; the failure
	 * paths in AcceptReject make them visible again.
	 */
	View.OnClickListener onAcceptClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			disableAllButtons();
			AcceptReject(true);
		}
	};

	View.OnClickListener onRejectClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			disableAllButtons();
			AcceptReject(false);
		}
	};

    View.OnClickListener onFW_Update= new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            //* when leash  *//
            if(QuaretorMain_1.ShowLeash(get_DID_Str, true, activity)) return;

            Bundle bundle = new Bundle();

            bundle.putString("DID", get_DID_Str);

            // The firmware description is taken from the message section, so it is whatever
            // setMessage last set.
            TextView descText=(TextView)layout.findViewById(R.id.message);
            bundle.putString("FW_Desc", descText.getText().toString());

            bundle.putString("getFW", FW_Version);

            FW_UpdateForm FW_UpdateFormFragment = new FW_UpdateForm();
            Fragment_Initial.Initial_FragParam(activity, FW_UpdateFormFragment, bundle,  true, "FW_UpdateFormFragment");
        }};

    View.OnClickListener onGoGooglePlay= new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.melrato.ble.quaretor&hl=zh_TW"));
            startActivity(intent);
        }};

	View.OnClickListener onGatewayFW_Request= new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            // Requests the gateway update, then dims the button to alpha 100 of 255 and makes it
            // unclickable so the request is not sent twice from this page.
            Wifi_Sync sync=new Wifi_Sync();
            sync.Gateway_FW_Update(getGatewayID, MyApp.mContext);

            Button btn=(Button)layout.findViewById(R.id.GatewayFW_Request);
            btn.setClickable(false);
            btn.setTextColor(btn.getTextColors().withAlpha(100));

            // *** update eventCTL table  ***//
            ContentValues values = new ContentValues();
            // Flag "1" on this event's tbEventCtl row and IsBlock "1" on the gateway's
            // tbGatewayList row record the pending update. The dialog's close handler reads the
            // block back through IsGW_FW_Block.
            values.put("Flag", "1");

            Infos.singleton().W_db_Open("Update", "EventID= ? ", new String[]{mEvent.id}, MyApp.mContext, false, values, "tbEventCtl");

            //********* 將GatewayList內的相關的GateWay序號欄位IsBlock值設為1*********//
            ContentValues gwvalues = new ContentValues();
            gwvalues.put("IsBlock","1") ;
            Infos.singleton().W_db_Open("Update", "GatewayID= ? ",new String[]{getGatewayID}, MyApp.mContext, false, gwvalues, "tbGatewayList");

            ShowFW_Msg(getGatewayID);

            VisibleEventKeeper.singleton().deleteSpecificGW_Firmware(getGatewayID);

            // Sets the flag, then after 120 000 ms sends message 87 through MyHandler only if the
            // flag is still true. The flag is cleared either way, so any code that clears it
            // earlier cancels the message.
            MyApp.ShowGW_FW_Done=true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(MyApp.ShowGW_FW_Done) {
                        Message msg = new Message();
                        msg.what = 87;
                        QuaretorMain_1.mMsg = MyHandler.getInstance();
                        QuaretorMain_1.mMsg.sendMessage(msg);
                    }
                    MyApp.ShowGW_FW_Done=false;
                }
            }, 120*1000);

            // Leaves the page right after the dialog is shown; the delayed task uses only static
            // state.
            activity.getSupportFragmentManager().popBackStack();
        }};

	/**
	 * Hiding as well as disabling keeps both buttons off screen while a report is pending;
	 * enableAllButtons undoes both steps.
	 */
	private void disableAllButtons() {
		layout.findViewById(R.id.acceptButton).setClickable(false);
		layout.findViewById(R.id.rejectButton).setClickable(false);

		layout.findViewById(R.id.acceptButton).setVisibility(View.INVISIBLE);
		layout.findViewById(R.id.rejectButton).setVisibility(View.INVISIBLE);
    }

	private void enableAllButtons() {
		layout.findViewById(R.id.acceptButton).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.rejectButton).setVisibility(View.VISIBLE);

		layout.findViewById(R.id.acceptButton).setClickable(true);
		layout.findViewById(R.id.rejectButton).setClickable(true);
	}
	
	public void setResult(String result) {
        layout.findViewById(R.id.resultSection).setVisibility(View.VISIBLE);
		TextView tv = (TextView)layout.findViewById(R.id.result);
		tv.setText(result);
	}
	
	public void setDetails(String details){
        layout.findViewById(R.id.detailsSection).setVisibility(View.VISIBLE);
		TextView tv = (TextView)layout.findViewById(R.id.details);
		tv.setText(details);
	}

    public void setDID_Str(String str){
        get_DID_Str=str;
    }

    public void setGatewayID(String str){
        getGatewayID = str;
    }
	
	private void initCaptionBar() {
		View leftMenuBtn = layout.findViewById(R.id.leftMenuBtn);
		View rightMenuBtn = layout.findViewById(R.id.rightMenuBtn);
		
		leftMenuBtn.setVisibility(View.INVISIBLE);
		rightMenuBtn.setVisibility(View.INVISIBLE);
    }

	private void initVariable() {
	    if (!MyApp.IsAppRun) {
            Intent intent = new Intent(activity, AppSetupActivity.class);
            MyApp.NowState = "closeMain";
            startActivity(intent);
        }
	}

	private void cancelNotification(){
		NotificationSender.cancel(activity, mEvent.idForDB().hashCode());
	}

	private void setReadOnApp() {
		mEvent.isReadOnApp = true;
		VisibleEventKeeper.singleton(activity).update(mEvent);
		Event.refreshUIForBadgeNumbers(activity);
	}

	/**
	 * lastIsAccept is stored first so that onRetry repeats this choice. The cast throws
	 * ClassCastException unless mEvent is an Event_FirstCredential.
	 */
	private void AcceptReject(boolean isAccept){
        lastIsAccept = isAccept;
        Result result = ((Event_FirstCredential)mEvent).reportResult(isAccept);
		switch (result) {
		case SUCCESS:
            // On success the home lock list is selected, cached temp data is reset, and an
            // "Unlock_Refresh" is posted on a Handler of the current thread.
            MyApp.ListPage="HomeLock";
            CoreDB.Null_dataA_temp();
            CoreDB.RefreshUI myTask=new CoreDB.RefreshUI("Unlock_Refresh", true);
            new Handler().post(myTask);
			break;
		case ABORT_ACTION:
            // The buttons stay hidden; closing the abort dialog pops this page through
            // finishActivity.
            Dialogs.showAbortActionDialog(activity, finishActivity);
			break;
		case WRITING_FAILED:
			enableAllButtons();
            Dialogs.showWritingFailedDialog(activity, onRetry, null);
			break;
		// Any other result re-enables the buttons and shows the retry dialog, then throws
		// IllegalArgumentException out to the caller.
		default:
			enableAllButtons();
			Dialogs.showWritingFailedDialog(activity, onRetry, null);
			throw new IllegalArgumentException();
		}
	}

    private boolean lastIsAccept = true;

    /**
     * A retry reports the same choice (accept or reject) as the last attempt.
     */
    private CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
        @Override
        public void onClick(boolean hasCheck) {
            disableAllButtons();
            AcceptReject(lastIsAccept);
        }
    };

    private View.OnClickListener finishActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Closing this dialog checks IsGW_FW_Block for the gateway. While the gateway is still
     * blocked, a fresh dialog replaces dlg and ShowKeepMsg shows a warning whose keep button
     * reopens this one, so the two alternate until the block is lifted.
     */
    private void ShowFW_Msg(final String MsgGatewayID){
        dlg =new a_CustomDialog(activity);
        dlg.show();
        dlg.setTitleText(R.string.FW_Update_title);
        dlg.setMessageText(R.string.GatewayFW_sent_cont);
        dlg.setNegativeButton(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isGatewayFW_Block=Infos.singleton().IsGW_FW_Block(MsgGatewayID);

                dlg.dismiss();

                if(isGatewayFW_Block){
                    dlg.dismiss();
                    dlg=new a_CustomDialog(activity);
                    ShowKeepMsg(MsgGatewayID);
                }
            } });
    }

    private void ShowKeepMsg(final String MsgGatewayID){
        dlg.show();
        dlg.setTitleText(R.string.warning);
        dlg.setMessageText(R.string.GatewayFW_sent_cont);
        dlg.setPositiveButton(R.string.UI_Remote_Keep, new a_CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean hasCheck) {
                dlg.dismiss();
                ShowFW_Msg(MsgGatewayID);
            }}, true, R.string.close);
    }

    /**
     * Can be called from elsewhere to end the dialog loop; setting dlg to null makes a second call
     * do nothing.
     */
    public static void CloseFW_Msg(){
        if(dlg!=null){
            dlg.dismiss();
            dlg=null;
        }
    }

    /**
     * Hides the whole container of the right menu button and turns the left one into a back button
     * that calls the activity's onBackPressed.
     */
    private void InitialSet(){
        ((View) layout.findViewById(R.id.rightMenuBtn).getParent()).setVisibility(View.INVISIBLE);
        final ImageButton rightMenuBtn = (ImageButton)layout.findViewById(R.id.rightMenuBtn);

        final ImageButton leftMenuBtn = (ImageButton)layout.findViewById(R.id.leftMenuBtn);
        leftMenuBtn.setImageResource(R.drawable.a_back_n);
        leftMenuBtn.setVisibility(View.VISIBLE);
        leftMenuBtn.setOnClickListener(onBackPress);
        TextView tv = (TextView)layout.findViewById(R.id.titleText);
    }

    View.OnClickListener onBackPress = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            activity.onBackPressed();
        }};
}
