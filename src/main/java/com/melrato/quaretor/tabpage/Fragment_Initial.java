/*
 * Replaces whatever fragment sits in the realtabcontent container of the given activity with a
 * target fragment, attaches the Bundle as its arguments and, when BackStack is true, records the
 * swap so that Back undoes it. The second helper also sets the caller fragment as the new
 * fragment's target with request code 1.
 */
package com.melrato.quaretor.tabpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.melrato.ble.quaretor.R;

public class Fragment_Initial {

    public static void	Initial_FragParam(FragmentActivity a_fa , Fragment targetFragment,Bundle bundle,boolean BackStack,String Tag){
        
        FragmentTransaction transaction =
			     	a_fa.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, targetFragment, Tag);
        targetFragment.setArguments(bundle);
        if(BackStack==true)		transaction.addToBackStack(null);
        // Commits even if the activity has already saved its state, so the swap can be lost if
        // that saved state is later restored.
        transaction.commitAllowingStateLoss();

    }	

    public static void Initial_FragParam_1(Fragment targetFragment,FragmentActivity a_fa ,Fragment targetFragment1,Bundle bundle,boolean BackStack,String Tag){
            
            FragmentTransaction transaction =
        		a_fa.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.realtabcontent, targetFragment1, Tag);
            targetFragment1.setArguments(bundle);
            if(BackStack==true)		transaction.addToBackStack(null);
            targetFragment1.setTargetFragment(targetFragment, 1);
            transaction.commit();
    }
}
