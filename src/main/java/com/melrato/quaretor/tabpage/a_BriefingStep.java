/*
 * Shows the briefing layout. When launched with an EVENT extra, it loads a BriefingController
 * fragment into realtabcontent with EVENT set and BriefingHideHead set to "Show", without a
 * back-stack entry. If MyApp.IsAppRun is false, it first sets MyApp.NowState to "closeMain" and
 * starts AppSetupActivity. The activity finishes itself whenever it stops.
 */
package com.melrato.quaretor.tabpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageButton;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;

import ralroRio.nfc.AppSetupActivity;

public class a_BriefingStep extends FragmentActivity {
    /**
     * Static, and reassigned on every onCreate to the button of the newest instance.
     */
    public static ImageButton rightMenuBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_briefing_step);
        rightMenuBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
        if (!MyApp.IsAppRun) {
			initVariable();
		}
        String EVENT = getIntent().getStringExtra("EVENT");
        if (EVENT != null) {
        	Bundle bundle = new Bundle();
            bundle.putString("EVENT", EVENT);
            bundle.putString("BriefingHideHead", "Show");
            Fragment_Initial.Initial_FragParam(this, new BriefingController(), bundle, false, "a_BriefingActivityFragment");
		}
    }

    @Override
    public void onStop() {
        super.onStop();
        finish();
    }
    
    private void initVariable() {
		Intent intent = new Intent(a_BriefingStep.this,  AppSetupActivity.class);
		MyApp.NowState = "closeMain";
		startActivity(intent);
	}
}
