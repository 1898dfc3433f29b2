/*
 * Shows one card per vehicle with its status, spending, balance, last top-up and a paged detail
 * view. Each bind fills the texts, tints the status from the vehicle's hex colour, gives the row's
 * ViewPager a fresh id and a new VehiclePagerAdapter, and links the pager to the RadioGroup page
 * indicator in both directions. selectedIndex is a single page number shared by all rows:
 * setSelectedIndex stores it and rebinds every row, so every pager and its indicator move to that
 * page.
 */
package com.quamera.vcc.viewadapter;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quamera.vcc.R;
import com.quamera.vcc.model.Vehicle;
import com.quamera.vcc.utils.GeneralUtils;

import java.util.List;

public class VehAdapter extends RecyclerView.Adapter<VehAdapter.VehicleVH> {

	private Context context;
	private FragmentManager fm;

	private List<Vehicle> vehicles;
	/**
	 * The page each row shows after a bind; it must also be a valid child index of each row's
	 * RadioGroup, because the bind casts that child to RadioButton.
	 */
	private int selectedIndex = 0;

	public VehAdapter(Context context, FragmentManager fm, List<Vehicle> vehicles) {
		this.context = context;
		this.fm = fm;
		this.vehicles = vehicles;
	}

	@Override
	public VehicleVH onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_row_item, parent, false);
		return new VehicleVH(view);
	}

	@Override
	public void onBindViewHolder(final VehicleVH holder, int position) {
		final Vehicle vehicle = vehicles.get(position);

		holder.txtStatus.setText(vehicle.getDisplayedStatus());
		holder.txtVehicleNo.setText(vehicle.getVehicleNumber());
		// Set color for status
		if (!TextUtils.isEmpty(vehicle.getStatusColor())) {
			// The colour arrives without a leading #, so ff0000 becomes #ff0000; Color.parseColor
			// throws IllegalArgumentException for text it cannot read, and both labels then fall
			// back to black.
			try {
				holder.lbStatus.setTextColor(Color.parseColor("#" + vehicle.getStatusColor()));
				holder.txtStatus.setTextColor(Color.parseColor("#" + vehicle.getStatusColor()));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				holder.lbStatus.setTextColor(context.getResources().getColor(android.R.color.black));
				holder.txtStatus.setTextColor(context.getResources().getColor(android.R.color.black));
			}
		} else {
			holder.lbStatus.setTextColor(context.getResources().getColor(android.R.color.black));
			holder.txtStatus.setTextColor(context.getResources().getColor(android.R.color.black));
		}

		// A vehicle with no last top-up date hides the whole panel, so the amount is hidden too.
		if (!TextUtils.isEmpty(vehicle.getLastTopUpDate())) {
			holder.topUpPanel.setVisibility(View.VISIBLE);
			holder.txtLastTopUpDate.setText(GeneralUtils.convertDate(vehicle.getLastTopUpDate(), "yyyyMMdd-HHmmss", "dd MMM yyyy"));
			holder.txtLastTopUpAmount.setText(GeneralUtils.formatCurrency(vehicle.getLastTopUpAmount()));
		} else {
			holder.topUpPanel.setVisibility(View.GONE);
		}

		holder.txtSpent.setText(GeneralUtils.formatCurrency(vehicle.getSpent()));
		holder.txtBalance.setText(GeneralUtils.formatCurrency(vehicle.getCurrentBalance()));

		// A new pager adapter is built on every bind for the vehicle now shown in this row.
		VehiclePagerAdapter adapter = new VehiclePagerAdapter(fm, vehicle);
		// Every inflated row carries the same pager id from the layout, so each bind gives the
		// pager a new one; View.generateViewId exists from API 17, and older versions use
		// GeneralUtils.generateViewId.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			holder.viewPager.setId(GeneralUtils.generateViewId());
		} else {
			holder.viewPager.setId(View.generateViewId());
		}

		holder.viewPager.setAdapter(adapter);
		holder.viewPager.setCurrentItem(selectedIndex);

		// keep the page indicator in sync with the pager; a recycled row drops its last listener
		holder.viewPager.clearOnPageChangeListeners();
		holder.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pagePosition) {
				((RadioButton) holder.rgIndex.getChildAt(pagePosition)).setChecked(true);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		((RadioButton) holder.rgIndex.getChildAt(selectedIndex)).setChecked(true);
		// Tapping a radio button moves the pager to that button's index. Together with the page
		// listener above, this keeps both in step without looping, because setting a page or
		// button that is already current raises no further callback.
		holder.rgIndex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				View checkedView = rg.findViewById(checkedId);
				int index = rg.indexOfChild(checkedView);
				holder.viewPager.setCurrentItem(index);
			}
		});
	}

	@Override
	public int getItemCount() {
		return vehicles.size();
	}

	/**
	 * Rebinds all rows, which also builds a new pager adapter for each one.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	class VehicleVH extends RecyclerView.ViewHolder {

		private TextView lbStatus;
		private TextView txtStatus;
		private TextView txtVehicleNo;
		private LinearLayout topUpPanel;
		private TextView txtLastTopUpDate;
		private TextView txtLastTopUpAmount;
		private TextView txtSpent;
		private TextView txtBalance;
		private RadioGroup rgIndex;
		private ViewPager viewPager;

		private VehicleVH(View view) {
			super(view);
			lbStatus = (TextView) view.findViewById(R.id.lb_status);
			txtStatus = (TextView) view.findViewById(R.id.txt_status);
			txtVehicleNo = (TextView) view.findViewById(R.id.txt_vehicle_no);
			topUpPanel = (LinearLayout) view.findViewById(R.id.topup_panel);
			txtLastTopUpDate = (TextView) view.findViewById(R.id.txt_topup_date);
			txtLastTopUpAmount = (TextView) view.findViewById(R.id.txt_topup_amount);
			txtSpent = (TextView) view.findViewById(R.id.txt_spent);
			txtBalance = (TextView) view.findViewById(R.id.txt_balance);
			rgIndex = (RadioGroup) view.findViewById(R.id.rg_index);
			viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		}
	}
}
