package com.quamera.vcc.fragments;

import android.os.Bundle;

import com.quamera.vcc.R;
import com.quamera.vcc.services.ServiceGenerator;

/**
 * The microsite page that changes a vehicle's top-up account; it is posted the token and the
 * registration number, like the card-expiry page.
 */
public class UpdTopUpAccountFragment extends UpdateAccountFragment {

	private static final String UPDATE_TOP_UP_ACCOUNT_URL = ServiceGenerator.MICROSITE_URL + "mobshowupdTopUpAcc.action";

	public static UpdTopUpAccountFragment newInstance(String registrationNo) {
		UpdTopUpAccountFragment fragment = new UpdTopUpAccountFragment();
		Bundle args = new Bundle();
		args.putString(ARG_REGISTRATION_NO, registrationNo);
		fragment.setArguments(args);
		return fragment;
	}

	public UpdTopUpAccountFragment() {
		// Required empty public constructor
	}

	@Override
	protected int getHeading() {
		return R.string.update_top_up_account;
	}

	@Override
	protected String getPageUrl() {
		return UPDATE_TOP_UP_ACCOUNT_URL;
	}
}
