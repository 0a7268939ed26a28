/*
 * Shared base for the date and time editors of an access right. The constructor inflates the
 * subclass's layout into the activity's date-time container, replacing whatever editor was shown
 * before. Subclasses supply the range-dependent answers (which repeat kinds fit, the earliest
 * until date, begin and end times) along with their validation and result map.
 * refreshRepeatOptions turns those answers into the list that getRepeatOptions hands out, and the
 * two switch helpers redraw the shared all-day toggle.
 */
package com.melrato.keybutler.accessright.manager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.ui.Dimension;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public abstract class DateTimeManager {
    public static final String DATE_FORMAT = "yyyy/MM/dd";
    public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";
    public static final String DATE_noYear_FORMAT = "MM/dd";

    abstract boolean isWeeklyRepeatable();
    abstract boolean isMonthlyRepeatable();
    abstract boolean isDailyRepeatable();
    abstract boolean isNeverRepeatable();
    abstract Calendar getMinimumUntilDate();

    abstract Time getBeginTime();
    abstract Time getEndTime();

    public abstract String check();
    public abstract Map<String, Object> getResult();

    /**
     * Set only through setRepeatManager, which returns this so the call can be chained after
     * construction.
     */
    RepeatManager mRepeatManager;
    AccessRightActivity mActivity;
    private List<Repeat> mRepeatOptions = new ArrayList<Repeat>();

    protected DateTimeManager(AccessRightActivity activity, int layoutRes){
        mActivity = activity;
        // Inflating here, before the subclass constructor body runs, lets subclasses look up their
        // own views through mActivity.ll from their constructors.
        inflateLayout(layoutRes);
    }

    public DateTimeManager setRepeatManager(RepeatManager repeatManager){
        mRepeatManager = repeatManager;
        return this;
    }

    /**
     * Rebuilds the repeat list from what the current range allows, in the order never, daily,
     * weekly, monthly.
     */
    public void refreshRepeatOptions(){
        // The same list instance is cleared and refilled, so a list obtained earlier from
        // getRepeatOptions shows the new options. With no predicate true it stays empty.
        mRepeatOptions.clear();
        if(isNeverRepeatable())
            mRepeatOptions.add(Repeat.NEVER);
        if(isDailyRepeatable())
            mRepeatOptions.add(Repeat.DAILY);
        if(isWeeklyRepeatable())
            mRepeatOptions.add(Repeat.WEEKLY);
        if(isMonthlyRepeatable())
            mRepeatOptions.add(Repeat.MONTHLY);
    }

    public List<Repeat> getRepeatOptions(){
        return mRepeatOptions;
    }

    /**
     * The latest until date: the converters' no-end day.
     */
    public Calendar getmEndDate(){
        return Base.getMaxCalendar();
    }

    /**
     * A range that can also run once (a begin and an end date) anchors the until picker at the
     * end date; week and month patterns leave the bound to the picker's year list.
     */
    public boolean isAnchoredEndDate(){
        return isNeverRepeatable();
    }

    private void inflateLayout(int layoutRes){
        FrameLayout container = (FrameLayout)mActivity.ll.findViewById(R.id.date_time_container);
        LayoutInflater inflater = AccessRightActivity.fa.getLayoutInflater();
        // Inflated without a parent; the layout params passed to addView below size it to fill the
        // container.
        View v = inflater.inflate(layoutRes, null);
        // Clearing first keeps only one editor's layout in the container when a manager is
        // replaced.
        container.removeAllViews();
        container.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void turnOnAllDaySwitch(){
        ImageView circle = (ImageView)mActivity.ll.findViewById(R.id.all_day_switch_circle);
        ImageView background = (ImageView)mActivity.ll.findViewById(R.id.all_day_switch_bg);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The on state pins the circle to the background's right edge, and the -5 dp right margin
        // lets it reach slightly past that edge.
        params.addRule(RelativeLayout.ALIGN_RIGHT, background.getId());
        // -1 equals RelativeLayout.TRUE, the value used for rules that take no anchor view.
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.rightMargin = (int)Dimension.convertDpToPx(AccessRightActivity.fa, -5);
        circle.setLayoutParams(params);
        circle.setPadding(0, (int)Dimension.convertDpToPx(AccessRightActivity.fa, 0), 0, 0);
        circle.setImageResource(R.drawable.switch_circle_on);
        background.setImageResource(R.drawable.bg_switch_on);
    }

    protected void turnOffAllDaySwitch(){
        ImageView circle = (ImageView)mActivity.ll.findViewById(R.id.all_day_switch_circle);
        ImageView background = (ImageView)mActivity.ll.findViewById(R.id.all_day_switch_bg);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The off state mirrors the on state on the left edge, with a -1 dp margin and 2 dp top
        // padding instead of 0.
        params.addRule(RelativeLayout.ALIGN_LEFT, background.getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.leftMargin = (int)Dimension.convertDpToPx(AccessRightActivity.fa, -1);
        circle.setLayoutParams(params);
        circle.setPadding(0, (int)Dimension.convertDpToPx(AccessRightActivity.fa, 2), 0, 0);
        circle.setImageResource(R.drawable.switch_circle_off);
        background.setImageResource(R.drawable.bg_switch_off);
    }
}
