/*
 * Uses the same vehicle list as its target SummaryFragment, so selection flags set through the
 * adapter are read here from those same objects. The filter box narrows the adapter on every edit.
 * Submit collects the CAN account numbers of the selected vehicles, builds a window from now back
 * PERIOD days, and adds a SearchTransactionFragment on top of this screen.
 */
package com.quamera.vcc.fragments;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamera.vcc.R;
import com.quamera.vcc.model.Vehicle;
import com.quamera.vcc.viewadapter.VehicleSelectorAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Picks up to 5 of the user's vehicles, in the summary's order, then searches their transactions
 * of the last 60 days. Its target is the SummaryFragment, which a row's "edit" scrolls.
 */
public class SelectVehicleFragment extends MyFragment {

    /**
     * The length of the search window, counted in days back from now.
     */
    private static final int PERIOD = 60;

    private List<Vehicle> vehicles;

    public SelectVehicleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_vehicle, container, false);
        // The target must be a SummaryFragment; the list is shared, not copied here.
        vehicles = ((SummaryFragment) getTargetFragment()).getVehicles();
        final VehicleSelectorAdapter adapter = new VehicleSelectorAdapter(getActivity(), this, vehicles);
        RecyclerView lstVeh = (RecyclerView) view.findViewById(R.id.lst_veh);
        lstVeh.setLayoutManager(new LinearLayoutManager(getActivity()));
        lstVeh.setAdapter(adapter);
        ((EditText) view.findViewById(R.id.et_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter runs on every edit, so clearing the box passes an empty string.
                adapter.filter(s.toString());
            }
        });
        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        return view;
    }

    private void search() {
        List<String> cans = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            if (vehicle.isSelected()) {
                cans.add(vehicle.getCanAccountNumber());
            }
        }
        // With nothing selected the user stays here with a toast, and no search opens.
        if (cans.isEmpty()) {
            Toast.makeText(getActivity(), R.string.please_select_vehicle, Toast.LENGTH_LONG).show();
            return;
        }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String toDate = sdf.format(cal.getTime());
        // Both ends keep the current time of day; for example, 10:15:00 now gives a from date at
        // 10:15:00 sixty days earlier.
        cal.add(Calendar.DATE, -PERIOD);
        String fromDate = sdf.format(cal.getTime());
        hideKeyboard();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Added on top rather than replacing, so Back returns to this list with its selections
        // intact.
        ft.add(R.id.main_container, SearchTransactionFragment.newInstance(cans.toArray(new String[0]), fromDate, toDate),
                SearchTransactionFragment.class.getSimpleName());
        ft.addToBackStack(SearchTransactionFragment.class.getSimpleName());
        ft.commit();
    }
}
