/*
 * Adds pull-to-refresh to a list, working on the SwipeRefreshLayout and ListView it is given
 * rather than on itself. A pull sets the spinner, starts three background services unless
 * cancelRun has run, and hides the spinner 100 ms later through the static IconHandler. When the
 * constructor gets RunScroll true, a scroll listener enables refreshing only while the list's
 * first item is visible. The listener also disables it again whenever the list can still scroll
 * up.
 */
package nfc.api.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.GeneralService;
import com.melrato.keybutler.ota.service.PendingRequestService;

@SuppressLint("NewApi") public class SwipeExtend extends SwipeRefreshLayout 
{		
    private SwipeRefreshLayout nowSwipeLayoutList;
    private ListView lv;
    /**
     * Static, so every instance posts on one Handler. Each instance has its own hide Runnable, so
     * removeCallbacks only drops that instance's pending hide.
     */
    public static Handler IconHandler = new Handler();
    /**
     * When false, a pull still shows and hides the spinner but starts no services.
     */
    public boolean ShowSwipLayout=true;
    private Context mContext;
    
    /**
     * With RunScroll false, no listener or styling is installed, and the layout stays disabled
     * until the caller enables it.
     */
    public SwipeExtend(SwipeRefreshLayout Swip_PckLay, ListView posLV, Context contex, boolean RunScroll) 
    {
        super(contex);
        mContext=contex;
        nowSwipeLayoutList=Swip_PckLay;
        lv=posLV;
        
        Swip_PckLay.setEnabled(false); //Default enable false;
		Swip_PckLay.setRefreshing(false);
        
        if (RunScroll==true)
        {
        	goRun();
        	RunScroll();
        }
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public boolean canChildScrollUp() 
    {
        // Before API 14 the list counts as scrolled down when its first visible position is above
        // 0 or its first child sits above the top padding. For example, first position 0, child
        // top -5 and padding 0 gives true. Later versions ask ViewCompat, where -1 means upward.
        if (Build.VERSION.SDK_INT < 14) 
        {
            if (lv instanceof AbsListView) 
            {
                return lv.getChildCount() > 0 && (lv.getFirstVisiblePosition() > 0 || lv.getChildAt(0).getTop() < lv.getPaddingTop());
            } 
            else 
            {
                return lv.getScrollY() > 0;
            }
        } 
        else 
        {
        	return ViewCompat.canScrollVertically(lv, -1);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean listIsAtTop()
    {   
    	// Early return
    	if(lv.getChildCount() == 0) 
    	{
    		return true;
    	}    
    	return (lv.getChildAt(0).getTop() == 0);	
    }
    
    public void goRun()
    {
    	//Set the refresh listener and the color of SwipeRefreshLayout progress spinner
    	nowSwipeLayoutList.setOnRefreshListener(onSwipeToRefresh);
		nowSwipeLayoutList.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
		// The spinner moves from 80 px to 130 px below the top as it is pulled.
		nowSwipeLayoutList.setProgressViewOffset(false, 80, 130);
		// How far SwipeRefreshLayout needs to be pulled to trigger a refresh
		nowSwipeLayoutList.setDistanceToTriggerSync(300);
    }
    
    private OnRefreshListener onSwipeToRefresh = new OnRefreshListener() 
	{
		@Override
		public void onRefresh() 
		{	
			nowSwipeLayoutList.setRefreshing(true); 
			// A delay of 0 runs the body on the current thread's looper after onRefresh returns.
			new Handler().postDelayed(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	if(ShowSwipLayout)
	            	{
		            	// EventPolling SERVICE 
		            	Intent intent01 = new Intent(mContext, EventPollingService.class);
		            	mContext.startService(intent01);
		            	
		            	// PendingRequest SERVICE 
		      			Intent intent02 = new Intent(mContext, PendingRequestService.class);
		      			intent02.putExtra("GENERATION", Generation.YOUNG);
		      			mContext.startService(intent02);
		            	
		      			// General SERVICE 
		      			Intent intent03 = new Intent(mContext, GeneralService.class); 
		      			mContext.startService(intent03);
		      			
	            	}
	            	// The hide is scheduled 100 ms after the services are started, not when they
	            	// finish. It is scheduled even when ShowSwipLayout is false.
	            	IconHandler.postDelayed(timer_CloseSwipeToRefresh, 100);
	            }
	        }, 0);
		}	
	};
	
    private Runnable timer_CloseSwipeToRefresh = new Runnable() 
	{
		public void run() 
		{
			if(nowSwipeLayoutList!=null)
			{
				nowSwipeLayoutList.setRefreshing(false); 
			}
		}
	};
	
	private void RunScroll() 
	{
		lv.setOnScrollListener(new AbsListView.OnScrollListener()
		{		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// Refresh is enabled only while the first item is visible. Reaching it cancels a
				// pending hide unless the spinner is showing, and re-applies the goRun settings.
				if(firstVisibleItem == 0)
				{
					if (!nowSwipeLayoutList.isRefreshing()) IconHandler.removeCallbacks(timer_CloseSwipeToRefresh);
					nowSwipeLayoutList.setEnabled(true);
					goRun();
				}
				else
				{
					nowSwipeLayoutList.setEnabled(false);
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
			    // Runs after onScroll may have enabled the layout. Refreshing is turned off again
			    // whenever the list can still move up.
			    if (canChildScrollUp() == true) 
			    {
			    	nowSwipeLayoutList.setEnabled(false);
			    }
			}
		});
	}
	
	/**
	 * Scrolling back to the first item calls setEnabled(true) again, so a pull can still show the
	 * spinner after this; it only stops the services from starting.
	 */
	public void cancelRun()
	{
		ShowSwipLayout=false;
		nowSwipeLayoutList.setEnabled(false);
		nowSwipeLayoutList.setRefreshing(false);
		IconHandler.removeCallbacks(timer_CloseSwipeToRefresh);
	}
}
