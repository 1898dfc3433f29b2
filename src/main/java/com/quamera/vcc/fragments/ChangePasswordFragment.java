/*
 * Runs one of two account forms, either a login-ID change or a password change, chosen in
 * onCreateView from a shared-preference flag that the method then sets to true. Each form checks
 * its fields when they lose focus and again on submit, then onClick checks the network and calls
 * changeLoginId or changePassword. changePassword chains two calls: initParam returns a modulus
 * and exponent, and those values encrypt both passwords for the changePassword request. Both
 * methods parse the JSON reply by respCode and show the result in dialogs or field errors. The
 * validators fill the String fields that the network methods later read, and every popup is stored
 * in the one shared dialog field.
 */
package com.quamera.vcc.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.quamera.vcc.R;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.customview.InfoPopUpDialog;
import com.quamera.vcc.model.ChangePasswordRequest;
import com.quamera.vcc.model.ChangeUserIdRequest;
import com.quamera.vcc.model.ErrorCode;
import com.quamera.vcc.model.InitParam;
import com.quamera.vcc.model.InitParamRequest;
import com.quamera.vcc.model.User;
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

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Only one set of views is inflated and bound per instance, chosen by isChangeLoginID, so the view
 * fields of the other mode stay null for the life of the fragment. onPause and the click handlers
 * rely on this split and only touch the views of the active mode.
 */
