/*
 * The fragment and CalendarAdapter share one Calendar, so changeMonth moves that object and the
 * adapter rebuilds its days from it. The previous and next buttons call changeMonth directly; taps
 * on days of a neighbouring month arrive as local broadcasts, received only while the view exists.
 * Submit reads the start and end dates from the adapter, pops this screen, then hands the dates to
 * the target.
 */
package com.quamera.vcc.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quamera.vcc.R;
import com.quamera.vcc.viewadapter.CalendarAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A month calendar on which the user picks a date range for the transaction search. Months move
 * with the buttons or with a tap on a day of the previous or next month, which the adapter
 * broadcasts. The range goes back to the target, the SearchTransactionFragment.
 */
public class SelectDatesFragment extends MyFragment {

    /**
     * These actions are public so that the adapter can broadcast them.
     */
    public static final String ACTION_PREV_MONTH = "com.quamera.vcc.actions.ACTION_PREV_MONTH";
    public static final String ACTION_NEXT_MONTH = "com.quamera.vcc.actions.ACTION_NEXT_MONTH";

    /** Today at first; the adapter moves with this same Calendar. */
    private final Calendar month = Calendar.getInstance();
    private CalendarAdapter adapter;
    private TextView txtMonth;

    private final BroadcastReceiver monthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than ACTION_PREV_MONTH moves one month forward, and the filter lets
            // in only these two actions.
            changeMonth(ACTION_PREV_MONTH.equals(intent.getAction()) ? -1 : 1);
        }
    };

    public SelectDatesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_dates, container, false);
        txtMonth = (TextView) view.findViewById(R.id.txt_month);
        adapter = new CalendarAdapter(getActivity(), month);
        ((GridView) view.findViewById(R.id.grid_calendar)).setAdapter(adapter);
        // Sets the label for the starting month before the user moves anywhere.
        showMonth();
        view.findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnDates();
            }
        });
        IntentFilter filter = new IntentFilter(ACTION_PREV_MONTH);
        filter.addAction(ACTION_NEXT_MONTH);
        // Registered with each new view and unregistered in onDestroyView, so registration and
        // unregistration stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(monthReceiver, filter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(monthReceiver);
    }

    private void changeMonth(int months) {
        // Calendar.add carries across years; for example, January moved by -1 becomes December of
        // the year before.
        month.add(Calendar.MONTH, months);
        // The days are rebuilt before notifying, so the grid redraws the new month and not the old
        // one.
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        showMonth();
    }

    private void showMonth() {
        txtMonth.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
    }

    private void returnDates() {
        String fromDate = adapter.getStartDate();
        // With no start date the user stays here with a toast, and the target gets nothing.
        if (TextUtils.isEmpty(fromDate)) {
            Toast.makeText(getActivity(), R.string.please_select_dates, Toast.LENGTH_LONG).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(SearchTransactionFragment.ARG_FROM_DATE, fromDate);
        // The end date is passed on exactly as the adapter returns it; only the start date is
        // checked.
        data.putExtra(SearchTransactionFragment.ARG_TO_DATE, adapter.getEndDate());
        // The target is read before the pop, while this fragment is still in the manager.
        Fragment target = getTargetFragment();
        getFragmentManager().popBackStackImmediate();
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
