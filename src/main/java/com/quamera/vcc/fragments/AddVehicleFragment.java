package com.quamera.vcc.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quamera.vcc.R;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;

import java.nio.charset.StandardCharsets;

/**
 * The microsite page that registers a new vehicle; it is posted the user's token.
 */
public class AddVehicleFragment extends MyFragment {

	private static final String ADD_VEHICLE_URL = ServiceGenerator.MICROSITE_URL + "mobaddveh.action";
	private Dialog dialog;

	public AddVehicleFragment() {
		// Required empty public constructor
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_update_account, container, false);
		((TextView) view.findViewById(R.id.txt_heading)).setText(R.string.add_vehicle);
		WebView webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		if (GeneralUtils.isNetworkAvailable(getActivity())) {
			String token = ((MainActivity) getActivity()).loggedUser.getToken();
			webView.postUrl(ADD_VEHICLE_URL, ("token=" + token).getBytes(StandardCharsets.UTF_8));
		} else {
			dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							getActivity().onBackPressed();
						}
					}, null);
			dialog.show();
		}
		return view;
	}
}
