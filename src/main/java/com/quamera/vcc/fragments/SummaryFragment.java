/*
 * Shows the logged-in user's vehicles in a paged list. When online, the vehicles come from the
 * service along with their last top-up data; when offline, they come from the logged-in user's
 * cached lists. All vehicles are sorted into originVehicles, while vehicles holds the prefix the
 * adapter shows, which grows by NUMBER_VEHICLE each time the list scrolls to a new page. For each
 * shown vehicle, transactions from the last PERIOD days are fetched first, then older PERIOD-day
 * windows one at a time until it has NUMBER_TRANSACTIONS or MAX_TIME windows have been searched. A
 * shared count of pending requests drives one progress bar, and isSessionValid gathers session
 * failures so that one login prompt appears once all requests finish.
 */
package com.quamera.vcc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamera.vcc.R;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.model.GetLastTopupResponse;
import com.quamera.vcc.model.ReferralStatus;
import com.quamera.vcc.model.RegisteredVehicleResponse;
import com.quamera.vcc.model.TokenRequest;
import com.quamera.vcc.model.TransactionMultiVehRequest;
import com.quamera.vcc.model.TransactionRecordResponse;
import com.quamera.vcc.model.Vehicle;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.EndlessRecyclerViewScrollListener;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.utils.MySharedPreferences;
import com.quamera.vcc.viewadapter.VehAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Handles clicks on its own add-vehicle button. The host must be MainActivity, because the user
 * type and token are read by casting getActivity().
 */
public class SummaryFragment extends MyFragment implements OnClickListener {
    /**
     * Holds the menu item id supplied by newInstance; onResume opens the screen matching that id
     * once.
     */
    public static final String ARG_NAVIGATION_ID = "com.quamera.vcc.fragments.args.ARG_NAVIGATION_ID";

    /**
     * Target-fragment request code given to the password confirmation and vehicle selection
     * screens; onActivityResult scrolls the list only for this code with RESULT_OK.
     */
    public static final int SCROLL_REQUEST_CODE = 1;
    /**
     * Page index read in onActivityResult and passed to adapter.setSelectedIndex; it defaults to 0
     * when absent.
     */
    public static final String EXTRA_PAGE_INDEX = "com.quamera.vcc.fragments.extras.EXTRA_PAGE_INDEX";
    /**
     * List position read in onActivityResult and used as the pending scrollPosition; it defaults
     * to 0 when absent.
     */
    public static final String EXTRA_TO_POSITION = "com.quamera.vcc.fragments.extras.EXTRA_TO_POSITION";

    /**
     * The first request covers now minus 60 days to now; each older window steps back another 60
     * days.
     */
    private static final int PERIOD = 60; // Search period in days
    /**
     * Counts the windows searched, the first one included. With 3 windows the searches reach back
     * at most 180 days: 0–60, 60–120 and 120–180.
     */
    private static final int MAX_TIME = 3; // Total number of periods searched back

    private String token;
    private String userType;
    private MyService service;
    private CustomProgressBar pd;
    private VehAdapter adapter;
    /**
     * originVehicles holds every vehicle in sorted order. vehicles is the same list instance the
     * adapter was given and holds a prefix of originVehicles, so it is only ever appended to,
     * never reassigned.
     */
    private List<Vehicle> vehicles, originVehicles;
    /**
     * -1 means no pending navigation; onResume acts only on values above 0 and then resets this to
     * -1.
     */
    private int navigationId = -1;
    private RecyclerView lstVeh;
    private LinearLayout addingPanel;
    /**
     * Page size for the list. The first page takes at most this many vehicles, and onLoadMore adds
     * this many per page.
     */
    private static final int NUMBER_VEHICLE = 5;
    /**
     * A vehicle with fewer than this many loaded transactions triggers a search of the next older
     * window.
     */
    private static final int NUMBER_TRANSACTIONS = 5;
    /**
     * Counts requests still in flight across getRegisteredVehicle, getLatestTnxForVehicle and
     * getLatestTnxPeriod. Each one increments it on start and decrements it in onCompleted or
     * onError, and the shared progress bar is dismissed when it falls back to 0.
     */
    private int count = 0;
    private MenuItem promotionItem;
    /**
     * -1 means no pending scroll. A target beyond the loaded items is kept here so that later page
     * loads can finish the scroll.
     */
    private int scrollPosition = -1;

