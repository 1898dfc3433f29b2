/*
 * Robolectric tests of the login screen. They cover the update dialog shown at start when the stub
 * server reports a newer version, and a login that opens the main screen with the user's name and
 * last-login time in the drawer header. They also cover the messages for an empty, wrong or
 * unknown login, and the reset offer after a wrong password. Server state must be set before
 * startLogin for the start-up checks to see it.
 */
package com.quamera.vcc.fragments;

import static com.quamera.vcc.AppTestSupport.clickDialogButton;
import static com.quamera.vcc.AppTestSupport.dialogMessage;
import static com.quamera.vcc.AppTestSupport.follow;
import static com.quamera.vcc.AppTestSupport.leaveWhileCallsRun;
import static com.quamera.vcc.AppTestSupport.showingDialog;
import static com.quamera.vcc.AppTestSupport.startLogin;
import static com.quamera.vcc.AppTestSupport.typeLogin;
import static com.quamera.vcc.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quamera.vcc.AppTestSupport;
import com.quamera.vcc.R;
import com.quamera.vcc.StubServiceRule;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.utils.MySharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class LogInFragmentTest {
    @Rule
    public final StubServiceRule service = new StubServiceRule();

    @Test
    public void theStartOffersTheUpdateWhenTheServerHasANewerVersion() {
        // The version is set before the login activity starts, so the check made while it starts
        // sees it.
        service.server().setAppVersion("V3.1.0", false);
        LoginActivity activity = startLogin();
        assertEquals(activity.getString(R.string.new_version_available), dialogMessage());
        // The update dialog is expected to show a cancel button as well.
        assertEquals(View.VISIBLE, showingDialog().findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void loggingInOpensTheMainScreenWithTheUserInTheDrawer() {
        LoginActivity login = startLogin();
        typeLogin(login, "JOHNTAN88", "Passw0rd1");
        MainActivity main = follow(login, MainActivity.class);

        View header = main.navigationView.getHeaderView(0);
        assertEquals("John Tan", ((TextView) header.findViewById(R.id.txt_username)).getText().toString());
        TextView lastLogin = header.findViewById(R.id.txt_last_login);
        // The header shows the last login as three lines joined by newlines.
        assertEquals("Last login on\n01 Dec 2026\n08:30", lastLogin.getText().toString());
        // All three lines fit in the header.
        assertTrue(lastLogin.getLayout().getLineBottom(lastLogin.getLineCount() - 1)
                <= lastLogin.getHeight() - lastLogin.getTotalPaddingTop() - lastLogin.getTotalPaddingBottom());
        // A successful login stores its user id in the shared preferences.
        assertEquals("JOHNTAN88", MySharedPreferences.getInstance(main).getLastLoggedUserId());

        // Left while the login runs (a rotation): its answer no longer reaches the screen.
        ActivityController<LoginActivity> again = AppTestSupport.loginScreen();
        // A second login-screen controller is used, so the first activity's outcome is not
        // involved.
        leaveWhileCallsRun(again, service.server(), () -> typeLogin(again.get(), "JOHNTAN88", "Passw0rd1"));
    }

    @Test
    public void badLoginsShowTheirMessagesAndAWrongPasswordOffersTheReset() {
        LoginActivity login = startLogin();
        // The four attempts run one after another on the same activity, and each message is
        // dismissed so that no dialog is showing when the next attempt starts.
        typeLogin(login, "", "Passw0rd1");
        assertEquals(login.getString(R.string.please_enter_user_id), dialogMessage());
        clickDialogButton(R.id.btn_ok);

        typeLogin(login, "JOHNTAN88", "password");
        assertEquals(login.getString(R.string.error_code_2111), dialogMessage());
        clickDialogButton(R.id.btn_ok);

        typeLogin(login, "S1234567D", "Passw0rd1");
        assertEquals(login.getString(R.string.invalid_login_id), dialogMessage());
        clickDialogButton(R.id.btn_ok);

        typeLogin(login, "JOHNTAN88", "Wrong1234");
        // Unlike dialogMessage, this polls until a dialog showing the 6101 message is up, since
        // that answer comes later.
        waitFor(() -> showingDialog() != null && ((TextView) showingDialog().findViewById(R.id.txt_message)).getText()
                .toString().equals(login.getString(R.string.error_code_6101)));
        // Cancel on this message opens the forgot-password screen in the same activity, and no
        // other activity is started.
        clickDialogButton(R.id.btn_cancel);
        waitFor(() -> login.getFragmentManager().findFragmentById(R.id.main_container) instanceof ForgotPasswordFragment);
        assertTrue(AppTestSupport.nextStartedActivity(login) == null);
    }
}
