/*
 * Checks the last logged-in user's password with two chained calls. initParam returns a code plus
 * a modulus and exponent, which GeneralUtils.encrypt uses to encrypt the typed password for logIn.
 * Any response code from either call reaches onNext as a User, so a single branch decides success
 * or an error message. The confirmed flag separates the two ways out: it is set before the pop on
 * success, so onDestroyView doesn't also send RESULT_CANCELED. The redirect name and vehicle
 * travel in the arguments and come back in the result Intent on both paths.
 */
package com.quamera.vcc.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.quamera.vcc.R;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.model.InitParam;
import com.quamera.vcc.model.InitParamRequest;
import com.quamera.vcc.model.LogInRequest;
import com.quamera.vcc.model.User;
import com.quamera.vcc.model.Vehicle;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.utils.MySharedPreferences;


import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Asks for the password again before a protected screen opens. The password is checked with
 * initParam and logIn for the last logged-in id. Then it pops itself and tells its target
 * fragment, which opens the screen named by ARG_REDIRECT_FRAGMENT_NAME on RESULT_OK; leaving it
 * sends RESULT_CANCELED.
 */
public class PasswordConfirmationFragment extends MyFragment {

    /**
     * These keys are only for the arguments; the result Intent uses ARG_REDIRECT_FRAGMENT_NAME and
     * ARG_VEHICLE, which are what the target reads.
     */
    private static final String ARG_REDIRECT_NAME = "com.quamera.vcc.fragments.args.ARG_REDIRECT_NAME";
    private static final String ARG_CONFIRM_VEHICLE = "com.quamera.vcc.fragments.args.ARG_CONFIRM_VEHICLE";

    private String redirectFragmentName;
    private Vehicle vehicle;
    /**
     * Becomes true only on an accepted password and is read in onDestroyView to suppress the
     * cancel result.
     */
    private boolean confirmed;
    private TextInputLayout inputPassword;
    private EditText etPassword;

    public static PasswordConfirmationFragment newInstance(String redirectFragmentName, Vehicle vehicle) {
        PasswordConfirmationFragment fragment = new PasswordConfirmationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_REDIRECT_NAME, redirectFragmentName);
        args.putSerializable(ARG_CONFIRM_VEHICLE, vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    public PasswordConfirmationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was created through newInstance, because the bare constructor
        // leaves getArguments() null.
        redirectFragmentName = getArguments().getString(ARG_REDIRECT_NAME);
        vehicle = (Vehicle) getArguments().getSerializable(ARG_CONFIRM_VEHICLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_confirmation, container, false);
        inputPassword = (TextInputLayout) view.findViewById(R.id.input_password);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etPassword.getText().toString();
                // An empty field only shows an inline error; no request is sent.
                if (TextUtils.isEmpty(password)) {
                    inputPassword.setError(getString(R.string.please_enter_password));
                } else {
                    // Clears the error left by an earlier empty submit before the check starts.
                    inputPassword.setError(null);
                    hideKeyboard();
                    checkPassword(password);
                }
            }
        });
        return view;
    }

    private void checkPassword(final String password) {
        // The user id comes from stored preferences, not from a User object passed in.
        final String userId = MySharedPreferences.getInstance(getActivity()).getLastLoggedUserId();
        final MyService service = ServiceGenerator.createService(MyService.class);
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();
        // concatMap starts logIn only after initParam has emitted, because the encryption needs
        // its modulus and exponent.
        service.initParam(new InitParamRequest(userId))
                .concatMap(new Func1<InitParam, Observable<User>>() {
                    @Override
                    public Observable<User> call(InitParam initParam) {
                        // A non-zero initParam code skips logIn and is wrapped in a User, so
                        // onNext handles it like a login failure; for example, code 5 becomes
                        // User(5) and its error message.
                        if (initParam.getResponseCode() != 0) {
                            return Observable.just(new User(initParam.getResponseCode()));
                        }
                        LogInRequest request = new LogInRequest(userId);
                        request.setEncryptedPwd(GeneralUtils.encrypt(initParam.getModulusValue(), initParam.getExponentValue(), password));
                        return service.logIn(request);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        pd.dismiss();
                        showCallError(e);
                    }

                    @Override
                    public void onNext(User user) {
                        // The field is cleared after every answer, right or wrong, so a retry
                        // starts empty.
                        etPassword.setText("");
                        int code = user.getResponseCode();
                        // 6222 and 6223 still mean the password was right.
                        if (code == 0 || code == 6222 || code == 6223) {
                            // This must be set before the pop below, because popping runs
                            // onDestroyView synchronously.
                            confirmed = true;
                            // The target is read while this fragment is still in the manager,
                            // before it pops itself.
                            Fragment target = getTargetFragment();
                            // After the pop the target is the visible screen, and it opens the
                            // redirect screen on RESULT_OK.
                            getFragmentManager().popBackStackImmediate();
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result());
                        } else {
                            // Any other code, for example a wrong password, shows its message and
                            // leaves this screen open for another try.
                            showMessage(GeneralUtils.getErrorMessage(getActivity(), code));
                        }
                    }
                });
    }

    /**
     * Both exits send the same payload, so the target can tell them apart only by the result code.
     */
    private Intent result() {
        Intent data = new Intent();
        data.putExtra(ARG_REDIRECT_FRAGMENT_NAME, redirectFragmentName);
        data.putExtra(ARG_VEHICLE, vehicle);
        return data;
    }

    @Override
    public void onDestroyView() {
        // isRemoving() is false when the view is only recreated, so that case sends nothing; a
        // target that is no longer added is skipped.
        super.onDestroyView();
        // Left without a confirmed password: the target hears RESULT_CANCELED.
        if (!confirmed && isRemoving() && getTargetFragment() != null && getTargetFragment().isAdded()) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, result());
        }
    }
}