    /**
     * Kept as a field so the alert's own click listener can dismiss it before opening
     * LoginActivity.
     */
    private Dialog dialog;
    /**
     * Set to true only in onCreate. Once any transaction response sets it to false, it stays false
     * for this fragment, and every later batch that ends with count at 0 shows the login prompt
     * again.
     */
    private boolean isSessionValid;

    public static SummaryFragment newInstance(int navigationId) {
        SummaryFragment fragment = new SummaryFragment();

        // Supply navigationId as an argument.
        Bundle args = new Bundle();
        // onCreate reads this back, so a recreated fragment keeps its pending navigation id.
        args.putInt(ARG_NAVIGATION_ID, navigationId);
        fragment.setArguments(args);

        return fragment;
    }

    public SummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            navigationId = getArguments().getInt(ARG_NAVIGATION_ID);
        }

        // Starts each fragment instance with no session failure recorded.
        isSessionValid = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_summary, container, false);

        lstVeh = (RecyclerView) v.findViewById(R.id.lst_veh);
        addingPanel = (LinearLayout) v.findViewById(R.id.adding_panel);
        // Needs loggedUser on MainActivity. userType decides below whether the "BIZ" fleet list or
        // the "PER" vehicle list is used.
        userType = ((MainActivity) getActivity()).loggedUser.getUserType();

        service = ServiceGenerator.createService(MyService.class);
        originVehicles = new ArrayList<>();
        vehicles = new ArrayList<>();
        // The adapter holds the vehicles list itself, so each addAll on vehicles followed by a
        // notify call updates the rows.
        adapter = new VehAdapter(getActivity(), getFragmentManager(), vehicles);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        lstVeh.setLayoutManager(linearLayoutManager);
        lstVeh.setAdapter(adapter);
        lstVeh.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Slices originVehicles by page. For example, with page 2 and 12 vehicles,
                // startpos is 10 and endpos 15 is clamped to 12, so vehicles 10 and 11 are added.
                // When startpos is at or past the end, nothing changes.
                int startpos = page * NUMBER_VEHICLE;
                if (originVehicles.size() > startpos) {
                    int endpos = (page + 1) * NUMBER_VEHICLE;
                    if (originVehicles.size() <= endpos) {
                        endpos = originVehicles.size();
                    }
                    // subList is a view into originVehicles; addAll copies its references into
                    // vehicles. The Vehicle objects are therefore shared, and the transaction
                    // fetch below fills in the same objects the rows display.
                    List<Vehicle> subVehicles = originVehicles.subList(startpos, endpos);
                    vehicles.addAll(subVehicles);
                    adapter.notifyDataSetChanged();

                    // Transactions are fetched only for the newly added page, and only when
                    // online.
                    if (GeneralUtils.isNetworkAvailable(getActivity())) {
                        getLatestTnxForVehicle(subVehicles);
                    }

                    // Continues a pending scroll. If the target is past the loaded rows, for
                    // example target 12 with 10 rows, the list moves to row 9 and keeps 12 pending
                    // for the next page. Otherwise it scrolls there and clears the target.
                    if (scrollPosition > -1) {
                        if (scrollPosition > vehicles.size() - 1) {
                            lstVeh.scrollToPosition(vehicles.size() - 1);
                        } else {
                            lstVeh.scrollToPosition(scrollPosition);
                            scrollPosition = -1;
                        }
                    }
                }
            }


        });

        // Every request built below sends this token.
        token = ((MainActivity) getActivity()).loggedUser.getToken();
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            getRegisteredVehicle();
        } else {
            // Offline fallback to the user's cached lists. A userType other than "BIZ" or "PER"
            // leaves the list empty, so the adding panel is shown.
            if (userType.equals("BIZ")) {
                originVehicles.addAll(((MainActivity) getActivity()).loggedUser.getFltVehicles());
            } else if (userType.equals("PER")) {
                originVehicles.addAll(((MainActivity) getActivity()).loggedUser.getVehicles());
            }
            sortVehicle(originVehicles);

            // Shows only the first NUMBER_VEHICLE sorted vehicles; the scroll listener adds the
            // rest.
            if (originVehicles.size() > NUMBER_VEHICLE) {
                vehicles.addAll(originVehicles.subList(0, NUMBER_VEHICLE));
            } else {
                vehicles.addAll(originVehicles);
            }
            // An empty list swaps the RecyclerView for the add-vehicle panel.
            if (vehicles.size() > 0) {
                lstVeh.setVisibility(View.VISIBLE);
                addingPanel.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                lstVeh.setVisibility(View.GONE);
                addingPanel.setVisibility(View.VISIBLE);
            }
        }

        v.findViewById(R.id.btn_add_vehicle).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only once per navigation id, because navigationId is reset to -1 afterwards. Ids
        // other than the two cases are simply cleared.
        if (navigationId > 0) {
            FragmentTransaction ft;
            switch (navigationId) {
                case R.id.nav_add_veh:
                    ft = getFragmentManager().beginTransaction();
                    // When isUseFpLogIn is false, the add-vehicle screen replaces this one
                    // directly. Otherwise a password confirmation is added on top with this
                    // fragment as its target, and its result reaches onActivityResult.
                    if (!MySharedPreferences.getInstance(getActivity()).isUseFpLogIn()) {
                        ft.replace(R.id.main_container, new AddVehicleFragment(), AddVehicleFragment.class.getSimpleName());
                        ft.addToBackStack(AddVehicleFragment.class.getSimpleName());
                    } else {
                        Fragment frg = PasswordConfirmationFragment.newInstance(AddVehicleFragment.class.getSimpleName(), null);
                        frg.setTargetFragment(this, SCROLL_REQUEST_CODE);
                        ft.add(R.id.main_container, frg, PasswordConfirmationFragment.class.getSimpleName());
                        ft.addToBackStack(PasswordConfirmationFragment.class.getSimpleName());
                    }
                    ft.commit();
                    break;
                case R.id.nav_change_password:
                    ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.main_container, new ChangePasswordFragment(), ChangePasswordFragment.class.getSimpleName());
                    ft.addToBackStack(ChangePasswordFragment.class.getSimpleName());
                    ft.commit();
                    break;
            }
            navigationId = -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending scroll, so a later page load or request completion will not move the
        // list on its own.
        if (scrollPosition > -1) {
            scrollPosition = -1;
        }
    }

    private void getRegisteredVehicle() {
        // Creates the progress bar only when none is showing. count keeps one bar shared by
        // overlapping requests.
        if (pd == null) {
            pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
            pd.show();
        }
        count++;
        // zip waits for both the vehicle list and the top-up list and combines them into one
        // emission, so onNext receives either null or the merged vehicles.
        subscriptions.add(Observable.zip(
                service.getRegisteredVehicle(new TokenRequest(token)),
                service.getLastTopup(new TokenRequest(token)),
                new Func2<RegisteredVehicleResponse, GetLastTopupResponse, List<Vehicle>>() {
                    @Override
                    public List<Vehicle> call(RegisteredVehicleResponse vehicleResponse, GetLastTopupResponse response) {
                        // Either response code being 7004 or 7005 returns null, which onNext turns
                        // into the login prompt.
                        if (vehicleResponse.getResponseCode() == 7004 || vehicleResponse.getResponseCode() == 7005 ||
                                response.getResponseCode() == 7004 || response.getResponseCode() == 7005) {
                            return null;
                        }
                        List<Vehicle> vehicles = new ArrayList<>();
                        // A nonzero vehicle response code yields an empty list. Top-up data is
                        // merged only when both response codes are 0.
                        if (vehicleResponse.getResponseCode() == 0) {
                            if (userType.equals("BIZ")) {
                                vehicles.addAll(vehicleResponse.getFltVehicles());
                            } else if (userType.equals("PER")) {
                                vehicles.addAll(vehicleResponse.getVehicles());
                            }
                            if (response.getResponseCode() == 0) {
                                List<GetLastTopupResponse.LastTopUpRecord> topUpRecords = response.getLastTopUpRecords();
                                // Matches each vehicle against every record by comparing getCan
                                // with getCanAccountNumber. If several records match one vehicle,
                                // the last match wins.
                                for (Vehicle v : vehicles) {
                                    for (GetLastTopupResponse.LastTopUpRecord record : topUpRecords) {
                                        if (record.getCan().equals(v.getCanAccountNumber())) {
                                            v.setLastTopUpDate(record.getDate());
                                            v.setLastTopUpAmount(record.getAmount());
                                        }
                                    }
                                }
                            }
                        }

                        return vehicles;
                    }
                }
        )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Vehicle>>() {
                    @Override
                    public void onCompleted() {
                        // onNext has already run by this point, and any getLatestTnxForVehicle it
                        // started raised count first, so the progress bar stays up until those
                        // requests finish too.
                        count--;
                        if (count == 0) {
                            pd.dismiss();
                            pd = null;
                        }
                        adapter.notifyDataSetChanged();
                        // Same pending-scroll handling as in onLoadMore, done once the first page
                        // has loaded.
                        if (scrollPosition > -1 && vehicles.size() > 0) {
                            if (scrollPosition > vehicles.size() - 1) {
                                lstVeh.scrollToPosition(vehicles.size() - 1);
                            } else {
                                lstVeh.scrollToPosition(scrollPosition);
                                scrollPosition = -1;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request still lowers count, so the progress bar does not stay
                        // up forever.
                        count--;
                        if (count == 0) {
                            pd.dismiss();
                            pd = null;
                        }
                        e.printStackTrace();
                        showCallError(e);
                    }

                    @Override
                    public void onNext(List<Vehicle> vehicles_) {
                        // A null list means 7004 or 7005 was seen. OK on the alert opens
                        // LoginActivity and finishes the host activity.
                        if (vehicles_ == null) {
                            String error = GeneralUtils.getErrorMessage(getActivity(), 7004);
                            dialog = new AlertPopUpDialog(getActivity(), error, R.string.ok, R.string.cancel,
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                            getActivity().finish();
                                        }
                                    },
                                    null);
                            dialog.show();
                        } else {
                            // New vehicles are appended to originVehicles and the whole list is
                            // re-sorted before the first page is taken.
                            originVehicles.addAll(vehicles_);
                            sortVehicle(originVehicles);
                            if (originVehicles.size() > NUMBER_VEHICLE) {
                                vehicles.addAll(originVehicles.subList(0, NUMBER_VEHICLE));
                            } else {
                                vehicles.addAll(originVehicles);
                            }

                            if (vehicles.size() > 0) {
                                // Starts transaction loading for the first page only; later pages
                                // start their own fetch in onLoadMore.
                                getLatestTnxForVehicle(vehicles);
                                lstVeh.setVisibility(View.VISIBLE);
                                addingPanel.setVisibility(View.GONE);
                            } else {
                                lstVeh.setVisibility(View.GONE);
                                addingPanel.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }));


    }

    /**
     * Sends one request per vehicle in the given list, each covering the last PERIOD days, and
     * merges each response into its Vehicle. Vehicles still short of transactions then continue in
     * getLatestTnxPeriod.
     */
    private void getLatestTnxForVehicle(final List<Vehicle> vehicles) {
        if (pd == null) {
            pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
            pd.show();
        }

        count++;
        Calendar cal = Calendar.getInstance();
        // For example, a run at noon on the 70th day of a year sends toDate for that moment and
        // fromDate for noon on the 10th day.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final String toDate = sdf.format(cal.getTime());
        cal.add(Calendar.DATE, -PERIOD);
        final String fromDate = sdf.format(cal.getTime());

        // flatMap merges the per-vehicle requests, so results may reach onNext in any order. The
        // result selector pairs each response with the index that produced it.
        subscriptions.add(Observable.range(0, vehicles.size()).flatMap(new Func1<Integer, Observable<TransactionRecordResponse>>() {

                    @Override
                    public Observable<TransactionRecordResponse> call(Integer index) {
                        TransactionMultiVehRequest request = new TransactionMultiVehRequest(
                                token,
                                new String[]{vehicles.get(index).getCanAccountNumber()},
                                fromDate,
                                toDate
                        );

                        return service.getTransactionsMultiVeh(request);
                    }
                },
                new Func2<Integer, TransactionRecordResponse, Vehicle>() {
                    @Override
                    public Vehicle call(Integer index, TransactionRecordResponse transactionRecordResponse) {
                        // Appends to an already loaded list, or adopts the response's list when
                        // the vehicle has none. A response with a total of 0 records leaves the
                        // vehicle unchanged.
                        if (transactionRecordResponse.getResponseCode() == 0) {
                            if (transactionRecordResponse.getTotalRecords() > 0) {
                                if (vehicles.get(index).getLatestTnx() != null) {
                                    vehicles.get(index).getLatestTnx().addAll(transactionRecordResponse.getTransactions());
                                } else {
                                    vehicles.get(index).setLatestTnx(transactionRecordResponse.getTransactions());
                                }
                            }
                        } else if (transactionRecordResponse.getResponseCode() == 7004 || transactionRecordResponse.getResponseCode() == 7005) {
                            isSessionValid = false;
                        }

                        // The vehicle is emitted even when the response failed, so onNext can
                        // still decide whether to search older windows.
                        return vehicles.get(index);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Vehicle>() {
                    @Override
                    public void onCompleted() {
                        count--;
                        if (count == 0) {
                            // The prompt waits until every outstanding request has finished, so a
                            // session failure produces a single dialog per drain.
                            if (!isSessionValid) {
                                dialog = new AlertPopUpDialog(getActivity(), R.string.error_code_7004, R.string.ok, R.string.cancel,
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }
                                        },
                                        null);
                                dialog.show();
                            }

                            pd.dismiss();
                            pd = null;
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the whole merged stream, so vehicles whose results were
                        // not yet emitted do not get an older-window search.
                        count--;
                        if (count == 0) {
                            if (!isSessionValid) {
                                dialog = new AlertPopUpDialog(getActivity(), R.string.error_code_7004, R.string.ok, R.string.cancel,
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }
                                        },
                                        null);
                                dialog.show();
                            }

                            pd.dismiss();
                            pd = null;
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Vehicle v) {
                        if (v != null) {
                            // Because onNext runs before this batch's onCompleted,
                            // getLatestTnxPeriod raises count before the batch lowers it.
                            if (v.getLatestTnx() == null || v.getLatestTnx().size() < NUMBER_TRANSACTIONS) {
                                getLatestTnxPeriod(v, 1);
                            }

                        }
                    }
                }));
    }

    /**
     * Fetches one older window for a single vehicle and chains itself for further windows from
     * onCompleted. The window runs from now minus PERIOD × (time + 1) days to now minus PERIOD ×
     * time days.
     */
    private void getLatestTnxPeriod(final Vehicle vehicle, final int time) {
        if (pd == null) {
            pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
            pd.show();
        }

        count++;
        Calendar cal = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // With time = 1, the window runs from 120 days ago to 60 days ago; with time = 2, from 180
        // days ago to 120 days ago.
        cal.add(Calendar.DATE, -PERIOD * time);
        String toDate = sdf.format(cal.getTime());
        cal.add(Calendar.DATE, -PERIOD);
        String fromDate = sdf.format(cal.getTime());

        TransactionMultiVehRequest request = new TransactionMultiVehRequest(
                token,
                new String[]{vehicle.getCanAccountNumber()},
                fromDate,
                toDate
        );

        Observable<TransactionRecordResponse> observable = service.getTransactionsMultiVeh(request);
        subscriptions.add(observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TransactionRecordResponse>() {
                    @Override
                    public void onCompleted() {
                        // The decrement comes before the chained call below, so count can touch 0
                        // here and dismiss the bar while the next window immediately shows a new
                        // one.
                        count--;
                        if (count == 0) {
                            if (!isSessionValid) {
                                dialog = new AlertPopUpDialog(getActivity(), R.string.error_code_7004, R.string.ok, R.string.cancel,
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }
                                        },
                                        null);
                                dialog.show();
                            }

                            pd.dismiss();
                            pd = null;
                        }
                        // Steps back another window only while the session holds, the vehicle
                        // still has fewer than NUMBER_TRANSACTIONS transactions and time <
                        // MAX_TIME - 1. With MAX_TIME = 3 the calls stop after time = 2. This runs
                        // after count was decremented, so a new progress bar may be created if the
                        // previous one was just dismissed.
                        if (isSessionValid && (vehicle.getLatestTnx() == null || vehicle.getLatestTnx().size() < NUMBER_TRANSACTIONS) && time < MAX_TIME - 1) {
                            getLatestTnxPeriod(vehicle, time + 1);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the walk for this vehicle, because only onCompleted chains
                        // the next window.
                        count--;
                        if (count == 0) {
                            if (!isSessionValid) {
                                dialog = new AlertPopUpDialog(getActivity(), R.string.error_code_7004, R.string.ok, R.string.cancel,
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }
                                        },
                                        null);
                                dialog.show();
                            }

                            pd.dismiss();
                            pd = null;
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(TransactionRecordResponse transactionRecordResponse) {
                        // Merges the same way as the batch fetch and refreshes the rows for each
                        // window that returns records.
                        if (transactionRecordResponse.getResponseCode() == 0) {
                            if (transactionRecordResponse.getTotalRecords() > 0) {
                                if (vehicle.getLatestTnx() != null) {
                                    vehicle.getLatestTnx().addAll(transactionRecordResponse.getTransactions());
                                } else {
                                    vehicle.setLatestTnx(transactionRecordResponse.getTransactions());
                                }

                                adapter.notifyDataSetChanged();
                            }
                        } else if (transactionRecordResponse.getResponseCode() == 7004 || transactionRecordResponse.getResponseCode() == 7005) {
                            // A session failure also stops the chain, since the next window is
                            // requested only while isSessionValid is true.
                            isSessionValid = false;
                        }
                    }
                }));
    }

    public void getReferralStatus() {
        // Does not touch count or the progress bar. The promotion item is shown only when the
        // response code is 0 and the status equals "ON", ignoring case; nothing here hides it
        // again.
        subscriptions.add(service.getPromoReferralStatus()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ReferralStatus>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ReferralStatus status) {
                        if (status.getResponseCode() == 0) {
                            if (status.getStatus().equalsIgnoreCase("ON")) {
                                if (promotionItem != null)
                                promotionItem.setVisible(true);
                            }

                        }
                    }
                }));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating menu_main, so items from an earlier inflation are not
        // kept.
        menu.clear();

        inflater.inflate(R.menu.menu_main, menu);
        promotionItem = menu.findItem(R.id.menu_promotion);
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            // Referral status is requested only for "PER" users and only when online. userType is
            // null until onCreateView runs.
            if (userType != null && userType.equals("PER")) {
                getReferralStatus();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentTransaction ft;
        switch (item.getItemId()) {
            case R.id.menu_promotion:
                ft = getFragmentManager().beginTransaction();
                // The promotion screen is added on top, so this fragment's views stay in the
                // container beneath it.
                ft.add(R.id.main_container, new PromotionReferralFragment(), PromotionReferralFragment.class.getSimpleName());
                ft.addToBackStack(PromotionReferralFragment.class.getSimpleName());
                ft.commit();
                return true;
            case R.id.menu_search:
                // The search screen starts with the last PERIOD days as its default range.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String toDate = sdf.format(cal.getTime());
                cal.add(Calendar.DATE, -PERIOD);
                String fromDate = sdf.format(cal.getTime());

                ft = getFragmentManager().beginTransaction();

                // When the adapter reports exactly one item, the search opens straight for the
                // first shown vehicle's account. Otherwise SelectVehicleFragment is shown with
                // this fragment as its target for SCROLL_REQUEST_CODE.
                if (adapter.getItemCount() == 1) {
                    ft.add(R.id.main_container, SearchTransactionFragment.newInstance(new String[]{vehicles.get(0).getCanAccountNumber()}, fromDate, toDate), SearchTransactionFragment.class.getSimpleName());
                    ft.addToBackStack(SearchTransactionFragment.class.getSimpleName());
                } else {
                    SelectVehicleFragment fragment = new SelectVehicleFragment();
                    fragment.setTargetFragment(this, SCROLL_REQUEST_CODE);
                    ft.add(R.id.main_container, fragment, SelectVehicleFragment.class.getSimpleName());
                    ft.addToBackStack(SelectVehicleFragment.class.getSimpleName());
                }
                ft.commit();
                return true;
        }

        // Returning false lets other handlers process menu items this fragment does not own.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Follows the same isUseFpLogIn rule as the nav_add_veh case in onResume.
            case R.id.btn_add_vehicle:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (!MySharedPreferences.getInstance(getActivity()).isUseFpLogIn()) {
                    ft.replace(R.id.main_container, new AddVehicleFragment(), AddVehicleFragment.class.getSimpleName());
                    ft.addToBackStack(AddVehicleFragment.class.getSimpleName());
                } else {
                    Fragment frg = PasswordConfirmationFragment.newInstance(AddVehicleFragment.class.getSimpleName(), null);
                    frg.setTargetFragment(this, SCROLL_REQUEST_CODE);
                    ft.add(R.id.main_container, frg, PasswordConfirmationFragment.class.getSimpleName());
                    ft.addToBackStack(PasswordConfirmationFragment.class.getSimpleName());
                }
                ft.commit();
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A password confirmation's result goes to MyFragment, which opens the screen it names.
        if (data != null && data.hasExtra(ARG_REDIRECT_FRAGMENT_NAME)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SCROLL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int pageIndex = data.getIntExtra(EXTRA_PAGE_INDEX, 0);
            scrollPosition = data.getIntExtra(EXTRA_TO_POSITION, 0);
            adapter.setSelectedIndex(pageIndex);
            if (scrollPosition > -1) {
                if (scrollPosition > vehicles.size() - 1) {
                    lstVeh.scrollToPosition(vehicles.size() - 1);
                } else {
                    lstVeh.scrollToPosition(scrollPosition);
                    scrollPosition = -1;
                }
            }


        }
    }

    /**
     * Orders ACTV-prefixed statuses first, TRM-prefixed statuses last, and any other status
     * between them, with each group sorted by account number in descending string order. For
     * example, the pairs (ACTV, "100"), (TRM, "300") and (ACTV, "200") sort as ACTV "200", ACTV
     * "100", TRM "300".
     */
    private void sortVehicle(List<Vehicle> vehicles) {
        Collections.sort(vehicles, new Comparator<Vehicle>() {

            @Override
            public int compare(Vehicle o1, Vehicle o2) {
                String status1 = o1.getServiceStatus();
                String status2 = o2.getServiceStatus();
                if ((status1.startsWith("ACTV") && status2.startsWith("ACTV")) ||
                        (status1.startsWith("TRM") && status2.startsWith("TRM"))) {
                    return o2.getCanAccountNumber().compareTo(o1.getCanAccountNumber());
                } else if ((status1.startsWith("ACTV") || status2.startsWith("TRM"))) {
                    return -1;
                } else if ((status1.startsWith("TRM") || status2.startsWith("ACTV"))) {
                    return 1;
                }

                return o2.getCanAccountNumber().compareTo(o1.getCanAccountNumber());
            }
        });

    }

    public void changeFrame(int pageIndex) {
        // Selects the adapter's page directly, without the scroll that onActivityResult also
        // performs.
        adapter.setSelectedIndex(pageIndex);
    }

    public void setScrollPosition(int scrollPosition) {
        // Only stores the target; it is applied on the next onLoadMore or getRegisteredVehicle
        // completion, and onPause clears it.
        this.scrollPosition = scrollPosition;
    }

    /**
     * All the user's vehicles, in the order the summary shows them.
     */
    public List<Vehicle> getVehicles() {
        // Returns the field itself, so callers see later additions and re-sorting, including
        // vehicles not yet paged into the adapter.
        return originVehicles;
    }

    public String getUserType() {
        // Returns null until onCreateView has read it from MainActivity.
        return userType;
    }

}
