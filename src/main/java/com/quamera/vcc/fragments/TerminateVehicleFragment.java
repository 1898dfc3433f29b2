/*
 * Lets the user terminate one vehicle and choose where its refund goes, using a vehicle passed in
 * through the fragment arguments. onCreateView fills the screen and calls getTerminationParam,
 * which shows the vehicle's current card or GIRO reference and, when a refund applies, loads the
 * bank list. Picking a bank calls getBankBranches, which refills the branch spinner. The terminate
 * button validates the other-account fields and asks for confirmation, and only then does
 * terminateVehicle send the request. The three requests share the session token, the bank and
 * branch lists (indexed like their spinners) and a single alert-dialog field.
 */
package com.quamera.vcc.fragments;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.quamera.vcc.R;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.model.Bank;
import com.quamera.vcc.model.Branch;
import com.quamera.vcc.model.BranchRequest;
import com.quamera.vcc.model.ErrorCode;
import com.quamera.vcc.model.TerminateParam;
import com.quamera.vcc.model.TerminateParamRequest;
import com.quamera.vcc.model.TerminateVehicleRequest;
import com.quamera.vcc.model.Vehicle;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The fragment is its own click listener, but onClick only acts on the terminate button.
 */
public class TerminateVehicleFragment extends MyFragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the vehicle and onCreate reads it back.
     */
    private static final String ARG_VEHICLE = "com.quamera.vcc.fragments.args.ARG_VEHICLE";

    private MyService service;

    /**
     * Holds the alert most recently shown. Every alert's button lambda dismisses whatever this
     * field holds when it is tapped, so each new alert replaces the older one here.
     */
    private Dialog dialog;

    /**
     * Session token read from the host MainActivity in onCreateView and sent with the
     * termination-parameter and termination requests; the branch request does not carry it.
     */
    private String token;

    private Vehicle vehicle;

    private TextView txtRefundStatus;
    private Spinner spAccountType;
    private LinearLayout currentAccountPanel;
    private TextView lbCardType;
    private TextView txtCardNo;
    private LinearLayout otherAccountPanel;
    private TextInputLayout inputBank;
    private Spinner spBanks;
    private TextView lbBranch;
    private RelativeLayout branchPanel;
    private TextInputLayout inputBranch;
    private Spinner spBranches;
    private TextInputLayout inputAccountName;
    private EditText etAccountName;
    private TextInputLayout inputAccountNumber;
    private EditText etAccountNumber;

    /**
     * Refund flag from the termination parameters: 1 enables the refund choices and the bank list,
     * 0 disables them and shows the refund status text. terminateVehicle sends a refund only when
     * it is 1.
     */
    private int refundFlag;

    /**
     * Banks sorted by name; index i matches position i of spBanks, which bankSelectedListener and
     * terminateVehicle rely on. Null until a response with refund flag 1 arrives.
     */
    private List<Bank> banks;
    /**
     * Branches of the selected bank, sorted by name; index i matches position i of spBranches. An
     * empty list means the bank has no branch to choose, and the branch row is hidden.
     */
    private List<Branch> branches = new ArrayList<>();

    /**
     * Filled by validateAccountName and validateAccountNumber during onClick and read later by
     * terminateVehicle, so the request carries the text as it was when the user confirmed.
     */
    private String accountName;
    private String accountNumber;

    /**
     * Builds the fragment with the vehicle stored as a Serializable argument, so it can be read
     * back in onCreate.
     */
    public static TerminateVehicleFragment newInstance(Vehicle vehicle) {
        TerminateVehicleFragment fragment = new TerminateVehicleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_VEHICLE, vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments vehicle stays null; onCreateView then skips the vehicle labels but
            // still reads the registration number when the network is up.
            vehicle = (Vehicle) getArguments().getSerializable(ARG_VEHICLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_terminate_vehicle, container, false);

        txtRefundStatus = (TextView) view.findViewById(R.id.txt_refund_status);
        spAccountType = (Spinner) view.findViewById(R.id.sp_account_type);
        currentAccountPanel = (LinearLayout) view.findViewById(R.id.current_account_panel);
        lbCardType = (TextView) view.findViewById(R.id.lb_card_type);
        txtCardNo = (TextView) view.findViewById(R.id.txt_card_no);
        otherAccountPanel = (LinearLayout) view.findViewById(R.id.other_account_panel);
        inputBank = (TextInputLayout) view.findViewById(R.id.input_bank);
        spBanks = (Spinner) view.findViewById(R.id.sp_banks);
        lbBranch = (TextView) view.findViewById(R.id.lb_branch);
        branchPanel = (RelativeLayout) view.findViewById(R.id.branch_panel);
        inputBranch = (TextInputLayout) view.findViewById(R.id.input_branch);
        spBranches = (Spinner) view.findViewById(R.id.sp_branches);
        inputAccountName = (TextInputLayout) view.findViewById(R.id.input_account_name);
        etAccountName = (EditText) view.findViewById(R.id.et_account_name);
        inputAccountNumber = (TextInputLayout) view.findViewById(R.id.input_account_number);
        etAccountNumber = (EditText) view.findViewById(R.id.et_account_number);

        if (vehicle != null) {
            TextView txtVehicleNo = (TextView) view.findViewById(R.id.txt_vehicle_no);
            TextView txtIUNo = (TextView) view.findViewById(R.id.txt_iu_no);
            TextView txtOwnerId = (TextView) view.findViewById(R.id.txt_owner_id);
            TextView txtCANNo = (TextView) view.findViewById(R.id.txt_can_no);

            txtVehicleNo.setText(vehicle.getVehicleNumber());
            txtIUNo.setText(vehicle.getIuNumber());
            txtOwnerId.setText(vehicle.getOwnerId());
            // The CAN label shows the account number without its first three characters, passed
            // through GeneralUtils.insertPeriodically with " " and 4.
            txtCANNo.setText(GeneralUtils.insertPeriodically(vehicle.getCanAccountNumber().substring(3), " ", 4));
        }

        // The order of the refund_account array matters: position 0 is the current payment source
        // and position 1 is another bank account, as accountTypeSelected and terminateVehicle read
        // the positions.
        String[] refundAccounts = getResources().getStringArray(R.array.refund_account);
        ArrayAdapter<String> accountTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item2, refundAccounts);
        accountTypeAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item2);
        spAccountType.setAdapter(accountTypeAdapter);

        spAccountType.setOnItemSelectedListener(accountTypeSelected);

        service = ServiceGenerator.createService(MyService.class);
        // The cast requires the host activity to be MainActivity and its logged-in user to be set
        // before this view is created.
        token = ((MainActivity) getActivity()).loggedUser.getToken();

        spBanks.setOnItemSelectedListener(bankSelectedListener);

        // The termination parameters decide what the form shows, so without a network the only way
        // out of the alert is going back.
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            getTerminationParam(vehicle.getRegistrationNumber());
        } else {
            dialog = new AlertPopUpDialog(getActivity(),
                    R.string.network_not_available,
                    R.string.ok,
                    R.string.cancel,
                    className -> {
                        dialog.dismiss();
                        getActivity().onBackPressed();
                    },
                    null);

            dialog.show();
        }

        // The button is wired last, after the spinners and the parameter request are set up.
        view.findViewById(R.id.btn_terminate).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The checks run in screen order and stop at the first failure, focusing that field; any
        // check after a failing one does not run, so its old error stays until the next tap.
        if (v.getId() == R.id.btn_terminate) {
            if (!validateBank()) {
                spBanks.clearFocus();
                spBanks.requestFocus();
                return;
            }

            if (!validateBranch()) {
                spBranches.clearFocus();
                spBranches.requestFocus();
                return;
            }

            if (!validateAccountName()) {
                etAccountName.clearFocus();
                etAccountName.requestFocus();
                return;
            }

            if (!validateAccountNumber()) {
                etAccountNumber.clearFocus();
                etAccountNumber.requestFocus();
                return;
            }

            if (GeneralUtils.isNetworkAvailable(getActivity())) {
                // The vehicle number replaces the [vehicleNo] placeholder in the confirmation
                // text. The request is sent only from the Proceed button.
                String dialogMessage = getString(R.string.alert_termination).replace("[vehicleNo]", vehicle.getVehicleNumber());
                dialog = new AlertPopUpDialog(getActivity(),
                        dialogMessage,
                        R.string.proceed,
                        R.string.cancel,
                        className -> {
                            dialog.dismiss();

                            terminateVehicle();
                        },
                        className -> {
                            dialog.dismiss();
                        });

                dialog.show();
            } else {
                // Unlike the offline alert in onCreateView, this one keeps the user on the form so
                // the tap can be retried.
                dialog = new AlertPopUpDialog(getActivity(),
                        R.string.network_not_available,
                        R.string.ok,
                        R.string.cancel,
                        className -> {
                            dialog.dismiss();
                        },
                        null);

                dialog.show();
            }
        }
    }

    /**
     * Loads the refund settings for the vehicle and shapes the form from them. A non-zero response
     * code shows an error message, and a null body or a connection failure shows an alert whose OK
     * leaves the screen.
     */
    private void getTerminationParam(String registrationNumber) {
        // This local progress dialog shadows the dialog field, so alerts below go through
        // TerminateVehicleFragment.this.dialog.
        CustomProgressBar dialog = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        dialog.show();

        TerminateParamRequest request = new TerminateParamRequest(this.token, registrationNumber);
        // The request runs on a new thread and the callbacks run on the main thread, which lets
        // them touch views. Both onCompleted and onError dismiss the progress dialog.
        service.getTerminateParam(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();

                        // Failures to reach the server get a fixed message; any other error shows
                        // its own message. Either way, OK goes back.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    R.string.cannot_connect_server,
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                        getActivity().onBackPressed();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        } else {
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    e.getMessage(),
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                        getActivity().onBackPressed();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (responseBody != null) {
                            try {
                                Gson gson = new Gson();
                                // The body is read once into a string, because the same text is
                                // parsed twice: by Gson into TerminateParam and, for the bank map,
                                // by JSONObject.
                                String responseBodyString = new String(responseBody.bytes());
                                TerminateParam terminate = gson.fromJson(responseBodyString, TerminateParam.class);
                                // Response code 0 is success. Any other code is turned into a
                                // message by GeneralUtils.getErrorMessage.
                                if (terminate.getResponseCode() == 0) {
                                    String cardNo = "";
                                    if (!TextUtils.isEmpty(terminate.getAccountType())) {
                                        // An account type other than CC or GR, or an empty one,
                                        // leaves the label unchanged and the card number blank.
                                        if (terminate.getAccountType().equals("CC")) {
                                            lbCardType.setText(R.string.credit_debit_card_no);
                                            if (!TextUtils.isEmpty(terminate.getAccountNumber())) {
                                                // Only the last four characters are shown; for
                                                // example, "4111222233334444" becomes "CARD ENDING
                                                // 4444".
                                                cardNo = "CARD ENDING " + terminate.getAccountNumber().substring(terminate.getAccountNumber().length() - 4);
                                            }
                                        } else if (terminate.getAccountType().equals("GR")) {
                                            // A GIRO reference is shown whole, unlike a card
                                            // number.
                                            lbCardType.setText(R.string.giro_ref_no_colon);
                                            if (!TextUtils.isEmpty(terminate.getAccountNumber())) {
                                                cardNo = terminate.getAccountNumber();
                                            }
                                        }
                                    }
                                    txtCardNo.setText(cardNo);

                                    refundFlag = terminate.getRefundFlag();
                                    if (refundFlag == 1) {
                                        banks = new ArrayList<>();
                                        try {
                                            // refBankList is read as a raw JSON object whose keys
                                            // are bank ids and whose values are bank names.
                                            JSONObject jsonObject = new JSONObject(responseBodyString);
                                            JSONObject responseBank = jsonObject.getJSONObject("refBankList");
                                            Iterator<String> iterator = responseBank.keys();

                                            while (iterator.hasNext()) {
                                                String id = iterator.next();
                                                // The entry with id "-1" is left out of the list.
                                                if (!id.equals("-1")) {
                                                    String name = responseBank.optString(id);
                                                    banks.add(new Bank(id, name));
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A parse failure goes through onError, which
                                            // dismisses the progress dialog and shows the error
                                            // alert.
                                            onError(e);
                                        }

                                        // Sorting by name before building the names array keeps
                                        // spinner position and list index pointing to the same
                                        // bank.
                                        Collections.sort(banks, new Comparator<Bank>() {
                                            @Override
                                            public int compare(Bank o1, Bank o2) {
                                                return o1.getName().compareTo(o2.getName());
                                            }
                                        });

                                        String[] bankNames = new String[banks.size()];
                                        for (int i = 0; i < banks.size(); i++) {
                                            bankNames[i] = banks.get(i).getName();
                                        }

                                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, bankNames);
                                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
                                        spBanks.setAdapter(spinnerArrayAdapter);

                                        // With no current account number, the only refund route
                                        // left is another bank account, so position 1 is forced
                                        // and the choice is locked.
                                        if (TextUtils.isEmpty(terminate.getAccountNumber())) {
                                            spAccountType.setSelection(1);
                                            spAccountType.setEnabled(false);
                                        }

                                        // Selecting the first bank gives the bank spinner a
                                        // selection; bankSelectedListener loads branches for
                                        // whichever bank is selected.
                                        if (banks.size() > 0) {
                                            spBanks.setSelection(0);
                                        }
                                    } else if (refundFlag == 0) {
                                        spAccountType.setEnabled(false);
                                        txtRefundStatus.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    String message = GeneralUtils.getErrorMessage(getActivity(), terminate.getResponseCode());
                                    TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                            message,
                                            R.string.ok,
                                            R.string.cancel,
                                            className -> {
                                                TerminateVehicleFragment.this.dialog.dismiss();
                                                // After the alert, codes 11588, 11578 and 11577 go
                                                // back, and codes 7005 and 7004 open LoginActivity
                                                // and finish this activity. Other codes leave the
                                                // form open.
                                                if (terminate.getResponseCode() == 11588 ||
                                                        terminate.getResponseCode() == 11578 ||
                                                        terminate.getResponseCode() == 11577) {
                                                    getActivity().onBackPressed();
                                                } else if (terminate.getResponseCode() == 7005 || terminate.getResponseCode() == 7004) {
                                                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                                    getActivity().finish();
                                                }
                                            },
                                            null);

                                    TerminateVehicleFragment.this.dialog.show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A null body is reported with the message for code 9002, and OK goes
                            // back.
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    GeneralUtils.getErrorMessage(getActivity(), 9002),
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                        getActivity().onBackPressed();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        }
                    }
                });
    }

    /**
     * Switches between the current-account panel (position 0) and the other-account panel
     * (position 1). Every other case, including no selection, shows the current-account panel. The
     * validators check the other-account fields only while that panel is visible.
     */
    private AdapterView.OnItemSelectedListener accountTypeSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    currentAccountPanel.setVisibility(View.VISIBLE);
                    otherAccountPanel.setVisibility(View.GONE);
                    break;
                case 1:
                    currentAccountPanel.setVisibility(View.GONE);
                    otherAccountPanel.setVisibility(View.VISIBLE);
                    break;
                default:
                    currentAccountPanel.setVisibility(View.VISIBLE);
                    otherAccountPanel.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            currentAccountPanel.setVisibility(View.VISIBLE);
            otherAccountPanel.setVisibility(View.GONE);
        }
    };

    /**
     * Each time a bank is selected, its branches are loaded. If the network is down, the alert
     * goes back instead, because no branch list can be built.
     */
    private AdapterView.OnItemSelectedListener bankSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (GeneralUtils.isNetworkAvailable(getActivity())) {
                // The position indexes banks directly, which holds because the spinner adapter was
                // built from banks in the same sorted order.
                String bankId = banks.get(position).getId();
                getBankBranches(bankId);
            } else {
                dialog = new AlertPopUpDialog(getActivity(),
                        R.string.network_not_available,
                        R.string.ok,
                        R.string.cancel,
                        className -> {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                        },
                        null);

                dialog.show();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Fetches the branches of one bank and rebuilds spBranches, hiding the branch row when the
     * bank returns none. Errors are handled as in getTerminationParam, except that a non-zero code
     * goes back only for 11211.
     */
    private void getBankBranches(String bankId) {
        CustomProgressBar dialog = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        dialog.show();

        BranchRequest request = new BranchRequest(bankId);
        // The last bank's branches go now, so none of them is sent with this bank.
        branches = new ArrayList<>();
        service.getBankBranchList(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();

                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    R.string.cannot_connect_server,
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                        getActivity().onBackPressed();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        } else {
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    e.getMessage(),
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                        getActivity().onBackPressed();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (responseBody != null) {
                            try {
                                String responseBodyString = new String(responseBody.bytes());
                                // Unlike getTerminationParam, this response is parsed only with
                                // JSONObject; respCode and bankBranchList are read by name.
                                JSONObject jsonObject = new JSONObject(responseBodyString);
                                // getInt throws when "respCode" is missing. The catch below then
                                // shows the error as onError does.
                                int respCode = jsonObject.getInt("respCode");
                                if (respCode == 0) {
                                    // The branch list is replaced every time a bank is loaded.
                                    // A failed load leaves it empty.
                                    branches = new ArrayList<>();
                                    // Keys of bankBranchList are branch ids and values are branch
                                    // names, the same shape as the bank map.
                                    JSONObject responseBank = jsonObject.getJSONObject("bankBranchList");
                                    Iterator<String> iterator = responseBank.keys();

                                    while (iterator.hasNext()) {
                                        String id = iterator.next();
                                        // The "-1" entry is skipped, as it is for banks.
                                        if (!id.equals("-1")) {
                                            String name = responseBank.optString(id);
                                            branches.add(new Branch(id, name));
                                        }
                                    }

                                    // The name sort keeps branch index and spinner position
                                    // matched, which terminateVehicle relies on when it reads the
                                    // selected branch id.
                                    Collections.sort(branches, new Comparator<Branch>() {
                                        @Override
                                        public int compare(Branch o1, Branch o2) {
                                            return o1.getName().compareTo(o2.getName());
                                        }
                                    });

                                    String[] branchNames = new String[branches.size()];
                                    for (int i = 0; i < branches.size(); i++) {
                                        branchNames[i] = branches.get(i).getName();
                                    }

                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, branchNames);
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
                                    spBranches.setAdapter(spinnerArrayAdapter);

                                    // validateBranch and terminateVehicle both test
                                    // branches.size(), so a bank with no branches skips branch
                                    // validation and sends an empty branch id.
                                    if (branches.size() > 0) {
                                        lbBranch.setVisibility(View.VISIBLE);
                                        branchPanel.setVisibility(View.VISIBLE);
                                    } else {
                                        lbBranch.setVisibility(View.GONE);
                                        branchPanel.setVisibility(View.GONE);
                                    }
                                } else {
                                    String message = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                    TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                            message,
                                            R.string.ok,
                                            R.string.cancel,
                                            className -> {
                                                TerminateVehicleFragment.this.dialog.dismiss();
                                                if (respCode == 11211) {
                                                    getActivity().onBackPressed();
                                                }
                                            },
                                            null);

                                    TerminateVehicleFragment.this.dialog.show();
                                }
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                // Reading or parsing failures go through onError, which dismisses
                                // the progress dialog and shows the error alert that goes back.
                                onError(e);
                            }
                        } else {
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    GeneralUtils.getErrorMessage(getActivity(), 9002),
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                        getActivity().onBackPressed();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        }
                    }
                });
    }

    /**
     * Builds the termination request from the current form state and sends it. Success opens
     * TerminationSuccessfulFragment, and code 11000 marks the fields the server rejected. Other
     * codes and connection errors show an alert but keep the form, except that a null body goes
     * back.
     */
    private void terminateVehicle() {
        CustomProgressBar dialog = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        dialog.show();

        String refundType;
        // Spinner position 0 maps to "REF_CURR_SOF" and position 1 to "REF_BANK". With a refund
        // flag other than 1, "NO_REF" is always sent.
        if (refundFlag == 1) {
            if (spAccountType.getSelectedItemPosition() == 0) {
                refundType = "REF_CURR_SOF";
            } else if (spAccountType.getSelectedItemPosition() == 1) {
                refundType = "REF_BANK";
            } else {
                refundType = "NO_REF";
            }
        } else {
            refundType = "NO_REF";
        }

        TerminateVehicleRequest request = new TerminateVehicleRequest(this.token, vehicle.getRegistrationNumber(), refundType);
        // Only a bank refund carries bank, branch and account details. These lookups use the
        // spinner positions as list indexes, so they need the lists and adapters to still match.
        if (refundType.equals("REF_BANK")) {
            request.setBankId(banks.get(spBanks.getSelectedItemPosition()).getId());
            // For example, a bank with no branches sends branchId "" instead of indexing the empty
            // list.
            if (branches.size() > 0) {
                request.setBranchId(branches.get(spBranches.getSelectedItemPosition()).getId());
            } else {
                request.setBranchId("");
            }
            // accountName and accountNumber come from the validators run in onClick, so they
            // reflect the fields as they were at confirmation.
            request.setUserName(accountName);
            request.setAccountNumber(accountNumber);
        }

        service.terminateVehicle(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();

                        // Here OK only dismisses the alert and stays on the form, so the user can
                        // try to terminate again.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    R.string.cannot_connect_server,
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        } else {
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    e.getMessage(),
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (responseBody != null) {
                            try {
                                String responseBodyString = new String(responseBody.bytes());
                                JSONObject responseObject = new JSONObject(responseBodyString);
                                int respCode = responseObject.getInt("respCode");
                                // Success replaces the main container with the success screen and
                                // adds it to the back stack under its class name.
                                if (respCode == 0) {
                                    FragmentManager manager = getFragmentManager();
                                    FragmentTransaction transaction = manager.beginTransaction();
                                    transaction.replace(R.id.main_container, TerminationSuccessfulFragment.newInstance(vehicle), TerminationSuccessfulFragment.class.getSimpleName());
                                    transaction.addToBackStack(TerminationSuccessfulFragment.class.getSimpleName());
                                    transaction.commit();
                                } else if (respCode == 11000) {
                                    JSONObject errListObject = responseObject.getJSONObject("fieldValErrList");
                                    List<ErrorCode> errCodeList = new ArrayList<>();
                                    Iterator<String> iterator = errListObject.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String value = errListObject.getString(key);
                                        errCodeList.add(new ErrorCode(key, value));
                                    }

                                    // Codes come in pairs (for example 11004 and 11104 both mark
                                    // the bank), and a code not listed is ignored. Errors 11003
                                    // and 11103 have no field, so they appear as a toast.
                                    for (ErrorCode errorCode : errCodeList) {
                                        switch (errorCode.getErrorCode()) {
                                            case "11003":
                                            case "11103":
                                                Toast.makeText(getActivity(), GeneralUtils.getErrorMessage(getActivity(), errorCode.getErrorCode()), Toast.LENGTH_SHORT).show();
                                                break;
                                            case "11004":
                                            case "11104":
                                                // The spinner error is first cleared and its normal
                                                // background restored, then the new error and the
                                                // error background are applied, as in validateBank.
                                                inputBank.setErrorEnabled(false);
                                                spBanks.setBackgroundResource(R.drawable.bg_spinner2);
                                                inputBank.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode.getErrorCode()));
                                                spBanks.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                            case "11005":
                                            case "11105":
                                                inputBranch.setErrorEnabled(false);
                                                spBranches.setBackgroundResource(R.drawable.bg_spinner2);
                                                inputBranch.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode.getErrorCode()));
                                                spBranches.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                            case "11006":
                                            case "11106":
                                                // The field loses focus while its error is set;
                                                // focus is requested again after the loop.
                                                etAccountName.clearFocus();
                                                inputAccountName.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode.getErrorCode()));
                                                etAccountName.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                            case "11007":
                                            case "11107":
                                                etAccountNumber.clearFocus();
                                                inputAccountNumber.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode.getErrorCode()));
                                                etAccountNumber.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                             default:
                                                 break;
                                        }
                                    }

                                    // If both account fields have errors, the account number is
                                    // focused last and so keeps the focus.
                                    if (inputAccountName.getError() != null) {
                                        etAccountName.requestFocus();
                                    }

                                    if (inputAccountNumber.getError() != null) {
                                        etAccountNumber.requestFocus();
                                    }
                                } else {
                                    // Codes 7004 and 7005 send the user to LoginActivity after the
                                    // alert; other codes just close the alert.
                                    String message = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                    TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                            message,
                                            R.string.ok,
                                            R.string.cancel,
                                            className -> {
                                                TerminateVehicleFragment.this.dialog.dismiss();
                                                if (respCode == 7004 || respCode == 7005) {
                                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                                    getActivity().finish();
                                                }
                                            },
                                            null);

                                    TerminateVehicleFragment.this.dialog.show();
                                }
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                                onError(e);
                            }
                        } else {
                            // A null body gets the message for code 9002 and goes back, unlike the
                            // other failures in this method.
                            TerminateVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    GeneralUtils.getErrorMessage(getActivity(), 9002),
                                    R.string.ok,
                                    R.string.cancel,
                                    className -> {
                                        TerminateVehicleFragment.this.dialog.dismiss();
                                        getActivity().onBackPressed();
                                    },
                                    null);

                            TerminateVehicleFragment.this.dialog.show();
                        }
                    }
                });
    }

    /**
     * Checks the bank only while the other-account panel is shown. It first clears the earlier
     * error and background, so a passing check also removes an old mark.
     */
    private boolean validateBank() {
        if (otherAccountPanel.getVisibility() == View.VISIBLE) {
            spBanks.setBackgroundResource(R.drawable.bg_spinner2);
            inputBank.setErrorEnabled(false);
            // It fails when the spinner is empty or has no selection, for example when the bank
            // list came back with only the "-1" entry.
            if (spBanks.getCount() <= 0 || spBanks.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                inputBank.setError(getString(R.string.error_code_11004));
                spBanks.setBackgroundResource(R.drawable.bg_edit_text_error);
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the branch only when the selected bank has branches; with an empty list the hidden
     * branch row is never flagged.
     */
    private boolean validateBranch() {
        if (otherAccountPanel.getVisibility() == View.VISIBLE) {
            if (branches.size() > 0) {
                spBranches.setBackgroundResource(R.drawable.bg_spinner2);
                inputBranch.setErrorEnabled(false);
                if (spBranches.getCount() <= 0 || spBranches.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                    inputBranch.setError(getString(R.string.error_code_11005));
                    spBranches.setBackgroundResource(R.drawable.bg_edit_text_error);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Besides checking, it stores the typed name in accountName for terminateVehicle. A field that
     * is not empty passes, including a field of only spaces.
     */
    private boolean validateAccountName() {
        if (otherAccountPanel.getVisibility() == View.VISIBLE) {
            etAccountName.setBackgroundColor(getResources().getColor(android.R.color.white));
            inputAccountName.setErrorEnabled(false);
            accountName = etAccountName.getText().toString();
            if (TextUtils.isEmpty(accountName)) {
                inputAccountName.setError(getString(R.string.error_code_11006));
                etAccountName.setBackgroundResource(R.drawable.bg_edit_text_error);
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the typed number in accountNumber for terminateVehicle. The only check is for an
     * empty field; the format is left to the server's 11007 and 11107 errors.
     */
    private boolean validateAccountNumber() {
        if (otherAccountPanel.getVisibility() == View.VISIBLE) {
            etAccountNumber.setBackgroundColor(getResources().getColor(android.R.color.white));
            inputAccountNumber.setErrorEnabled(false);
            accountNumber = etAccountNumber.getText().toString();
            if (TextUtils.isEmpty(accountNumber)) {
                inputAccountNumber.setError(getString(R.string.error_code_11007));
                etAccountNumber.setBackgroundResource(R.drawable.bg_edit_text_error);
                return false;
            }
        }

        return true;
    }

}
