/*
 * Runs the login screen: a user id and password form, an optional fingerprint login that decrypts
 * a stored password with a key from the Android keystore, links to sign-up and password or id
 * recovery, and an app version check each time the screen resumes. Every login path fills userId
 * and password, from validateFields, decrypt or a sign-up result, and then calls doLogin. doLogin
 * fetches encryption parameters, sends the encrypted password with device details, and routes on
 * the response code to MainActivity, a multi-factor screen or an error popup. keyStore, km, fpm
 * and cipher are set up in onCreateView and must exist before initCipher or decrypt run. All
 * popups share the single dialog field, and every network call is held in subscriptions until
 * onDestroy.
 */
package com.quamera.vcc.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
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

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * LogIn Screen
 */
public class LogInFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = LogInFragment.class.getSimpleName();
    /**
     * Extras that a sign-up result carries back. onActivityResult reads the navigation id, with -1
     * when it is absent, plus user id (PARAM_1) and password (PARAM_2) to log in at once.
     */
    public static final String EXTRA_NAVIGATION_ID = "com.quamera.vcc.fragments.extras.EXTRA_NAVIGATION_ID";
    public static final String EXTRA_AUTO_LOGIN_PARAM_1 = "com.quamera.vcc.fragments.extras.EXTRA_AUTO_LOGIN_PARAM_1";
    public static final String EXTRA_AUTO_LOGIN_PARAM_2 = "com.quamera.vcc.fragments.extras.EXTRA_AUTO_LOGIN_PARAM_2";
    /**
     * Request code set on SignUpFragment as its target. Only a RESULT_OK under this code starts an
     * automatic login in onActivityResult.
     */
    public static final int AUTO_LOGIN_CODE = 9;
    /**
     * Request code set on FingerprintSetupFragment as its target. A RESULT_CANCELED under it hides
     * the fingerprint button.
     */
    public static final int FINGER_PRINT_SETUP_CODE = 2;
    /**
     * Request code for the USE_FINGERPRINT permission request. onRequestPermissionsResult acts
     * only on this code.
     */
    private static final int USE_FINGER_PRINT_CODE = 1;
    /**
     * Alias of the secret key that initCipher looks up in the Android keystore to decrypt the
     * stored fingerprint password.
     */
    public final static String PASSWORD_SECRET_KEY = "encrypted_password";

    // UI references.
    private EditText etUserId;
    /**
     * Cleared after every finished or failed login call, so a typed password does not stay on
     * screen.
     */
    private EditText etPassword;
    private ImageView btnFingerPrint;
    /**
     * One reference shared by every popup on this screen. Each new popup overwrites it, and the
     * anonymous listeners dismiss whatever it holds when they are clicked.
     */
    private Dialog dialog;
    private MyService service;
    /** The calls in flight: released at destroy, so that no answer reaches a gone screen. */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Screen that MainActivity opens after a successful login. It stays -1 unless a sign-up result
     * supplies one, and doLogin overrides it with the add-vehicle screen when the user has no
     * vehicles.
     */
    private int navigationId = -1;
    /**
     * Credentials for the next doLogin call. validateFields, onActivityResult and decrypt each
     * write both fields before doLogin reads them.
     */
    private String userId;
    private String password;
    /**
     * Set only on API 23 and above inside onCreateView, and null otherwise. Every fingerprint path
     * checks the SDK level before using them.
     */
    private KeyguardManager km;
    private FingerprintManager fpm;
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * True while an update prompt opened by getAppVersion is still on screen, so that onResume
     * does not fetch the version again and stack a second prompt.
     */
    private Boolean showUpdate = false;

    /**
     * Inflates the form, restores the last logged-in id, and decides whether the fingerprint
     * button is shown. When a complete fingerprint login is stored, it opens the fingerprint
     * dialog right away without waiting for a tap.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);

        TextView txtSignUp = (TextView) view.findViewById(R.id.txt_sign_up);
        etUserId = (EditText) view.findViewById(R.id.et_user_id);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        btnFingerPrint = (ImageView) view.findViewById(R.id.btn_finger_print);

        // Convert to uppercase
        etUserId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // Pre-fills the id from the last successful login, which doLogin saves with
        // setLastLoggedUserId.
        if (!TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getLastLoggedUserId()))
            etUserId.setText(MySharedPreferences.getInstance(getActivity()).getLastLoggedUserId());

        txtSignUp.setText(Html.fromHtml(getString(R.string.click_to_sign_up)));
        service = ServiceGenerator.createService(MyService.class);

        // The fingerprint API and keystore key properties used below exist only from API 23, so
        // older devices simply hide the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            km = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            fpm = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);

            // Set fingerprint icon visibility
            if (fpm != null && km != null) {
                // The button becomes clickable only with both permission and hardware present.
                // Without permission, it asks with USE_FINGER_PRINT_CODE, and
                // onRequestPermissionsResult repeats the hardware check on a grant.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {

                    if (fpm.isHardwareDetected()) {
                        btnFingerPrint.setVisibility(View.VISIBLE);
                        btnFingerPrint.setOnClickListener(this);
                    } else {
                        btnFingerPrint.setVisibility(View.GONE);
                    }
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.USE_FINGERPRINT}, USE_FINGER_PRINT_CODE);
                }

                // Failures here and for the cipher below are only logged, which leaves the field
                // null.
                try {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                } catch (KeyStoreException e) {
                    Log.w(TAG, e);
                }

                // AES in CBC mode with PKCS7 padding. initCipher puts it in decrypt mode with the
                // stored IV before any fingerprint prompt can use it.
                try {
                    cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    Log.w(TAG, e);
                }

                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {

                    // Auto-prompts only when the lock screen is secure, at least one fingerprint
                    // is enrolled, and both a stored fingerprint id and encrypted password exist.
                    // The order of the checks means the keystore is touched only after the cheap
                    // checks pass.
                    if (km.isKeyguardSecure() && fpm.hasEnrolledFingerprints() &&
                            !TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getFpId()) &&
                            !TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getFpPwd()))
                    {
                        // A false result, for example when the key is permanently invalidated,
                        // skips the prompt silently. The user can still type a password or tap the
                        // button, which then leads to setup.
                        if (initCipher(cipher, PASSWORD_SECRET_KEY)) {
                            FingerprintAuthenticationDialogFragment dialogFragment = new FingerprintAuthenticationDialogFragment();
                            dialogFragment.setPreviousFragment(this);
                            // The cipher is passed already initialised for decryption. decrypt
                            // later calls doFinal on the cipher inside this CryptoObject.
                            dialogFragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                            dialogFragment.show(getFragmentManager(), FingerprintAuthenticationDialogFragment.class.getSimpleName());
                        }
                    }
                }

            } else {
                btnFingerPrint.setVisibility(View.GONE);
            }

        } else {
            btnFingerPrint.setVisibility(View.GONE);
        }

        // Every click on this screen goes through this fragment's onClick, which switches on the
        // view id.
        txtSignUp.setOnClickListener(this);
        view.findViewById(R.id.img_sign_up).setOnClickListener(this);
        view.findViewById(R.id.btn_sign_up).setOnClickListener(this);
        view.findViewById(R.id.btn_forgot_password).setOnClickListener(this);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_forgot_user_id).setOnClickListener(this);

        return view;
    }

    /**
     * Once it is unsubscribed, a CompositeSubscription also unsubscribes anything added later, so
     * a doLogin or getAppVersion started after this point delivers nothing.
     */
    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Runs on every return to the screen, including coming back from the store or security
     * settings. The version check is skipped while an update prompt is still showing. With no
     * network, only a notice appears and no call is made.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (GeneralUtils.isNetworkAvailable(getActivity())) {
            if (! showUpdate) {
                getAppVersion();
            }
        } else {
            dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, null);
            dialog.show();
        }
    }

    /**
     * Routes each tappable view. Sign-up, forgot-password and forgot-id open new fragments in
     * main_container on the back stack. Login validates and then logs in. The fingerprint button
     * either prompts or leads to setup.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.img_sign_up:
            case R.id.txt_sign_up:
            case R.id.btn_sign_up: {
                // Adds SignUpFragment on top rather than replacing this one, with this fragment as
                // target, so the sign-up result can come back through onActivityResult with
                // AUTO_LOGIN_CODE.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                Fragment fragment = new SignUpFragment();
                fragment.setTargetFragment(this, AUTO_LOGIN_CODE);
                fragmentTransaction.add(R.id.main_container, fragment, SignUpFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(SignUpFragment.class.getSimpleName());
                fragmentTransaction.commit();
                break;
            }
            case R.id.btn_forgot_password: {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container, new ForgotPasswordFragment(), ForgotPasswordFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                fragmentTransaction.commit();
                break;
            }
            case R.id.btn_forgot_user_id: {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container, new ForgotUserIDFragment(), ForgotUserIDFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(ForgotUserIDFragment.class.getSimpleName());
                fragmentTransaction.commit();
                break;
            }
            case R.id.btn_login: {

                // validateFields also stores the trimmed-free typed values in userId and password,
                // which doLogin reads. A non-null result is the message to show.
                String errorMessage = validateFields();
                if (!TextUtils.isEmpty(errorMessage)) {
                    // The second button of the error popup jumps straight to password reset, like
                    // btn_forgot_password does.
                    dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.back, R.string.reset_password_cap,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.main_container, new ForgotPasswordFragment(), ForgotPasswordFragment.class.getSimpleName());
                                    fragmentTransaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                                    fragmentTransaction.commit();
                                }
                            });
                    dialog.show();
                } else {
                    if (GeneralUtils.isNetworkAvailable(getActivity())) {
                        // A typed id may log in directly when no fingerprint id is stored or when
                        // it matches the stored one ignoring case. Otherwise the user must agree
                        // to clear the stored fingerprint login first. For example, with "ABC"
                        // stored and "XYZ" typed, Proceed wipes both stored values and logs in,
                        // while Cancel keeps them and does not log in.
                        if (TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getFpId()) ||
                                userId.equalsIgnoreCase(MySharedPreferences.getInstance(getActivity()).getFpId())) {
                            doLogin(false);
                        } else {
                            dialog = new InfoPopUpDialog(getActivity(), R.string.delete_previous_login_details,
                                    R.string.proceed, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MySharedPreferences.getInstance(getActivity()).setFpId("");
                                            MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                                            dialog.dismiss();
                                            doLogin(false);
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Just dismiss without deleting the saved login details
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        }
                    } else {
                        dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel,
                                new View.OnClickListener() {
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
            // Does nothing below API 23. km and fpm are non-null here only because the button gets
            // this listener solely on the path where both were found.
            case R.id.btn_finger_print: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {

                        if (km.isKeyguardSecure() && fpm.hasEnrolledFingerprints()) {
                            // Setup opens when either stored value is missing or the cipher cannot
                            // be initialised. Because of short-circuit evaluation, initCipher runs
                            // only when both values exist.
                            if (TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getFpId()) ||
                                    TextUtils.isEmpty(MySharedPreferences.getInstance(getActivity()).getFpPwd()) ||
                                    !initCipher(cipher, PASSWORD_SECRET_KEY)) {

                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                Fragment fragment = new FingerprintSetupFragment();
                                // Target with FINGER_PRINT_SETUP_CODE so that a cancelled setup
                                // hides the button through onActivityResult.
                                fragment.setTargetFragment(this, FINGER_PRINT_SETUP_CODE);
                                fragmentTransaction.replace(R.id.main_container, fragment, FingerprintSetupFragment.class.getSimpleName());
                                fragmentTransaction.addToBackStack(FingerprintSetupFragment.class.getSimpleName());
                                fragmentTransaction.commit();
                            }
                            else {
                                FingerprintAuthenticationDialogFragment dialogFragment = new FingerprintAuthenticationDialogFragment();
                                dialogFragment.setPreviousFragment(this);
                                dialogFragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                                dialogFragment.show(getFragmentManager(), FingerprintAuthenticationDialogFragment.class.getSimpleName());
                            }
                        } else {
                            // No secure lock screen or no enrolled fingerprint: OK opens the
                            // system security settings so the user can add them.
                            dialog = new AlertPopUpDialog(getActivity(), R.string.set_up_fingerprint, R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                            startActivity(intent);
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        }
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.USE_FINGERPRINT}, USE_FINGER_PRINT_CODE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles results from the two target fragments. A successful sign-up logs in at once with the
     * returned credentials as a non-fingerprint login. A cancelled fingerprint setup hides the
     * button. Other codes and results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AUTO_LOGIN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                userId = data.getStringExtra(EXTRA_AUTO_LOGIN_PARAM_1);
                password = data.getStringExtra(EXTRA_AUTO_LOGIN_PARAM_2);
                navigationId = data.getIntExtra(EXTRA_NAVIGATION_ID, -1);
                doLogin(false);
            }
        }
        else if (requestCode == FINGER_PRINT_SETUP_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                btnFingerPrint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the first grant result is checked, which matches the single permission asked for. On a
     * grant, the button is shown only if fingerprint hardware exists, the same as in onCreateView.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == USE_FINGER_PRINT_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (fpm.isHardwareDetected()) {
                btnFingerPrint.setVisibility(View.VISIBLE);
                btnFingerPrint.setOnClickListener(this);
            } else {
                btnFingerPrint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs a two-step login and routes on the outcome. The first call fetches the encryption
     * parameters. concatMap then starts the login call only after that answer, encrypting the
     * password with the returned modulus and exponent. isUseFp records whether the credentials
     * came from the fingerprint path, and it is saved and passed on to the multi-factor screen.
     */
    private void doLogin(final boolean isUseFp)
    {
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        subscriptions.add(service.initParam(new InitParamRequest(userId))
                .concatMap(new Func1<InitParam, Observable<User>>() {
                    @Override
                    public Observable<User> call(InitParam initParam) {
                        // Any non-zero code from the first call skips the login call. It is
                        // wrapped in a User carrying that code, so onNext's error branches report
                        // it the same way as a login failure.
                        if (initParam.getResponseCode() == 0)
                        {
                            String encryptedPwd = GeneralUtils.encrypt(initParam.getModulusValue(), initParam.getExponentValue(), password);
                            LogInRequest loginRequest = new LogInRequest(userId);
                            loginRequest.setEncryptedPwd(encryptedPwd);

                            // Device details sent with the login. From Android 10 the imei field
                            // carries ANDROID_ID. Below that, it carries the telephony device id
                            // only if READ_PHONE_STATE is granted, otherwise an empty string.
                            String deviceType, imei = "", osVersion, installedDate = "";
                            deviceType = Build.MODEL;
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                imei = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            } else   {
                                if (ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                                {
                                    TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                    imei = tm.getDeviceId();
                                }
                            }
                            osVersion = Build.VERSION.RELEASE;

                            // The install date is sent as eight digits, year then month then day,
                            // from the package's firstInstallTime. If the package lookup fails, it
                            // stays an empty string.
                            try {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(getActivity().getPackageManager()
                                        .getPackageInfo(getActivity().getPackageName(), 0).firstInstallTime);
                                installedDate =  new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(calendar.getTime());

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            loginRequest.setDeviceType(deviceType);
                            loginRequest.setImei(imei);
                            loginRequest.setOsVersion(osVersion);
                            loginRequest.setInstalledDate(installedDate);
                            loginRequest.setMfaFlg("Y");

                            return service.logIn(loginRequest);
                        }
                        else {
                            return Observable.just(new User(initParam.getResponseCode()));
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    // Clears the password field after a completed call, whatever onNext did, so a
                    // retry needs the password typed again.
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
                        // Connection, timeout and unknown-host failures get a fixed cannot-connect
                        // message. Any other exception shows its own message text.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(User user) {
                        // A code of 0 saves the user as JSON and the id for pre-filling next time,
                        // then starts MainActivity and finishes this activity. The preference
                        // writes after finish still run, because finish does not end this method.
                        if (user.getResponseCode() == 0)
                        {
                            Gson gson = new Gson();
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);

                            // A business user with no fleet vehicles, or a personal user with no
                            // vehicles, lands on the add-vehicle screen. This overrides any
                            // navigation id from sign-up.
                            if  (( user.getUserType().equals("BIZ") && user.getFltVehicles().size() == 0) ||
                                    (user.getUserType().equals("PER") && user.getVehicles().size() == 0))
                                navigationId = R.id.nav_add_veh;

                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra(MainActivity.EXTRA_NAVIGATION_ID, navigationId);
                            startActivity(intent);
                            getActivity().finish();

                            MySharedPreferences.getInstance(getActivity()).setUseFpLogin(isUseFp);
                            MySharedPreferences.getInstance(getActivity()).setChangeLoginID(true);
                        }
                        else if (user.getResponseCode() == 6222) {
                            Gson gson = new Gson();
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);

                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra(MainActivity.EXTRA_NAVIGATION_ID, R.id.nav_change_password);
                            startActivity(intent);
                            getActivity().finish();

                            MySharedPreferences.getInstance(getActivity()).setUseFpLogin(isUseFp);
                        } else if (user.getResponseCode() == 6223) {
                            Gson gson = new Gson();
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);

                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra(MainActivity.EXTRA_NAVIGATION_ID, R.id.nav_change_password);
                            startActivity(intent);
                            getActivity().finish();

                            MySharedPreferences.getInstance(getActivity()).setUseFpLogin(isUseFp);
                            MySharedPreferences.getInstance(getActivity()).setChangeLoginID(false);
                        } else if (user.getResponseCode() == 6101) {
                            // After a fingerprint login gets code 6101, the stored id and password
                            // are wiped, so the next button tap leads to setup instead of retrying
                            // the same stored password.
                            if (isUseFp) {
                                MySharedPreferences.getInstance(getActivity()).setFpId("");
                                MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                            }
                            String errorMessage = GeneralUtils.getErrorMessage(getActivity(), user.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.back, R.string.reset_password_cap,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                            fragmentTransaction.replace(R.id.main_container, new ForgotPasswordFragment(), ForgotPasswordFragment.class.getSimpleName());
                                            fragmentTransaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                                            fragmentTransaction.commit();
                                        }
                                    });
                            dialog.show();
                        } else if (user.getResponseCode() ==  5110) {
                            // Code 5110 hands the server token, the fingerprint flag and the id to
                            // MFAuthenticationFragment, which replaces this screen on the back
                            // stack.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.main_container, MFAuthenticationFragment.newInstance(user.getToken(), isUseFp, userId),
                                    MFAuthenticationFragment.class.getSimpleName());
                            fragmentTransaction.addToBackStack(MFAuthenticationFragment.class.getSimpleName());
                            fragmentTransaction.commit();
                        } else {
                            // Any other code is mapped to a message by
                            // GeneralUtils.getErrorMessage.
                            String errorMessage = GeneralUtils.getErrorMessage(getActivity(), user.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
                            dialog.show();
                        }
                    }
                }));
    }

    /**
     * Asks the server for the current app version. When the response says "3.0.8" is outdated, it
     * shows an update prompt. A required update removes the Later button and keeps the prompt and
     * showUpdate in place after Update is tapped, so the user cannot continue past it. A failed
     * call is only logged, while a non-zero response code shows its mapped error.
     */
    private void getAppVersion()
    {
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        subscriptions.add(service.getAppVersion()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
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
                    public void onNext(AppVersion response) {
                        if (response.getResponseCode() == 0)
                        {
                            boolean isRequired = false;

                            if (response.isNewVersion("3.0.8"))
                            {
                                isRequired = response.getAndroidUpdateFlag();

                                // Closes any popup already shown, such as the no-network notice,
                                // because the dialog field is about to be overwritten and that
                                // popup could no longer be dismissed through it.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                showUpdate = true;
                                // Copies the flag into a final local so the anonymous listeners
                                // below can capture it.
                                boolean finalIsRequired = isRequired;

                                dialog = new AlertPopUpDialog(getActivity(), R.string.new_version_available, R.string.update_now,
                                        R.string.update_later,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // An optional update closes the prompt and clears
                                                // showUpdate, so the next onResume checks the
                                                // version again. A required one leaves both in
                                                // place.
                                                if (! finalIsRequired) {
                                                    dialog.dismiss();

                                                    showUpdate = false;

                                                }

                                                String appPackageName = getActivity().getPackageName();
                                                // Tries the store app's market link first. If no
                                                // activity handles it, it falls back to the store's
                                                // web page for the same package name.
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                            }
                                        },
                                        (finalIsRequired ? null : new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();

                                                showUpdate = false;

                                            }
                                        }));
                                dialog.show();
                            }

                        } else {
                            String errorMessage = GeneralUtils.getErrorMessage(getActivity(), response.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
                            dialog.show();
                        }
                    }
                }));
    }

    private int compareVersions(String version1, String version2) {
        String[] versionArray1 = version1.split("\\.");
        String[] versionArray2 = version2.split("\\.");
        int maxIndex = Math.max(versionArray1.length, versionArray2.length);
        for (int i=0; i<maxIndex; i++) {
            Integer v1 = i < versionArray1.length? Integer.parseInt(versionArray1[i]) : 0;
            Integer v2 = i < versionArray2.length? Integer.parseInt(versionArray2[i]) : 0;
            int compare = v1.compareTo(v2);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    /**
     * Validations
     */
    private String validateFields() {

        // Checks in this order and returns the first failure's message, or null when all pass. It
        // writes userId and password as it goes, so doLogin sees exactly the validated text. The
        // id must be non-empty and must not be accepted by User.isNRICFIN, and a rejected id gets
        // no focus request.
        userId = etUserId.getText().toString();
        if (TextUtils.isEmpty(userId)) {
            etUserId.requestFocus();
            return getString(R.string.please_enter_user_id);
        }
        if (User.isNRICFIN(userId)) {
            return getString(R.string.invalid_login_id);
        }

        password = etPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            etPassword.requestFocus();
            return getString(R.string.please_enter_password);
        }

        // The password needs at least one lowercase letter, one uppercase letter, one digit, and
        // eight or more characters. For example, "abcDEF12" passes, while "abcdefg1" fails for
        // lack of an uppercase letter.
        if ( !password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[\\d])(?=.{8,}).+$") ) {
            etPassword.requestFocus();
            return getString(R.string.error_code_2111);
        }

        return null;
    }

    /**
     * Loads the Android keystore, fetches the secret key under keyName, and initialises the cipher
     * for decryption with the IV saved in preferences, Base64-decoded without padding. Every
     * listed failure is logged and returns false, so callers either skip the auto-prompt or send
     * the user to fingerprint setup.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            byte[] encryptionIv = Base64.decode(MySharedPreferences.getInstance(getActivity()).getIV(), Base64.NO_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encryptionIv));
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.w(TAG, e);
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            Log.w(TAG, e);
            return false;
        }
    }

    /**
     * Decrypts the stored password with the cipher in the given CryptoObject and logs in as a
     * fingerprint login, using the stored fingerprint id as the user id. The cipher must already
     * be initialised by initCipher with the stored IV, or doFinal cannot produce the password.
     */
    public void decrypt(FingerprintManager.CryptoObject cryptoObject) {
        try {
            userId = MySharedPreferences.getInstance(getActivity()).getFpId();
            byte[] encryptedPwd =  Base64.decode(MySharedPreferences.getInstance(getActivity()).getFpPwd(), Base64.NO_PADDING);
            password = new String(cryptoObject.getCipher().doFinal(encryptedPwd));
            doLogin(true);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Log.w(TAG, e);
            MySharedPreferences.getInstance(getActivity()).setFpId("");
            MySharedPreferences.getInstance(getActivity()).setFpPwd("");
            dialog = new AlertPopUpDialog(getActivity(), "Cannot perform fingerprint login!", R.string.ok,  R.string.cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    },
                    null);
            dialog.show();
        }
    }
}
