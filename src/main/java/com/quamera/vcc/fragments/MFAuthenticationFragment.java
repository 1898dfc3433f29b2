/*
 * Collects a six-digit one-time code typed into six single-character fields, sends it with device
 * details for verification, and routes the user by the server's response code. onCreate reads the
 * arguments stored by newInstance, and onCreateView wires the fields and links. onResume then
 * starts a countdown that keeps the resend link disabled until the window ends. The window's end
 * is held as an elapsedRealtime instant in windowEnd, so a rebuilt view shows only the remaining
 * time. Resending a code, or a successful email update reported through onActivityResult, calls
 * resetAll, which clears the fields and opens a fresh window.
 */
package com.quamera.vcc.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.quamera.vcc.R;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.model.OTPVerificationRequest;
import com.quamera.vcc.model.SimpleResp;
import com.quamera.vcc.model.TokenRequest;
import com.quamera.vcc.model.User;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.utils.MySharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles clicks on its own two links and the Done action of every digit field. Focus moves
 * between digits are left to the inner watcher and key-listener classes.
 */
public class MFAuthenticationFragment extends MyFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String ARGS_DATA_TOKEN = "com.quamera.vcc.args.TOKEN";
    private static final String ARGS_DATA_ISFP = "com.quamera.vcc.args.IS_FP";
    private static final String ARGS_DATA_USER_ID = "com.quamera.vcc.args.USER_ID";
    private TextView otpTimer, resentOtp, updateEmail;
    private CountDownTimer timerCD;
    EditText otp1, otp2, otp3, otp4, otp5, otp6;
    private String token;
    private Boolean isUseFp;
    private String userId;
    private MyService service;
    private Dialog dialog;
    /**
     * Length of each window: 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    private Long countDownLong = 2 * 60 * 1000L;
    /**
     * Request code given to setTargetFragment when UpdateEmailFragment is opened, and matched
     * again in onActivityResult.
     */
    public static final int VERIFY_EMAIL = 7171;
    /**
     * Stays -1 unless a successful verification finds no vehicles for the account. In that case it
     * becomes the add-vehicle menu id passed to MainActivity.
     */
    private int navigationId = -1;
    /**
     * Lets onResume start the timer and raise the keyboard only on the first resume of each view,
     * so coming back to the same view doesn't restart the countdown.
     */
    Boolean firstStart = true;
    /** When the current window runs out (SystemClock.elapsedRealtime), kept across new views. */
    private long windowEnd = -1;


    /**
     * The values go into the arguments bundle rather than fields, so onCreate can read them back
     * on every creation of the fragment.
     */
    public static MFAuthenticationFragment newInstance(String token, Boolean isFp, String userId) {
        MFAuthenticationFragment fragment = new MFAuthenticationFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DATA_TOKEN, token);
        args.putBoolean(ARGS_DATA_ISFP, isFp);
        args.putString(ARGS_DATA_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        token = getArguments().getString(ARGS_DATA_TOKEN);
        isUseFp = getArguments().getBoolean(ARGS_DATA_ISFP);
        userId = getArguments().getString(ARGS_DATA_USER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_otp, container, false);
        otpTimer = (TextView) view.findViewById(R.id.otpTimer);
        resentOtp = (TextView) view.findViewById(R.id.resentOtp);
        updateEmail = (TextView) view.findViewById(R.id.updateEmail);
        otp1 = (EditText) view.findViewById(R.id.otp_1);
        otp2 = (EditText) view.findViewById(R.id.otp_2);
        otp3 = (EditText) view.findViewById(R.id.otp_3);
        otp4 = (EditText) view.findViewById(R.id.otp_4);
        otp5 = (EditText) view.findViewById(R.id.otp_5);
        otp6 = (EditText) view.findViewById(R.id.otp_6);
        // Each watcher is given the next field so that a typed digit moves focus forward. The last
        // field has none, so focus stays on it.
        otp1.addTextChangedListener(new GenericTextWatcher(otp1, otp2));
        otp2.addTextChangedListener(new GenericTextWatcher(otp2, otp3));
        otp3.addTextChangedListener(new GenericTextWatcher(otp3, otp4));
        otp4.addTextChangedListener(new GenericTextWatcher(otp4, otp5));
        otp5.addTextChangedListener(new GenericTextWatcher(otp5, otp6));
        otp6.addTextChangedListener(new GenericTextWatcher(otp6, null));
        // Each key listener is given the previous field so that Delete on an empty field steps
        // back. The first field gets null, which makes its listener pass every key through.
        otp1.setOnKeyListener(new GenericKeyEvent(otp1, null));
        otp2.setOnKeyListener(new GenericKeyEvent(otp2, otp1));
        otp3.setOnKeyListener(new GenericKeyEvent(otp3, otp2));
        otp4.setOnKeyListener(new GenericKeyEvent(otp4, otp3));
        otp5.setOnKeyListener(new GenericKeyEvent(otp5, otp4));
        otp6.setOnKeyListener(new GenericKeyEvent(otp6, otp5));
        // Done pressed in any field tries a full submit, not just the last field.
        otp1.setOnEditorActionListener(this);
        otp2.setOnEditorActionListener(this);
        otp3.setOnEditorActionListener(this);
        otp4.setOnEditorActionListener(this);
        otp5.setOnEditorActionListener(this);
        otp6.setOnEditorActionListener(this);
        resentOtp.setOnClickListener(this);
        updateEmail.setOnClickListener(this);
        service = ServiceGenerator.createService(MyService.class);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // windowEnd is below zero only before the first window. A later view keeps the stored end:
        // a view rebuilt 45 s into the window gets a timer of 120 - 45 = 75 s.
        if(firstStart){
            firstStart = false;
            if (windowEnd < 0) {
                windowEnd = SystemClock.elapsedRealtime() + countDownLong;
            }
            startCountDown();
            showKeyboardOnOTP();
        }

    }

    private void showKeyboardOnOTP() {
        // Posting defers the focus and keyboard request until the view is attached, so it acts on
        // a field that is on screen. It is reused after each reset and after an error dialog.
        otp1.post(new Runnable() {
            @Override
            public void run() {
                otp1.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(otp1, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
                // Stops ticks that would otherwise keep writing to otpTimer after the view is
                // gone. A new view goes on with the rest of the window.
                timerCD.cancel();
                // Re-armed so that the next view's onResume restarts the timer from the unchanged
                // windowEnd.
                firstStart = true;

    }

    private void startCountDown() {
        // Resend stays disabled while the window runs, and only onFinish turns it back on.
        resentOtp.setEnabled(false);
        // Duration is whatever is left until windowEnd. If the window has already passed,
        // CountDownTimer finishes at once and resend is re-enabled without any tick.
        timerCD = new CountDownTimer(windowEnd - SystemClock.elapsedRealtime(), 1000) {

            public void onTick(long millisUntilFinished) {

                // Splits the remaining time into minutes and seconds. For example, 95000 ms gives
                // 1 minute and 95 % 60 = 35 seconds, shown as "Time 01:35". The % 60 on minutes
                // keeps the value under an hour.
                String text = String.format(Locale.getDefault(), "Time %02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));
                otpTimer.setText(text);
            }

            public void onFinish() {
                resentOtp.setEnabled(true);
            }
        }.start();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits, and returning true consumes it. Any other action returns
        // false so the field handles it as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            processOTP();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resentOtp:{
                reqNewOTP();
                break;
            }
            case R.id.updateEmail:{
                hideKeyboard();
                // The link stays disabled for the 500 ms delay, so repeated taps cannot queue a
                // second email screen.
                updateEmail.setEnabled(false);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {
                    public void run() {
                        updateEmail.setEnabled(true);
                        FragmentManager fragmentManager = getFragmentManager();
                        Fragment fragment;
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragment = UpdateEmailFragment.newInstance(token);
                        // With this fragment as target, UpdateEmailFragment can report back
                        // through onActivityResult under VERIFY_EMAIL.
                        fragment.setTargetFragment(MFAuthenticationFragment.this ,VERIFY_EMAIL);
                        // add rather than replace leaves this fragment, its digits and its timer
                        // in place beneath the email screen.
                        fragmentTransaction.add(R.id.main_container, fragment, UpdateEmailFragment.class.getSimpleName());
                        fragmentTransaction.addToBackStack(UpdateEmailFragment.class.getSimpleName());
                        fragmentTransaction.commit();
                    }
                };
                mainHandler.postDelayed(r, 500);
                break;
            }

        }

    }

    private void processOTP(){
        String otp = validateOTP();
        // validateOTP returns "" as soon as any field is empty, so a request is sent only when all
        // six are filled. A field holding more than one character also makes the length differ
        // from six, and then nothing is sent.
        if (otp.length() == 6) {
            verifyOTP(otp);
        }
    }

    /**
     * Builds the request from the token, device model, a device identifier, the OS release, the
     * app's first-install date and the code.
     */
    private OTPVerificationRequest populateRequest(String otp) {
        OTPVerificationRequest req = new OTPVerificationRequest();
        req.setToken(token);

        String deviceType = Build.MODEL;
        String imei = "";

        // From Android Q on, ANDROID_ID is used. On older versions the telephony device id is read
        // only when READ_PHONE_STATE is granted, otherwise the identifier stays "".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            imei = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
                imei = telephonyManager.getDeviceId();
            }
        }

        String osVersion = Build.VERSION.RELEASE;
        String intalledDate = "";
        // First-install time is formatted as a four-digit year, two-digit month and two-digit day
        // with no separators. If the package lookup fails, the date is sent as "".
        try {
            Calendar calendar = Calendar.getInstance();
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            long time = packageInfo.firstInstallTime;
            calendar.setTimeInMillis(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            intalledDate = format.format(calendar.getTime());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        req.setDeviceType(deviceType);
        req.setImei(imei);
        req.setOsVersion(osVersion);
        req.setInstalledDate(intalledDate);
        req.setOtp(otp);
        return req;
    }

    private void verifyOTP(String otp) {
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();
        // The call runs on a new thread and its results are delivered on the main thread, where
        // the views and dialogs are touched. The progress bar is dismissed on completion and on
        // error.
        service.otpVerification(populateRequest(otp))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        showCallError(e);
                    }

                    @Override
                    public void onNext(User user) {
                        // Code 0 stamps this fragment's userId onto the returned user before
                        // saving it as JSON. It then opens MainActivity with navigationId and
                        // finishes the current activity. The login preferences are written last.
                        if (user.getResponseCode() == 0) {
                            Gson gson = new Gson();
                            user.setUserId(userId);
                            MySharedPreferences.getInstance(getActivity()).setLoggedUser(gson.toJson(user));
                            MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId(userId);
                            // For example, type "PER" with an empty vehicle list leads to the
                            // add-vehicle screen. Type "BIZ" with three fleet vehicles leaves
                            // navigationId at -1.
                            if((user.getUserType().equals("BIZ") && user.getFltVehicles().size() == 0) || (user.getUserType().equals("PER") && user.getVehicles().size() == 0)){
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
                            // When isUseFp is set, the stored FpId and FpPwd are blanked before
                            // the dialog is shown.
                            if(isUseFp){
                                MySharedPreferences.getInstance(getActivity()).setFpId("");
                                MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                            }
                            String msg = GeneralUtils.getErrorMessage(getActivity(), user.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), msg, R.string.back, R.string.reset_password_cap, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Fragment fragment;
                                    FragmentManager fragmentManager = getFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragment = new ForgotPasswordFragment();
                                    // replace removes this fragment from the container. Adding to
                                    // the back stack lets back return to it.
                                    fragmentTransaction.replace(R.id.main_container, fragment, ForgotPasswordFragment.class.getSimpleName());
                                    fragmentTransaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                                    fragmentTransaction.commit();

                                }
                            });
                            dialog.show();
                        } else {
                            String msg = GeneralUtils.getErrorMessage(getActivity(), user.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), msg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    clearAllText();
                                    showKeyboardOnOTP();
                                }
                            }, null);
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Walks the fields in order. At the first empty one it moves focus there and returns "", so
     * the cursor lands on the first gap. For example, with "1", "2" and an empty third field, otp3
     * gets focus and nothing is returned. Otherwise the six texts are joined in order.
     */
    private String validateOTP() {
        String result = "";
        if (otp1.getText().toString().isEmpty()) {
            otp1.requestFocus();
            return "";
        }else{
            result += otp1.getText().toString();
        }
        if (otp2.getText().toString().isEmpty()) {
            otp2.requestFocus();
            return "";
        }else{
            result += otp2.getText().toString();
        }
        if (otp3.getText().toString().isEmpty()) {
            otp3.requestFocus();
            return "";
        }else{
            result += otp3.getText().toString();
        }
        if (otp4.getText().toString().isEmpty()) {
            otp4.requestFocus();
            return "";
        }else{
            result += otp4.getText().toString();
        }
        if (otp5.getText().toString().isEmpty()) {
            otp5.requestFocus();
            return "";
        }else{
            result += otp5.getText().toString();
        }
        if (otp6.getText().toString().isEmpty()) {
            otp6.requestFocus();
            return "";
        }else{
            result += otp6.getText().toString();
        }
        return result;
    }

    private void resetAll(){
        clearAllText();
        // The old timer is cancelled before a new one replaces it, so two timers never write to
        // otpTimer or re-enable resend at different times.
        timerCD.cancel();
        timerCD = null;
        // A new full window starts from now, not from the old end.
        windowEnd = SystemClock.elapsedRealtime() + countDownLong;
        startCountDown();
        showKeyboardOnOTP();
    }

    private void clearAllText(){
        // Each setText fires that field's watcher, which calls processOTP. validateOTP then finds
        // otp1 empty and focuses it, so no request goes out while the fields are cleared.
        otp1.setText("");
        otp2.setText("");
        otp3.setText("");
        otp4.setText("");
        otp5.setText("");
        otp6.setText("");
        otp1.requestFocus();
    }

    /**
     * Delete pressed on an empty field clears the previous field and moves focus to it; returning
     * true consumes the key. Delete on a field with text returns false and deletes normally.
     */
    class GenericKeyEvent implements View.OnKeyListener {

        private EditText currentView;
        private EditText previousView;

        GenericKeyEvent(EditText currentView, EditText previousView) {
            this.currentView = currentView;
            this.previousView = previousView;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (previousView == null)
                return false;

            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL ){
                if(currentView.getText().toString().isEmpty()){
                    // Clearing the previous field fires its watcher, but its text length is 0, so
                    // focus is not sent forward again.
                    previousView.setText("");
                    previousView.requestFocus();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Moves focus forward once a field holds exactly one character, then tries a submit on every
     * change, so typing the sixth digit sends the code. For example, typing 7 into otp3 focuses
     * otp4. processOTP then finds otp4 empty, keeps focus there and sends nothing.
     */
    class GenericTextWatcher implements TextWatcher {

        private EditText nextView;
        private EditText currentView;

        GenericTextWatcher(EditText currentView, EditText nextView) {
            this.currentView = currentView;
            this.nextView = nextView;
        }

        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (nextView != null && text.length() == 1){
                nextView.requestFocus();
            }

            processOTP();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before,int count) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called, so the base class's handling of its own request code never runs for
        // this fragment.
        switch (requestCode){
            case VERIFY_EMAIL:{
                // A missing extra counts as false, and nothing then changes.
                Boolean isVerifyEmailSuccess = data.getBooleanExtra(UpdateEmailFragment.ARGS_VERIFY_EMAIL,false);
                if(isVerifyEmailSuccess){
                    // A successful update starts a fresh code window with empty fields. The toast
                    // follows 400 ms later.
                    resetAll();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(),"Email updated successfully", Toast.LENGTH_LONG).show();
                        }
                    };
                    mainHandler.postDelayed(r, 400);
                }
            }
        }
    }

    /**
     * Asks the server to send a new code for the same token. Because the link is disabled while a
     * window runs, this is reachable only after the countdown has finished.
     */
    private void reqNewOTP(){
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();
        service.requestNewOTP(new TokenRequest(token))
                .subscribeOn(Schedulers.newThread())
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
                        showCallError(e);
                    }

                    @Override
                    public void onNext(SimpleResp resp) {
                        if (resp.getResponseCode() == 0) {
                            // Code 0 clears the fields and opens a new two-minute window, which
                            // disables resend again. Any other code shows its mapped message in a
                            // dialog.
                            resetAll();
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable r = new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(),"Requested OTP sent", Toast.LENGTH_LONG).show();
                                }
                            };
                            mainHandler.postDelayed(r, 400);

                        } else {
                            String msg = GeneralUtils.getErrorMessage(getActivity(), resp.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), msg, R.string.ok, R.string.cancel, new View.OnClickListener() {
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


}
