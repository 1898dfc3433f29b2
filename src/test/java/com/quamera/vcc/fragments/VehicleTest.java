/*
 * Drives the vehicle screens of the whole app under Robolectric, against the stub service that the
 * rule sets up, on a tall 360 by 1400 dp screen. Each test logs in as the same user and opens an
 * action on a summary card. It then fills fields and clicks through the confirmation dialogs.
 * Last, it checks field errors, dialog texts, the next screen and the server's own record of the
 * vehicle. Server answers arrive asynchronously, so every step that follows a request waits with
 * waitFor or waitForScreen before it asserts.
 */
package com.quamera.vcc.fragments;

import static com.quamera.vcc.AppTestSupport.card;
import static com.quamera.vcc.AppTestSupport.cardAction;
import static com.quamera.vcc.AppTestSupport.click;
import static com.quamera.vcc.AppTestSupport.clickDialogButton;
import static com.quamera.vcc.AppTestSupport.dialogMessage;
import static com.quamera.vcc.AppTestSupport.errorOf;
import static com.quamera.vcc.AppTestSupport.fill;
import static com.quamera.vcc.AppTestSupport.list;
import static com.quamera.vcc.AppTestSupport.logIn;
import static com.quamera.vcc.AppTestSupport.textIn;
import static com.quamera.vcc.AppTestSupport.view;
import static com.quamera.vcc.AppTestSupport.waitFor;
import static com.quamera.vcc.AppTestSupport.waitForAnswers;
import static com.quamera.vcc.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quamera.vcc.AppTestSupport;
import com.quamera.vcc.PostRecordingShadowWebView;
import com.quamera.vcc.R;
import com.quamera.vcc.StubServiceRule;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.utils.MySharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class VehicleTest {
    /**
     * Gives each test the stub service; its server() is what the vehicle helper below reads the
     * user's state from.
     */
    @Rule
    public final StubServiceRule service = new StubServiceRule();

    /**
     * Reads the text of the view with that id from the activity's current screen; the cast fails
     * if the id is not a TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    /**
     * Finds one of the user's vehicles by svcregno in the server's record, not in the app, so
     * assertions check what the app actually sent. An unknown svcregno fails the test, with the
     * number as the message.
     */
    private JsonObject vehicle(String svcregno) {
        for (JsonElement v : service.server().user("JOHNTAN88").getAsJsonArray("vehicles")) {
            if (v.getAsJsonObject().get("svcregno").getAsString().equals(svcregno)) {
                return v.getAsJsonObject();
            }
        }
        throw new AssertionError(svcregno);
    }

    @Test
    public void editingTheVehicleNoChecksItConfirmsAndTheSummaryShowsTheNewNo() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        // The summary's loads answer first: their statements name the vehicle by its number.
        waitForAnswers();
        // Card 0 is the first vehicle on the summary; its current number is checked once the edit
        // screen opens.
        cardAction(main, 0, R.id.btn_edit_vehicle);
        waitForScreen(main, EditVehicleFragment.class);
        assertEquals("SKL5678C", text(main, R.id.txt_vehicle_no));

        // These two are refused by the app itself, the same number and then a malformed one, with
        // field errors and no dialog.
        fill(main, R.id.et_vehicle_no, "SKL5678C");
        click(main, R.id.btn_update);
        assertEquals("New Vehicle No. is the same as the original Vehicle No.", errorOf(main, R.id.input_vehicle_no).toString());
        fill(main, R.id.et_vehicle_no, "12345");
        click(main, R.id.btn_update);
        assertEquals("Invalid new Vehicle No.", errorOf(main, R.id.input_vehicle_no).toString());

        // A well-formed number first asks for confirmation; the server then refuses it, and the
        // app shows the 4523 string on the field.
        fill(main, R.id.et_vehicle_no, "SGX1234A");
        click(main, R.id.btn_update);
        assertEquals(main.getString(R.string.alert_update_vehicle_no).replace("[vehicleNo]", "SGX1234A"), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        // The error comes after an asynchronous answer, hence waitFor; the null test keeps the
        // condition from throwing while the field has no error yet.
        waitFor(() -> errorOf(main, R.id.input_vehicle_no) != null && errorOf(main, R.id.input_vehicle_no).toString().equals(main.getString(R.string.error_code_4523)));

        // A free number succeeds: the success screen shows old and new numbers, and the summary
        // reloads with the new number on card 0.
        fill(main, R.id.et_vehicle_no, "SKL9999D");
        click(main, R.id.btn_update);
        clickDialogButton(R.id.btn_ok);
        waitForScreen(main, UpdateVehicleSuccessfulFragment.class);
        assertEquals("SKL5678C", text(main, R.id.txt_current_no));
        assertEquals("SKL9999D", text(main, R.id.txt_new_no));
        click(main, R.id.btn_back);
        waitForScreen(main, SummaryFragment.class);
        waitFor(() -> textIn(card(main, 0), R.id.txt_vehicle_no).equals("SKL9999D"));
    }

    @Test
    public void editingTheIuNoShowsTheServersMessageThenTheNewNo() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        cardAction(main, 0, R.id.btn_edit_vehicle);
        waitForScreen(main, EditVehicleFragment.class);
        // Filling both fields is refused with a dialog, since only one of vehicle no. and IU no.
        // may change at a time.
        fill(main, R.id.et_vehicle_no, "SKL9999D");
        fill(main, R.id.et_iu_no, "1111111111");
        click(main, R.id.btn_update);
        assertEquals(main.getString(R.string.only_update_either_vehicle_iu), dialogMessage());
        clickDialogButton(R.id.btn_ok);

        // Clearing the vehicle number leaves only the IU no. The 3-digit value passes the dialog,
        // and the server's field error text is shown as it comes.
        fill(main, R.id.et_vehicle_no, "");
        fill(main, R.id.et_iu_no, "123");
        click(main, R.id.btn_update);
        clickDialogButton(R.id.btn_ok);
        waitFor(() -> errorOf(main, R.id.input_iu_no) != null);
        assertEquals("The IU no. must have 10 digits.", errorOf(main, R.id.input_iu_no).toString());

        // Ten digits succeed; the success screen shows the old IU no. as current, and the server
        // record of R1002 (card 0 here) holds the new one.
        fill(main, R.id.et_iu_no, "1111111111");
        click(main, R.id.btn_update);
        clickDialogButton(R.id.btn_ok);
        waitForScreen(main, UpdateVehicleSuccessfulFragment.class);
        assertEquals("2345678901", text(main, R.id.txt_current_no));
        assertEquals("1111111111", vehicle("R1002").get("iulbl").getAsString());
    }

    @Test
    public void terminatingRefundsToAnotherBankAfterItsChecksAndTheSummaryShowsItTerminated() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        // Card 1 is vehicle R1001, as the server checks at the end of this test show.
        cardAction(main, 1, R.id.btn_edit_vehicle);
        waitForScreen(main, EditVehicleFragment.class);
        // Fingerprint login is switched on before the terminate click, and the flow then goes
        // through the password confirmation screen.
        MySharedPreferences.getInstance(main).setUseFpLogin(true);
        click(main, R.id.btn_terminate);
        waitForScreen(main, PasswordConfirmationFragment.class);
        fill(main, R.id.et_password, "Passw0rd1");
        click(main, R.id.btn_submit);
        waitForScreen(main, TerminateVehicleFragment.class);
        // Card details and the bank lists load asynchronously. The test waits for 3 bank entries
        // and 1 branch entry before it reads the default bank.
        waitFor(() -> text(main, R.id.txt_card_no).equals("CARD ENDING 4321"));
        Spinner banks = view(main, R.id.sp_banks);
        waitFor(() -> banks.getCount() == 3 && ((Spinner) view(main, R.id.sp_branches)).getCount() == 1);
        assertEquals("Harbour Bank", banks.getSelectedItem());

        ((Spinner) view(main, R.id.sp_account_type)).setSelection(1);
        // Choosing the second account type above shows the other-account panel. The empty account
        // name is then refused locally with the 11006 text, before any dialog.
        waitFor(() -> view(main, R.id.other_account_panel).getVisibility() == View.VISIBLE);
        click(main, R.id.btn_terminate);
        assertEquals(main.getString(R.string.error_code_11006), errorOf(main, R.id.input_account_name).toString());

        // A two-digit account number passes the app's own checks. It is refused by the server
        // after confirmation, with the 11107 text.
        fill(main, R.id.et_account_name, "John Tan");
        fill(main, R.id.et_account_number, "12");
        click(main, R.id.btn_terminate);
        assertEquals(main.getString(R.string.alert_termination).replace("[vehicleNo]", "SGX1234A"), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        waitFor(() -> errorOf(main, R.id.input_account_number) != null);
        assertEquals(main.getString(R.string.error_code_11107), errorOf(main, R.id.input_account_number).toString());

        // A ten-digit account number succeeds, and the server record then shows a refund to a
        // bank.
        fill(main, R.id.et_account_number, "0123456789");
        click(main, R.id.btn_terminate);
        clickDialogButton(R.id.btn_ok);
        waitForScreen(main, TerminationSuccessfulFragment.class);
        assertEquals("REF_BANK", vehicle("R1001").get("refundType").getAsString());
        click(main, R.id.btn_back);
        waitForScreen(main, SummaryFragment.class);
        // The wait ends once card 1 either shows another vehicle or shows Terminated, that is,
        // once the summary has redrawn; the next line then requires Terminated.
        waitFor(() -> textIn(card(main, 1), R.id.txt_vehicle_no).equals("SBA9012E") || textIn(card(main, 1), R.id.txt_status).equals("Terminated"));
        assertEquals("Terminated", textIn(card(main, 1), R.id.txt_status));
        assertTrue(vehicle("R1001").get("svcstatus").getAsString().startsWith("TRM"));
    }

    @Test
    public void theTopUpAccountScreenLeadsToTheCardExpiryAndTopUpAccountPages() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        // Card 1's update-account action opens a screen with the masked account number and card
        // expiry, loaded asynchronously.
        cardAction(main, 1, R.id.btn_update_account);
        waitForScreen(main, PreUpdateAccountFragment.class);
        waitFor(() -> text(main, R.id.txt_account_no).equals("XXXXXXXXXXXX4321"));
        assertEquals("Expires 12/28", text(main, R.id.txt_card_expiry));

        click(main, R.id.btn_update_card_expiry);
        waitForScreen(main, UpdateAccountFragment.class);
        // The WebView's shadow records the URL and form it was posted with, so the test checks the
        // exact token and svcregno the app sent.
        PostRecordingShadowWebView page = Shadow.extract((WebView) view(main, R.id.webview));
        assertEquals("https://portal.example/vcc_micro/mobshowupdCC.action", page.getPostedUrl());
        assertEquals("token=" + main.loggedUser.getToken() + "&svcregno=R1001", page.getPostedForm());
        // Back returns to the same pre-update screen, so the second button can be tried.
        main.onBackPressed();
        waitForScreen(main, PreUpdateAccountFragment.class);

        click(main, R.id.btn_update_top_up_account);
        waitForScreen(main, UpdTopUpAccountFragment.class);
        assertEquals(main.getString(R.string.update_top_up_account), text(main, R.id.txt_heading));
        page = Shadow.extract((WebView) view(main, R.id.webview));
        // Only the path is checked here, not the host.
        assertTrue(page.getPostedUrl().endsWith("/vcc_micro/mobshowupdTopUpAcc.action"));
        assertEquals("token=" + main.loggedUser.getToken() + "&svcregno=R1001", page.getPostedForm());
    }
}
