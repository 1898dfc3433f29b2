/*
 * Backs a RecyclerView that lists vehicles, each with a checkbox, a colored number and status, and
 * an edit panel. Two lists are kept: the full list and the rows currently shown, which filter
 * rebuilds from a search string. Both lists hold the same Vehicle objects, so selection lives on
 * each Vehicle and survives filtering. Checking is capped at five selected vehicles, counted
 * across the full list. Tapping the edit panel sends the vehicle's full-list index to the target
 * fragment and then pops the back stack.
 */
package com.quamera.vcc.viewadapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quamera.vcc.R;
import com.quamera.vcc.fragments.SummaryFragment;
import com.quamera.vcc.model.Vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VehicleSelectorAdapter extends RecyclerView.Adapter<VehicleSelectorAdapter.VehSelectorVH> {

    private Context context;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 0;
    /**
     * vehicles is the shown subset that filter clears and refills; originalVeh keeps the full list
     * in its original order and is never changed after construction.
     */
    private List<Vehicle> vehicles, originalVeh;
    private Fragment fragment;
    private static final int MAX_SELECTED_VEHICLE = 5;


    /**
     * Both lists are new ArrayLists, so clearing vehicles in filter leaves the caller's list
     * untouched, while the Vehicle elements themselves are shared.
     */
    public VehicleSelectorAdapter(Context context, Fragment fragment, List<Vehicle> vehicles) {
        this.context = context;
        this.fragment = fragment;
        this.vehicles = new ArrayList<>();
        this.vehicles.addAll(vehicles);

        this.originalVeh = new ArrayList<>();
        this.originalVeh.addAll(vehicles);
    }

    @Override
    public VehSelectorVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == VIEW_TYPE_NORMAL) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vehicle_selector_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vehicle_selector_empty_item, parent, false);
        }
        return new VehSelectorVH(v);
    }

    @Override
    public void onBindViewHolder(VehSelectorVH holder, int position) {
        // With an empty list the only row is the placeholder, which needs no binding.
        if (getItemViewType(position) == VIEW_TYPE_NORMAL) {

            final Vehicle veh = vehicles.get(position);

            holder.txtVehNo.setText(veh.getVehicleNumber());
            holder.txtStatus.setText(veh.getDisplayedStatus());
            // The listener is removed before setChecked because a recycled holder still carries
            // the previous row's listener, which would otherwise change that other vehicle's
            // selection.
            holder.cBox.setOnCheckedChangeListener(null);

            if (veh.isSelected()) {
                holder.cBox.setChecked(true);
                holder.root.setBackgroundColor(context.getResources().getColor(R.color.color_veh_selected));
            } else {
                holder.cBox.setChecked(false);
                holder.root.setBackgroundColor(context.getResources().getColor(R.color.color_veh_normal));
            }


            // The status color is stored as hex digits without the '#', e.g. "FF0000" becomes
            // "#FF0000". An empty or unparsable value falls back to blue.
            if(!TextUtils.isEmpty(veh.getStatusColor())) {
                try {
                    holder.txtVehNo.setTextColor(Color.parseColor("#" + veh.getStatusColor()));
                    holder.txtStatus.setTextColor(Color.parseColor("#" + veh.getStatusColor()));
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                    holder.txtVehNo.setTextColor(context.getResources().getColor(R.color.color_blue));
                    holder.txtStatus.setTextColor(context.getResources().getColor(R.color.color_blue));
                }
            }else{
                holder.txtVehNo.setTextColor(context.getResources().getColor(R.color.color_blue));
                holder.txtStatus.setTextColor(context.getResources().getColor(R.color.color_blue));
            }

            holder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if(checked){
                        // At the limit the vehicle stays unselected. Because binding reads
                        // isSelected, the rebind from notifyDataSetChanged unchecks the box again.
                        // For example, with five selected, a sixth tap shows the toast and the box
                        // reverts.
                        if(getSelectedVehicle() >= MAX_SELECTED_VEHICLE) {
                            String msg = context.getString(R.string.maximum_vehicle_selected)
                                    .replace("[num_veh]", String.valueOf(MAX_SELECTED_VEHICLE));
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }else {
                            veh.setSelected(true);
                        }
                    }else{
                        veh.setSelected(false);
                    }
                    notifyDataSetChanged();
                }

            });

            holder.editPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent();
                    i.putExtra(SummaryFragment.EXTRA_PAGE_INDEX, 1);
                    // The index comes from originalVeh rather than the adapter position, because
                    // the position refers to the filtered list.
                    i.putExtra(SummaryFragment.EXTRA_TO_POSITION, originalVeh.indexOf(veh));
                    // The target fragment gets the result with SCROLL_REQUEST_CODE, then the whole back
                    // stack is popped.
                    fragment.getTargetFragment().onActivityResult(SummaryFragment.SCROLL_REQUEST_CODE, Activity.RESULT_OK, i);
                    fragment.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        }
    }

    // An empty list still shows one placeholder row
    @Override
    public int getItemCount() {
        return vehicles.size() > 0 ? vehicles.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only two cases exist: every position is a normal row when any vehicle is shown, and the
        // single position is the placeholder when none are.
        return vehicles.size() == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NORMAL;
    }

    /**
     * Caches the row's views by id so binding avoids repeated lookups. The empty layout may lack
     * these ids, but its fields are never used because the placeholder is not bound.
     */
    static class VehSelectorVH extends RecyclerView.ViewHolder {

        private TextView txtVehNo, txtStatus;
        private CheckBox cBox;
        private LinearLayout root;
        private RelativeLayout editPanel;

        private VehSelectorVH(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            editPanel = itemView.findViewById(R.id.edit_panel);
            txtVehNo = itemView.findViewById(R.id.txt_veh_no);
            txtStatus = itemView.findViewById(R.id.txt_status);
            cBox = itemView.findViewById(R.id.check_box);
        }
    }

    /**
     * charText must be non-null, since it is lowercased before the empty check. Matching is a
     * case-insensitive substring test on the vehicle number using the default locale. For example,
     * "ab" matches "XAB12". An empty query restores every vehicle, and a query with no match
     * leaves the list empty, so the placeholder row appears.
     */
    public void filter(String charText) {
        vehicles.clear();

        charText = charText.toLowerCase(Locale.getDefault());
        if (TextUtils.isEmpty(charText)) {
            vehicles.addAll(originalVeh);
        } else {
            ArrayList<Vehicle> filteredData = new ArrayList<>();
            for (Vehicle veh : originalVeh) {
                if (veh.getVehicleNumber().toLowerCase(Locale.getDefault()).contains(charText)) {
                    filteredData.add(veh);
                }
            }
            if(filteredData.size() > 0) {
                vehicles.addAll(filteredData);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Counts over originalVeh, so vehicles hidden by the current filter still count toward the
     * selection limit.
     */
    public int getSelectedVehicle(){
        int selectedVeh = 0;
        for(Vehicle v: originalVeh){
            if(v.isSelected()){
                selectedVeh ++;
            }
        }
        return selectedVeh;
    }
}
