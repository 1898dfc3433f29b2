/*
 * Draws the account straight away from the vehicle passed to newInstance. When a network is
 * available it then calls queryVehicle and redraws from the vehicle the server returns.
 * showAccount picks the GIRO layout or the card layout from the source fund type. Both update
 * buttons share onClick: without fingerprint login it replaces this screen with the chosen update
 * screen, and with fingerprint login it adds a PasswordConfirmationFragment on top, targeted at
 * this fragment and given the chosen screen's name.
 */
package com.quamera.vcc.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamera.vcc.R;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.model.Vehicle;
import com.quamera.vcc.model.VehicleQueryRequest;
import com.quamera.vcc.model.VehicleQueryResponse;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.utils.MySharedPreferences;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows the vehicle's top-up account (card and expiry, or GIRO reference), refreshed from the
 * server, and leads to updating the card expiry or the top-up account, through password
 * confirmation when fingerprint login is in use.
 */
public class PreUpdateAccountFragment extends MyFragment implements View.OnClickListener {

	private static final String ARG_ACCOUNT_VEHICLE = "com.quamera.vcc.fragments.args.ARG_ACCOUNT_VEHICLE";

	/**
	 * Replaced by the server's copy after a successful query, so later clicks pass the newest
	 * registration number and vehicle.
	 */
	private Vehicle vehicle;
	private TextView lbAccount;
	private TextView txtAccountNo;
	private TextView txtCardExpiry;
	private View btnUpdateCardExpiry;

	public static PreUpdateAccountFragment newInstance(Vehicle vehicle) {
		PreUpdateAccountFragment fragment = new PreUpdateAccountFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ACCOUNT_VEHICLE, vehicle);
		fragment.setArguments(args);
		return fragment;
	}

	public PreUpdateAccountFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vehicle = (Vehicle) getArguments().getSerializable(ARG_ACCOUNT_VEHICLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pre_update_account, container, false);
		((TextView) view.findViewById(R.id.txt_vehicle_no)).setText(vehicle.getVehicleNumber());
		lbAccount = (TextView) view.findViewById(R.id.lb_account);
		txtAccountNo = (TextView) view.findViewById(R.id.txt_account_no);
		txtCardExpiry = (TextView) view.findViewById(R.id.txt_card_expiry);
		btnUpdateCardExpiry = view.findViewById(R.id.btn_update_card_expiry);
		btnUpdateCardExpiry.setOnClickListener(this);
		view.findViewById(R.id.btn_update_top_up_account).setOnClickListener(this);
		// The first draw uses the known data, so the screen isn't empty while the query runs.
		showAccount();
		// When offline, no query is made and no message is shown; the account from the passed
		// vehicle stays on screen.
		if (GeneralUtils.isNetworkAvailable(getActivity())) {
			// The host must be MainActivity, because the token is read from its logged-in user.
			String token = ((MainActivity) getActivity()).loggedUser.getToken();
			ServiceGenerator.createService(MyService.class)
					.queryVehicle(new VehicleQueryRequest(token, vehicle.getRegistrationNumber()))
					.subscribeOn(Schedulers.newThread())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<VehicleQueryResponse>() {
						@Override
						public void onCompleted() {
						}

						@Override
						public void onError(Throwable e) {
							// The account known from the summary stays shown.
						}

						@Override
						public void onNext(VehicleQueryResponse response) {
							// A non-zero code or a null vehicle keeps the current display, and
							// isAdded stops showAccount, which needs getString, from running after
							// the fragment has left.
							if (response.getResponseCode() == 0 && response.getVehicle() != null && isAdded()) {
								vehicle = response.getVehicle();
								showAccount();
							}
						}
					});
		}
		return view;
	}

	private void showAccount() {
		// The constant is compared first, so a null fund type falls into the card branch instead
		// of throwing.
		if ("GR".equals(vehicle.getSourceFundType())) {
			lbAccount.setText(R.string.giro_ref_no_colon);
			txtAccountNo.setText(vehicle.getGiroReferenceNumber());
			// GIRO has no card expiry, so the expiry text and its button are hidden.
			txtCardExpiry.setVisibility(View.GONE);
			btnUpdateCardExpiry.setVisibility(View.GONE);
		} else {
			lbAccount.setText(R.string.credit_debit_card_no);
			txtAccountNo.setText(vehicle.getMaskedCardNo());
			txtCardExpiry.setText(getString(R.string.card_expiry, vehicle.getCardExpiryDate()));
			// The card branch sets both views back to VISIBLE, because showAccount can run a
			// second time after the GIRO branch hid them.
			txtCardExpiry.setVisibility(View.VISIBLE);
			btnUpdateCardExpiry.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only two buttons use this listener, so any id other than the card-expiry button means
		// the top-up account screen.
		String name = v.getId() == R.id.btn_update_card_expiry
				? UpdateAccountFragment.class.getSimpleName() : UpdTopUpAccountFragment.class.getSimpleName();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Without fingerprint login the password was just typed at login, so the update screen
		// opens directly.
		if (!MySharedPreferences.getInstance(getActivity()).isUseFpLogIn()) {
			Fragment fragment = v.getId() == R.id.btn_update_card_expiry
					? UpdateAccountFragment.newInstance(vehicle.getRegistrationNumber())
					: UpdTopUpAccountFragment.newInstance(vehicle.getRegistrationNumber());
			// The screen's simple class name serves as both the tag and the back stack entry name.
			transaction.replace(R.id.main_container, fragment, name);
			transaction.addToBackStack(name);
		} else {
			// The name chosen above goes with the vehicle, so the confirmation result says which
			// screen to open.
			Fragment fragment = PasswordConfirmationFragment.newInstance(name, vehicle);
			// PasswordConfirmationFragment reports back to this fragment with this request code.
			fragment.setTargetFragment(this, PASSWORD_CONFIRMATION_CODE);
			// It is added rather than replacing this fragment, so this fragment stays as a live
			// target to receive the result.
			transaction.add(R.id.main_container, fragment, PasswordConfirmationFragment.class.getSimpleName());
			transaction.addToBackStack(PasswordConfirmationFragment.class.getSimpleName());
		}
		transaction.commit();
	}
}
