/*
 * Runs a two-step password reset screen: the user enters a login id, email and mobile number, the
 * server answers with a security question, and the user's answer completes the reset. On creation
 * it loads the user id types from the server into userTypes, which validateUserId later uses to
 * turn the entered id into an idType. The submit button validates the three fields and calls
 * forgotPassword, whose success hides the details panel and shows the security panel. The reset
 * button then calls resetPassword, which reuses the request built in step one with the answer
 * added. The validators both check input and copy it into the string fields that the requests
 * read, and all popups share the single dialog field.
 */
package com.quamera.vcc.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.quamera.vcc.R;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.customview.InfoPopUpDialog;
import com.quamera.vcc.model.ErrorCode;
import com.quamera.vcc.model.ForgotPwdRequest;
import com.quamera.vcc.model.ForgotPwdResponse;
import com.quamera.vcc.model.SimpleResp;
import com.quamera.vcc.model.User;
import com.quamera.vcc.model.UserType;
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
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as the click listener for both buttons and the focus listener for the three step-one
 * inputs, so one onClick and one onFocusChange dispatch by view id.
 */
public class ForgotPasswordFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * These are the step-one inputs, hidden once the server returns a security question.
     */
    private LinearLayout detailsPanel;
    private TextInputLayout inputLoginId;
    private TextInputLayout inputEmail;
    private TextInputLayout inputMobileNo;
    private EditText etLoginId;
    private EditText etEmail;
    private EditText etMobileNo;
    /**
     * These are the step-two inputs, shown only after step one succeeds; etSecurityQuestion is a
     * TextView filled from the step-one response.
     */
    private LinearLayout securityPanel;
    private TextInputLayout inputSecurityAnswer;
    private TextView etSecurityQuestion;
    private EditText etSecurityAnswer;

    private MyService service;
    /**
     * Filled from the useridTypeList object of the server's reply; it stays empty until
     * getUserIdType succeeds, and validateUserId matches on getType and takes getId.
     */
    private List<UserType> userTypes;

    /**
     * The validators copy the inputs into these fields, and forgotPassword and resetPassword read
     * these rather than the views, so a validator must run before each request.
     */
    private String idType;
    private String loginId;
    private String email;
    private String mobileNo;
    private String securityAnswer;

    /**
     * A single slot for the popup being shown; every listener dismisses through this field at
     * click time, so it dismisses whichever dialog was stored most recently.
     */
    private Dialog dialog;
    /**
     * Built in step one and reused in step two with the answer added; it is null until
     * forgotPassword runs.
     */
    private ForgotPwdRequest req;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        detailsPanel = view.findViewById(R.id.details_panel);
        inputLoginId = view.findViewById(R.id.input_login_id);
        inputEmail = view.findViewById(R.id.input_email);
        inputMobileNo = view.findViewById(R.id.input_mobile_number);
        etLoginId = view.findViewById(R.id.et_login_id);
        etEmail = view.findViewById(R.id.et_email);
        etMobileNo = view.findViewById(R.id.et_mobile_number);
        securityPanel = view.findViewById(R.id.security_panel);
        inputSecurityAnswer = view.findViewById(R.id.input_security_answer);
        etSecurityQuestion = view.findViewById(R.id.et_security_question);
        etSecurityAnswer = view.findViewById(R.id.et_security_answer);

        // AllCaps upper-cases letters as they are typed or pasted, before the validators read the
        // text.
        etLoginId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // The screen starts on step one; forgotPassword swaps the panels only when the server
        // returns code 0.
        detailsPanel.setVisibility(View.VISIBLE);
        securityPanel.setVisibility(View.GONE);

        service = ServiceGenerator.createService(MyService.class);
        userTypes = new ArrayList<>();

        // The id types must load before validation can set idType, so without a network the
        // alert's OK pops the screen, because the form can't be completed.
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            getUserIdType();
        } else {
            dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                }
            }, null);
            dialog.show();
        }

        // Each step-one field is validated as focus leaves it, so errors appear before the user
        // presses submit.
        etLoginId.setOnFocusChangeListener(this);
        etEmail.setOnFocusChangeListener(this);
        etMobileNo.setOnFocusChangeListener(this);

        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        view.findViewById(R.id.btn_reset_pwd).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // The && chain short-circuits: if the id fails, email and mobile are not rechecked
                // on this click. All three must pass, which also refreshes loginId, email and
                // mobileNo just before forgotPassword reads them.
                if (validateUserId() && validateEmail() && validateMobileNo()) {
                    if (GeneralUtils.isNetworkAvailable(getActivity())) {
                        forgotPassword();
                    } else {
                        // Unlike the startup alert, OK here only dismisses, leaving the form
                        // filled in for a retry.
                        dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, null);
                        dialog.show();
                    }
                }
                break;
            case R.id.btn_reset_pwd:
                // Only the answer is checked here; the id type, login id, email and mobile number
                // come from the req built in step one.
                if (validateSecurityAnswer()) {
                    if (GeneralUtils.isNetworkAvailable(getActivity())) {
                        resetPassword();
                    } else {
                        dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, null);
                        dialog.show();
                    }
                }
                break;
        }
    }

    private void getUserIdType() {
        // Each request shows its own progress bar, dismissed in onCompleted or in onError.
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        // The request runs on a new thread, and observeOn moves the callbacks to the main thread,
        // where they touch dialogs and views.
        service.getUserType().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        pd.dismiss();
                        // Connection, timeout and unknown-host failures get a fixed message, and
                        // any other throwable shows its own message. Either way, OK pops the
                        // screen, since no id types were loaded.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            // bytes() reads the whole OkHttp body, which can be consumed only
                            // once, into a String for org.json.
                            JSONObject obj = new JSONObject(new String(responseBody.bytes()));
                            // optInt returns 0 when respCode is absent or not a number, so such a
                            // body takes the success branch.
                            int resCode = obj.optInt("respCode");
                            if (resCode == 0) {
                                // A missing or non-object useridTypeList leaves userTypes empty,
                                // and validateUserId then sets idType to an empty string for any
                                // id.
                                JSONObject jsonObject = obj.optJSONObject("useridTypeList");
                                if (jsonObject != null) {
                                    // Each key and value pair becomes one UserType, in the order
                                    // the JSON object yields its keys.
                                    Iterator<String> iterator = jsonObject.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String value = jsonObject.getString(key);
                                        userTypes.add(new UserType(key, value));
                                    }
                                }
                            } else {
                                // Any nonzero code is turned into text by GeneralUtils, and OK
                                // closes the screen, as in onError.
                                String errMsg = GeneralUtils.getErrorMessage(getActivity(), resCode);
                                dialog = new AlertPopUpDialog(getActivity(), errMsg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        getActivity().onBackPressed();
                                    }
                                }, null);
                                dialog.show();
                            }
                        } catch (IOException | JSONException ex) {
                            // A malformed body is shown as onError shows a failure, and OK
                            // closes the screen.
                            ex.printStackTrace();
                            onError(ex);
                        }
                    }
                });
    }

    private void forgotPassword() {
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        // The request is built from the fields the validators filled, and kept in req so step two
        // can resend the same identity with the answer.
        req = new ForgotPwdRequest(idType, loginId, email, mobileNo);
        service.resetPasswordStep1(req).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        // Here OK only dismisses, so the user stays on step one and can submit
                        // again.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // A null body skips parsing and shows the message GeneralUtils gives for
                        // code 9999.
                        if (responseBody != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(new String(responseBody.bytes()));
                                // The JSON is parsed twice: Gson gives the typed response, while
                                // jsonObj is kept to read fieldValErrList in the 3600 branch.
                                ForgotPwdResponse resp = new Gson().fromJson(jsonObj.toString(), ForgotPwdResponse.class);
                                int resCode = resp.getResponseCode();
                                // Code 0 swaps to the security panel and shows the question
                                // carried in the response.
                                if (resCode == 0) {
                                    detailsPanel.setVisibility(View.GONE);
                                    securityPanel.setVisibility(View.VISIBLE);
                                    etSecurityQuestion.setText(resp.getSecurityQuestion());
                                } else if (resCode == 3600) {
                                    List<ErrorCode> errCodeList = new ArrayList<>();
                                    JSONObject jsonObject = jsonObj.getJSONObject("fieldValErrList");
                                    Iterator<String> iterator = jsonObject.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String value = jsonObject.getString(key);
                                        errCodeList.add(new ErrorCode(key, value));
                                    }

                                    // show each field validation error on its input
                                    for (ErrorCode errObj : errCodeList) {
                                        String errCode = errObj.getErrorCode();
                                        // Codes are grouped by the input they belong to. Unlisted
                                        // codes are ignored, and when several codes hit one field
                                        // the last one in the list wins. Each case clears the old
                                        // error, sets the message that GeneralUtils maps from the
                                        // code string, and switches the field to the error
                                        // drawable.
                                        switch (errCode) {
                                            case "3601":
                                            case "3602":
                                            case "3611":
                                            case "3612":
                                            case "3621":
                                                etLoginId.setBackgroundResource(R.drawable.bg_edit_text_normal);
                                                inputLoginId.setErrorEnabled(false);
                                                inputLoginId.setError(GeneralUtils.getErrorMessage(getActivity(), errCode));
                                                etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                            case "3603":
                                            case "3613":    //invalid email
                                                etEmail.setBackgroundResource(R.drawable.bg_edit_text_normal);
                                                inputEmail.setErrorEnabled(false);
                                                inputEmail.setError(GeneralUtils.getErrorMessage(getActivity(), errCode));
                                                etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                            case "3604":
                                            case "3614":
                                            case "3634":
                                                etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
                                                inputMobileNo.setErrorEnabled(false);
                                                inputMobileNo.setError(GeneralUtils.getErrorMessage(getActivity(), errCode));
                                                etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                        }
                                    }
                                } else {
                                    // Any other code shows a popup that only dismisses, leaving
                                    // both panels as they were.
                                    String errMsg = GeneralUtils.getErrorMessage(getActivity(), resCode);
                                    dialog = new AlertPopUpDialog(getActivity(), errMsg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                                    dialog.show();
                                }
                            } catch (JSONException | IOException e) {
                                // A bad body or a read failure goes through onError, which
                                // dismisses the progress bar and shows the exception's message.
                                e.printStackTrace();
                                onError(e);
                            }

                        } else {
                            dialog = new AlertPopUpDialog(getActivity(),
                                    GeneralUtils.getErrorMessage(getActivity(), 9999),
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }
                });
    }

    private void resetPassword() {
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        // Step two sends the step-one request with the answer set, so the id type, login id, email
        // and mobile number match what produced the question.
        req.setSecurityAnswer(securityAnswer);
        service.resetPasswordStep2(req).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResp>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(SimpleResp simpleResp) {
                        int resCode = simpleResp.getResponseCode();
                        // On success an info popup appears whose OK dismisses it and pops the
                        // screen.
                        if (resCode == 0) {
                            dialog = new InfoPopUpDialog(getActivity(), R.string.your_password_successfully_reset,
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();

                            //remove fp login id and fp password from sp
                            String fpId = MySharedPreferences.getInstance(getActivity()).getFpId();
                            // Only the stored fp id that matches the reset user is cleared,
                            // compared ignoring case: a stored "abc123" matches a reset of
                            // "ABC123", while an empty stored id is left alone.
                            if (!TextUtils.isEmpty(fpId) && (fpId.equalsIgnoreCase(req.getUserId()))) {
                                MySharedPreferences.getInstance(getActivity()).setFpId("");
                                MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                            }
                        } else {
                            // A failure code shows its mapped message, and the security panel
                            // stays open for another try.
                            String errMsg = GeneralUtils.getErrorMessage(getActivity(), resCode);
                            dialog = new AlertPopUpDialog(getActivity(), errMsg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }
                });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus triggers validation; gaining focus does nothing.
        switch (v.getId()) {
            case R.id.et_login_id:
                if (!hasFocus) validateUserId();
                break;
            case R.id.et_email:
                if (!hasFocus) validateEmail();
                break;
            case R.id.et_mobile_number:
                if (!hasFocus) validateMobileNo();
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure: not empty, not rejected by
     * User.isNRICFIN, letters and digits only, and 6 to 40 characters. A pass also sets idType.
     */
    private boolean validateUserId() {
        loginId = etLoginId.getText().toString();
        // The background and error are reset before any check, so an id that now passes loses an
        // earlier error mark.
        etLoginId.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputLoginId.setErrorEnabled(false);
        if (TextUtils.isEmpty(loginId)) {
            inputLoginId.setError(getString(R.string.error_code_6001));
            etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        if (User.isNRICFIN(loginId)) {
            inputLoginId.setError(getString(R.string.invalid_login_id));
            etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        // The pattern with * would accept an empty string, but emptiness was already rejected
        // above.
        if (!loginId.matches("[a-zA-Z0-9]*")) {
            inputLoginId.setError(getString(R.string.invalid_login_id));
            etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        // The bounds are inclusive: "ABC12" (5) fails, "ABC123" (6) passes, and 41 characters
        // fail.
        if (loginId.length() < 6 || loginId.length() > 40) {
            inputLoginId.setError(getString(R.string.invalid_length_login_id));
            etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        // idType is reset first, so an id whose type isn't in userTypes sends an empty idType
        // rather than one left over from an earlier id. The type string from
        // ForgotPwdRequest.getUserIdType is compared with each UserType's type, and the first
        // match's id is used.
        idType = "";
        String loginIdType = ForgotPwdRequest.getUserIdType(loginId, Locale.ENGLISH);
        for (UserType obj : userTypes) {
            if (loginIdType.equals(obj.getType())) {
                idType = obj.getId();
                break;
            }
        }
        return true;
    }

    /**
     * Stores the text in email. An empty value and a malformed one get different messages, and a
     * pass clears any earlier error.
     */
    private boolean validateEmail() {
        email = etEmail.getText().toString();
        etEmail.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputEmail.setErrorEnabled(false);

        if (TextUtils.isEmpty(email)) {
            inputEmail.setError(getString(R.string.error_code_2004));
            etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        // Patterns.EMAIL_ADDRESS must match the whole string, not just part of it.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            inputEmail.setError(getString(R.string.error_code_3613));
            etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        return true;
    }

    /**
     * Stores the text in mobileNo and marks the field on failure; a pass clears any earlier error.
     */
    private boolean validateMobileNo() {
        mobileNo = etMobileNo.getText().toString();
        etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputMobileNo.setErrorEnabled(false);

        if (TextUtils.isEmpty(mobileNo)) {
            inputMobileNo.setError(getString(R.string.error_code_2010));
            etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        // The number must start with 8 or 9 and have at least 8 characters, with no upper limit or
        // digit check here. For example, "91234567" passes, "9123" fails on length, and "61234567"
        // fails on prefix, both with the same message.
        if (mobileNo.startsWith("8") || mobileNo.startsWith("9")) {
            if (mobileNo.length() < 8) {
                inputMobileNo.setError(getString(R.string.error_code_2110));
                etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                return false;
            }
        } else {
            inputMobileNo.setError(getString(R.string.error_code_2110));
            etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

    /**
     * Only emptiness is checked, so an answer of spaces passes. The text is stored in
     * securityAnswer, which resetPassword adds to req.
     */
    private boolean validateSecurityAnswer() {
        securityAnswer = etSecurityAnswer.getText().toString();
        etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputSecurityAnswer.setErrorEnabled(false);

        if (TextUtils.isEmpty(securityAnswer)) {
            inputSecurityAnswer.setError(getString(R.string.error_code_2013));
            etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }

        return true;
    }
}
