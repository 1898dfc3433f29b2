/*
 * Drives the account screens end to end under Robolectric. Each test logs in through the real
 * login and OTP screens against the service the rule starts, moves between screens with the drawer
 * and Back, and types and taps through AppTestSupport. It then checks both what the screen shows
 * and what the service stored. Waits follow the steps because the app's calls answer on the main
 * looper, which only runs when a helper idles it. Each test gets a fresh service, so a deleted
 * account or a changed password or login ID affects that test alone.
 */
package com.quamera.vcc.fragments;

import static com.quamera.vcc.AppTestSupport.checkedDrawerItem;
import static com.quamera.vcc.AppTestSupport.click;
import static com.quamera.vcc.AppTestSupport.clickDialogButton;
import static com.quamera.vcc.AppTestSupport.dialogMessage;
import static com.quamera.vcc.AppTestSupport.drawer;
import static com.quamera.vcc.AppTestSupport.errorOf;
import static com.quamera.vcc.AppTestSupport.fill;
import static com.quamera.vcc.AppTestSupport.follow;
import static com.quamera.vcc.AppTestSupport.later;
import static com.quamera.vcc.AppTestSupport.leaveWhileCallsRun;
import static com.quamera.vcc.AppTestSupport.list;
import static com.quamera.vcc.AppTestSupport.logIn;
import static com.quamera.vcc.AppTestSupport.logInWithOtp;
import static com.quamera.vcc.AppTestSupport.showingDialog;
import static com.quamera.vcc.AppTestSupport.topFragment;
import static com.quamera.vcc.AppTestSupport.view;
import static com.quamera.vcc.AppTestSupport.waitFor;
import static com.quamera.vcc.AppTestSupport.waitForAnswers;
import static com.quamera.vcc.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.webkit.WebView;

import com.quamera.vcc.AppTestSupport;
import com.quamera.vcc.PostRecordingShadowWebView;
import com.quamera.vcc.R;
import com.quamera.vcc.StubServiceRule;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.utils.MySharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;


