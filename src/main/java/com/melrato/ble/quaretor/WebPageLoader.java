/*
 * Shows one of three fixed HTML pages in a WebView, loaded from Config.FRONTEND_DOMAIN plus the
 * page's file name. The caller picks the page by putting a Page value under PAGE_KEY in the
 * fragment arguments. onCreateView runs its setup steps in a fixed order, ending with the first
 * load. A static dialog shows the connecting and connection-failed states. mConnectSuccess is set
 * true before each load and false on an error, and onPageFinished uses it to decide whether the
 * WebView is shown. Links inside the page are loaded in the same view and the title is
 * re-localized, except mailto and Play Store links, which are ignored.
 */
package com.melrato.ble.quaretor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.util.ResourceHelper;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.Dialogs;

import java.util.Locale;

public class WebPageLoader extends Fragment {

	/**
	 * path is appended to FRONTEND_DOMAIN to form the URL, and textResourceId is the string shown
	 * as the screen title.
	 */
	public enum Page {
		PRIVACY_POLICY("privacy-policy.html", R.string.PrivacyPolicy), TERMS_OF_SERVICE("terms-of-service.html",
				R.string.TermService), OPEN_SOURCE_LICENSES("open-source-licenses.html", R.string.OpenSourceLicenses);

		public String path;
		public int textResourceId;

		private Page(String path, int resourceId) {
			this.path = path;
			this.textResourceId = resourceId;
		}
	}

	public static final String TAG = "WebPageLoader";
	public static final String PAGE_KEY = "PAGE_KEY";

	/**
	 * Static, so one dialog slot is shared by every instance. reloadWebView dismisses whatever it
	 * holds before showing a new connecting dialog.
	 */
	private static Dialog mDialog = null;
	public static final String CN = "CN";
	public static final String TW = "TW";
	public static final String HK = "HK";

	private Page mPage;
	private FragmentActivity fa;
	private WebViewClient mWebViewClient;
	private String mUrl;
	private WebView mWebView;
	private boolean mConnectSuccess;
	private Locale mOriginalLocale;

	private LinearLayout ll;

	/**
	 * Order matters: initParams must run first because the caption and the URL read mPage, and the
	 * WebView must exist before reloadWebView loads into it. If the arguments are missing,
	 * getArguments returns null and initParams throws.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.web_page_loader, container, false);
		initParams();
		initCaptionBar();
		initWebView();
		initUrl();
		reloadWebView();
		return ll;
	}

	/**
	 * The client is built once in the constructor and attached in initWebView. Its callbacks read
	 * mWebView and fa, which are set later in onCreateView.
	 */
	public WebPageLoader() {
		mWebViewClient = new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, final String url, final Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				MyLog.i(TAG, "onPageStarted");
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				MyLog.i(TAG, "onLoadResource");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				MyLog.i(TAG, "onPageFinished");
				// When no error was seen since the last load started, the dialog is dismissed and
				// the page shown. After an error the view stays invisible behind the failure
				// dialog.
				if (mConnectSuccess) {
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mWebView.setVisibility(View.VISIBLE);
				} else {
					mWebView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				MyLog.i(TAG, "onReceivedError");
				mConnectSuccess = false;

				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = Dialogs.showConnectionFailedDialog(fa, onRetry, onCancel);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				MyLog.i(TAG, "shouldOverrideUrlLoading");
				MyLog.i(TAG, "clicked url = " + url);

				boolean isEmailUrl = url.contains("mailto");
				boolean isGoogleMarketUrl = url.contains("play.google.com");
				if (isEmailUrl) {
					// not loaded in the WebView
				} else if (isGoogleMarketUrl) {
					// not loaded in the WebView
				} else {
					updateTitleText(url);
					mConnectSuccess = true;
					view.loadUrl(url);
				}
				return true;
			}
		};
	}

	private void initParams() {
		// Saved so updateTitleText can restore the app locale after borrowing another one to read
		// the title.
		mOriginalLocale = Locale.getDefault();
		mPage = (Page) getArguments().getSerializable(PAGE_KEY);
	}

	private void initCaptionBar() {
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		TextView titleTxt = (TextView) ll.findViewById(R.id.titleText);
		titleTxt.setText(mPage.textResourceId);
	}

	private void initWebView() {
		mWebView = (WebView) ll.findViewById(R.id.web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(mWebViewClient);
	}

	/**
	 * Plain concatenation with no separator, so the page file name is joined directly to the end
	 * of FRONTEND_DOMAIN.
	 */
	private void initUrl() {
		mUrl = Config.FRONTEND_DOMAIN;
		mUrl += mPage.path;
	}

	/**
	 * Resets mConnectSuccess so that an earlier failure does not keep the retried page hidden.
	 */
	private void reloadWebView() {
		InitialSet();
		MyLog.i(TAG, "reloadWebView");
		mConnectSuccess = true;
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = Dialogs.showConnectingDialog(fa, onCancel);
		mWebView.loadUrl(mUrl);
	}

	/**
	 * Picks a locale by substring anywhere in the URL: a URL containing "tc" gives Traditional
	 * Chinese, and "sc" is checked only when "tc" is absent. It switches resources to that locale,
	 * reads the page title, then restores the saved locale.
	 */
	private void updateTitleText(String url) {
		TextView titleText = (TextView) ll.findViewById(R.id.titleText);

		Locale locale;
		if (url.contains("tc")) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if (url.contains("sc")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else {
			locale = Locale.ENGLISH;
		}
		ResourceHelper.setLocale(fa, locale);
		titleText.setText(getString(mPage.textResourceId));
		ResourceHelper.setLocale(fa, mOriginalLocale);
	}

	private View.OnClickListener onCancel = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
		}
	};

	/**
	 * Retry reruns the whole load path: caption setup, flag reset, a fresh connecting dialog and
	 * loadUrl.
	 */
	private CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
		@Override
		public void onClick(boolean confirmclick) {
			reloadWebView();
		}
	};

	View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};

	/**
	 * Unlike Setting, this screen shows the left back button, and the button pops the fragment
	 * back stack.
	 */
	private void InitialSet() {
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton leftBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		leftBtn.setImageResource(R.drawable.a_back_n);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(onBackPress);
	}

}
