/*
 * Opens the add-vehicle microsite page with a POST instead of a plain load, sending the logged-in
 * user's token as the form body.
 */
package com.quamera.vcc.fragments;

import android.webkit.WebView;

import com.quamera.vcc.R;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.services.ServiceGenerator;

import java.nio.charset.StandardCharsets;

/**
 * The microsite page that registers a new vehicle; it is posted the user's token.
 */
public class AddVehicleFragment extends WebPageFragment {

	private static final String ADD_VEHICLE_URL = ServiceGenerator.MICROSITE_URL + "mobaddveh.action";

	public AddVehicleFragment() {
		super(R.string.add_vehicle, ADD_VEHICLE_URL);
	}

	@Override
	protected void load(WebView webView, String url) {
		// The host must be MainActivity with a logged-in user, otherwise this cast or the token
		// lookup fails.
		String token = ((MainActivity) getActivity()).loggedUser.getToken();
		webView.postUrl(url, ("token=" + token).getBytes(StandardCharsets.UTF_8));
	}
}
