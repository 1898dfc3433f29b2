/*
 * Confirmation screen shown after a vehicle number or IU number has been updated, listing the
 * current number next to the new one. Which case it shows depends on which new value is non-empty.
 * Both the back button and the back key clear the whole fragment back stack instead of returning
 * one step.
 */
package com.quamera.vcc.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamera.vcc.R;
import com.quamera.vcc.model.Vehicle;

/**
 * Update vehicle successful
 * A simple {@link Fragment} subclass.
 * Use the {@link UpdateVehicleSuccessfulFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UpdateVehicleSuccessfulFragment extends MyFragment implements View.OnClickListener {

	private static final String ARG_VEHICLE = "com.quamera.vcc.fragments.args.ARG_VEHICLE";
	private static final String ARG_NEW_VEHICLE_NO = "com.quamera.vcc.fragments.args.ARG_NEW_VEHICLE_NO";
	private static final String ARG_NEW_IU_NO = "com.quamera.vcc.fragments.args.ARG_NEW_IU_NO";

	private Vehicle vehicle;
	private String newVehicleNo;
	private String newIUNo;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param vehicle Vehicle.
	 * @param newVehicleNo New vehicle number.
	 * @param newIUNo New IU number.
	 * @return A new instance of fragment UpdateVehicleSuccessfulFragment.
	 */
	public static UpdateVehicleSuccessfulFragment newInstance(Vehicle vehicle, String newVehicleNo, String newIUNo) {
		UpdateVehicleSuccessfulFragment fragment = new UpdateVehicleSuccessfulFragment();
		Bundle args = new Bundle();
		// Vehicle goes into the bundle as a Serializable and is cast back in onCreate.
		args.putSerializable(ARG_VEHICLE, vehicle);
		args.putString(ARG_NEW_VEHICLE_NO, newVehicleNo);
		args.putString(ARG_NEW_IU_NO, newIUNo);
		fragment.setArguments(args);
		return fragment;
	}
	public UpdateVehicleSuccessfulFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			vehicle = (Vehicle) getArguments().getSerializable(ARG_VEHICLE);
			newVehicleNo = getArguments().getString(ARG_NEW_VEHICLE_NO);
			newIUNo = getArguments().getString(ARG_NEW_IU_NO);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_update_vehicle_successful, container, false);

		TextView txtUpdateNo = (TextView) view.findViewById(R.id.txt_update_no);
		TextView lbCurrentNo = (TextView) view.findViewById(R.id.lb_current_no);
		TextView txtCurrentNo = (TextView) view.findViewById(R.id.txt_current_no);
		TextView lbNewNo = (TextView) view.findViewById(R.id.lb_new_no);
		TextView txtNewNo = (TextView) view.findViewById(R.id.txt_new_no);

		// The vehicle number case wins when both new values are set; when both are empty, the text
		// views keep whatever the layout gives them.
		if (!TextUtils.isEmpty(newVehicleNo)) {
			txtUpdateNo.setText(R.string.successfully_updated_vehicle_no);
			lbCurrentNo.setText(R.string.vehicle_no);
			// With no vehicle, the current-number field keeps its layout text, while the labels
			// and new number are still filled in.
			if (vehicle != null) {
				txtCurrentNo.setText(vehicle.getVehicleNumber());
			}
			lbNewNo.setText(R.string.new_vehicle_no);
			txtNewNo.setText(newVehicleNo);

		} else if (!TextUtils.isEmpty(newIUNo)) {
			txtUpdateNo.setText(R.string.successfully_updated_iu_no);
			lbCurrentNo.setText(R.string.iu_no);
			if (vehicle != null) {
				txtCurrentNo.setText(vehicle.getIuNumber());
			}
			lbNewNo.setText(R.string.new_iu_no);
			txtNewNo.setText(newIUNo);
		}

		view.findViewById(R.id.btn_back).setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getView() == null) {
			return;
		}

		// The root view must be focusable in touch mode and hold focus to receive the back key
		// events handled below.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is acted on, so one press pops the stack once; returning
				// true keeps the back key from reaching the activity.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack
					// right away, leaving the screen that was there before any were added.
					getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return true;
				}

				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
}
