/*
 * Shows a page with three entries, each opening a WebPageLoader fragment for one
 * WebPageLoader.Page value: terms of service, privacy policy or open source licenses. onCreateView
 * inflates the layout, Initial_set finds the title and wires the entries, and InitialSet replaces
 * the shared header with this layout's own. Each entry pushes the loader onto the back stack in
 * realtabcontent. The header's left button pops it off again.
 */
package com.melrato.quaretor.tabpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.ble.quaretor.WebPageLoader;

public class Web_Resource_Activity extends Fragment{
	private FragmentActivity fa;
	private LinearLayout ll;

	private TextView titleText;
	private View rl_PolicyBtn;
	private View rl_LicenseBtn;
	private View rl_TermsBtn;
	
	public Web_Resource_Activity() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
	
		fa = super.getActivity();
		ll = (LinearLayout)inflater.inflate(R.layout.web_source, container, false);
		
		Intent intent = fa.getIntent();
		Bundle bundle = getArguments();
		
		// Initial_set must run first, because InitialSet writes to titleText and only Initial_set
		// assigns it.
		Initial_set();
		InitialSet();
		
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
		public void onStop() {
			super.onStop();
		}
	
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		private void Initial_set() {
		    titleText = (TextView) ll.findViewById(R.id.titleText);
		    
		    // The entries are looked up in the inflated layout and cast to LinearLayout, so the
		    // layout must hold views of that type under these ids.
		    rl_PolicyBtn=(LinearLayout) ll.findViewById(R.id.rl_PolicyBtn);
		    rl_LicenseBtn=(LinearLayout) ll.findViewById(R.id.rl_LicenseBtn);
		    rl_TermsBtn=(LinearLayout) ll.findViewById(R.id.rl_TermsBtn);
		    
		    rl_PolicyBtn.setOnClickListener(onPrivacy);
		    rl_LicenseBtn.setOnClickListener(onOpenSource);
		    rl_TermsBtn.setOnClickListener(onTermService);
		}
		View.OnClickListener onTermService=new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				startFragment("PAGE_KEY", WebPageLoader.Page.TERMS_OF_SERVICE);
				titleText.setText(R.string.TermService);
			}
		};
		View.OnClickListener onPrivacy=new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				startFragment("PAGE_KEY", WebPageLoader.Page.PRIVACY_POLICY);
				titleText.setText(R.string.PrivacyPolicy);
			}
		};
		View.OnClickListener onOpenSource=new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				startFragment("PAGE_KEY", WebPageLoader.Page.OPEN_SOURCE_LICENSES);
				titleText.setText(R.string.OpenSourceLicenses);
			}
		};
		/**
		 * Stores the page under key in a fresh Bundle and replaces realtabcontent with a new
		 * WebPageLoader carrying it. The swap is added to the back stack, so popping it returns to
		 * this list. Every caller passes "PAGE_KEY".
		 */
		private void startFragment(String key, WebPageLoader.Page page){

			Bundle bundle=new Bundle();

			FragmentTransaction transaction =
		     	fa.getSupportFragmentManager().beginTransaction();
			WebPageLoader webPageLoader = new WebPageLoader();
			transaction.replace(R.id.realtabcontent, webPageLoader);

			bundle.putSerializable(key, page);
			webPageLoader.setArguments(bundle);
			transaction.addToBackStack(null);
			transaction.commit();

		}
		/**
		 * Pops the most recent back-stack entry of the activity's fragment manager.
		 */
		View.OnClickListener onBackPress=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				fa.getSupportFragmentManager().popBackStack();
			}
		};

		/**
		 * Hides the shared static header in QuaretorMain_1 and uses this layout's own header
		 * instead: right button hidden, left button turned into back.
		 */
		private void InitialSet() {
			QuaretorMain_1.ll_head.setVisibility(View.GONE);
			final ImageButton rightMenuBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		    rightMenuBtn.setVisibility(View.INVISIBLE);
		    
		    final ImageButton leftMenuBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		    leftMenuBtn.setImageResource(R.drawable.a_back_n);
		    leftMenuBtn.setVisibility(View.VISIBLE);
		    leftMenuBtn.setOnClickListener(onBackPress);
		    
		    // Runs on every onCreateView, so the title goes back to Web_Source when this page's
		    // view is rebuilt after returning from the back stack.
		    titleText.setText(R.string.Web_Source);
		}
}
