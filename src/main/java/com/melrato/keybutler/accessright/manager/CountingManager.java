/*
 * Binds a two-button radio group to a usage count. The constructor preselects the button for the
 * given count, and each later change of selection updates the count returned by getCount and marks
 * the activity as modified.
 */
package com.melrato.keybutler.accessright.manager;

import android.widget.RadioGroup;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Count;

public class CountingManager {
    public CountingManager(AccessRightActivity activity, Count count){
        mActivity = activity;
        mCount = count;
        initOptions();
    }

    public Count getCount(){
        return mCount;
    }

    private void initOptions(){
        RadioGroup options = (RadioGroup)mActivity.ll.findViewById(R.id.counting_options);
        // Any count other than NO_LIMIT, null included, preselects the one-time button.
        if(mCount == Count.NO_LIMIT){
            options.check(R.id.no_limit);
        }
        else{
            options.check(R.id.one_time);
        }
        // The listener is attached after the initial check, so preselecting does not mark the
        // activity modified.
        options.setOnCheckedChangeListener(onOptionChanged);
    }

    private RadioGroup.OnCheckedChangeListener onOptionChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch(i){
                case R.id.one_time:
                    mCount = Count.ONE_TIME;
                    break;
                case R.id.no_limit:
                    mCount = Count.NO_LIMIT;
                    break;
            }
            // Runs for any checked id, even one matching neither case, which leaves the count
            // unchanged.
            mActivity.setModified();
        }
    };

    private AccessRightActivity mActivity;
    private Count mCount;
}
