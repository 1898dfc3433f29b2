/*
 * Enrolls a user for fingerprint login: it checks the typed user ID and password, logs in through
 * two chained network requests, then creates a keystore key, initialises a cipher on it and stores
 * the password encrypted with that cipher. onClick runs validateFields, which fills the userId and
 * password fields that doLogin and encrypt read later. doLogin fetches key parameters, encrypts
 * the password with them, sends the login request and routes on the response code. Several codes
 * lead to setUpFp, which calls createKey and then initCipher before showing a
 * FingerprintAuthenticationDialogFragment that is given this fragment and a CryptoObject around
 * the cipher. encrypt takes such a CryptoObject, saves the credentials and opens MainActivity with
 * the navigationId that the routing chose.
 */
package com.quamera.vcc.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.quamera.vcc.R;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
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
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FingerprintSetupFragment extends Fragment implements View.OnClickListener {

    private EditText etUserId;
    private EditText etPassword;
    private Dialog dialog;
    /**
     * Stays -1 unless the login routing picks a screen; encrypt passes it to MainActivity as the
     * navigation extra.
     */
    private int navigationId = -1;
    private MyService service;
    /**
     * userId and password are set by validateFields on each submit, so doLogin and encrypt see the
     * values from the latest submit.
     */
    private String userId;
    private String password;
    /**
     * cipher, keyStore and keyGenerator are created only on API 23 and above; they stay null on
     * older versions, or if getInstance throws, because those failures are only logged.
     */
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private static final String TAG = FingerprintSetupFragment.class.getSimpleName();

    public FingerprintSetupFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fingerprint_setup, container, false);

        etUserId = (EditText) view.findViewById(R.id.et_user_id);
        etPassword = (EditText) view.findViewById(R.id.et_password);

        // Forces upper case, so the NRIC/FIN prefix check in validateFields sees capital letters.
        etUserId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Clears any stored fingerprint ID and password each time the view is created, so an
        // earlier enrolment is dropped before a new one is made.
        MySharedPreferences.getInstance(getActivity()).setFpId("");
        MySharedPreferences.getInstance(getActivity()).setFpPwd("");

        service = ServiceGenerator.createService(MyService.class);

        // Keystore-backed keys and the fingerprint API used here need API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                Log.w(TAG, e);
            }

            try {
                keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                Log.w(TAG, e);
            }

            try {
                // The transformation must match the block mode and padding that createKey sets on
                // the key (CBC and PKCS7), or initCipher cannot initialise the cipher with it.
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                Log.w(TAG, e);
            }
        }

        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_submit) {
            // validateFields returns null when every check passes, and TextUtils.isEmpty treats
            // null as empty, so that case goes to doLogin.
            String errorMessage = validateFields();
            if (!TextUtils.isEmpty(errorMessage)) {
                // The first button only closes the alert; the second closes it and opens
                // ForgotPasswordFragment on the back stack.
                dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.back, R.string.reset_password_cap, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_container, new ForgotPasswordFragment(), ForgotPasswordFragment.class.getSimpleName());
                        transaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                        transaction.commit();
                    }
                });
                dialog.show();
            }else doLogin(true);
        }
    }

    /**
     * Shows a progress dialog, then chains initParam and logIn. Both requests and the concatMap
     * body run on a new thread, and the subscriber callbacks run on the main thread, where they
     * can touch views and dialogs.
     */
    private void doLogin(final boolean isUseFp) {
        final CustomProgressBar progressDialog = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        progressDialog.show();

        // initParam supplies the modulus and exponent used to encrypt the password; concatMap
        // sends logIn only after that response arrives.
        service.initParam(new InitParamRequest(userId))
                .concatMap(new Func1<InitParam, Observable<User>>() {
                    @Override
                    public Observable<User> call(final InitParam initParam) {
                        // On a non-zero code, logIn is skipped. The dialog is posted to the UI
                        // thread because this code runs on the background scheduler. Nothing is
                        // passed on to onNext, so only this dialog shows.
                        if (initParam.getResponseCode() == 0) {
                            // Only the password encrypted with the server-supplied modulus and
                            // exponent goes into the request.
                            String encrypted = GeneralUtils.encrypt(initParam.getModulusValue(), initParam.getExponentValue(), password);
                            LogInRequest request = new LogInRequest(userId);
                            request.setEncryptedPwd(encrypted);
                            String deviceType = android.os.Build.MODEL;

                            // Stays empty below Android 10 when READ_PHONE_STATE has not been
                            // granted.
                            String androidId = "";

                            // From Android 10 (Q) the ANDROID_ID setting is sent; below that, the
                            // TelephonyManager device ID is sent.
                            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                             androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            }else{
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                    androidId = telephonyManager.getDeviceId();
                                }
                            }

                            String OSVersion = android.os.Build.VERSION.RELEASE;
                            // Stays empty if the package lookup fails; otherwise it is the
                            // first-install time as four-digit year, two-digit month and two-digit
                            // day with no separators.
                            String installedDate = "";
                            try {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).firstInstallTime);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                installedDate = sdf.format(cal.getTime());
                            } catch (PackageManager.NameNotFoundException e1) {
                                e1.printStackTrace();
                            }
                            request.setDeviceType(deviceType);
                            request.setImei(androidId);
                            request.setOsVersion(OSVersion);
                            request.setInstalledDate(installedDate);
                            return service.logIn(request);
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog = new AlertPopUpDialog(getActivity(), GeneralUtils.getErrorMessage(getActivity(), initParam.getResponseCode()), R.string.ok, R.string.cancel,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    getActivity().onBackPressed();
                                                }
                                            }, null);
                                    dialog.show();
                                }
                            });
                            // An empty observable completes the stream without onNext, so
                            // onCompleted still dismisses the progress dialog and clears the
                            // password field.
                            return Observable.empty();
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {

                    @Override
                    public void onCompleted() {
                        // Runs after onNext on a normal finish as well as after an empty stream,
                        // so the password field is cleared in both cases.
                        progressDialog.dismiss();
                        etPassword.setText("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        etPassword.setText("");
                        // Connection, timeout and unknown-host failures get a fixed message; any
                        // other error shows its own message text.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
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
                        // Codes 0, 6222 and 6223 save the user as JSON and the last user ID, then
                        // start fingerprint setup; 6101 clears the stored fingerprint credentials
                        // and offers a password reset; 5110 moves to multi-factor authentication;
                        // any other code shows its mapped error.
                        if (user.getResponseCode() == 0) {
                            Gson gson = new Gson();
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);

                            // A BIZ user with no fleet vehicles or a PER user with no vehicles is
                            // sent to the add-vehicle screen; otherwise navigationId stays -1.
                            if ((user.getUserType().equals("BIZ") && user.getFltVehicles().size() == 0) || (user.getUserType().equals("PER") && user.getVehicles().size() == 0)) {
                                navigationId = R.id.nav_add_veh;
                            }
                            setUpFp();
                        } else if (user.getResponseCode() == 6222) {
                            Gson gson = new Gson();
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);
                            navigationId = R.id.nav_change_password;
                            setUpFp();
                        } else if (user.getResponseCode() == 6223) {
                            Gson gson = new Gson();
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);
                            navigationId = R.id.nav_change_password;
                            // Only 6223 also saves the isUseFp flag and resets the change-login-ID
                            // setting before setup.
                            MySharedPreferences.getInstance(getActivity()).setUseFpLogin(isUseFp);
                            MySharedPreferences.getInstance(getActivity()).setChangeLoginID(false);
                            setUpFp();
                        } else if (user.getResponseCode() == 6101) {
                            // here isUseFp is always true
                            if (isUseFp) {
                                MySharedPreferences.getInstance(getActivity()).setFpId("");
                                MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                            }
                            String errorMessage = GeneralUtils.getErrorMessage(getActivity(), user.getResponseCode());
                            // The first button only closes the alert; the second opens
                            // ForgotPasswordFragment on the back stack.
                            dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.back, R.string.reset_password_cap, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.replace(R.id.main_container, new ForgotPasswordFragment(), ForgotPasswordFragment.class.getSimpleName());
                                    transaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                                    transaction.commit();
                                }
                            });
                            dialog.show();

                        } else if (user.getResponseCode() == 5110) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            Log.d("DevTag", "is useFp =" + isUseFp);

                            // The login token, isUseFp and userId go to MFAuthenticationFragment,
                            // which takes over from here; setUpFp is not called on this path.
                            transaction.replace(R.id.main_container,
                                    MFAuthenticationFragment.newInstance(user.getToken(), isUseFp, userId),
                                    MFAuthenticationFragment.class.getSimpleName());
                            transaction.addToBackStack(MFAuthenticationFragment.class.getSimpleName());
                            transaction.commit();
                        } else {
                            // The alert text comes from GeneralUtils.getErrorMessage for the
                            // received code.
                            String errorMessage = GeneralUtils.getErrorMessage(getActivity(), user.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errorMessage, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                });
    }

    /**
     * createKey then initCipher. On success the dialog gets this fragment and the initialised
     * cipher; on failure the target fragment is told the setup was cancelled. Below API 23 nothing
     * happens and the progress flow simply ends.
     */
    private void setUpFp(){
        // check if SDK is M or above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // create key
            createKey("encrypted_password", true);
            // initialize the cipher
            if(initCipher(cipher, "encrypted_password")) {
                // The dialog fragment is handed back a reference to this fragment through
                // setPreviousFragment.
                FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
                fragment.setPreviousFragment(this);
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                fragment.show(getFragmentManager(), FingerprintAuthenticationDialogFragment.class.getSimpleName());
            }
            else{
                // If the cipher cannot be initialised, the target fragment gets a cancelled result.
                getTargetFragment().onActivityResult(LogInFragment.FINGER_PRINT_SETUP_CODE, Activity.RESULT_CANCELED, null);
            }
        }
    }

    /**
     * Checks run in order and the first failure returns its message after focusing the offending
     * field. The password field is read only once the user ID passes, so a failed ID check leaves
     * password from the previous submit.
     */
    private String validateFields() {
        userId = etUserId.getText().toString();
        if (TextUtils.isEmpty(userId)) {
            etUserId.requestFocus();
            return getString(R.string.please_enter_user_id);
        } else if (userId.length() == 9 && (userId.startsWith("S") || userId.startsWith("T") || userId.startsWith("F") || userId.startsWith("G")) && !User.isNRICFIN(userId)) {
            etUserId.requestFocus();
            return "Please enter a valid NRIC/FIN";
        }

        password = etPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            etPassword.requestFocus();
            return getString(R.string.please_enter_password);
        } else if (!Pattern.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[\\d])(?=.{8,}).+$", password)) {
            etPassword.requestFocus();
            return getString(R.string.error_code_2111);
        }
        return null;
    }

    /**
     * Builds an AES key under the given alias that can encrypt and decrypt with CBC and PKCS7 and
     * needs user authentication to be used. Errors are only logged, so setUpFp still goes on to
     * initCipher.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        // Generates the key in the Android KeyStore that is unlocked by fingerprint authentication.
        try {
            // An AndroidKeyStore instance must be loaded before its entries can be read or
            // written; it takes no input stream.
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // available on API level 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // When true, enrolling a new fingerprint permanently invalidates the key, and
                // initCipher then reports KeyPermanentlyInvalidatedException by returning false.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            Log.w(TAG, exc);
        }
    }

    /**
     * Initialize the Cipher instance with the created key in the {@link #createKey(String, boolean)} method.
     *
     * @param keyName the key name to init the cipher
     * @return {@code true} if initialization is successful, {@code false} if the key has been
     * invalidated or the cipher could not be initialized.
     */
    private boolean initCipher(Cipher mCipher, String keyName) {
        try {
            keyStore.load(null);
            // No key password is passed, as the key was generated without one.
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            // No IV is given, so the cipher chooses its own; encrypt reads it back with getIV and
            // stores it next to the ciphertext.
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.w(TAG, e);
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            Log.w(TAG, e);
            return false;
        }
    }

    /**
     * Encrypts the password with the CryptoObject's cipher, stores the user ID, the Base64
     * ciphertext and the Base64 IV, then opens MainActivity and ends the current one. Only padding
     * and block-size failures are caught, and they lead to an alert.
     */
    public void encrypt(FingerprintManager.CryptoObject cryptoObject){
        try{
            // getBytes uses the platform default charset, so whatever decrypts this must use the
            // same one.
            byte[] encrypted = cryptoObject.getCipher().doFinal(password.getBytes());
            MySharedPreferences.getInstance(getActivity()).setFpId(userId);
            // Both values use Base64 without padding, so the code that reads them must decode with
            // the same flag; the IV is kept because CBC decryption needs it.
            MySharedPreferences.getInstance(getActivity()).setFpPwd(Base64.encodeToString(encrypted, Base64.NO_PADDING));
            MySharedPreferences.getInstance(getActivity()).setIV(Base64.encodeToString(cryptoObject.getCipher().getIV(), Base64.NO_PADDING));
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // Carries the screen picked during login routing, or -1 when none was picked.
            intent.putExtra(MainActivity.EXTRA_NAVIGATION_ID, navigationId);
            startActivity(intent);
            getActivity().finish();
            // Written after finish(), which only schedules the activity's end, so getActivity()
            // still returns it here.
            MySharedPreferences.getInstance(getActivity()).setUseFpLogin(true);
        }catch(BadPaddingException | IllegalBlockSizeException ex){
            Log.w(TAG, ex);
            // The retry button only closes the alert; the cancel button closes it and goes back to
            // the previous page.
            dialog = new AlertPopUpDialog(getActivity(), "Cannot setup fingerprint login!", R.string.retry, R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    //will get back to the previous page
                    getActivity().onBackPressed();
                }
            });
            dialog.show();
        }
    }
}
