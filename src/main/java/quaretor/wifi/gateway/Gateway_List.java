/*
 * Lists the gateways recorded in tbGatewayList, each with its lock count, so the user can pick one
 * to pair with the lock given by the "DID" argument. onCreateView stores the activity, then
 * Setting loads the lock ID and gateway rows into parallel lists, InitialSet sets up the header,
 * and ReRun turns the lists into row maps behind the adapter. Tapping a row checks the gateway's
 * lock limit, Bluetooth and Wi-Fi, rewrites this lock's rows with a pending 'A' row and starts an
 * add-mode scan. Progress codes then arrive through the static StartGW_Add, and timer_ClearAdding
 * handles a timeout; both rely on the static activity and lock ID saved when the view was last
 * created.
 */
package quaretor.wifi.gateway;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.ble.quaretor.SectionedListAdapter;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.Number_Check;

public class Gateway_List extends Fragment {
	/**
	 * Dialog shared by the handler cases and the timeout; cases 2 and 3 and the timeout set it
	 * back to null after dismissing it, so the next message builds a new one.
	 */
	private static a_CustomDialog dlg = null;
    /**
     * Static so the static handler and Runnable can reach them; they hold the values from the most
     * recently created view.
     */
    private static FragmentActivity fa;
	private static String get_DID_Str="";
	/**
	 * Handler from which timer_ClearAdding is removed when add mode is cancelled or the timer has
	 * run.
	 */
	public static Handler handler_Timing = new Handler();

	private LinearLayout ll;
	private ListView listView;
	ListView lv;
	private List<HashMap<String, Object>> mData;
    private MyAdapter adapter;
    
    /**
     * ID of the gateway this lock is already paired with, or empty when Setting finds none, in
     * which case no row is greyed out.
     */
    private String nowGatewayID = "";
	/**
	 * Parallel lists filled by Setting: index i in each list, and in mData, describes the same
	 * gateway row.
	 */
	private List<String> GatewayID = new ArrayList<String>();
	private List<String> GatewayModel = new ArrayList<String>();
	private List<String> GatewayNM = new ArrayList<String>();
	private List<String> MAC_Str = new ArrayList<String>();
    private List<String> LockNM = new ArrayList<String>();
    /**
     * Lock counts per gateway, kept as strings.
     */
    private List<String> DID_Qty = new ArrayList<String>();
	private List<String> DID_Del_Qty = new ArrayList<String>();
	private List<String> Flag_Del = new ArrayList<String>();
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that first loads this
	 * class.
	 */
	private static MyHandler_top mMsg = new MyHandler_top();		
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		
		ll = (LinearLayout) inflater.inflate(R.layout.gateway_list, container, false);
		// Setting must run before ReRun, because getData reads the lists that Setting fills.
		Setting();
        InitialSet();
        
