/*
 * Robolectric tests of the login screen's other flows: login with a one-time password, sign-up,
 * forgotten login id and password, fingerprint login, and the login fragment for devices below SDK
 * 23. Each test drives screens through the shared helpers and checks their effects on the stub
 * server and the shared preferences. Most tests end by repeating a step on a new login-screen
 * controller and leaving it while its calls run.
 */
package com.quamera.vcc.fragments;

import static com.quamera.vcc.AppTestSupport.click;
import static com.quamera.vcc.AppTestSupport.clickDialogButton;
import static com.quamera.vcc.AppTestSupport.dialogMessage;
import static com.quamera.vcc.AppTestSupport.errorOf;
import static com.quamera.vcc.AppTestSupport.fill;
import static com.quamera.vcc.AppTestSupport.follow;
import static com.quamera.vcc.AppTestSupport.later;
import static com.quamera.vcc.AppTestSupport.leaveWhileCallsRun;
import static com.quamera.vcc.AppTestSupport.showingDialog;
import static com.quamera.vcc.AppTestSupport.startLogin;
import static com.quamera.vcc.AppTestSupport.typeLogin;
import static com.quamera.vcc.AppTestSupport.typeOtp;
import static com.quamera.vcc.AppTestSupport.view;
import static com.quamera.vcc.AppTestSupport.waitFor;
import static com.quamera.vcc.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.quamera.vcc.AppTestSupport;
import com.quamera.vcc.R;
import com.quamera.vcc.StubServiceRule;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.utils.MySharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginFlowsTest {
    @Rule
    public final StubServiceRule service = new StubServiceRule();

    @Test
    public void aUserThatNeedsAnOtpResendsItUpdatesTheEmailAndLogsInWithIt() {
        LoginActivity login = startLogin();
        typeLogin(login, "FLEETCO01", "Fleet2026x");
        waitForScreen(login, MFAuthenticationFragment.class);
        // The current one-time password is read from the stub server, so the test can type either
        // a wrong code or the right one.
        String first = service.server().otpOf("FLEETCO01");

        // A code that cannot match is picked: if the issued code is 000000, 111111 is typed,
        // otherwise 000000.
        typeOtp(login, first.equals("000000") ? "111111" : "000000");
        assertEquals(login.getString(R.string.error_code_5111), dialogMessage());
        clickDialogButton(R.id.btn_ok);

        later(120000);
        click(login, R.id.resentOtp);
        // The resent code is recognised as the first server code that differs from the one issued
        // at login.
        waitFor(() -> !first.equals(service.server().otpOf("FLEETCO01")));
        String resent = service.server().otpOf("FLEETCO01");

        click(login, R.id.updateEmail);
        later(500);
        waitForScreen(login, UpdateEmailFragment.class);
        fill(login, R.id.updatedEmail, "fleet@fleetco.example");
        click(login, R.id.btnVerifyEmail);
        waitForScreen(login, MFAuthenticationFragment.class);
        later(400);
        // A successful e-mail update shows a toast, stores the address on the server and issues a
        // new code that differs from the resent one.
        assertEquals("Email updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("fleet@fleetco.example", service.server().user("FLEETCO01").get("email").getAsString());
        assertNotEquals(resent, service.server().otpOf("FLEETCO01"));
        // Every CustomProgressBar ever shown must be closed by now.
        assertTrue("no busy indicator stays up", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CustomProgressBar && d.isShowing()));

        // The newest server code is the one that logs in.
        typeOtp(login, service.server().otpOf("FLEETCO01"));
        MainActivity main = follow(login, MainActivity.class);
        assertEquals("Fleet Co Pte Ltd", ((TextView) main.navigationView.getHeaderView(0).findViewById(R.id.txt_username)).getText().toString());

        // Left while an e-mail update runs: its answer no longer reaches the screen.
        ActivityController<LoginActivity> again = AppTestSupport.loginScreen();
        // The second controller repeats the flow up to the e-mail form, so that only the verify
        // call is left running.
        typeLogin(again.get(), "FLEETCO01", "Fleet2026x");
        waitForScreen(again.get(), MFAuthenticationFragment.class);
        click(again.get(), R.id.updateEmail);
        later(500);
        waitForScreen(again.get(), UpdateEmailFragment.class);
        fill(again.get(), R.id.updatedEmail, "fleet@fleetco.example");
        leaveWhileCallsRun(again, service.server(), () -> click(again.get(), R.id.btnVerifyEmail));
    }

    /**
     * Fills every sign-up field and submits. The address lookup is started from the postal code,
     * and the form waits until it fills the street name before going on. Both sign-up attempts in
     * the test share this, so only the login id differs.
     */
    private static void fillSignUp(LoginActivity login, String loginId) {
        fill(login, R.id.et_login_id, loginId);
        fill(login, R.id.et_username, "Peter Ng");
        fill(login, R.id.et_email, "peter.ng@example.com");
        fill(login, R.id.et_postal_code, "238801");
        click(login, R.id.btn_find_address);
        waitFor(() -> "Orchard Boulevard".equals(((TextView) view(login, R.id.et_street_name)).getText().toString()));
        assertEquals("1", ((TextView) view(login, R.id.et_block_number)).getText().toString());
        fill(login, R.id.et_unit_number, "#03-04");
        fill(login, R.id.et_mobile_number, "81234567");
        fill(login, R.id.et_password, "NewUser2026");
        fill(login, R.id.et_confirm_password, "NewUser2026");
        ((Spinner) view(login, R.id.sp_security_question)).setSelection(1);
        fill(login, R.id.et_security_answer, "Raffles");
        fill(login, R.id.et_referral_code, "R7K2QX");
        click(login, R.id.btn_submit);
    }

    @Test
    public void signingUpRegistersTheUserAndLogsInToAddAVehicle() {
        LoginActivity login = startLogin();
        click(login, R.id.btn_sign_up);
        waitForScreen(login, SignUpFragment.class);
        // The security questions load after the form appears, so filling waits until the spinner
        // holds all four.
        waitFor(() -> ((Spinner) view(login, R.id.sp_security_question)).getCount() == 4);

        fillSignUp(login, "JOHNTAN88");
        // A taken login id is reported as an error on its input layout, and the form stays on
        // screen.
        waitFor(() -> errorOf(login, R.id.input_login_id) != null);
        assertEquals("This Login ID is already taken.", errorOf(login, R.id.input_login_id).toString());

        fillSignUp(login, "PETERNG01");
        // The success message is the string resource with its [USER_ID] placeholder replaced by
        // the new id.
        assertEquals(login.getString(R.string.account_be_created).replace("[USER_ID]", "PETERNG01"), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        MainActivity main = follow(login, MainActivity.class);
        // The intent extra tells the main screen which drawer item to open; -1 means the extra is
        // absent.
        assertEquals(R.id.nav_add_veh, main.getIntent().getIntExtra("com.quamera.vcc.activities.extras.EXTRA_NAVIGATION_ID", -1));
        waitForScreen(main, AddVehicleFragment.class);
        // The stub server recorded the new user's name and referral code.
        assertEquals("Peter Ng", service.server().user("PETERNG01").get("customerName").getAsString());
        assertEquals("R7K2QX", service.server().user("PETERNG01").get("referralCode").getAsString());

        // Left while the form's lists load: their answer no longer reaches the screen.
        ActivityController<LoginActivity> again = AppTestSupport.loginScreen();
        leaveWhileCallsRun(again, service.server(), () -> {
            click(again.get(), R.id.btn_sign_up);
            waitForScreen(again.get(), SignUpFragment.class);
        });
    }

    @Test
    public void forgotLoginIdAndForgotPasswordAnswerTheSecurityQuestion() {
        LoginActivity login = startLogin();
        // Stored fingerprint credentials are set here so that the password reset below can be seen
        // clearing the stored id.
        MySharedPreferences.getInstance(login).setFpId("JOHNTAN88");
        MySharedPreferences.getInstance(login).setFpPwd("stored");

        click(login, R.id.btn_forgot_user_id);
        waitForScreen(login, ForgotUserIDFragment.class);
        fill(login, R.id.et_email, "john.tan@example.com");
        fill(login, R.id.et_mobile_number, "91234567");
        click(login, R.id.btn_submit);
        waitFor(() -> view(login, R.id.security_panel).isShown());
        assertEquals("What is the name of your first school?", ((TextView) view(login, R.id.et_security_question)).getText().toString());
        // The answer is typed in lower case here and capitalised at the password reset, and both
        // are accepted.
        fill(login, R.id.et_security_answer, "rosyth");
        click(login, R.id.btn_reset_pwd);
        assertEquals("Your Login ID is: JOHNTAN88", dialogMessage());
        clickDialogButton(R.id.btn_ok);
        waitForScreen(login, LogInFragment.class);

        click(login, R.id.btn_forgot_password);
        waitForScreen(login, ForgotPasswordFragment.class);
        fill(login, R.id.et_login_id, "JOHNTAN88");
        fill(login, R.id.et_email, "john.tan@example.com");
        fill(login, R.id.et_mobile_number, "99999999");
        click(login, R.id.btn_submit);
        // Waiting for either an error or a dialog lets the test stop at any outcome, and the next
        // line then requires the mobile-number error.
        waitFor(() -> errorOf(login, R.id.input_mobile_number) != null || showingDialog() != null);
        assertEquals(login.getString(R.string.error_code_3634), errorOf(login, R.id.input_mobile_number).toString());

        fill(login, R.id.et_mobile_number, "91234567");
        click(login, R.id.btn_submit);
        waitFor(() -> view(login, R.id.security_panel).isShown());
        fill(login, R.id.et_security_answer, "Rosyth");
        click(login, R.id.btn_reset_pwd);
        assertEquals(login.getString(R.string.your_password_successfully_reset), dialogMessage());
        assertEquals("", MySharedPreferences.getInstance(login).getFpId());
        // The reset changed the user's password on the server.
        assertNotEquals("Passw0rd1", service.server().user("JOHNTAN88").get("password").getAsString());

        // Left while a lookup runs: its answer no longer reaches the screen.
        ActivityController<LoginActivity> again = AppTestSupport.loginScreen();
        click(again.get(), R.id.btn_forgot_user_id);
        waitForScreen(again.get(), ForgotUserIDFragment.class);
        fill(again.get(), R.id.et_email, "john.tan@example.com");
        fill(again.get(), R.id.et_mobile_number, "91234567");
        click(again.get(), R.id.btn_submit);
        waitFor(() -> view(again.get(), R.id.security_panel).isShown());
        fill(again.get(), R.id.et_security_answer, "rosyth");
        leaveWhileCallsRun(again, service.server(), () -> click(again.get(), R.id.btn_reset_pwd));
    }

    @Test
    public void fingerprintLoginIsSetUpWithAPasswordLoginThenLogsInWithTheFinger() {
        // Detected hardware, one enrolled fingerprint and a secure keyguard are set up before the
        // login screen starts, and with them the fingerprint button shows.
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        LoginActivity login = startLogin();
        assertEquals(View.VISIBLE, view(login, R.id.btn_finger_print).getVisibility());
        click(login, R.id.btn_finger_print);
        waitForScreen(login, FingerprintSetupFragment.class);
        fill(login, R.id.et_user_id, "JOHNTAN88");
        fill(login, R.id.et_password, "Passw0rd1");
        click(login, R.id.btn_submit);
        // The prompt is found by the fragment tag equal to its class's simple name.
        waitFor(() -> login.getFragmentManager().findFragmentByTag(FingerprintAuthenticationDialogFragment.class.getSimpleName()) != null);
        // The prompt keeps its 280dp width, room for its status lines.
        View prompt = login.getFragmentManager().findFragmentByTag(FingerprintAuthenticationDialogFragment.class.getSimpleName()).getView();
        waitFor(() -> prompt.getWidth() > 0);
        // 280dp converted with the display density, allowing 1 pixel of rounding; at a density of
        // 2.0 the expected width is 560 pixels.
        assertEquals(280 * login.getResources().getDisplayMetrics().density, prompt.getWidth(), 1);
        fingerprints.authenticationSucceeds();
        follow(login, MainActivity.class);
        assertEquals("JOHNTAN88", MySharedPreferences.getInstance(login).getFpId());
        // The stored fingerprint password differs from the plain password typed.
        assertNotEquals("Passw0rd1", MySharedPreferences.getInstance(login).getFpPwd());

        // Once fingerprint login is set up, a new login screen opens the prompt without a button
        // press.
        LoginActivity again = startLogin();
        waitFor(() -> again.getFragmentManager().findFragmentByTag(FingerprintAuthenticationDialogFragment.class.getSimpleName()) != null);
        fingerprints.authenticationSucceeds();
        MainActivity main = follow(again, MainActivity.class);
        assertEquals("John Tan", ((TextView) main.navigationView.getHeaderView(0).findViewById(R.id.txt_username)).getText().toString());
    }

    @Test
    public void theLoginForDevicesBelowSdk23LogsIn() {
        LoginActivity login = startLogin();
        // commitNow swaps in the pre-SDK 23 login fragment at once, so typeLogin acts on it.
        login.getFragmentManager().beginTransaction().replace(R.id.main_container, new LogInv22Fragment()).commitNow();
        typeLogin(login, "JOHNTAN88", "Passw0rd1");
        MainActivity main = follow(login, MainActivity.class);
        assertEquals("John Tan", ((TextView) main.navigationView.getHeaderView(0).findViewById(R.id.txt_username)).getText().toString());

        // Left while the login runs (a rotation): its answer no longer reaches the screen.
        ActivityController<LoginActivity> again = AppTestSupport.loginScreen();
        again.get().getFragmentManager().beginTransaction().replace(R.id.main_container, new LogInv22Fragment()).commitNow();
        // The new screen's own calls are answered first, so the calls left running are those that
        // the login starts.
        AppTestSupport.waitForAnswers();
        leaveWhileCallsRun(again, service.server(), () -> typeLogin(again.get(), "JOHNTAN88", "Passw0rd1"));
    }
}
