/*
 * Routes incoming broadcasts by comparing the intent action with entries of a string table built
 * once at class load by XOR-ing each stored string with a rotating key. The branches are: reset
 * scheduling and check the connection; report package installs and removals and open a stored
 * message; open a downloaded file; parse and process a pushed message, then abort the broadcast;
 * show a styled toast, or report receipt and forward the extras as a permission-guarded broadcast;
 * and track connectivity changes. Shared state lives in static fields: pendingMessage here, and
 * DownloadWorker.networkAvailable, which the network branch sets.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.api.PushApi;
import cn.jpush.android.data.BaseMessage;
import cn.jpush.android.data.ConnectionCheck;
import cn.jpush.android.data.PushContent;
import cn.jpush.android.data.PushDataHelper;
import cn.jpush.android.data.PushTaskExt;
import cn.jpush.android.util.ActionUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.ScheduleUtil;
import cn.jpush.android.util.StateUtil;
import cn.jpush.android.util.StringUtils;

import java.io.File;

/**
 * Holds no instance state; every branch reads the intent and works through static helpers and
 * static fields.
 */
public class PushReceiver extends BroadcastReceiver {
    
	/**
	 * A non-null value is passed to PushApi.resumeMessage each time connectivity is reported as
	 * CONNECTED; nothing in this class clears it.
	 */
	public static BaseMessage pendingMessage = null;

	/**
	 * Character i of a string is combined with KEY[i % 5].
	 */
	private static final int[] KEY = {62, 69, 40, 32, 124};

