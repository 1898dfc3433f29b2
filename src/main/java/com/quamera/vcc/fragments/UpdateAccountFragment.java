/*
 * Shows a heading and a WebView that posts the logged-in user's token and the account's
 * registration number as a form body to a page URL, then lets the user work on that page.
 * Subclasses can swap the heading and the target URL by overriding getHeading and getPageUrl,
 * which onCreateView and loadUrl call. If no network is available, nothing is loaded and a popup
 * sends the user back. A keyboard resize helper is created in onCreateView, hooked up in onResume
 * and unhooked in onPause, so onCreateView must run before either.
 */
package com.quamera.vcc.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quamera.vcc.R;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.utils.AndroidBug5497Workaround;
import com.quamera.vcc.utils.GeneralUtils;

import java.io.UnsupportedEncodingException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UpdateAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UpdateAccountFragment extends MyFragment {

	/**
	 * Bundle key for the registration number passed in by newInstance and read back in onCreate.
	 */
	static final String ARG_REGISTRATION_NO = "com.quamera.vcc.args.ARG_REGISTRATION_NO";

	private String registrationNo;
	private String token;
	private static final String UPDATE_ACCOUNT_URL = "https://portal.example/vcc_micro/mobshowupdCC.action";
	private Dialog dialog;
	private AndroidBug5497Workaround androidBug5497Workaround;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param registrationNo registrationNo of the account.
	 * @return A new instance of fragment UpdateAccountFragment.
	 */
	public static UpdateAccountFragment newInstance(String registrationNo) {
		UpdateAccountFragment fragment = new UpdateAccountFragment();
		Bundle args = new Bundle();
		args.putString(ARG_REGISTRATION_NO, registrationNo);
		fragment.setArguments(args);
		return fragment;
	}
	public UpdateAccountFragment() {
		// Required empty public constructor
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A missing key yields an empty string rather than null.
			registrationNo = getArguments().getString(ARG_REGISTRATION_NO, "");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_update_account, container, false);
		TextView txtHeading = (TextView)view.findViewById(R.id.txt_heading);
		WebView webView = (WebView)view.findViewById(R.id.webview);
		// The host activity must be a MainActivity with a logged-in user, or the cast or the token
		// lookup throws.
		token = ((MainActivity)getActivity()).loggedUser.getToken();
		txtHeading.setText(getHeading());

		WebSettings webviewSettings = webView.getSettings();
		webviewSettings.setSupportMultipleWindows(true);
		webviewSettings.setBuiltInZoomControls(false);
		webviewSettings.setSupportZoom(false);
		webviewSettings.setJavaScriptEnabled(true);
		webviewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webviewSettings.setDomStorageEnabled(true);
		webviewSettings.setDatabaseEnabled(true);
		webviewSettings.setDefaultTextEncodingName("utf-8");
		webviewSettings.setLoadsImagesAutomatically(true);
		// Every load goes to the network, so the page is never served from the WebView cache.
		webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webviewSettings.setAllowFileAccess(true);
		webviewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		if (GeneralUtils.isNetworkAvailable(getActivity())) {
			loadUrl(webView);
		} else {
			// On OK the popup closes and the activity's back handling leaves this screen, since
			// there is nothing to show.
			dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok,
                    R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                }
            }, null);
            dialog.show();
		}
		// Created after the page load starts; onResume and onPause use it without a null check.
		androidBug5497Workaround = new AndroidBug5497Workaround(getActivity());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		androidBug5497Workaround.registerLayoutListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is only hidden while a view exists to supply the window token.
		if(getView() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}

		androidBug5497Workaround.setDefaultSize();
		androidBug5497Workaround.removeLayoutListener();
	}


	private void loadUrl(final WebView webView) {
		final CustomProgressBar pDialog = new CustomProgressBar(getActivity(), R.drawable.maerchant);
		// The progress indicator is shown each time a page starts loading and dismissed when it
		// finishes, so redirects and in-page navigation show it again.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pDialog.show();
			}
		});

		try {
			StringBuilder strbuilder = new StringBuilder();
			// With token "abc" and registration number "R1" the body becomes
			// "token=abc&svcregno=R1".
			strbuilder.append("token=").append(token).append("&");
			strbuilder.append("svcregno=").append(registrationNo);
			// postUrl sends the UTF-8 bytes as the body of a POST request to the URL chosen by
			// getPageUrl.
			webView.postUrl(getPageUrl(), strbuilder.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	protected int getHeading() {
		return R.string.update_card_expiry;
	}

	protected String getPageUrl() {
		return UPDATE_ACCOUNT_URL;
	}
}
