/*
 * Lets the user change either the vehicle number or the IU number of one Vehicle passed in through
 * the fragment arguments, or go on to terminate it. A click on Update validates the two text
 * fields, which the text watchers keep mutually exclusive, asks for confirmation in a popup,
 * checks the network, then calls updateVehicleNo or updateIUNo. Those send an UpdateVehicleRequest
 * through MyService on a new thread and handle the JSON reply on the main thread: success moves to
 * UpdateVehicleSuccessfulFragment, field errors mark the text inputs, and other codes show a
 * popup. The service and token are set in onCreateView, before any request can be made, and every
 * popup is stored in the one shared dialog field.
 */
package com.quamera.vcc.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.quamera.vcc.R;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.model.ErrorCode;
import com.quamera.vcc.model.UpdateVehicleRequest;
import com.quamera.vcc.model.Vehicle;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.utils.MySharedPreferences;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The screen's state lives in fields: the input views are bound in onCreateView, the original
 * vehicle comes from the arguments, and the two new values are captured on each Update click and
 * read later by the request methods and their callbacks.
 */
public class EditVehicleFragment extends MyFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the vehicle and onCreate reads it back; both sides
     * must use this same constant.
     */
    private static final String ARG_VEHICLE = "com.quamera.vcc.fragments.args.ARG_VEHICLE";

    private TextInputLayout inputVehicleNo;
    private TextInputLayout inputIUNo;
    private EditText etVehicleNo;
    private EditText etIUNo;
    /**
     * Shared by all AlertPopUpDialog popups. Each new popup overwrites it, and the popups' click
     * listeners dismiss whatever this field holds at the moment of the click, so a listener closes
     * the most recently created popup.
     */
    private Dialog dialog;
    /**
     * The vehicle being edited: supplies the original numbers for the same-value checks and the
     * registration number sent in every update request. It stays null when the fragment was
     * created without arguments.
     */
    private Vehicle vehicle;
    /**
     * Set from the vehicle field on each Update click. It is an empty string, not null, when that
     * field is blank, and that is the value the success fragment then receives.
     */
    private String newVehicleNo;
    /**
     * Set from the IU field on each Update click, with the same empty-string behaviour as
     * newVehicleNo.
     */
    private String newIUNo;
    /**
     * Created in onCreateView; both update methods send their request through this instance.
     */
    private MyService service;
    /**
     * Login token taken from MainActivity's logged-in user in onCreateView and placed in every
     * update request.
     */
    private String token;

    /**
     * The framework recreates fragments through this constructor, so any input has to arrive
     * through newInstance's arguments rather than constructor parameters.
     */
    public EditVehicleFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the vehicle in the arguments Bundle with putSerializable, so Vehicle must be
     * Serializable. Because the framework keeps a fragment's arguments when it recreates the
     * fragment, onCreate can recover the vehicle again.
     */
    public static EditVehicleFragment newInstance(Vehicle vehicle) {
        EditVehicleFragment fragment = new EditVehicleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_VEHICLE, vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, vehicle stays null. The header labels are then left unset, and later
        // code that reads the vehicle's numbers gets no value from it.
        if (getArguments() != null) {
            vehicle = (Vehicle) getArguments().getSerializable(ARG_VEHICLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_vehicle, container, false);

        // Each TextInputLayout wraps the matching EditText. Errors are shown on the layout, while
        // the error background is applied to the EditText.
        inputVehicleNo = v.findViewById(R.id.input_vehicle_no);
        etVehicleNo = v.findViewById(R.id.et_vehicle_no);
        inputIUNo = v.findViewById(R.id.input_iu_no);
        etIUNo = v.findViewById(R.id.et_iu_no);
        // AllCaps turns typed letters into upper case, which the vehicle-number pattern in onClick
        // requires, because that pattern only accepts A to Z.
        etVehicleNo.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        service = ServiceGenerator.createService(MyService.class);
        // The cast requires the host activity to be MainActivity, and its logged-in user must
        // already be set when this view is built.
        token = ((MainActivity) getActivity()).loggedUser.getToken();

        // The current numbers are shown in read-only labels, apart from the two input fields,
        // which start empty.
        if (vehicle != null) {
            TextView txtVehicleNo = v.findViewById(R.id.txt_vehicle_no);
            TextView txtIuNo = v.findViewById(R.id.txt_iu_no);

            txtVehicleNo.setText(vehicle.getVehicleNumber());
            txtIuNo.setText(vehicle.getIuNumber());
        }

        // The watchers disable the other field as soon as one field has text, so normally only one
        // new value can be typed at a time.
        etVehicleNo.addTextChangedListener(vehNoChangedListener);
        etIUNo.addTextChangedListener(iuNoChangedListener);

        // Long-press is turned off on both fields, and the shared touch listener lets a tap on
        // each field's right-hand drawable clear its text.
        etVehicleNo.setLongClickable(false);
        etVehicleNo.setOnTouchListener(touchListener);
        etIUNo.setLongClickable(false);
        etIUNo.setOnTouchListener(touchListener);

        // Both buttons are routed to this fragment's onClick, which tells them apart by view id.
        v.findViewById(R.id.btn_update).setOnClickListener(this);
        v.findViewById(R.id.btn_terminate).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Update picks one of four cases from which fields are filled: both, vehicle only, IU
        // only, or neither. Only the two single-field cases can lead to a network request.
        switch (v.getId()) {
            case R.id.btn_update:
                // getText().toString() gives an empty string for a blank field, and
                // TextUtils.isEmpty below treats that as not filled.
                newVehicleNo = etVehicleNo.getText().toString();
                newIUNo = etIUNo.getText().toString();

                // With both fields filled, nothing is sent. Any old field errors are cleared, and
                // a popup says only one of the two can be updated; its only listener dismisses it.
                if (!TextUtils.isEmpty(newVehicleNo) && !TextUtils.isEmpty(newIUNo)) {
                    if (inputVehicleNo.getError() != null) {
                        etVehicleNo.setBackgroundColor(getResources().getColor(android.R.color.white));
                        inputVehicleNo.setErrorEnabled(false);
                    }
                    if (inputIUNo.getError() != null) {
                        etIUNo.setBackgroundColor(getResources().getColor(android.R.color.white));
                        inputIUNo.setErrorEnabled(false);
                    }

                    dialog = new AlertPopUpDialog(getActivity(),
                            R.string.only_update_either_vehicle_iu,
                            R.string.back,
                            R.string.cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            },
                            null);

                    dialog.show();
                }
                else if (!TextUtils.isEmpty(newVehicleNo)) {
                    // A leftover IU error from an earlier attempt is cleared only if present,
                    // while the vehicle field's error is always reset before it is checked again.
                    if (inputIUNo.getError() != null) {
                        etIUNo.setBackgroundColor(getResources().getColor(android.R.color.white));
                        inputIUNo.setErrorEnabled(false);
                    }
                    etVehicleNo.setBackgroundColor(getResources().getColor(android.R.color.white));
                    inputVehicleNo.setErrorEnabled(false);

                    // The comparison ignores case. For example, an original of "SBA1234A" also
                    // rejects "sba1234a", and the error stops the flow before any popup or
                    // request.
                    if (newVehicleNo.equalsIgnoreCase(vehicle.getVehicleNumber())) {
                        inputVehicleNo.setError("New Vehicle No. is the same as the original Vehicle No.");
                        etVehicleNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                        return;
                    }

                    // Requires one or more capital letters, then one or more digits, then exactly
                    // one capital letter. "SBA1234A" passes, while "SBA1234" (no final letter) and
                    // "1234A" (no leading letters) fail and get the error text and background.
                    if (!newVehicleNo.matches("^[A-Z]+[0-9]+[A-Z]$")) {
                        inputVehicleNo.setError("Invalid new Vehicle No.");
                        etVehicleNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                        return;
                    }

                    String message;
                    // Fills the "[vehicleNo]" placeholder in the string resource with the typed
                    // value, so for "SBA1234A" the confirmation shows that number.
                    message = getString(R.string.alert_update_vehicle_no).replace("[vehicleNo]", newVehicleNo);

                    dialog = new AlertPopUpDialog(getActivity(),
                            message,
                            R.string.proceed,
                            R.string.cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The confirmation popup is dismissed first. The dialog field
                                    // can then be reused for the network-unavailable popup, whose
                                    // own listener dismisses it.
                                    dialog.dismiss();

                                    // The request is only started when GeneralUtils reports a
                                    // network. Otherwise the user sees a popup, and the typed
                                    // value stays in the field for another try.
                                    if (GeneralUtils.isNetworkAvailable(getActivity())) {
                                        updateVehicleNo();
                                    }
                                    else {
                                        dialog = new AlertPopUpDialog(getActivity(),
                                                R.string.network_not_available,
                                                R.string.ok,
                                                R.string.cancel,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                },
                                                null);
                                        dialog.show();
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                    dialog.show();
                }
                else if (!TextUtils.isEmpty(newIUNo)) {
                    // The IU-only case mirrors the vehicle case but has no format check. The only
                    // local check rejects a value equal to the current IU number, ignoring case.
                    if (inputVehicleNo.getError() != null) {
                        etVehicleNo.setBackgroundColor(getResources().getColor(android.R.color.white));
                        inputVehicleNo.setErrorEnabled(false);
                    }
                    etIUNo.setBackgroundColor(getResources().getColor(android.R.color.white));
                    inputIUNo.setErrorEnabled(false);

                    if (newIUNo.equalsIgnoreCase(vehicle.getIuNumber())) {
                        inputIUNo.setError("New IU No. is the same as the original IU No.");
                        etIUNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                        return;
                    }

                    String message;
                    // Fills the "[iuNo]" placeholder in the string resource with the typed IU
                    // number for the confirmation text.
                    message = getString(R.string.alert_update_iu_no).replace("[iuNo]", newIUNo);

                    dialog = new AlertPopUpDialog(getActivity(),
                            message,
                            R.string.proceed,
                            R.string.cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    // As in the vehicle case, the network check happens after the
                                    // user confirms, and updateIUNo runs only when a network is
                                    // reported.
                                    if (GeneralUtils.isNetworkAvailable(getActivity())) {
                                        updateIUNo();
                                    }
                                    else {
                                        dialog = new AlertPopUpDialog(getActivity(),
                                                R.string.network_not_available,
                                                R.string.ok,
                                                R.string.cancel,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                },
                                                null);
                                        dialog.show();
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                    dialog.show();
                }
                else {
                    // With both fields empty, old errors are cleared and a popup asks the user to
                    // enter a new vehicle or IU number. No request is made.
                    if (inputVehicleNo.getError() != null) {
                        etVehicleNo.setBackgroundColor(getResources().getColor(android.R.color.white));
                        inputVehicleNo.setErrorEnabled(false);
                    }
                    if (inputIUNo.getError() != null) {
                        etIUNo.setBackgroundColor(getResources().getColor(android.R.color.white));
                        inputIUNo.setErrorEnabled(false);
                    }

                    dialog = new AlertPopUpDialog(getActivity(),
                            R.string.please_enter_new_veh_iu,
                            R.string.ok,
                            R.string.cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            },
                            null);

                    dialog.show();
                }
                break;
            case R.id.btn_terminate:
                // When isUseFpLogIn() is false, the terminate screen replaces this one directly.
                // Otherwise a PasswordConfirmationFragment is added on top with the terminate
                // fragment's tag name and the vehicle. This fragment stays in place as its target.
                if (!MySharedPreferences.getInstance(getActivity()).isUseFpLogIn()) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.main_container,
                            TerminateVehicleFragment.newInstance(vehicle),
                            TerminateVehicleFragment.class.getSimpleName());
                    // The back-stack entry lets Back return from the terminate screen to this one.
                    ft.addToBackStack(TerminateVehicleFragment.class.getSimpleName());
                    ft.commit();
                }
                else {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment fragment = PasswordConfirmationFragment.newInstance(
                            TerminateVehicleFragment.class.getSimpleName(), vehicle);
                    // PASSWORD_CONFIRMATION_CODE goes with the target fragment as the request
                    // code, so the added fragment knows which fragment and request it belongs to.
                    fragment.setTargetFragment(this, PASSWORD_CONFIRMATION_CODE);
                    ft.add(R.id.main_container,
                            fragment,
                            PasswordConfirmationFragment.class.getSimpleName());
                    ft.addToBackStack(PasswordConfirmationFragment.class.getSimpleName());
                    ft.commit();
                }
                break;
        }
    }

    /**
     * Keeps the IU field usable only while the vehicle field is empty. For example, typing "S"
     * disables the IU field and gives it the color_bg_vehicle background, and deleting back to
     * empty makes it enabled and white again.
     */
    private TextWatcher vehNoChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Called after every edit, including the setText("") done by the touch listener, so
            // clearing with the drawable also re-enables the other field.
            if (!TextUtils.isEmpty(s.toString())) {
                etIUNo.setEnabled(false);
                etIUNo.setBackgroundColor(getResources().getColor(R.color.color_bg_vehicle));
            }
            else {
                etIUNo.setEnabled(true);
                etIUNo.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
        }
    };

    /**
     * The mirror of vehNoChangedListener: any text in the IU field disables and greys the vehicle
     * field, and an empty IU field makes it enabled and white again.
     */
    private TextWatcher iuNoChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s.toString())) {
                etVehicleNo.setEnabled(false);
                etVehicleNo.setBackgroundColor(getResources().getColor(R.color.color_bg_vehicle));
            }
            else {
                etVehicleNo.setEnabled(true);
                etVehicleNo.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
        }
    };

    /**
     * One instance is shared by both EditTexts, so it casts the touched view to EditText instead
     * of referring to a specific field.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getCompoundDrawables() returns left, top, right, bottom, so index 2 is the
            // right-hand drawable. A finger-up whose x in the view lies within that drawable's
            // width of the view's right edge counts as a tap on it.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap on the right-hand drawable clears the field
                if (event.getX() >= (v.getWidth() - ((EditText) v).getCompoundDrawables()[2].getBounds().width())) {
                    ((EditText) v).setText("");
                    // Consuming the finger-up stops the EditText from handling that tap any
                    // further after the text has been cleared.
                    return true;
                }
            }
            // Any other event, or a finger-up outside the drawable area, returns false so the
            // EditText keeps its normal touch handling.
            return false;
        }
    };

    /**
     * Sends only the new vehicle number. The request carries the token, the vehicle's registration
     * number, newVehicleNo, and null in the IU position. A progress bar stays up until the
     * subscriber finishes or fails.
     */
    private void updateVehicleNo() {
        // This local progress bar hides the shared dialog field, which is why the callbacks below
        // write EditVehicleFragment.this.dialog to reach the popup field.
        final CustomProgressBar dialog = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        dialog.show();

        UpdateVehicleRequest request = new UpdateVehicleRequest(token, vehicle.getRegistrationNumber(), newVehicleNo,
                null);
        // The call runs on a new thread, and observeOn moves every callback to the main thread so
        // the callbacks can change views, show popups and commit fragment transactions.
        service
                .updateVehicleNumber(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        // On success the progress bar is dismissed here, after onNext has handled
                        // the response.
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();

                        // Connection refused, timeout and unknown host get the fixed
                        // cannot_connect_server text. Any other throwable shows its own
                        // getMessage() as the popup text.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException
                                || e instanceof UnknownHostException) {
                            EditVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    R.string.cannot_connect_server,
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EditVehicleFragment.this.dialog.dismiss();
                                        }
                                    },
                                    null);
                            EditVehicleFragment.this.dialog.show();
                        }
                        else {
                            EditVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    e.getMessage(),
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EditVehicleFragment.this.dialog.dismiss();
                                        }
                                    },
                                    null);
                            EditVehicleFragment.this.dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // The whole body is read into a String and parsed as JSON. Its integer
                        // "respCode" picks one of three cases: 0, 4500, or anything else.
                        if (responseBody != null) {
                            try {
                                JSONObject JSONObject = new JSONObject(new String(responseBody.bytes()));
                                final int respCode = JSONObject.getInt("respCode");

                                // Success replaces this fragment with
                                // UpdateVehicleSuccessfulFragment and passes the original vehicle
                                // and both new values, so newIUNo arrives as an empty string here.
                                if (respCode == 0) {
                                    FragmentManager fm = getFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.main_container,
                                            UpdateVehicleSuccessfulFragment.newInstance(
                                                    vehicle, newVehicleNo, newIUNo),
                                            UpdateVehicleSuccessfulFragment.class.getSimpleName());
                                    ft.addToBackStack(UpdateVehicleSuccessfulFragment.class.getSimpleName());
                                    ft.commit();
                                }
                                else if (respCode == 4500) {
                                    JSONObject fieldValErrList = JSONObject.getJSONObject("fieldValErrList");
                                    List<ErrorCode> errorCodes = new ArrayList<>();
                                    Iterator<String> keys = fieldValErrList.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = fieldValErrList.getString(key);
                                        errorCodes.add(new ErrorCode(key, value));
                                    }
                                    for (ErrorCode errorCode : errorCodes) {
                                        // Only the four listed codes mark the vehicle field, using
                                        // the message from GeneralUtils.getErrorMessage for that
                                        // code. Any other code in the list is skipped without
                                        // showing anything.
                                        switch (errorCode.getErrorCode()) {
                                            case "4503":
                                            case "4513":
                                            case "4523":
                                            case "4543":
                                                inputVehicleNo.setError(
                                                        GeneralUtils.getErrorMessage(getActivity(), errorCode.getErrorCode()));
                                                etVehicleNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                        }
                                    }
                                    // Focus goes to the vehicle field if it now shows an error,
                                    // and otherwise to the IU field if that one still has an
                                    // error.
                                    if (inputVehicleNo.getError() != null) {
                                        etVehicleNo.requestFocus();
                                    }
                                    else {
                                        if (inputIUNo.getError() != null) {
                                            etIUNo.requestFocus();
                                        }
                                    }
                                }
                                else {
                                    // Any other respCode is turned into text by
                                    // GeneralUtils.getErrorMessage. respCode is final so the
                                    // popup's listener can still read it when clicked.
                                    String message = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                    EditVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                            message,
                                            R.string.ok,
                                            R.string.cancel,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    EditVehicleFragment.this.dialog.dismiss();
                                                    // For respCode 7004 or 7005, closing the popup also
                                                    // starts LoginActivity and finishes the current
                                                    // activity. Other codes only close the popup.
                                                    if (respCode == 7004 || respCode == 7005) {
                                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                                        getActivity().finish();
                                                    }
                                                }
                                            },
                                            null);
                                    EditVehicleFragment.this.dialog.show();
                                }
                            }
                            catch (JSONException | IOException e) {
                                // A malformed body, a missing "respCode" or "fieldValErrList", or
                                // a failed body read is passed to this subscriber's own onError.
                                // That dismisses the progress bar and shows the exception message.
                                e.printStackTrace();
                                onError(e);
                            }
                        }
                        else {
                            // A null body shows the message GeneralUtils gives for 9002, and
                            // confirming it also goes back one step through the activity's
                            // onBackPressed.
                            EditVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    GeneralUtils.getErrorMessage(getActivity(), 9002),
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EditVehicleFragment.this.dialog.dismiss();
                                            getActivity().onBackPressed();
                                        }
                                    },
                                    null);
                            EditVehicleFragment.this.dialog.show();
                        }
                    }
                });
    }

    /**
     * Same flow as updateVehicleNo but through updateIUNumber. The request carries null in the
     * vehicle-number position and newIUNo in the IU position, and the progress bar is again a
     * local that hides the shared dialog field.
     */
    private void updateIUNo() {
        final CustomProgressBar dialog = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        dialog.show();

        UpdateVehicleRequest request = new UpdateVehicleRequest(token, vehicle.getRegistrationNumber(), null, newIUNo);
        // As in updateVehicleNo, the request runs on a new thread and the callbacks come back on
        // the main thread.
        service
                .updateIUNumber(request)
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

                        if (e instanceof ConnectException || e instanceof SocketTimeoutException
                                || e instanceof UnknownHostException) {
                            EditVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    R.string.cannot_connect_server,
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EditVehicleFragment.this.dialog.dismiss();
                                        }
                                    },
                                    null);
                            EditVehicleFragment.this.dialog.show();
                        }
                        else {
                            EditVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    e.getMessage(),
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EditVehicleFragment.this.dialog.dismiss();
                                        }
                                    },
                                    null);
                            EditVehicleFragment.this.dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (responseBody != null) {
                            try {
                                JSONObject JSONObject = new JSONObject(new String(responseBody.bytes()));
                                final int respCode = JSONObject.getInt("respCode");

                                // Success also goes to UpdateVehicleSuccessfulFragment, this time
                                // with newVehicleNo as an empty string and the new IU number
                                // filled in.
                                if (respCode == 0) {
                                    FragmentManager fm = getFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.main_container,
                                            UpdateVehicleSuccessfulFragment.newInstance(
                                                    vehicle, newVehicleNo, newIUNo),
                                            UpdateVehicleSuccessfulFragment.class.getSimpleName());
                                    ft.addToBackStack(UpdateVehicleSuccessfulFragment.class.getSimpleName());
                                    ft.commit();
                                }
                                else if (respCode == 4500) {
                                    JSONObject fieldValErrList = JSONObject.getJSONObject("fieldValErrList");
                                    List<ErrorCode> errorCodes = new ArrayList<>();
                                    Iterator<String> keys = fieldValErrList.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = fieldValErrList.getString(key);
                                        errorCodes.add(new ErrorCode(key, value));
                                    }
                                    for (ErrorCode errorCode : errorCodes) {
                                        inputIUNo.setError(errorCode.getErrorMessage());
                                        etIUNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                                    }
                                    // The IU field was disabled while an IU value was typed, so
                                    // the vehicle field will normally have no error here, and
                                    // focus goes to the IU field whenever it shows an error.
                                    if (inputVehicleNo.getError() != null) {
                                        etVehicleNo.requestFocus();
                                    }
                                    else {
                                        if (inputIUNo.getError() != null) {
                                            etIUNo.requestFocus();
                                        }
                                    }
                                }
                                else {
                                    String message = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                    EditVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                            message,
                                            R.string.ok,
                                            R.string.cancel,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    EditVehicleFragment.this.dialog.dismiss();
                                                    // As in updateVehicleNo, respCode 7004 or 7005 sends
                                                    // the user to LoginActivity and finishes the current
                                                    // activity once the popup is confirmed.
                                                    if (respCode == 7004 || respCode == 7005) {
                                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                                        getActivity().finish();
                                                    }
                                                }
                                            },
                                            null);
                                    EditVehicleFragment.this.dialog.show();
                                }
                            }
                            catch (JSONException | IOException e) {
                                // Parse and read failures go to onError just as in
                                // updateVehicleNo, so the user sees the exception message after
                                // the progress bar closes.
                                e.printStackTrace();
                                onError(e);
                            }
                        }
                        else {
                            // A null body is handled the same way as in updateVehicleNo: the 9002
                            // message, then a back navigation when the popup is confirmed.
                            EditVehicleFragment.this.dialog = new AlertPopUpDialog(getActivity(),
                                    GeneralUtils.getErrorMessage(getActivity(), 9002),
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EditVehicleFragment.this.dialog.dismiss();
                                            getActivity().onBackPressed();
                                        }
                                    },
                                    null);
                            EditVehicleFragment.this.dialog.show();
                        }
                    }
                });
    }

}