        ReRun();
        return ll;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
   }

	
	/**
	 * Builds one map per gateway by walking the lists in step. The lock count comes from the
	 * DID_Qty field, not a parameter, so all five lists must be the same length. Two gateways give
	 * two maps.
	 */
	private List<HashMap<String, Object>> getData(List<String> GatewayID, List<String> GatewayModel, 
			List<String> GatewayNM, List<String> MAC_Str) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < GatewayID.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("GatewayID", GatewayID.get(i));
                map.put("GatewayModel", GatewayModel.get(i));
                map.put("GatewayNM", GatewayNM.get(i));
                map.put("MAC_Str", MAC_Str.get(i));
                
                map.put("DID_Qty", DID_Qty.get(i));

                list.add(map);
        } 
        return list;
    }
	
	
    public void showInfo(int item) {
    		getData(null, null, null, null);
    }
    
 
    @Override
    public void onResume() {
        super.onResume();
        new API_AllActivity(fa);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    

	/**
	 * mData is a snapshot of the lists at this point, and the adapter reads only mData.
	 */
	private void ReRun() {
		mData = getData(GatewayID, GatewayModel, GatewayNM, MAC_Str);
        adapter = new MyAdapter(fa);
        listView = (ListView)ll.findViewById(R.id.dataList_gateway);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}	
	
    /**
     * Caches the row's view lookups and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        View listItemBG;
        
        ImageView gateway_cbImg;
        TextView tv_GatewayNM;
        TextView tv_LockQty;

        public ViewHolder(View v) {
        	listItemBG = v.findViewById(R.id.listItemBG);
        	
        	gateway_cbImg = (ImageView)v.findViewById(R.id.gateway_cbImg);
        	tv_GatewayNM = (TextView)v.findViewById(R.id.tv_GatewayNM);
        	tv_LockQty = (TextView)v.findViewById(R.id.tv_LockQty);
        }
    }	

    
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int selectedItem;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        /**
         * Rows are read from mData by position, so no item object or stable ID is offered.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        public void setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
        }
        
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            // A null convertView means a fresh row; otherwise the recycled row's holder is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gateway_list_item, parent, false);
                
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
            	holder = (ViewHolder) convertView.getTag();
            }

            // The click goes on the background view, not the ListView, so itemClicked has to work
            // out the position itself.
            holder.listItemBG.setOnClickListener(itemClicked);

            // Recycled rows keep their old state, so the background, enabled state, colours,
            // padding and margins are all set again for every position.
            holder.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
            // The gateway this lock is already paired with is shown greyed out and not selectable
            if (mData.get(position).get("GatewayID").toString().equals(nowGatewayID)) {
            	holder.listItemBG.setEnabled(false);
            	holder.tv_GatewayNM.setTextColor(holder.tv_GatewayNM.getTextColors().withAlpha(100));
            	holder.tv_LockQty.setTextColor(holder.tv_LockQty.getTextColors().withAlpha(100));
            } else {
            	// Re-enables a recycled row that was greyed out for the paired gateway.
            	holder.listItemBG.setEnabled(true);
            	holder.tv_GatewayNM.setTextColor(holder.tv_GatewayNM.getTextColors().withAlpha(255));
            	holder.tv_LockQty.setTextColor(holder.tv_LockQty.getTextColors().withAlpha(255));
            }
            	
			holder.listItemBG.setPadding(0,0,0,0);
			// The cast requires listItemBG's parent to be a RelativeLayout; any other parent
			// throws ClassCastException.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.listItemBG.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			holder.listItemBG.setLayoutParams(layoutParams);
            
            holder.tv_GatewayNM.setText(mData.get(position).get("GatewayNM").toString());

            // Only the exact string "1" takes the singular, so "1 lock" but "0 locks" and "3
            // locks".
            if (mData.get(position).get("DID_Qty").toString().equals("1")) {
            	
                holder.tv_LockQty.setText(mData.get(position).get("DID_Qty").toString() + " " + getString(R.string.lock));
                
            } else {
                holder.tv_LockQty.setText(mData.get(position).get("DID_Qty").toString() + " " + getString(R.string.locks));
            }

            return convertView;
        }
    }

    View.OnClickListener onBackPress = new View.OnClickListener() {
        public void onClick(View v) {
        	fa.getSupportFragmentManager().popBackStack();
        }
    };

	View.OnClickListener itemClicked = new View.OnClickListener() {
        public void onClick(View v) {
        	int position;
        	// Used when the gateway is not found in MyApp.getGW_Xml.
        	int max_lock_count = 4;
        	// The clicked view's parent is taken as the list row, so listItemBG must be a direct
        	// child of the row's root view.
        	position = listView.getPositionForView((View) v.getParent());
        	// A negative index means no entry for this gateway, so the default limit stays.
        	int index_Of_WiFi = new ParamConvert(fa).getIndexByGW_ID(GatewayID.get(position));
        	if (index_Of_WiFi > -1) {
        		max_lock_count = MyApp.getGW_Xml.max_lock_count.get(index_Of_WiFi).intValue();
        	}
        	
        	// Refuse gateways that already serve their maximum number of locks
        	if (DID_Qty.get(position) != null && Number_Check.isNumeric(DID_Qty.get(position))) {
	        	// With a limit of 4, a count of "4" shows the limit message and stops here. A
	        	// count that is not numeric skips the check.
	        	if (Integer.parseInt(DID_Qty.get(position)) >= max_lock_count) {
		        	String MsgStr = String.format(getString(R.string.Gateway_MaxCount_cont), max_lock_count);
		            MyHandler.ShowMsg(fa.getString(R.string.Gateway_MaxCount_title), MsgStr, fa.getString(R.string.close), false, fa);
		            return;
	        	}
        	}
        	
        	if (!QuaretorMain_1.EnableBlueTooth()) return;
        	
        	
        	// The pairing steps run only when Wi-Fi is connected; otherwise a connection-failed
        	// message is shown.
        	if (Check_Wifi.isWifiConnected(MyApp.mContext)) {
	        	ContentValues updval = new ContentValues();

	        		updval = new ContentValues();
	        		// Sets parameter '3c' of this lock to 01 and marks it for sync with ParamSync
	        		// = 1.
	        		updval.put("Value", new byte[] {0x01});
	        		updval.put("Value_Str", "01");
	        		updval.put("ParamSync", "1");
	        		Infos.singleton().W_db_Open("Update", "ParamID_Str= '3c' and DID_Str= ?", new String[] {get_DID_Str}, fa, false, updval, "tbModalParam");

    			// Clears the pairing and scan flags so the new scan starts from a known state.
    			GlobalVar.ble_Diagnos = "";
    			GlobalVar.GatewayPair = false;
    			GlobalVar.GatewayStartScan = false;    			
    				
    			// Removes every pending 'A' row, for any lock, and every row for this lock before
    			// the new one is added, so only one pending row remains.
    			Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where Flag= 'A' or DID_Str= ? ", new String[] {get_DID_Str}, fa, false, null, "");

    			Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where MACID= '' and " +
    								 " GatewayID= ? and DID_Str= ? ", new String[] {GatewayID.get(position), get_DID_Str}, fa, false, null, "");
            	
	    		// Adds a row for the chosen gateway with an empty MAC, which the next update flags
	    		// 'A' as pending.
	    		Infos.singleton().appendGatewayList(GatewayID.get(position), GatewayModel.get(position), GatewayNM.get(position), "", get_DID_Str, "", "", "tbGatewayList");
            	ContentValues updval_1 = new ContentValues();
            	updval_1.put("Flag", "A");

    			Infos.singleton().W_db_Open("Update", "MACID=''" + " and " + 
						" DID_Str= ? " + 
						" and GatewayID= ? ", new String[] {get_DID_Str, GatewayID.get(position)}, fa, false, updval_1, "tbGatewayList");

    			new ClearGlobal_Var();
    			GlobalVar.ManualLock = true;
    			
    			// AutoScan_21 is used on API 21 and above, AutoScan on older versions.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		    		new AutoScan_21(true, get_DID_Str, "AddMode");
    		    	} else {
        				new AutoScan(true, get_DID_Str, "AddMode");
    		    	}

    		    	new MyHandler(fa, null, "", "");
    				// Points QuaretorMain_1 at the MyHandler instance just created.
    				QuaretorMain_1.mMsg = MyHandler.getInstance(fa);
    				// The add-mode message is titled with the chosen gateway's name.
    				String m_name = GatewayNM.get(position);
    		        MyHandler.ShowMsg(m_name, fa.getString(R.string.GatewayEnterAdd_50_cont), fa.getString(R.string.cancel), true, fa);    	
        	} else {
        		new MyHandler(fa, null, "", "");
        		QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(fa.getString(R.string.connection_failed), fa.getString(R.string.check_network_availability), fa.getString(R.string.close), true, fa);
        	}
        }

	};
	
	
	/**
	 * Finishes the host activity when no "DID" argument was given.
	 */
	private void Setting() {
		get_DID_Str = getArguments().getString("DID");
		if (get_DID_Str == null) {
			fa.finish();
		}
		
		// If several rows match, the first returned gives the gateway that is already paired.
		Cursor cur = Infos.singleton().W_db_Open("Run", "select GatewayID from tbGatewayList where MACID <>'' and DID_Str= ? and (Flag is null or Flag<>'D') ", 
				new String[] {get_DID_Str}, MyApp.mContext, true, null, "");
		if (cur.getCount() > 0) {
			cur.moveToFirst();
	    	nowGatewayID = cur.getString(0);
		}
		cur.close();
		// Groups rows by gateway, and count(DID_Str) counts that gateway's lock rows across all
		// locks. A gateway with rows for two locks shows "2 locks". In SQLite the other
		// non-aggregated columns come from one row of each group.
		Cursor cur_1 = Infos.singleton().W_db_Open("Run", "select GatewayID, GatewayModel, GatewayNM, MACID, " +
				 " count(DID_Str), DID_Str  " + 
				 " from tbGatewayList " + 
				 " where MACID <> '' and (Flag is null or Flag<>'D') " + 
				 " and (DID_Str is not null and DID_Str<>'') group by GatewayID ", null, MyApp.mContext, true, null, "");
	    // On an empty cursor getCount is 0, so the loop never reads from it.
	    cur_1.moveToFirst();
	    for(int i=0;i<cur_1.getCount();i++) {
	    		GatewayID.add(i, cur_1.getString(0));
	    		GatewayModel.add(i, cur_1.getString(1));
	    		GatewayNM.add(i, cur_1.getString(2));
	    		MAC_Str.add(i, cur_1.getString(3));

            	int D_Qty = cur_1.getInt(4);
            	
	    		DID_Qty.add(i, Integer.toString(D_Qty));

	            cur_1.moveToNext();

	   }
	   cur_1.close();
	   
	}
	

	/**
	 * Collects the names of other locks on this gateway, each prefixed with ",  ". For locks A and
	 * B the result is ",  A,  B". A lock with no tbDeviceList row is skipped, and each name found
	 * is also added to LockNM.
	 */
	private String getLockInfo(String gatewayID) {
		Cursor cur = Infos.singleton().W_db_Open("Run", "select GatewayID, DID_Str from tbGatewayList" + 
    			" where MACID<> ''" +
    			" and GatewayID= ? and DID_Str <> ?", new String[] {gatewayID, get_DID_Str}, MyApp.mContext, true, null, "");
		cur.moveToFirst();
		String str = "";
		int x = 0;
		for (int i = 0; i < cur.getCount(); i++) {
			String DID_Str = cur.getString(1);
			
			Cursor cur_sub = Infos.singleton().W_db_Open("Run", "select DeviceNM from tbDeviceList where DID_Str= ? ", 
					new String[] {DID_Str}, MyApp.mContext, true, null, "");
			cur_sub.moveToFirst();
			if (cur_sub.getCount() > 0) {
				LockNM.add(x, cur_sub.getString(0));
				str = str + ",  " + cur_sub.getString(0);
	            
	            x++;
			}
			cur_sub.close();
			
			cur.moveToNext();
		}
		cur.close();

		return str;
    }
	
	   /**
	    * Posts the code to mMsg so the dialog work runs on that handler's thread, whichever thread
	    * calls this.
	    */
	   public static void StartGW_Add(int value) {
		   
	       Message m = new Message();
	       m.what = value;
		   mMsg.sendMessage(m);

		   new LogShow().Log_Show_Warm("StartGW_Pair()", "mMsg.sendMessage(m)");
	   } 

	public static void UpdateUI() {
		fa.getSupportFragmentManager().popBackStack();
	}

	/**
	 * Static, so it holds no reference to a fragment and works only through the static fields.
	 */
	static class MyHandler_top extends Handler {

		public MyHandler_top() 
		{}

		@Override
		public void handleMessage(Message msg) {
			
           new LogShow().Log_Show_Warm("MyHandler_top", Integer.toString(msg.what));


			// Looked up again for each message. Case 1 uses the name as the dialog title and the
			// ID in the cancel deletes.
			String GatewayID = Infos.singleton().getGatewayID_fromDID_Str(get_DID_Str);

			String GatewayNM = Infos.singleton().getGatewayNM(GatewayID);

			// 1: add mode entered, 2: add succeeded, 3: add failed
			switch(msg.what) {
	             case 1:
					 // Closes any MyHandler message first so the custom dialog is the only prompt
					 // on screen.
					 MyHandler.CloseMsgAnyWay();

	             	if(dlg==null)dlg=new a_CustomDialog(fa);
         			dlg.show();
						dlg.setMessageText(R.string.GatewayEnterAdd_50_cont);
						dlg.setTitleText(GatewayNM);
         			dlg.setPositiveButton(R.string.cancel, new a_CustomDialog.onPositiveClickListener()
         					{
         				@Override
         				public void onClick(boolean isPositive) {
                 			// Stops the pending timeout so it can't show the timeout message after
                 			// a cancel, then drops the pending rows.
                 			handler_Timing.removeCallbacks(timer_ClearAdding);
							Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where Flag= 'A' or DID_Str= ? ", new String[] {get_DID_Str}, fa, false, null, "");

							Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where MACID= '' and " +
									" GatewayID= ? and DID_Str= ? ", new String[] {GatewayID, get_DID_Str}, fa, false, null, "");
         				}
         			}, false, R.string.cancel);		
					
	                 break;
	             case 2:
             			if(dlg==null)dlg=new a_CustomDialog(fa);
             			dlg.show();
             			
              			String GatewayID_Pair = Infos.singleton().getGatewayID_fromDID_Str(get_DID_Str);
              			Infos.singleton().getGatewayNM(GatewayID_Pair);
                 		Infos.singleton().getLockNameByDID(get_DID_Str);
							// Success dialog; Close dismisses it and clears dlg.
							dlg.setMessageText(R.string.GatewayAddOK_cont);
							dlg.setTitleText(R.string.success);
             			dlg.setPositiveButton(R.string.close, new a_CustomDialog.onPositiveClickListener()
             					{
             				@Override
             				public void onClick(boolean isPositive) {
             					dlg.dismiss();
             					dlg=null;
             				}
             			}, false, R.string.cancel);		
	             break;
				case 3:
					if(dlg==null)dlg=new a_CustomDialog(fa);
					dlg.show();
					
			 		Infos.singleton().getLockNameByDID(get_DID_Str);
						dlg.setMessageText(R.string.GatewayAddFail_cont);
						// On failure the title is the lock's name, trimmed.
						dlg.setTitleText(Infos.singleton(fa).getLockNameByDID(get_DID_Str).trim());

         			dlg.setPositiveButton(R.string.cancel, new a_CustomDialog.onPositiveClickListener()
         					{
         				@Override
         				public void onClick(boolean isPositive) {
         					dlg.dismiss();
         					dlg=null;
         				}
         			}, false, R.string.cancel);
				break;
				default:
	                 
					break;
			}
	         
	         if(msg!=null) 
	         super.handleMessage(msg);
		}
	};
    
   // Runs when adding the lock to a gateway timed out
   public static Runnable timer_ClearAdding = new Runnable() {
@Override
public void run() {
	
	// Dismisses and clears any progress dialog still open.
	if (dlg != null) {
		dlg.dismiss();
		dlg=null;
	}
	
	// Removes any other queued copy of this Runnable so the timeout can't fire twice.
	handler_Timing.removeCallbacks(timer_ClearAdding);

 		// The add that timed out is dropped: the lock's pending 'A' row goes, and its other rows
 		// stay.
 		Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where Flag= 'A' and DID_Str= ?  ", new String[] {get_DID_Str}, MyApp.mContext, false, null, "");
		// Clears the BLE command state left by the add attempt.
		GlobalVar.ble_Comm = "";
		GlobalVar.ble_Comm_Scan = "";
 		
    	// The timeout message is built for this lock's ID.
    	new MyHandler(fa, null, "", get_DID_Str);
		QuaretorMain_1.mMsg = MyHandler.getInstance(fa);
 		
        MyHandler.ShowMsg(fa.getString(R.string.UI_Timeout_title), fa.getString(R.string.UI_Timeout_add_cont), fa.getString(R.string.close), true, fa);
}
};	
	
    public void setOnItemClickListener(SectionedListAdapter.onItemClickListener listener) {
    }
    
    /**
     * Hides the main header, hides the right menu button and turns the left button into Back.
     */
    private void InitialSet() {
    	
        QuaretorMain_1.ll_head.setVisibility(View.GONE);    	
            ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
         	ImageButton rbtn = (ImageButton)ll.findViewById(R.id.rightMenuBtn);
         	ImageButton lbtn = (ImageButton)ll.findViewById(R.id.leftMenuBtn);

         	lbtn.setImageResource(R.drawable.a_back_n);
         	lbtn.setVisibility(View.VISIBLE);
         	lbtn.setOnClickListener(onBackPress);
         	
        TextView tv = (TextView) ll.findViewById(R.id.titleText);
        tv.setText(R.string.GatewayAdd_titleUI);
    }
}
