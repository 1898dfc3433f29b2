/*
 * Lists vehicles with a check box each and lets at most one be chosen. A tap stores that row's
 * index in selectedVehIndex and redraws every row, so each bind checks only the row at that index,
 * and getSelectedVehIndex reports it.
 */
package com.quamera.vcc.viewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamera.vcc.R;
import com.quamera.vcc.model.ReferVehicle;

import java.util.List;

public class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.ReferralVH> {

	private List<ReferVehicle> vehicles;
	/**
	 * -1 means no vehicle has been picked yet.
	 */
	private int selectedVehIndex = -1;

	public ReferralAdapter(List<ReferVehicle> vehicles) {
		this.vehicles = vehicles;
	}

	@Override
	public ReferralVH onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_referral_item, parent, false);
		return new ReferralVH(view);
	}

	@Override
	public void onBindViewHolder(final ReferralVH holder, int position) {
		ReferVehicle vehicle = vehicles.get(position);
		holder.txtVehNo.setText(vehicle.getVehicleNumber());
		if (selectedVehIndex == position) {
			holder.cBox.setChecked(true);
		} else {
			holder.cBox.setChecked(false);
		}
		holder.cBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the holder's current position rather than the bound one, which can be
				// stale after the list changes; tapping the checked box again keeps it checked,
				// because the redraw restores it.
				selectedVehIndex = holder.getAdapterPosition();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getItemCount() {
		return vehicles.size();
	}

	public int getSelectedVehIndex() {
		return selectedVehIndex;
	}

	static class ReferralVH extends RecyclerView.ViewHolder {

		private TextView txtVehNo;
		private CheckBox cBox;

		private ReferralVH(View view) {
			super(view);
			txtVehNo = (TextView) view.findViewById(R.id.txt_veh_no);
			cBox = (CheckBox) view.findViewById(R.id.check_box);
		}
	}
}
