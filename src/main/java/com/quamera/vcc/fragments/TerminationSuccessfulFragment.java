/*
 * Confirms that a vehicle's service was terminated, showing the vehicle number and the CAN account
 * number of the vehicle passed in. The vehicle travels through the fragment arguments, so it is
 * read back in onCreate before onCreateView uses it. The on-screen button and the back key both
 * call backToSummary, which empties the fragment back stack.
 */
package com.quamera.vcc.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamera.vcc.R;
import com.quamera.vcc.model.Vehicle;

/**
 * Tells that the vehicle's service was terminated. Its button and the back key clear the whole
 * back stack, back to the summary.
 */
public class TerminationSuccessfulFragment extends MyFragment {

	/**
	 * The key is fully qualified so it cannot clash with other argument keys in the same bundle.
	 */
	private static final String ARG_TERMINATED_VEHICLE = "com.quamera.vcc.fragments.args.ARG_TERMINATED_VEHICLE";

	private Vehicle vehicle;

	/**
	 * Use this factory rather than the bare constructor, because onCreate reads the vehicle from
	 * arguments that only this method sets. The Vehicle is stored through Serializable.
	 */
	public static TerminationSuccessfulFragment newInstance(Vehicle vehicle) {
		TerminationSuccessfulFragment fragment = new TerminationSuccessfulFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_TERMINATED_VEHICLE, vehicle);
		fragment.setArguments(args);
		return fragment;
	}

	public TerminationSuccessfulFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs again when the fragment is recreated, so the vehicle survives recreation
		// through its arguments. getArguments() is null if the fragment was built without
		// newInstance.
		vehicle = (Vehicle) getArguments().getSerializable(ARG_TERMINATED_VEHICLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_termination_successful, container, false);
		((TextView) view.findViewById(R.id.txt_vehicle_no)).setText(vehicle.getVehicleNumber());
		((TextView) view.findViewById(R.id.txt_can_no)).setText(vehicle.getCanAccountNumber());
		view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToSummary();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The root view must be focusable and focused, or its key listener never receives the back
		// key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up event acts, so one press triggers a single pop. Returning true
				// consumes it, so the activity does not also handle back.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					backToSummary();
					return true;
				}
				return false;
			}
		});
	}

	private void backToSummary() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so whatever screen sits
		// under the stack comes back. It is immediate, so the pops run before the method returns.
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
