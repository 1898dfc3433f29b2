/*
 * Loads the referral-eligible vehicles when the view is built, and on submit obtains a referral
 * code for the row selected in the adapter. Both requests go through call, which checks the
 * network, shows the busy dialog and sends non-zero codes to the error message. The adapter is
 * given this fragment's own list, so a refill in place followed by notifyDataSetChanged updates
 * the rows.
 */
package com.quamera.vcc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamera.vcc.R;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.model.ReferVehicle;
import com.quamera.vcc.model.ReferralCodeRequest;
import com.quamera.vcc.model.ReferralCodeResponse;
import com.quamera.vcc.model.TokenRequest;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.viewadapter.ReferralAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The promotion: lists the vehicles that can get a referral code and obtains the code for the
 * one chosen.
 */
public class PromotionReferralFragment extends MyFragment {

	private MyService service;
	private String token;
	/**
	 * Final and shared with the adapter, so it must be changed in place and never reassigned.
	 */
	private final List<ReferVehicle> vehicles = new ArrayList<>();
	private ReferralAdapter adapter;
	private TextView txtReferralCode;

	public PromotionReferralFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_promotion_referral, container, false);
		service = ServiceGenerator.createService(MyService.class);
		token = ((MainActivity) getActivity()).loggedUser.getToken();
		txtReferralCode = (TextView) view.findViewById(R.id.txt_referral_code);
		adapter = new ReferralAdapter(vehicles);
		RecyclerView lstVeh = (RecyclerView) view.findViewById(R.id.lst_veh);
		lstVeh.setLayoutManager(new LinearLayoutManager(getActivity()));
		lstVeh.setAdapter(adapter);
		view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative index means nothing is selected; for example -1 shows the toast and
				// sends no request.
				if (adapter.getSelectedVehIndex() < 0) {
					Toast.makeText(getActivity(), R.string.please_select_vehicle, Toast.LENGTH_LONG).show();
				} else {
					// Indexes the same list the adapter shows, so the selection maps directly to a
					// vehicle's CAN number.
					String can = vehicles.get(adapter.getSelectedVehIndex()).getCanNumber();
					call(service.obtainPromoReferralCode(new ReferralCodeRequest(token, can)), new Action1<ReferralCodeResponse>() {
						@Override
						public void call(ReferralCodeResponse response) {
							// Only the code text changes; the vehicle list isn't reloaded.
							txtReferralCode.setText(getString(R.string.your_referral_code, response.getReferralCode()));
						}
					});
				}
			}
		});
		// This runs on every onCreateView, so coming back to the screen reloads the vehicles.
		call(service.queryPromoReferralCode(new TokenRequest(token)), new Action1<ReferralCodeResponse>() {
			@Override
			public void call(ReferralCodeResponse response) {
				// The list is cleared before addAll so that a reload doesn't duplicate rows.
				vehicles.clear();
				vehicles.addAll(response.getVehicles());
				adapter.notifyDataSetChanged();
			}
		});
		return view;
	}

	/**
	 * Runs the call with the busy indicator; a zero code goes to onSuccess, anything else to the
	 * error dialog.
	 */
	private void call(Observable<ReferralCodeResponse> request, final Action1<ReferralCodeResponse> onSuccess) {
		// When offline, the message is shown and returns before the busy dialog, so there is
		// nothing to dismiss.
		if (!GeneralUtils.isNetworkAvailable(getActivity())) {
			showMessage(getString(R.string.network_not_available));
			return;
		}
		final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
		pd.show();
		// The request runs on a new thread and reports on the main thread, so onSuccess can update
		// views directly.
		request.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ReferralCodeResponse>() {
					@Override
					public void onCompleted() {
						pd.dismiss();
					}

					@Override
					public void onError(Throwable e) {
						pd.dismiss();
						// On error the busy dialog still closes, and onSuccess is not run.
						showCallError(e);
					}

					@Override
					public void onNext(ReferralCodeResponse response) {
						// For example, a response code of 0 passes the response to onSuccess,
						// while code 3 shows the error message for 3.
						if (response.getResponseCode() == 0) {
							onSuccess.call(response);
						} else {
							showMessage(GeneralUtils.getErrorMessage(getActivity(), response.getResponseCode()));
						}
					}
				});
	}
}