	/**
	 * onReceive picks action names, extra keys and text pieces from this table by index, so
	 * reordering entries changes which branch each action reaches.
	 */
	private static final String[] strings;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", ""
		};
		// Entries are transformed in order, so decoded[i] always corresponds to encoded[i].
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
	}

	// XOR each character with the rotating key; the first character is always processed
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		int index = 0;
		do {
			chars[index] = (char) (chars[index] ^ KEY[index % KEY.length]);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if(intent == null) return;
    	
    	String action = null;
    	
        // A NullPointerException from reading the action or building the log text ends handling.
        try{
        	action = intent.getAction();
        	new StringBuilder(strings[17]).append(action).toString();
            Logger.verbose();
        } catch(NullPointerException e){
        	Logger.verbose();
        	return;
        }

        // Nothing is handled when ResourceIds.isValid rejects the application context.
        if (!ResourceIds.isValid(context.getApplicationContext())) 
        {
              return;
        }
        if (action == null) 
        {
            return;
        }
        // The schedule is reset and state refreshed first; checkConnection is reached only when
        // PushService.isAlarmEnabled returns true.
        if (action.equals(strings[30]))
        {
            ScheduleUtil.reset(context);
            StateUtil.refresh(context);
            if (PushService.isAlarmEnabled()) 
            {
                ServiceInterface.checkConnection(context, 500);
            } else {
            	Logger.debug();
			}
        } 
        else if (action.equals(strings[23])) 
        {
        	String packageName = intent.getDataString().replace(strings[37], "");
        	
        	//add service event
        	String actionStr = PushDataHelper.getPackageAction(context, packageName);
        	// The install is reported before the stored action is examined, so it is reported even
        	// when no action is stored for the package.
        	ServiceInterface.reportEvent(
        			context, PackageReport.installed(packageName));
        	
        	try{
        		if(!TextUtils.isEmpty(actionStr))
        		{
	        		String[] msgItems = actionStr.split("");
	        		if(msgItems.length<=0){
	        			return;
	        		}
	        		// msgItems[0] is the message id, [1] the action type and [2] the server text;
	        		// missing later fields stay empty.
	        		String mId = msgItems[0];
	        		ServiceInterface.reportMessageStatus(mId, 1002, context);
	        		
        			String actType = "";
	        		if(msgItems.length>=2){
	        			actType = msgItems[1];
	        		}
        			String mServerText = "";
	        		if(msgItems.length>=3){
	        			mServerText = msgItems[2];
	        		}
	        		
	        		Logger.warn();
					// A callback is launched for any action type other than strings[0]; if
					// launching fails the message also gets status 1100.
					if(! actType.equals(strings[0])){
						if(!ActionUtil.launchCallback(context, packageName, actType)){
							Logger.verbose();
							ServiceInterface.reportMessageStatus(mId, 1100, context);
						}
					} 
					// The message is opened by server text when present, otherwise by its id.
					if(StringUtils.isEmpty(mServerText)){
		        		PushApi.openMessage(context, mId);
					} else {
						PushApi.openMessage(context, mServerText);
					}
        		}
        		
        	}catch(Exception e){
        		// Any failure in this block is logged and swallowed, so the receiver returns
        		// normally.
        		e.getMessage();
        		Logger.warn();
        	}
        } 
        else if (action.equals(strings[9])) 
        {
        	String packageName = intent.getDataString().replace(strings[37], "");
            ServiceInterface.reportEvent(
            		context, PackageReport.removed(packageName));
            
        } 
        else if (action.equals(strings[18])) 
        {
        	if (PushService.cloudEnabled && PushService.isAlarmEnabled()) {
				ServiceInterface.checkConnection(context);
			}
        } 
        else if (action.equals(strings[40])) 
        {
        	BaseMessage msg = (BaseMessage) intent.getSerializableExtra(strings[1]);
        	if(msg == null)  return;
        	// Only a message whose isReady returns true is opened; the cast below requires the
        	// extra to be a PushTaskExt.
        	if(!msg.isReady()) return;
        	
        	ServiceInterface.reportMessageStatus(msg.messageId, 1015, context);
        	
        	PushTaskExt task = (PushTaskExt)msg;
        	
        	Intent openFile = new Intent();
        	// FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a receiver
        	// context rather than an activity.
        	openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	openFile.setAction(strings[25]);
        	openFile.setDataAndType(Uri.fromFile(new File(task.filePath)),
        			strings[2]);
        	context.startActivity(openFile);
        }
        else if (action.startsWith(strings[14]))  
		{
			// A resultCode of 0, also the default when the extra is absent, stops the branch when
			// push is stopped or the service is not allowed; other codes skip both checks.
			int resultCode = intent.getIntExtra(strings[44], 0);
			new StringBuilder(strings[15]).append(resultCode).toString();
			Logger.verbose();

			if (resultCode == 0) {
				if (ServiceInterface.isPushStopped(context)) {
					Logger.debug();
					return;
				}
				if (! ActionUtil.isServiceAllowed(context)) {
					Logger.debug();
					return;
				}
			}
			
			String message = intent.getStringExtra(strings[13]);
			// An empty payload returns before parsing, so abortBroadcast is not reached.
			if (StringUtils.isEmpty(message)) {
				return;
			}
			String extraString = intent.getStringExtra(strings[39]);
			String msgid = intent.getStringExtra(strings[33]);
			String url = intent.getStringExtra(strings[43]);
			
			PushContent msg = ConnectionCheck
					.parse(context, message, msgid, extraString, url);
			if (msg == null) {
				Logger.error();
				return;
			}
			// Only an enabled message is marked handled and processed, but the broadcast is
			// aborted either way.
			if (msg.enabled) {
				msg.handled = true;
				ConnectionCheck.process(context, msg);
			}
			
			abortBroadcast();
		}
		else if (action.startsWith(strings[24])) 
		{
			boolean keyDownToast = intent.getBooleanExtra(
					strings[22], false);
			// The flag chooses between showing a toast and the report-and-forward path.
			if (keyDownToast) {
				String message = intent.getStringExtra(strings[16]);
				int toastStyle = intent.getIntExtra(strings[10], -1);

				// The default style of -1 shows the plain message, with the title written into the
				// toast's first child view only when that view is a TextView inside a
				// LinearLayout.
				if (toastStyle == -1) {
					String toastTitle = intent.getStringExtra(strings[6]);
					Toast toast = Toast.makeText(context, message,
							Toast.LENGTH_LONG);
					View root = toast.getView();
					if (root instanceof LinearLayout)
					{
						View titleContent = ((LinearLayout) root)
								.getChildAt(0);
						if (titleContent instanceof TextView) {
							TextView txtTitle = (TextView) titleContent;
							if (!StringUtils.isEmpty(toastTitle)) {
								txtTitle.setText(toastTitle);
							}
							txtTitle.setTextSize(13f);
						}
					}
					toast.show();
				} else {
					if (StringUtils.isEmpty(message)) {
						return;
					} else {
						String ttCur = strings[38];
						String ttLeft = strings[5];
						String ttMiddle = strings[26];
						String ttRight = strings[28];

						// Styles 1 and 2 replace the left and right pieces; any other value keeps
						// the defaults.
						switch (toastStyle) {
						case 1:
							ttLeft = strings[21];
							ttMiddle = strings[26];
							ttRight = strings[34];
							break;
						case 2:
							ttLeft = strings[12];
							ttMiddle = strings[26];
							ttRight = strings[27];
							break;
						default:
							break;
						}

						String text = ttCur + message + ttLeft + ttMiddle
								+ ttRight + strings[42];
						SpannableStringBuilder style = new SpannableStringBuilder(
								text);
						// Example with ttCur length 4, message 5, ttLeft 6, ttMiddle 3, ttRight 2:
						// spans cover 4 to 9 (the message), 11 to 15 (ttLeft without its first two
						// characters) and 18 to 20 (ttRight); ttMiddle and the tail stay
						// uncolored.
						int tL = ttCur.length();
						int tR = tL + message.length();
						style.setSpan(new ForegroundColorSpan(0xFF3197FF), tL,
								tR, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tL = tR + 2;
						tR = tL + ttLeft.length() - 2;
						style.setSpan(new ForegroundColorSpan(0xFF3197FF), tL,
								tR, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tL = tR + ttMiddle.length();
						tR = tL + ttRight.length();
						style.setSpan(new ForegroundColorSpan(0xFF3197FF), tL,
								tR, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						Toast toast = Toast.makeText(context, message,
								Toast.LENGTH_LONG);
						View root = toast.getView();
						if (root instanceof LinearLayout) 
						{
							View titleContent = ((LinearLayout) root)
									.getChildAt(0);
							if (titleContent instanceof TextView) 
							{
								TextView txtTitle = (TextView) titleContent;
								if (style != null) {
									txtTitle.setText(style);
								}
								txtTitle.setTextSize(13f);
							}
						}
						toast.show();
					}
				}
			} 
			else 
			{
				// Receipt is reported for a non-empty message id unless the strings[29] extra is
				// present and empty; a missing extra still reports.
				String msgid = intent.getStringExtra(strings[45]);
				if (!StringUtils.isEmpty(msgid)) {
					
					String needReportReceived = intent.getStringExtra(strings[29]);
					new StringBuilder(strings[31]).append(needReportReceived).toString();
					Logger.verbose();
					if (null != needReportReceived && "".equals(needReportReceived)) {
						
					} else {
						ServiceInterface.reportMessageStatus(msgid, 1000, context);
					}
				}
				// Without a receiver for strings[35], handleMissingReceiver runs instead of
				// forwarding.
				if (!ActionUtil.hasReceiver(context, strings[35], true)) {
					Logger.info(strings[20], strings[7]);

					ActionUtil.handleMissingReceiver(context);
				} else {
					String openBroadcast = strings[35];
					
					Intent openIntent = new Intent(openBroadcast);
					// The forwarded intent carries all extras of the incoming one.
					openIntent.putExtras(intent.getExtras());

					String category = intent.getStringExtra(strings[36]);
					// The category falls back to the app's own package name.
					if(StringUtils.isEmpty(category)) {
						category = context.getPackageName();
					}
					openIntent.addCategory(category);

					new StringBuilder(strings[46]).append(category).toString();
					Logger.debug();
										
					// Only receivers holding the permission named category + strings[4] get the
					// broadcast.
					String needPermission = category + strings[4];
					context.sendBroadcast(openIntent, needPermission);
				}
			}
		}
		else if (action.equalsIgnoreCase(strings[3])) 
		{
			//check network with correct info
			NetworkInfo netInfo = intent.getParcelableExtra(
					strings[19]);
			
			if(netInfo == null) return;
			
			new StringBuilder(strings[8]).append(netInfo.toString()).toString();
			Logger.verbose();
			
			// Network types 2 and 3 are ignored entirely.
			if (2 == netInfo.getType() || 3 == netInfo.getType()) {
				Logger.verbose();
				return;
			}
			
	        Boolean noConnectivity = 
	        		intent.getBooleanExtra(strings[41], false);
	        // The no-connectivity flag takes precedence over the reported state.
	        if (noConnectivity) {
				Logger.info();

				DownloadWorker.networkAvailable = false;
				ServiceInterface.onNetworkLost(context);
				return;
			}
	        if (NetworkInfo.State.CONNECTED == netInfo.getState())
	        {
	        	// On CONNECTED the service is told first, then downloads are marked available,
	        	// queued downloads dispatched, a connection check run when debugFlag is set, and
	        	// any pending message resumed.
	        	ServiceInterface.onNetworkAvailable(context);
				Logger.info();

				DownloadWorker.networkAvailable = true;
				
				if (DownloadService.hasPendingTasks()) {
					DownloadService.dispatchPending(context);
				}
				if (PushService.debugFlag) {
					ServiceInterface.checkConnection(context, 3000);
				}
				if (pendingMessage != null) {
					PushApi.resumeMessage(context, pendingMessage);
				}
	        }
	        else if ((NetworkInfo.State.DISCONNECTED == netInfo.getState()))
			{
				Logger.info();

				// DISCONNECTED does the same as the no-connectivity path.
				DownloadWorker.networkAvailable = false;
				ServiceInterface.onNetworkLost(context);
			}
	        else
	        {
				// Any other state is only logged.
				new StringBuilder(strings[32]).append(netInfo.getState()).append(strings[11]).toString();
				Logger.info();
	        }
	    }
    }
}
