/*
 * Runs a two-step recovery of a login ID inside an Android Fragment. First the user enters an
 * email and a mobile number. After local checks and a network check, forgotLoginIDStep1 sends
 * them, and a response code of 0 swaps the details panel for a security panel that shows the
 * returned question. The second step adds the typed answer to the same request object and calls
 * forgotLoginIDStep2, whose success shows the login ID and then leaves the screen. Both calls run
 * through RxJava off the main thread and deliver their results on the main thread, and every popup
 * goes through one shared dialog field.
 */
package com.quamera.vcc.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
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
import com.quamera.vcc.model.ForgotLoginIdRequest;
import com.quamera.vcc.model.ForgotLoginIdResponse;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;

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
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own click listener for both buttons and its own focus listener for both details
 * fields, so each callback switches on the view id to tell the sources apart.
 */
public class ForgotUserIDFragment extends Fragment implements View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Holds the most recently shown popup. Every dismiss listener reads this field when it is
     * clicked, not when it was created, so it always dismisses whichever dialog was assigned last.
     */
    private Dialog dialog;
    private MyService service;
    /** The calls in flight: released at destroy, so that no answer reaches a gone screen. */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Built in step one from the checked email and mobile number, then kept so that step two can
     * send the same values with the security answer added.
     */
    private ForgotLoginIdRequest req;

    private LinearLayout detailsPanel;
    private TextInputLayout inputEmail;
    private TextInputLayout inputMobileNo;
    private EditText etEmail;
    private EditText etMobileNo;

    private LinearLayout securityPanel;
    private TextInputLayout inputSecurityAnswer;
    private TextView etSecurityQuestion;
    private EditText etSecurityAnswer;

    /**
     * Written as a side effect of the validate methods, so these hold the field text as of the
     * last check, not the live text.
     */
    private String email;
    private String mobileNo;
    private String identityType;
    private String securityAnswer;


    @Override
    public void onDestroy() {
        // Releases pending calls before the base teardown, so no subscriber callback can touch
        // views or getActivity() once the fragment is gone.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Looks up every view once and keeps it in a field, because the network callbacks later flip
     * panel visibility and set field errors long after inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_forgot_user_id, container, false);

        detailsPanel = (LinearLayout) rootView.findViewById(R.id.details_panel);
        inputEmail = (TextInputLayout) rootView.findViewById(R.id.input_email);
        inputMobileNo = (TextInputLayout) rootView.findViewById(R.id.input_mobile_number);
        etEmail = (EditText) rootView.findViewById(R.id.et_email);
        etMobileNo = (EditText) rootView.findViewById(R.id.et_mobile_number);

        securityPanel = (LinearLayout) rootView.findViewById(R.id.security_panel);
        inputSecurityAnswer = (TextInputLayout) rootView.findViewById(R.id.input_security_answer);
        etSecurityQuestion = (TextView) rootView.findViewById(R.id.et_security_question);
        etSecurityAnswer = (EditText) rootView.findViewById(R.id.et_security_answer);

        // Starts on step one: only the email and mobile inputs are visible until a successful
        // step-one response reveals the security panel.
        detailsPanel.setVisibility(View.VISIBLE);
        securityPanel.setVisibility(View.GONE);

        // Creates a new service on each view creation; both steps use this instance.
        service = ServiceGenerator.createService(MyService.class);

        // Lets each details field be checked as soon as it loses focus, not only on submit.
        etEmail.setOnFocusChangeListener(this);
        etMobileNo.setOnFocusChangeListener(this);

        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);
        rootView.findViewById(R.id.btn_reset_pwd).setOnClickListener(this);

        return rootView;
    }


    /**
     * Both branches follow the same order: validate first, then check the network, and only then
     * start the call. A missing network shows a popup instead of a request.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_submit:
                // The && stops early, so when the email fails, the mobile number is not checked on
                // this click and its old error state stays as it was. Both checks must pass
                // because they also store email and mobileNo, which forgotPassword reads.
                if (validateEmail() && validateMobileNo()) {

                    // The single statement without braces is the whole true branch, so only a
                    // reachable network leads to the request.
                    if (GeneralUtils.isNetworkAvailable(getActivity()))
                        forgotPassword();

                    else {
                        dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available,
                                R.string.ok, R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, null);
                        dialog.show();
                    }
                }
                break;


            // Step two needs only the answer to be present; it reuses the request that step one
            // stored in req.
            case R.id.btn_reset_pwd:
                if (validateSecurityAnswer()) {

                    if (GeneralUtils.isNetworkAvailable(getActivity()))
                        resetPassword();

                    else {
                        dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available,
                                R.string.ok, R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, null);
                        dialog.show();
                    }
                }
                break;
        }
    }


    /**
     * Sends the email and mobile number. The outcome drives the screen: code 0 moves to the
     * security panel, code 3600 marks the offending input fields, and any other code shows a
     * popup.
     */
    private void forgotPassword() {

        // The spinner is final so that the callbacks below can close it. It is dismissed in
        // onCompleted or onError, whichever ends the stream.
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        // Replaces any earlier request, so pressing submit again starts step one from fresh
        // values.
        req = new ForgotLoginIdRequest(email, mobileNo);

        // subscribeOn moves the network work to a new thread, and observeOn brings every callback
        // back to the main thread, where the views below can be changed. Adding the result to
        // subscriptions ties its life to the fragment.
        subscriptions.add(service.forgotLoginIDStep1(req)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {

                    // RxJava calls this after onNext on a normal finish, so the spinner stays up
                    // while the response is handled.
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    // Connection refusal, timeout and unknown host share one fixed server message;
                    // any other failure shows the exception's own message.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();

                        if (e instanceof ConnectException ||
                                e instanceof SocketTimeoutException ||
                                e instanceof UnknownHostException) {

                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server,
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }

                        else {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(),
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    // The body is read once as bytes, parsed into a JSONObject, then turned back
                    // into a string for Gson. The raw JSONObject is kept because the 3600 branch
                    // reads the nested fieldValErrList map straight from it.
                    @Override
                    public void onNext(ResponseBody responseBody) {

                        if (responseBody != null) {

                            try {
                                // A body that is not a JSON object throws JSONException, which the
                                // catch below only prints, so the user sees no popup and stays on
                                // the details panel.
                                JSONObject json = new JSONObject(new String(responseBody.bytes()));
                                ForgotLoginIdResponse response = new Gson().fromJson(
                                        json.toString(), ForgotLoginIdResponse.class);

                                int responseCode = response.getResponseCode();

                                // For example, a response with responseCode 3600 and
                                // fieldValErrList {"3603": "..."} goes to the middle case, which
                                // puts an error on the email input.
                                switch (responseCode) {

                                    case 0: // show the security question
                                        detailsPanel.setVisibility(View.GONE);
                                        securityPanel.setVisibility(View.VISIBLE);
                                        etSecurityQuestion.setText(response.getSecurityQuestion());
                                        break;

                                    // If fieldValErrList is absent, getJSONObject throws and the
                                    // catch below swallows it, so no field is marked.
                                    case 3600: // validation error
                                        JSONObject objectErr = json.getJSONObject("fieldValErrList"); // field validation error list
                                        List<ErrorCode> errorCodeList = new ArrayList<>();

                                        // Each key of the error object is a code and its value a
                                        // message. Both go into an ErrorCode pair, but only the
                                        // code is used below; the shown text comes from
                                        // getErrorMessage.
                                        Iterator<String> keys = objectErr.keys();

                                        while (keys.hasNext()) {

                                            String key = keys.next(); // field error code
                                            String value = objectErr.getString(key); // field error message

                                            ErrorCode errorCode = new ErrorCode(key, value);
                                            errorCodeList.add(errorCode);
                                        }

                                        for (ErrorCode errorCode : errorCodeList) {

                                            // Codes 3613 and 3603 go to the email input, and 3614,
                                            // 3604 and 3634 go to the mobile input. Any other code
                                            // matches no case and is ignored without a message.
                                            switch (errorCode.getErrorCode()) {

                                                case "3613":
                                                case "3603":
                                                    inputEmail.setError(GeneralUtils.getErrorMessage(
                                                            getActivity(), errorCode.getErrorCode()));
                                                    etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                    break;

                                                case "3614":
                                                case "3604":
                                                case "3634":
                                                    inputMobileNo.setError(GeneralUtils.getErrorMessage(
                                                            getActivity(), errorCode.getErrorCode()));
                                                    etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                    break;
                                            }
                                        }
                                        break;

                                    // Any code other than 0 or 3600 is turned into text by
                                    // getErrorMessage and shown in a popup, leaving the details
                                    // panel in place.
                                    default:
                                        String errorMessage = GeneralUtils.getErrorMessage(getActivity(), responseCode);
                                        dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.ok,
                                                R.string.cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        }, null);
                                        dialog.show();
                                        break;
                                }

                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // A null body is treated as code 9999 and reported through the same
                            // lookup as server codes.
                            dialog = new AlertPopUpDialog(getActivity(),
                                    GeneralUtils.getErrorMessage(getActivity(), 9999),
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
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
     * Sends step two with the stored request. On code 0 it shows the returned user id, and on any
     * other code it shows the looked-up error; network failures are handled as in step one.
     */
    private void resetPassword() {

        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        // Changes the request built in step one, so email and mobile are those that passed step
        // one, not what the hidden fields hold now.
        req.setSecurityAnswer(securityAnswer);

        // Uses the same threading and lifetime as step one: work on a new thread, results on the
        // main thread, released at destroy.
        subscriptions.add(service.forgotLoginIDStep2(req)
                .subscribeOn(Schedulers.newThread())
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

                        if (e instanceof ConnectException ||
                                e instanceof SocketTimeoutException ||
                                e instanceof UnknownHostException) {

                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server,
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }

                        else {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(),
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    // Parses like step one, but step two has no field-error branch, so a 3600 here
                    // falls to the default popup.
                    @Override
                    public void onNext(ResponseBody responseBody) {

                        if (responseBody != null) {

                            try {
                                JSONObject json = new JSONObject(new String(responseBody.bytes()));

                                ForgotLoginIdResponse response = new Gson().fromJson(
                                        json.toString(), ForgotLoginIdResponse.class);

                                int responseCode = response.getResponseCode();

                                switch (responseCode) {

                                    case 0: // success
                                        // The id is joined into a literal English message, not a
                                        // string resource, and shown in an info dialog instead of
                                        // an alert.
                                        dialog = new InfoPopUpDialog(getActivity(), "Your Login ID is: " +
                                                response.getUserId(), R.string.ok, R.string.cancel,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        // After OK, the back action leaves the recovery
                                                        // screen, since the flow is done.
                                                        getActivity().onBackPressed();
                                                    }
                                                }, null);
                                        dialog.show();
                                        break;

                                    // Failure keeps the security panel open, so the user can
                                    // change the answer and press the button again with the same
                                    // stored request.
                                    default:
                                        String errorMessage = GeneralUtils.getErrorMessage(getActivity(), responseCode);
                                        dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.ok,
                                                R.string.cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        }, null);
                                        dialog.show();
                                        break;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // As in step one, a null body is reported as code 9999.
                            dialog = new AlertPopUpDialog(getActivity(),
                                    GeneralUtils.getErrorMessage(getActivity(), 9999),
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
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
     * Validates only when a field loses focus; gaining focus does nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        switch (v.getId()) {

            case R.id.et_email:
                if (!hasFocus) validateEmail();
                break;

            case R.id.et_mobile_number:
                if (!hasFocus) validateMobileNo();
                break;
        }
    }


    /**
     * Returns whether the email field passes, and on each call leaves the field in either the
     * normal or the error look. The reset steps come first so that an error from an earlier check
     * is cleared when the text is now valid.
     */
    private boolean validateEmail() {

        email = etEmail.getText().toString();
        etEmail.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputEmail.setErrorEnabled(false);

        // TextUtils.isEmpty covers the empty string, so "" is reported as missing, not as a bad
        // address.
        if (TextUtils.isEmpty(email)) {
            inputEmail.setError(getString(R.string.error_code_2004)); // Missing email
            etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;

        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            inputEmail.setError(getString(R.string.error_code_3613)); // Invalid email
            etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;

        }

        return true;
    }


    /**
     * Returns whether the mobile field passes, with the same clear-then-check pattern as the email
     * check, and stores the text in mobileNo.
     */
    private boolean validateMobileNo() {

        mobileNo = etMobileNo.getText().toString();
        etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputMobileNo.setErrorEnabled(false);

        // An empty field gets the missing message; non-empty text goes on to the prefix and length
        // rule.
        if (TextUtils.isEmpty(mobileNo)) {
            inputMobileNo.setError(getString(R.string.error_code_2010)); // Missing mobile number
            etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;

        } else if ((!mobileNo.startsWith("8") && !mobileNo.startsWith("9")) ||
                 mobileNo.length() < 8) {

            // The text must start with 8 or 9 and be at least eight characters long, with no upper
            // limit or digit check here. For example, "91234567" passes, "71234567" fails on the
            // prefix, and "9123" fails on the length.
            inputMobileNo.setError(getString(R.string.error_code_2110)); // Invalid mobile number
            etMobileNo.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;

        }

        return true;
    }


    /**
     * The only check for step two is that the answer is not empty. Any non-empty text, such as a
     * single space, passes and goes to the server.
     */
    private boolean validateSecurityAnswer() {

        // Stores the answer in securityAnswer, which resetPassword copies into the request, so
        // this check must run before the call.
        securityAnswer = etSecurityAnswer.getText().toString();
        etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputSecurityAnswer.setErrorEnabled(false);

        if (TextUtils.isEmpty(securityAnswer)) {
            inputSecurityAnswer.setError(getString(R.string.error_code_2013)); // Missing security answer
            etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;

        }

        return true;
    }

}