/**
 * The tall 360 by 1400 dp screen lets the summary's RecyclerView lay out several cards at once,
 * which the row counts waited for below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AccountTest {
    /**
     * before() starts a new server for every test, so the users each test changes start from the
     * same data.
     */
    @Rule
    public final StubServiceRule service = new StubServiceRule();

    /**
     * Goes through view(), so the field is looked up in the screen on top, not in a screen beneath
     * that uses the same id.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    @Test
    public void theProfileLoadsTakesServerFieldErrorsAndSavesBackToTheSummary() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        drawer(main, R.id.nav_profile);
        waitForScreen(main, ProfileFragment.class);
        // The profile fills its fields only when the service answers, so the test waits for the
        // e-mail field rather than reading it at once.
        waitFor(() -> text(main, R.id.et_email).equals("john.tan@example.com"));
        assertEquals("JOHNTAN88", text(main, R.id.et_login_id));
        // For this personal user the name cannot be edited; the business user in the next test
        // gets an editable name.
        assertFalse(view(main, R.id.et_username).isEnabled());

        fill(main, R.id.et_postal_code, "999999");
        click(main, R.id.btn_submit);
        // The service rejects this postal code, and the app places the message for that error code
        // under the postal-code input, not in a dialog.
        waitFor(() -> errorOf(main, R.id.input_postal_code) != null);
        assertEquals(main.getString(R.string.error_code_4104), errorOf(main, R.id.input_postal_code).toString());

        fill(main, R.id.et_postal_code, "018989");
        // Find address asks the service for the postal code's address and fills the street field
        // from the answer.
        click(main, R.id.btn_find_address);
        waitFor(() -> text(main, R.id.et_street_name).equals("Marina Boulevard"));
        fill(main, R.id.et_mobile, "98887777");
        click(main, R.id.btn_submit);
        assertEquals(main.getString(R.string.your_account_successfully_updated), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        // Dismissing the success dialog returns to the summary and moves the drawer's check mark
        // to the summary item.
        waitForScreen(main, SummaryFragment.class);
        assertEquals(R.id.nav_summary, checkedDrawerItem(main));
        // Reads the user record the service saved, so the test proves the new values reached the
        // service and were not only shown.
        assertEquals("98887777", service.server().user("JOHNTAN88").get("mobileNumber").getAsString());
        assertEquals("018989", service.server().user("JOHNTAN88").get("postalCode").getAsString());
    }

    @Test
    public void aBusinessProfileLoadsItsNameForEditingAndTheAccountCanBeDeleted() {
        // This business user is asked for an OTP at login, which logInWithOtp reads from the
        // server and types in.
        MainActivity main = logInWithOtp(service.server(), "FLEETCO01", "Fleet2026x");
        // The summary's loads answer first, so that none of them meets the deleted account.
        waitForAnswers();
        drawer(main, R.id.nav_profile);
        waitForScreen(main, ProfileFragment.class);
        waitFor(() -> text(main, R.id.et_username).equals("Mary Lim"));
        assertTrue(view(main, R.id.et_username).isEnabled());
        assertEquals(main.getString(R.string.authorized_person), text(main, R.id.lb_name));

        click(main, R.id.tvDeleteAcct);
        assertEquals(main.getString(R.string.delete_confirmation), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        // The confirmation dialog may still be the one on top, so the wait holds until the dialog
        // on top carries the success message.
        waitFor(() -> showingDialog() != null && "Delete Successfully".equals(dialogMessage()));
        clickDialogButton(R.id.btn_ok);
        // After the account is deleted, OK leads back to the login activity, and the service no
        // longer knows the user.
        follow(main, LoginActivity.class);
        assertNull(service.server().user("FLEETCO01"));
    }

    @Test
    public void changingThePasswordChecksTheFieldsThenTheServerTakesTheNewOne() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        drawer(main, R.id.nav_change_password);
        waitForScreen(main, ChangePasswordFragment.class);
        fill(main, R.id.et_current_password, "Passw0rd1");
        fill(main, R.id.et_new_password, "Better2026");
        fill(main, R.id.et_confirm_password, "Better2027");
        click(main, R.id.btn_submit);
        // The mismatch is caught on the screen before any call, so the error is read at once
        // without waiting.
        assertEquals("Your passwords do not match.", errorOf(main, R.id.input_confirm_password).toString());

        fill(main, R.id.et_current_password, "Wrong2026");
        fill(main, R.id.et_confirm_password, "Better2026");
        click(main, R.id.btn_submit);
        // A wrong current password passes the local checks and is rejected by the service, so this
        // error arrives later and needs a wait.
        waitFor(() -> errorOf(main, R.id.input_current_password) != null);
        assertEquals(main.getString(R.string.error_code_3102), errorOf(main, R.id.input_current_password).toString());

        // With a stored fingerprint login for this user, a password change first warns that the
        // fingerprint must be set up again, and afterwards the stored id is cleared to "".
        MySharedPreferences.getInstance(main).setFpId("JOHNTAN88");
        fill(main, R.id.et_current_password, "Passw0rd1");
        click(main, R.id.btn_submit);
        assertEquals(main.getString(R.string.reset_fingerprint), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        assertEquals(main.getString(R.string.your_password_successfully_changed), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        waitForScreen(main, SummaryFragment.class);
        assertEquals("", MySharedPreferences.getInstance(main).getFpId());
        assertEquals("Better2026", service.server().user("JOHNTAN88").get("password").getAsString());

        // Left while a change runs: its answer no longer reaches the screen.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        drawer(again.get(), R.id.nav_change_password);
        waitForScreen(again.get(), ChangePasswordFragment.class);
        fill(again.get(), R.id.et_current_password, "Better2026");
        fill(again.get(), R.id.et_new_password, "Better2028");
        fill(again.get(), R.id.et_confirm_password, "Better2028");
        leaveWhileCallsRun(again, service.server(), () -> click(again.get(), R.id.btn_submit));
    }

    @Test
    public void aUserThatMustChangeTheLoginIdGetsThatFormAndKeepsTheNewId() {
        LoginActivity login = AppTestSupport.startLogin();
        AppTestSupport.typeLogin(login, "ANNLEE2020", "Secret2020");
        MainActivity main = follow(login, MainActivity.class);
        // This user is sent straight to the change form, which shows the current login ID and asks
        // for a new one.
        waitForScreen(main, ChangePasswordFragment.class);
        assertEquals("ANNLEE2020", text(main, R.id.et_current_user_id));
        fill(main, R.id.et_new_user_id, "ANNLEE2026");
        click(main, R.id.btn_submit_change_login_id);
        assertEquals(main.getString(R.string.your_loginID_successfully_changed), dialogMessage());
        // The new ID is kept both as the last logged user on the device and as the user's key on
        // the service.
        assertEquals("ANNLEE2026", MySharedPreferences.getInstance(main).getLastLoggedUserId());
        assertTrue(service.server().user("ANNLEE2026") != null);

        // Back on the summary, a user with no vehicles is offered to add one.
        clickDialogButton(R.id.btn_ok);
        waitForScreen(main, SummaryFragment.class);
        waitForAnswers();
        assertTrue(view(main, R.id.adding_panel).isShown());
        assertFalse(view(main, R.id.lst_veh).isShown());
    }

    @Test
    public void withFingerprintLoginProtectedScreensAskForThePasswordFirst() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        // Waits until the summary shows three vehicles before turning fingerprint login on.
        list(main, R.id.lst_veh, 3);
        // Once fingerprint login is on, add vehicle and profile open the password confirmation
        // screen first instead of the screen itself.
        MySharedPreferences.getInstance(main).setUseFpLogin(true);

        drawer(main, R.id.nav_add_veh);
        waitForScreen(main, PasswordConfirmationFragment.class);
        // Back pops the confirmation off the fragment back stack (see AndroidBackShadowActivity)
        // and does not finish the activity.
        main.onBackPressed();
        waitForScreen(main, SummaryFragment.class);
        waitFor(() -> true);
        assertTrue(topFragment(main) instanceof SummaryFragment);

        drawer(main, R.id.nav_summary);
        drawer(main, R.id.nav_add_veh);
        waitForScreen(main, PasswordConfirmationFragment.class);
        fill(main, R.id.et_password, "Wrong1234");
        click(main, R.id.btn_submit);
        // A wrong password shows the error in a dialog, and the confirmation screen stays open for
        // another try.
        assertEquals(main.getString(R.string.error_code_6101), dialogMessage());
        clickDialogButton(R.id.btn_ok);

        fill(main, R.id.et_password, "Passw0rd1");
        click(main, R.id.btn_submit);
        waitForScreen(main, AddVehicleFragment.class);
        // The add-vehicle page posts the user's token to the microsite; the recording WebView
        // shadow keeps the URL and form it was given.
        PostRecordingShadowWebView page = Shadow.extract((WebView) view(main, R.id.webView));
        assertTrue(page.getPostedUrl().endsWith("/vcc_micro/mobaddveh.action"));
        assertEquals("token=" + main.loggedUser.getToken(), page.getPostedForm());
        main.onBackPressed();
        waitForScreen(main, SummaryFragment.class);
        // Back from the add-vehicle screen also restores the summary's check in the drawer.
        assertEquals(R.id.nav_summary, checkedDrawerItem(main));

        drawer(main, R.id.nav_profile);
        waitForScreen(main, PasswordConfirmationFragment.class);
        fill(main, R.id.et_password, "Passw0rd1");
        click(main, R.id.btn_submit);
        waitForScreen(main, ProfileFragment.class);
    }

    @Test
    public void theSettingsShowWithAFingerprintLoginAndUntickingClearsIt() {
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Reports fingerprint hardware, so the rebuilt main screen can offer the settings item.
        fingerprints.setIsHardwareDetected(true);
        MainActivity loggedIn = logIn("JOHNTAN88", "Passw0rd1");
        // Unticked once before, then set up again: the stored login is what counts.
        MySharedPreferences.getInstance(loggedIn).setUseFpAuthenticate(false);
        MySharedPreferences.getInstance(loggedIn).setFpId("JOHNTAN88");
        MySharedPreferences.getInstance(loggedIn).setFpPwd("stored");
        // A new activity is built so that the drawer menu is set up with the preferences changed
        // above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loggedIn.getIntent()).setup().get();
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_settings).isVisible());

        drawer(main, R.id.nav_settings);
        waitForScreen(main, SettingsFragment.class);
        CheckBox box = view(main, R.id.check_box);
        assertTrue(box.isChecked());
        // Unticking turns fingerprint authentication off and empties both the stored id and the
        // stored password.
        box.performClick();
        assertFalse(MySharedPreferences.getInstance(main).useFpAuthenticate());
        assertEquals("", MySharedPreferences.getInstance(main).getFpId());
        assertEquals("", MySharedPreferences.getInstance(main).getFpPwd());
    }

    @Test
    public void theDrawersMfaScreenTakesAFreshOtp() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        // The MFA screen, opened from the drawer, asks for a fresh OTP while the user is already
        // logged in.
        drawer(main, R.id.nav_mfa);
        waitForScreen(main, MFAuthenticationFragment.class);
        // Picked again under another screen, it comes back to the top.
        drawer(main, R.id.nav_announcement);
        waitForScreen(main, AnnouncementsFragment.class);
        drawer(main, R.id.nav_mfa);
        waitForScreen(main, MFAuthenticationFragment.class);
        // A screen that replaces it, then Back: the new view counts down the rest of the window.
        drawer(main, R.id.nav_add_veh);
        waitForScreen(main, AddVehicleFragment.class);
        main.onBackPressed();
        waitForScreen(main, MFAuthenticationFragment.class);
        // Advances the main looper's clock by two minutes; by then the countdown has ended and
        // resending is enabled again.
        later(120000);
        assertTrue(view(main, R.id.resentOtp).isEnabled());
        click(main, R.id.resentOtp);
        // Resending makes the service issue a new OTP for the user, which is then typed into the
        // six boxes.
        waitFor(() -> service.server().otpOf("JOHNTAN88") != null);
        AppTestSupport.typeOtp(main, service.server().otpOf("JOHNTAN88"));
        // A correct OTP on this screen starts the main activity again.
        follow(main, MainActivity.class);
    }
}
