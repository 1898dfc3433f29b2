/*
 * Runs the log-in screen. It pre-fills the last used user ID, checks the app version on each
 * resume, and on a log-in click validates the input. It then asks the server for init parameters,
 * encrypts the password with the modulus and exponent it returns, and sends a log-in request with
 * device details. The button, sign-up result and fingerprint-ID paths all end in doLogin, which
 * reads the userId and password fields, so those must be set first, by validateFields or by
 * onActivityResult. The response code then picks MainActivity with a navigation target, a
 * reset-password offer or an error popup, and every network call sits in one subscription set
 * released in onDestroy.
 */
package com.quamera.vcc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.quamera.vcc.R;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.customview.InfoPopUpDialog;
import com.quamera.vcc.model.AppVersion;
import com.quamera.vcc.model.InitParam;
import com.quamera.vcc.model.InitParamRequest;
import com.quamera.vcc.model.LogInRequest;
import com.quamera.vcc.model.User;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.utils.MySharedPreferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LogInv22Fragment extends Fragment implements View.OnClickListener {

    /**
     * API proxy from ServiceGenerator, built in onCreateView; onResume and the click handlers run
     * after that, so doLogin and getAppVersion find it set.
     */
    private MyService service;
    /** The calls in flight: released at destroy, so that no answer reaches a gone screen. */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * User ID box, read by validateFields; the AllCaps filter means what it holds is already upper
     * case.
     */
    private EditText etUserId;
    /**
     * Password box, emptied when a log-in attempt ends, whether by onCompleted or onError.
     */
    private EditText etPassword;
    /**
     * Latest popup shown. The anonymous click handlers read this field when clicked, so they
     * dismiss whichever popup it holds at that moment.
     */
    private Dialog dialog;

    /**
     * -1 means no target screen. It is set from the sign-up result, or to the add-vehicle item in
     * onNext, and passed to MainActivity as its navigation extra.
     */
    private int navigationId = -1;
    /**
     * Credentials that doLogin sends, filled by validateFields on a button press or by
     * onActivityResult after sign-up.
     */
    private String userId;
    private String password;
    /**
     * True while an update popup is up, and onResume skips the version check then. A non-forced
     * update clears it on either button; a forced one never does.
     */
    private Boolean showUpdate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);
        // log in screen
        TextView txtSignUp = (TextView) view.findViewById(R.id.txt_sign_up);
        etUserId = (EditText) view.findViewById(R.id.et_user_id);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        // Upper-cases each character entered, so typing ab12 shows AB12.
        etUserId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Pre-fill with the ID that the last successful log-in stored in onNext; the box stays
        // blank when none was saved.
        if (!TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getLastLoggedUserId())) {
            etUserId.setText(MySharedPreferences.getInstance(getActivity()).getLastLoggedUserId());
        }
        // The sign-up prompt string is parsed as HTML, so any markup in it shows as styling.
        txtSignUp.setText(Html.fromHtml(getString(R.string.click_to_sign_up)));
        service = ServiceGenerator.createService(MyService.class);
        // set click listeners on the sign up views and buttons
        txtSignUp.setOnClickListener(this);
        // The sign-up text, image and button all share one case in onClick.
        view.findViewById(R.id.img_sign_up).setOnClickListener(this);
        view.findViewById(R.id.btn_sign_up).setOnClickListener(this);
        view.findViewById(R.id.btn_forgot_password).setOnClickListener(this);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_forgot_user_id).setOnClickListener(this);
        return view;
    }

    /**
     * Runs on every return to the screen. With a network it checks the app version unless an
     * update popup is already up; without one it only shows a no-network alert, and the version
     * check waits for a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            if (!showUpdate) {
                getAppVersion();
            }
        } else {
            dialog = new AlertPopUpDialog(getActivity(),
                    R.string.network_not_available,
                    R.string.ok, R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, null);
            dialog.show();
        }

    }

    /**
     * A CompositeSubscription that has been unsubscribed also unsubscribes anything added to it
     * later, so a call started after this point never delivers.
     */
    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Sign-up is added on top of this fragment, which stays in place beneath as the result target.
     * Forgot password and forgot user ID replace it instead. All three screens go on the back
     * stack, so Back returns here.
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction fragmentTransaction;
        switch (v.getId()) {
            case R.id.btn_sign_up:
            case R.id.txt_sign_up:
            case R.id.img_sign_up:
                //  click sign up
                fragmentTransaction = getFragmentManager().beginTransaction();
                Fragment fragment = new SignUpFragment();
                // The request code must match the check in onActivityResult(), which logs in with
                // the credentials the sign-up screen returns.
                fragment.setTargetFragment(this, LogInFragment.AUTO_LOGIN_CODE);
                fragmentTransaction.add(R.id.main_container, fragment,
                        SignUpFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(SignUpFragment.class.getSimpleName());
                fragmentTransaction.commit();
                break;
            case R.id.btn_login:
                // click log in
                String errorMessage = validateFields();
                if (!TextUtils.isEmpty(errorMessage)) {
                    // Bad input: Back only closes the popup, while the second button opens the
                    // forgot-password screen, the same as btn_forgot_password does.
                    dialog = new AlertPopUpDialog(getActivity(),
                            errorMessage,
                            R.string.back, R.string.reset_password_cap, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            FragmentTransaction transaction = getFragmentManager()
                                    .beginTransaction();
                            transaction.replace(R.id.main_container, new ForgotPasswordFragment(),
                                    ForgotPasswordFragment.class.getSimpleName());
                            transaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                            transaction.commit();
                        }
                    });
                    dialog.show();
                } else if (!GeneralUtils.isNetworkAvailable(getActivity())) {
                    dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available,
                            R.string.ok, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, null);
                    dialog.show();
                } else if (!TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getFpId())
                        && !userId.equalsIgnoreCase(MySharedPreferences.getInstance(getActivity()).getFpId())) {
                    // user id is different with the one use to login by finger print
                    dialog = new InfoPopUpDialog(getActivity(), R.string.delete_previous_login_details, R.string.proceed, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A fingerprint ID is stored and differs from the typed ID, ignoring
                            // case. Stored ABC with typed abc gives no prompt, while typed XYZ
                            // prompts. Proceed wipes the stored fingerprint ID and password, then
                            // logs in; Cancel keeps them and does not log in.
                            MySharedPreferences.getInstance(getActivity()).setFpId("");
                            MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                            dialog.dismiss();
                            doLogin(false);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // No stored fingerprint ID, or it matches the typed one ignoring case, so log
                    // in directly.
                    doLogin(false);
                }
                break;
            case R.id.btn_forgot_password:
                // click forgot password button
                fragmentTransaction = getFragmentManager().beginTransaction();
                // Replaces this screen, unlike sign-up, because no result comes back from here.
                fragmentTransaction.replace(R.id.main_container, new ForgotPasswordFragment(),
                        ForgotPasswordFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                fragmentTransaction.commit();
                break;
            case R.id.btn_forgot_user_id:
                // click forgot user id button
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container, new ForgotUserIDFragment(),
                        ForgotUserIDFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(ForgotUserIDFragment.class.getSimpleName());
                fragmentTransaction.commit();
                break;
        }
    }

    /**
     * Gets the sign-up screen's result through the target-fragment link set in onClick. Only
     * RESULT_OK with the matching request code logs in, using the returned ID, password and
     * navigation target, with -1 when no target was sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LogInFragment.AUTO_LOGIN_CODE && resultCode == Activity.RESULT_OK) {
            userId = data.getStringExtra(LogInFragment.EXTRA_AUTO_LOGIN_PARAM_1);
            password = data.getStringExtra(LogInFragment.EXTRA_AUTO_LOGIN_PARAM_2);
            navigationId = data.getIntExtra(LogInFragment.EXTRA_NAVIGATION_ID, -1);
            doLogin(false);
        }
    }

    /**
     * Two chained calls. initParam for userId returns a modulus and exponent that
     * GeneralUtils.encrypt applies to the password, and concatMap starts the log-in call only
     * after that reply arrives. Work runs on a new thread and results come back on the main
     * thread. isUseFp is saved as the fingerprint-login preference on success, and it decides
     * whether code 6101 wipes the stored fingerprint credentials.
     */
    private void doLogin(final boolean isUseFp) {
        // logic to login
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();
        subscriptions.add(service.initParam(new InitParamRequest(userId)).concatMap(new Func1<InitParam, Observable<User>>() {
            @Override
            public Observable<User> call(InitParam initParam) {
                if (initParam.getResponseCode() == 0) {
                    String encryptedPwd = GeneralUtils.encrypt(initParam.getModulusValue(), initParam.getExponentValue(), password);
                    LogInRequest logInRequest = new LogInRequest(userId);
                    logInRequest.setEncryptedPwd(encryptedPwd);
                    String deviceType = Build.MODEL;
                    // Device identifier: from API level Q on it is the ANDROID_ID setting. Before
                    // that it is the telephony device ID, read only when READ_PHONE_STATE is
                    // granted, and otherwise it stays empty.
                    String imei = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        imei = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    } else {
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE)
                                == PackageManager.PERMISSION_GRANTED) {
                            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            imei = manager.getDeviceId();
                        }
                    }
                    String osVersion = Build.VERSION.RELEASE;
                    // First install day as eight digits, year then month then day, in the default
                    // locale. It stays empty if the package lookup throws.
                    String installedDate = "";
                    try {
                        Calendar calendar = Calendar.getInstance();
                        PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                                getActivity().getPackageName(), 0);
                        calendar.setTimeInMillis(packageInfo.firstInstallTime);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        installedDate = dateFormat.format(calendar.getTime());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    logInRequest.setDeviceType(deviceType);
                    logInRequest.setImei(imei);
                    logInRequest.setOsVersion(osVersion);
                    logInRequest.setInstalledDate(installedDate);
                    logInRequest.setMfaFlg("Y");
                    return service.logIn(logInRequest);
                } else {
                    // Init failed, so no log-in call is made. Its code is wrapped in a User and
                    // onNext reports it through the same code checks as a log-in reply.
                    return Observable.just(new User(initParam.getResponseCode()));
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<User>() {
                    // Runs after onNext, so the popup and password box are cleared on every
                    // outcome that did not error.
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                        etPassword.setText("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        etPassword.setText("");
                        // Connection refused, timeout and unknown host get the fixed
                        // cannot-connect message. Any other error shows its own message text.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException
                                || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server,
                                    R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        } else {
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

                    @Override
                    public void onNext(User user) {
                        // Code 0 stores the user as JSON plus the typed ID, then opens
                        // MainActivity. A BIZ user with no fleet vehicles, or a PER user with no
                        // vehicles, goes to add-vehicle; otherwise the target is the one from
                        // sign-up, or -1.
                        if (user.getResponseCode() == 0) {
                            Gson gson = new Gson();
                            // set who logged in
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);
                            // if user type is Biz and assigned vehicles is empty, navigate to adding vehicle screen
                            // if user type is Person and registered vehicle info is empty, navigate to adding vehicle screen
                            // else navigate to home page
                            if ((user.getUserType().equals("BIZ")
                                    && user.getFltVehicles().size() == 0)
                                    || (user.getUserType().equals("PER")
                                    && user.getVehicles().size() == 0)) {
                                navigationId = R.id.nav_add_veh;
                            }
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra(MainActivity.EXTRA_NAVIGATION_ID, navigationId);

                            startActivity(intent);
                            getActivity().finish();
                            MySharedPreferences.getInstance(getActivity()).setUseFpLogin(isUseFp);
                            MySharedPreferences.getInstance(getActivity()).setChangeLoginID(true);
                        } else if (user.getResponseCode() == 6222) {
                            Gson gson = new Gson();
                            // set who logged in
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra(MainActivity.EXTRA_NAVIGATION_ID, R.id.nav_change_password);
                            startActivity(intent);
                            getActivity().finish();
                            MySharedPreferences.getInstance(getActivity()).setUseFpLogin(isUseFp);
                        } else if (user.getResponseCode() == 6223) {
                            Gson gson = new Gson();
                            // set who logged in
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra(MainActivity.EXTRA_NAVIGATION_ID, R.id.nav_change_password);
                            startActivity(intent);
                            getActivity().finish();
                            MySharedPreferences.getInstance(getActivity()).setUseFpLogin(isUseFp);
                            MySharedPreferences.getInstance(getActivity()).setChangeLoginID(false);
                        } else if (user.getResponseCode() == 6101) {
                            if (isUseFp) {
                                MySharedPreferences.getInstance(getActivity()).setFpId("");
                                MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                            }
                            String errorMessage = GeneralUtils.getErrorMessage(getActivity(),
                                    user.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errorMessage,
                                    R.string.back, R.string.reset_password_cap, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    FragmentTransaction transaction = getFragmentManager()
                                            .beginTransaction();
                                    transaction.replace(R.id.main_container, new ForgotPasswordFragment(),
                                            ForgotPasswordFragment.class.getSimpleName());
                                    transaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                                    transaction.commit();
                                }
                            });
                            dialog.show();
                        } else {
                            // Any other code is mapped to text by GeneralUtils.getErrorMessage and
                            // shown with a single OK button.
                            String errorMessage = GeneralUtils.getErrorMessage(getActivity(),
                                    user.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errorMessage,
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
     * method used to get last version
     */
    private void getAppVersion() {
        // Same progress popup as doLogin. An error only dismisses it and logs the trace, so the
        // screen stays usable with no update prompt.
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();
        subscriptions.add(service.getAppVersion().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers
                .mainThread())
                .subscribe(new Subscriber<AppVersion>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                    }

                    @Override
                    public void onNext(final AppVersion appVersion) {
                        if (appVersion.getResponseCode() == 0) {
                            // compare the new version with current version
                            if (appVersion.isNewVersion("3.0.8")) {
                                // Forced update: Update now leaves the popup open, no Later button
                                // is passed, and showUpdate stays true, so onResume does not check
                                // again.
                                final Boolean isRequired = appVersion.getAndroidUpdateFlag();
                                // Close a popup that is still up, such as the no-network alert,
                                // before the update popup takes over the dialog field.
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                                showUpdate = true;
                                dialog = new AlertPopUpDialog(getActivity(), R.string.new_version_available,
                                        R.string.update_now, R.string.update_later, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!isRequired) {
                                            // dismiss the dialog when the update is not forced
                                            dialog.dismiss();
                                            showUpdate = false;
                                        }
                                        // Opens the store page through the market URI. If no app
                                        // handles it, ActivityNotFoundException switches to the
                                        // web store URL for the same package.
                                        String appPackageName = getActivity().getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" +
                                                            appPackageName)));
                                        }
                                    }
                                }, isRequired ? null : new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        showUpdate = false;
                                    }
                                });
                                dialog.show();
                            }
                        } else {
                            // A non-zero version-check code is shown as its mapped message, in the
                            // same way as log-in errors.
                            String errorMessage = GeneralUtils.getErrorMessage(getActivity(),
                                    appVersion.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errorMessage,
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
     * method returns Zero if both are the same
     */
    private int compareVersions(String oldVer, String newVer) {
        String[] oldNumbers = oldVer.split("\\.");
        String[] newNumbers = newVer.split("\\.");
        int maxIndex = Math.max(oldNumbers.length, newNumbers.length);

        for (int i = 0; i < maxIndex; i++) {
            Integer oldVersionPart = i < oldNumbers.length ? Integer.parseInt(oldNumbers[i]) : 0;
            Integer newVersionPart = i < newNumbers.length ? Integer.parseInt(newNumbers[i]) : 0;

            if (oldVersionPart.compareTo(newVersionPart) != 0) {
                return oldVersionPart.compareTo(newVersionPart);
            }
        }

        return 0;
    }

    /**
     * Returns the first problem as a message, or null when the input is fine. The ID is read first
     * and the password only after the ID passes, so a bad ID leaves password as it was. An empty
     * box also gets focus, and an ID that User.isNRICFIN accepts is rejected.
     */
    private String validateFields() {
        userId = etUserId.getText().toString();
        if (TextUtils.isEmpty(userId)) {
            etUserId.requestFocus();
            return getString(R.string.please_enter_user_id);
        } else if (User.isNRICFIN(userId)) {
            return getString(R.string.invalid_login_id);
        } else {
            password = etPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                etPassword.requestFocus();
                return getString(R.string.please_enter_password);
            } else if (!password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[\\d])(?=.{8,}).+$")) {
                etPassword.requestFocus();
                return getString(R.string.error_code_2111);
            }
        }
        return null;
    }

}