public class ChangePasswordFragment extends MyFragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Bound only when the password layout is inflated; in login-ID mode these stay null, which is
     * why onPause checks isChangeLoginID first.
     */
    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    /**
     * Bound only in login-ID mode, together with the two TextInputLayouts below that show their
     * errors.
     */
    private EditText etCurrentUserID;
    private EditText etNewUserId;

    private TextInputLayout inputCurrentPwd;
    private TextInputLayout inputNewPwd;
    private TextInputLayout inputConfirmPwd;

    private TextInputLayout inputCurrentUserId;
    private TextInputLayout inputNewUserId;

    /**
     * Filled by validateCurrentPwd, validateNewPwd and validateConfirmPwd from the EditTexts;
     * changePassword encrypts currentPassword and newPassword, so submit must run the validators
     * before the network call.
     */
    private String currentPassword;
    private String newPassword;
    private String confirmPassword;

    /**
     * currentUserID is pre-filled from the last logged-in ID or read by validateCurrentUserId;
     * newUserID is set by validateUserId, sent by changeLoginId and saved as the last logged-in ID
     * on success.
     */
    private String currentUserID;
    private String newUserID;

    /**
     * One slot shared by every popup in this class; the click listeners read this field at click
     * time, so each dismisses whichever dialog the field holds when the button is pressed.
     */
    private Dialog dialog;

    /**
     * True selects the login-ID layout and flow, false selects the password layout and flow.
     */
    private boolean isChangeLoginID ;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Negated preference: a stored value of false gives the login-ID form, and a stored value
        // of true gives the password form.
        isChangeLoginID = !MySharedPreferences.getInstance(getActivity()).isChangeLoginID();

        // Written straight after the read and before any submit, so every later view creation
        // shows the password form, whether or not a login-ID change ever succeeds.
        MySharedPreferences.getInstance(getActivity()).setChangeLoginID(true);

        if (isChangeLoginID) {
            View view = inflater.inflate(R.layout.fragment_change_user_id, container, false);

            etCurrentUserID = (EditText) view.findViewById(R.id.et_current_user_id);
            inputNewUserId = (TextInputLayout) view.findViewById(R.id.input_new_user_id);
            etNewUserId = (EditText) view.findViewById(R.id.et_new_user_id);

            inputCurrentUserId = (TextInputLayout) view.findViewById(R.id.input_current_user_id);


            // Leaving either field runs its validator, and entering it clears the error (see
            // onFocusChange).
            etNewUserId.setOnFocusChangeListener(this);
            etCurrentUserID.setOnFocusChangeListener(this);
            view.findViewById(R.id.btn_submit_change_login_id).setOnClickListener(this);


            // AllCaps upper-cases text as it is typed, so both IDs reach the validators and the
            // server in capitals, e.g. typed "abc123" is stored as "ABC123".
            InputFilter upperCaseFilter = new InputFilter.AllCaps();
            etNewUserId.setFilters(new InputFilter[]{upperCaseFilter});
            etCurrentUserID.setFilters(new InputFilter[]{upperCaseFilter});

            // Sets currentUserID as well as the text, so the value is present even if the field
            // never gains and loses focus.
            if (!TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getLastLoggedUserId())) {
                etCurrentUserID.setText(MySharedPreferences.getInstance(getActivity())
                        .getLastLoggedUserId());

                currentUserID = MySharedPreferences.getInstance(getActivity())
                        .getLastLoggedUserId();
            }

            return view;

        } else {
            // Password mode: binds the three password fields and their layouts, all of which are
            // validated on focus loss and again on submit.
            View view = inflater.inflate(R.layout.fragment_change_password, container, false);

            inputCurrentPwd = (TextInputLayout) view.findViewById(R.id.input_current_password);

            inputNewPwd = (TextInputLayout) view.findViewById(R.id.input_new_password);
            inputConfirmPwd = (TextInputLayout) view.findViewById(R.id.input_confirm_password);

            etCurrentPassword = (EditText) view.findViewById(R.id.et_current_password);
            etNewPassword = (EditText) view.findViewById(R.id.et_new_password);
            etConfirmPassword = (EditText) view.findViewById(R.id.et_confirm_password);

            etCurrentPassword.setOnFocusChangeListener(this);
            etConfirmPassword.setOnFocusChangeListener(this);
            etNewPassword.setOnFocusChangeListener(this);

            view.findViewById(R.id.btn_submit).setOnClickListener(this);

            return view;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // The password views exist only in this mode; resetting their backgrounds and errors means
        // the form shows no stale errors when the user comes back.
        if (!isChangeLoginID) {
            etCurrentPassword.setBackgroundResource(R.drawable.bg_edit_text_normal);
            inputCurrentPwd.setErrorEnabled(false);
            etNewPassword.setBackgroundResource(R.drawable.bg_edit_text_normal);
            inputNewPwd.setErrorEnabled(false);
            etConfirmPassword.setBackgroundResource(R.drawable.bg_edit_text_normal);
            inputConfirmPwd.setErrorEnabled(false);
        }


    }

    @Override
    public void onClick(View v) {
        // Each button id belongs to one layout, so only the case for the current mode can ever
        // fire.
        switch (v.getId()) {
            case R.id.btn_submit_change_login_id:

                // Only the new ID is checked on submit; the current-ID field is checked on focus
                // loss only and is not part of the request.
                if (!validateUserId()) {
                    return;
                }

                // Stops before showing the progress bar or building a request when there is no
                // network; the dialog's OK button only closes it.
                if (!GeneralUtils.isNetworkAvailable(getActivity())) {
                    dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, null);
                    dialog.show();

                    return;
                }

                changeLoginId();

                break;
            case R.id.btn_submit:

                // The checks run in the order current, new, confirm, and the first failure stops
                // submit. clearFocus before requestFocus makes the focus move even when the field
                // already holds it, so the cursor lands on the failing field.
                if (!validateCurrentPwd()) {
                    etCurrentPassword.clearFocus();
                    etCurrentPassword.requestFocus();
                    return;
                }

                // validateNewPwd compares against the currentPassword just captured above, so this
                // step must follow the current-password check.
                if (!validateNewPwd()) {
                    etNewPassword.clearFocus();
                    etNewPassword.requestFocus();
                    return;
                }

                // validateConfirmPwd compares against the newPassword captured by the step above.
                if (!validateConfirmPwd()) {
                    etConfirmPassword.clearFocus();
                    etConfirmPassword.requestFocus();
                    return;
                }

                if (!GeneralUtils.isNetworkAvailable(getActivity())) {
                    dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, null);
                    dialog.show();

                    return;
                }

                // If an FpId is stored, the user must confirm first: OK clears the stored FpId and
                // FpPwd, hides the settings menu item and then changes the password, while Cancel
                // closes the dialog and sends nothing.
                if (!TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getFpId())) {
                    dialog = new InfoPopUpDialog(getActivity(), R.string.reset_fingerprint, R.string.ok, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MySharedPreferences.getInstance(getActivity()).setFpId("");
                            MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                            dialog.dismiss();
                            ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_settings).setVisible(false);
                            changePassword();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    changePassword();
                }

                break;
        }
    }


    /**
     * Called only from onFocusChange; it resets the error, then flags an empty current ID, and its
     * result is not used by submit.
     */
    private boolean validateCurrentUserId() {
        currentUserID = etCurrentUserID.getText().toString();
        etCurrentUserID.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputCurrentUserId.setErrorEnabled(false);

        if (TextUtils.isEmpty(currentUserID)) {
            inputCurrentUserId.setError(getString(R.string.error_empty_current_login_id));
            etCurrentUserID.setBackgroundResource(R.drawable.bg_edit_text_error);

            return false;
        }

        return true;
    }

    /**
     * The checks run in order and stop at the first hit: empty, then rejection by User.isNRICFIN,
     * then any character outside letters and digits, then length. For example "ABC_123" fails the
     * pattern, and "ABC12" passes the pattern but fails the length check with 5 characters.
     */
    private boolean validateUserId() {
        newUserID = etNewUserId.getText().toString();
        etNewUserId.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputNewUserId.setErrorEnabled(false);

        if (TextUtils.isEmpty(newUserID)) {
            inputNewUserId.setError(getString(R.string.error_empty_new_login_id));
            etNewUserId.setBackgroundResource(R.drawable.bg_edit_text_error);

            return false;
        } else if (User.isNRICFIN(newUserID)) {
            inputNewUserId.setError(getString(R.string.invalid_login_id));
            etNewUserId.setBackgroundResource(R.drawable.bg_edit_text_error);

            return false;
        } else if (!newUserID.matches("[a-zA-Z0-9]*")) {
            inputNewUserId.setError(getString(R.string.invalid_login_id));
            etNewUserId.setBackgroundResource(R.drawable.bg_edit_text_error);

            return false;
        } else if (newUserID.length() < 6 || newUserID.length() > 40) {
            inputNewUserId.setError(getString(R.string.invalid_length_login_id));
            etNewUserId.setBackgroundResource(R.drawable.bg_edit_text_error);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows a progress bar, then runs initParam and changePassword in sequence. The progress bar
     * is dismissed in onCompleted or onError, and the reply is handled in onNext.
     */
    private void changePassword() {
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        final MyService myServices = ServiceGenerator.createService(MyService.class);

        // get last logged in user ID
        String userId = MySharedPreferences.getInstance(getActivity()).getLastLoggedUserId();

        // concatMap starts the changePassword call only after initParam emits, because the request
        // needs the modulus and exponent from that reply.
        subscriptions.add(myServices.initParam(new InitParamRequest(userId))
                .concatMap(new Func1<InitParam, Observable<ResponseBody>>() {
                    @Override
                    public Observable<ResponseBody> call(final InitParam result) {
                        // Only a responseCode of 0 carries usable key values; any other code shows
                        // an error and sends no password request.
                        if (result.getResponseCode() == 0) {
                            String token = ((MainActivity) getActivity()).loggedUser.getToken();
                            String modulus = result.getModulusValue();
                            String exponent = result.getExponentValue();
                            // Both passwords are encrypted with the same modulus and exponent from
                            // this reply, so a fresh initParam runs on every submit.
                            String encryptedCurrentPwd = GeneralUtils.encrypt(modulus, exponent, currentPassword);
                            String encryptedNewPwd = GeneralUtils.encrypt(modulus, exponent, newPassword);

                            ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(token, encryptedCurrentPwd, encryptedNewPwd);

                            return myServices.changePassword(changePasswordRequest);
                        } else {
                            // This function runs on the background thread set by subscribeOn, so
                            // the dialog is posted to the UI thread. Returning an empty Observable
                            // ends the stream without onNext, so onCompleted still dismisses the
                            // progress bar.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog = new AlertPopUpDialog(getActivity(), GeneralUtils.getErrorMessage(getActivity(), result.getResponseCode()), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // Acknowledging an initParam failure leaves the screen
                                            // instead of allowing a retry.
                                            getActivity().onBackPressed();
                                        }
                                    }, null);
                                    dialog.show();
                                }
                            });

                            return Observable.empty();
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        // dis-miss progress bar
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();

                        // Connection, timeout and unknown-host failures share one cannot-connect
                        // dialog; any other error text goes to showMessage.
                        if (e instanceof ConnectException
                                || e instanceof SocketTimeoutException
                                || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        } else {
                            showMessage(e.getMessage());
                        }
                    }

                    @Override
                    public void onNext(ResponseBody result) {
                        if (result != null) {
                            try {
                                // The whole body is read as a string and parsed; a body without
                                // respCode reads as 0 through optInt and takes the success branch.
                                JSONObject obj = new JSONObject(new String(result.bytes()));
                                final int responseCode = obj.optInt("respCode");

                                if (responseCode == 0) {
                                    // On OK the summary item is checked, the whole back stack is
                                    // cleared, and a SummaryFragment found by its class-name tag
                                    // is switched to frame 0.
                                    dialog = new InfoPopUpDialog(getActivity(), R.string.your_password_successfully_changed, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                                            FragmentManager fm = getFragmentManager();
                                            // A null name with POP_BACK_STACK_INCLUSIVE pops every
                                            // back-stack entry, immediately and not on a later
                                            // frame.
                                            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            Fragment fragment = fm.findFragmentByTag(SummaryFragment.class.getSimpleName());
                                            if (fragment != null) {
                                                ((SummaryFragment) fragment).changeFrame(0);
                                            }
                                        }
                                    }, null);
                                    dialog.show();
                                } else if (responseCode == 3000) {
                                    JSONObject fieldValErrList = obj.getJSONObject("fieldValErrList");
                                    List<ErrorCode> errList = new ArrayList<>();
                                    Iterator<String> keys = fieldValErrList.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = fieldValErrList.getString(key);
                                        ErrorCode errorCode = new ErrorCode(key, value);
                                        errList.add(errorCode);
                                    }

                                    for (final ErrorCode errorCode : errList) {
                                        String errCode = errorCode.getErrorCode();

                                        // 3002 and 3102 mark the current-password field, and 3003,
                                        // 3004 and 3404 mark the new-password field; any other
                                        // code is ignored here, so it shows no error.
                                        switch (errCode) {
                                            case "3002":
                                            case "3102":
                                                // Focus is cleared before the error is set, so the
                                                // requestFocus below can move focus back to a marked
                                                // field.
                                                etCurrentPassword.clearFocus();
                                                inputCurrentPwd.setError(GeneralUtils.getErrorMessage(getActivity(), errCode));
                                                etCurrentPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                            case "3003":
                                            case "3004":
                                            case "3404":
                                                etNewPassword.clearFocus();
                                                inputNewPwd.setError(GeneralUtils.getErrorMessage(getActivity(), errCode));
                                                etNewPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                        }

                                    }

                                    // When both fields are marked, the current-password field gets
                                    // focus because it is tested first.
                                    if (inputCurrentPwd.getError() != null) {
                                        etCurrentPassword.requestFocus();
                                        return;
                                    } else if (inputNewPwd.getError() != null) {
                                        etNewPassword.requestFocus();
                                        return;
                                    }

                                } else {
                                    // Any other code shows its mapped message; for 7004 or 7005
                                    // the OK button also opens LoginActivity and finishes this
                                    // activity.
                                    final String errMsg = GeneralUtils.getErrorMessage(getActivity(), responseCode);
                                    dialog = new AlertPopUpDialog(getActivity(), errMsg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            if (responseCode == 7004 || responseCode == 7005) {
                                                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }
                                        }
                                    }, null);
                                    dialog.show();

                                    return;
                                }

                            } catch (JSONException | IOException e) {
                                // Parse or read failures are routed to onError, which dismisses
                                // the progress bar and shows the exception message through
                                // showMessage.
                                e.printStackTrace();
                                onError(e);
                            }
                        }
                        // something went wrong...
                        else {
                            // A null body shows the message mapped from code 9002, and OK only
                            // closes the dialog.
                            dialog = new AlertPopUpDialog(getActivity(), GeneralUtils.getErrorMessage(getActivity(), 9002), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }
                }));
    }

    /**
     * Sends the token and newUserID in a single call, with no encryption step; the progress bar is
     * dismissed in onCompleted or onError.
     */
    private void changeLoginId() {
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        final MyService myServices = ServiceGenerator.createService(MyService.class);

        String token = ((MainActivity) getActivity()).loggedUser.getToken();

        ChangeUserIdRequest changeRequest = new ChangeUserIdRequest(token, newUserID);

        subscriptions.add(myServices.changeUserId(changeRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        // dis-miss progress bar
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {

                        // Unlike changePassword, both error dialogs here leave the screen through
                        // onBackPressed when OK is pressed.
                        pd.dismiss();

                        if (e instanceof ConnectException
                                || e instanceof SocketTimeoutException
                                || e instanceof UnknownHostException) {

                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody result) {
                        if (result != null) {
                            try {
                                JSONObject obj = new JSONObject(new String(result.bytes()));
                                // The code is read with optInt, so a missing respCode counts as 0,
                                // the success case.
                                int respCode = obj.optInt("respCode");

                                // Only 0, 14001, 14000 and 14007 have branches; any other code
                                // shows nothing, and onCompleted still dismisses the progress bar.
                                if (respCode == 0) {
                                    // The new ID is saved before the dialog appears, so later
                                    // initParam calls in changePassword use it.
                                    MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(newUserID);
                                    dialog = new InfoPopUpDialog(getActivity(), R.string.your_loginID_successfully_changed, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            getActivity().onBackPressed();
                                        }
                                    }, null);
                                    dialog.show();
                                } else if (respCode == 14001) {
                                    JSONObject fieldValErrList = obj.getJSONObject("fieldValErrList");
                                    List<ErrorCode> errList = new ArrayList<>();
                                    Iterator<String> keys = fieldValErrList.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = fieldValErrList.getString(key);
                                        ErrorCode errorCode = new ErrorCode(key, value);
                                        errList.add(errorCode);
                                    }

                                    for (final ErrorCode errorCode : errList) {
                                        String errCode = errorCode.getErrorCode();

                                        // Codes other than 14002 fall through this switch without
                                        // any message.
                                        switch (errCode) {
                                            case "14002":

                                                dialog = new AlertPopUpDialog(getActivity(),
                                                        GeneralUtils.getErrorMessage(getActivity(), errCode),
                                                        R.string.ok, R.string.cancel,
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialog.dismiss();
                                                            }
                                                        }, null);
                                                dialog.show();
                                                break;
                                        }

                                    }
                                } else if (respCode == 14000) {
                                    JSONObject fieldValErrList = obj.getJSONObject("fieldValErrList");
                                    List<ErrorCode> errList = new ArrayList<>();
                                    Iterator<String> keys = fieldValErrList.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = fieldValErrList.getString(key);
                                        ErrorCode errorCode = new ErrorCode(key, value);
                                        errList.add(errorCode);
                                    }

                                    for (final ErrorCode errorCode : errList) {
                                        String errCode = errorCode.getErrorCode();

                                        final String errMsg = GeneralUtils.getErrorMessage(getActivity(), errCode);
                                        // Each message closes itself, so several can stand.
                                        showMessage(errMsg);
                                    }
                                } else if (respCode == 14007) {

                                    final String errMsg = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                    dialog = new AlertPopUpDialog(getActivity(), errMsg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            getActivity().onBackPressed();
                                        }
                                    }, null);
                                    dialog.show();
                                }


                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                onError(e);
                            }
                        }
                        // something went wrong...
                        else {
                            // A null body shows the message for code 9002, and OK leaves the
                            // screen.
                            dialog = new AlertPopUpDialog(getActivity(), GeneralUtils.getErrorMessage(getActivity(), 9002), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        }
                    }
                }));
    }

    /**
     * The user-ID fields validate when they lose focus and clear their error when they gain it.
     * The password fields only validate on loss; their errors are reset when the validator runs
     * again or in onPause.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {

            case R.id.et_current_user_id:
                if (!hasFocus) {
                    validateCurrentUserId();
                } else {
                    etCurrentUserID.setBackgroundResource(R.drawable.bg_edit_text_normal);
                    inputCurrentUserId.setErrorEnabled(false);
                }
                break;

            case R.id.et_new_user_id:
                if (!hasFocus) {
                    validateUserId();
                } else {
                    etNewUserId.setBackgroundResource(R.drawable.bg_edit_text_normal);
                    inputNewUserId.setErrorEnabled(false);
                }
                break;

            case R.id.et_current_password:
                if (!hasFocus) {
                    validateCurrentPwd();
                }
                break;
            case R.id.et_new_password:
                if (!hasFocus) {
                    validateNewPwd();
                }
                break;
            case R.id.et_confirm_password:
                if (!hasFocus) {
                    validateConfirmPwd();
                }
                break;
        }
    }

    /**
     * Captures currentPassword and checks it. The lookaheads need at least one lower-case letter,
     * one upper-case letter, one digit and a total of 8 or more characters, so "Passw0rd" passes,
     * "password1" fails (no capital), and "Pass1" fails (too short).
     */
    private boolean validateCurrentPwd() {
        currentPassword = etCurrentPassword.getText().toString();
        etCurrentPassword.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputCurrentPwd.setErrorEnabled(false);

        if (TextUtils.isEmpty(currentPassword)) {
            inputCurrentPwd.setError(getString(R.string.error_code_3002));
            etCurrentPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        } else if (!currentPassword.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[\\d])(?=.{8,}).+$")) {
            inputCurrentPwd.setError(getString(R.string.error_code_2111));
            etCurrentPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        return true;
    }

    /**
     * Applies the same character and length rule as the current password and also rejects a value
     * equal to currentPassword as last captured, e.g. current "Passw0rd" with new "Passw0rd"
     * fails.
     */
    private boolean validateNewPwd() {
        newPassword = etNewPassword.getText().toString();
        etNewPassword.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputNewPwd.setErrorEnabled(false);

        if (TextUtils.isEmpty(newPassword)) {
            inputNewPwd.setError(getString(R.string.error_code_3003));
            etNewPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        } else if (!newPassword.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[\\d])(?=.{8,}).+$")) {
            inputNewPwd.setError(getString(R.string.error_code_2111));
            etNewPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        } else if (currentPassword.equals(newPassword)) {
            inputNewPwd.setError("New password must be different from current password.");
            etNewPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        return true;
    }

    /**
     * Compares with newPassword as last captured by validateNewPwd, not with the live text of the
     * new-password field.
     */
    private boolean validateConfirmPwd() {
        confirmPassword = etConfirmPassword.getText().toString();
        etConfirmPassword.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputConfirmPwd.setErrorEnabled(false);

        if (TextUtils.isEmpty(confirmPassword)) {
            inputConfirmPwd.setError("Please re-enter your new password.");
            etConfirmPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        } else if (!confirmPassword.equals(newPassword)) {
            inputConfirmPwd.setError("Your passwords do not match.");
            etConfirmPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        return true;
    }
}
