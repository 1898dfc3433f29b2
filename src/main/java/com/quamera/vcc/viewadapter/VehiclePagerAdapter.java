/*
 * Builds the two views of a vehicle card's ViewPager directly, with no fragment per page. Position
 * 0 inflates a list of the vehicle's latest transactions. Any other position inflates the actions
 * page, whose two buttons push an edit or account fragment over the activity's main container.
 * instantiateItem adds each view to the container and returns that same view as the page key,
 * which isViewFromObject checks by identity and destroyItem removes. The FragmentManager and
 * vehicle are set at construction and shared by every page and click.
 */
package com.quamera.vcc.viewadapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.quamera.vcc.R;
import com.quamera.vcc.fragments.EditVehicleFragment;
import com.quamera.vcc.fragments.PreUpdateAccountFragment;
import com.quamera.vcc.model.Transaction;
import com.quamera.vcc.model.Vehicle;

import java.util.ArrayList;

/**
 * The two pages of a vehicle card, matching the card's two page indicators: page 0 the latest
 * transactions, page 1 the vehicle's actions (edit vehicle, update top-up account).
 */
public class VehiclePagerAdapter extends PagerAdapter {

	/**
	 * Only position 0 is tested in instantiateItem, so any higher count would repeat the actions
	 * page.
	 */
	private static final int PAGE_COUNT = 2;

	private final FragmentManager fm;
	private final Vehicle vehicle;

	public VehiclePagerAdapter(FragmentManager fm, Vehicle vehicle) {
		this.fm = fm;
		this.vehicle = vehicle;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View page;
		if (position == 0) {
			page = inflater.inflate(R.layout.vehicle_page_transactions, container, false);
			RecyclerView lstTnx = (RecyclerView) page.findViewById(R.id.lst_tnx);
			lstTnx.setLayoutManager(new LinearLayoutManager(container.getContext()));
			// A null transaction list becomes an empty one, so the card shows no rows instead of
			// handing null to the adapter.
			lstTnx.setAdapter(new TransactionAdapter(container.getContext(),
					vehicle.getLatestTnx() != null ? vehicle.getLatestTnx() : new ArrayList<Transaction>()));
		} else {
			page = inflater.inflate(R.layout.vehicle_page_actions, container, false);
			page.findViewById(R.id.btn_edit_vehicle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open(EditVehicleFragment.newInstance(vehicle));
				}
			});
			page.findViewById(R.id.btn_update_account).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open(PreUpdateAccountFragment.newInstance(vehicle));
				}
			});
		}
		// With view pages the adapter must attach each view itself; the returned view is the key
		// that destroyItem later gets back.
		container.addView(page);
		return page;
	}

	/**
	 * The simple class name is both tag and back-stack name, for example "EditVehicleFragment".
	 * add keeps the screen underneath, so Back pops back to the card. commit runs later on the
	 * main thread, not right away.
	 */
	private void open(Fragment fragment) {
		String name = fragment.getClass().getSimpleName();
		fm.beginTransaction()
				.add(R.id.main_container, fragment, name)
				.addToBackStack(name)
				.commit();
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}
}
