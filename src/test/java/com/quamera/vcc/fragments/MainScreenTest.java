/*
 * Robolectric tests of the main screen after login, on a 360dp by 900dp screen. They cover vehicle
 * cards with balances and pages, paging of the summary list, and the summary stored for offline
 * use. They also cover ended sessions and logout, transaction search across selected vehicles,
 * date ranges chosen on the calendar with PDF statement download, and the promotion referral code.
 * Several tests rebuild MainActivity from the logged-in activity's intent to repeat a step online,
 * offline or while calls are left running.
 */
package com.quamera.vcc.fragments;

import static com.quamera.vcc.AppTestSupport.card;
import static com.quamera.vcc.AppTestSupport.checkedDrawerItem;
import static com.quamera.vcc.AppTestSupport.click;
import static com.quamera.vcc.AppTestSupport.clickDialogButton;
import static com.quamera.vcc.AppTestSupport.dialogMessage;
import static com.quamera.vcc.AppTestSupport.drawer;
import static com.quamera.vcc.AppTestSupport.follow;
import static com.quamera.vcc.AppTestSupport.leaveWhileCallsRun;
import static com.quamera.vcc.AppTestSupport.list;
import static com.quamera.vcc.AppTestSupport.logIn;
import static com.quamera.vcc.AppTestSupport.logInWithOtp;
import static com.quamera.vcc.AppTestSupport.pagerOf;
import static com.quamera.vcc.AppTestSupport.textIn;
import static com.quamera.vcc.AppTestSupport.topFragment;
import static com.quamera.vcc.AppTestSupport.view;
import static com.quamera.vcc.AppTestSupport.waitFor;
import static com.quamera.vcc.AppTestSupport.waitForAnswers;
import static com.quamera.vcc.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quamera.vcc.AppTestSupport;
import com.quamera.vcc.R;
import com.quamera.vcc.StubServiceRule;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.model.TokenRequest;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.MySharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class MainScreenTest {
    @Rule
    public final StubServiceRule service = new StubServiceRule();

    @Test
    public void theSummaryShowsEachVehicleWithItsBalanceTopUpSpendingAndPages() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        // The spent amount arrives after the card is drawn, so the test waits for it before
        // reading the card.
        waitFor(() -> textIn(card(main, 0), R.id.txt_spent).equals("$2.00"));
        View first = card(main, 0);
        assertEquals("SKL5678C", textIn(first, R.id.txt_vehicle_no));
        assertEquals("Active", textIn(first, R.id.txt_status));
        assertEquals("$12.80", textIn(first, R.id.txt_balance));
        assertEquals("$30.00", textIn(first, R.id.txt_topup_amount));
        assertEquals("Terminated", textIn(card(main, 2), R.id.txt_status));

        // Each card has a pager: page 0 lists the latest transactions, and page 1 holds the
        // update-account button.
        ViewPager pages = pagerOf(first);
        RecyclerView latest = pages.getChildAt(0).findViewById(R.id.lst_tnx);
        waitFor(() -> latest.getAdapter().getItemCount() == 3);
        pages.setCurrentItem(1);
        waitFor(() -> pages.findViewById(R.id.btn_update_account) != null);
        pages.findViewById(R.id.btn_update_account).performClick();
        waitForScreen(main, PreUpdateAccountFragment.class);
        assertEquals("GR20250610001", ((TextView) view(main, R.id.txt_account_no)).getText().toString());

        // Left while the vehicles load (a rotation): their answers no longer reach the screen.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main.getIntent());
        leaveWhileCallsRun(again, service.server(), again::setup);
    }

    @Test
    public void theSummaryPagesFiveVehiclesAtATime() {
        MainActivity main = logInWithOtp(service.server(), "FLEETCO01", "Fleet2026x");
        // The summary first shows five vehicles. Scrolling 10000 pixels down reaches the end of
        // the list and loads the remaining two, for seven in all.
        RecyclerView vehicles = list(main, R.id.lst_veh, 5);
        assertEquals(5, vehicles.getAdapter().getItemCount());
        vehicles.scrollBy(0, 10000);
        waitFor(() -> vehicles.getAdapter().getItemCount() == 7);
    }

    @Test
    public void offlineTheSummaryShowsTheVehiclesStoredAtLogin() {
        MainActivity online = logIn("JOHNTAN88", "Passw0rd1");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The activity is rebuilt offline, so its three vehicles can only come from what was
        // stored at login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, online.getIntent()).setup().get();
        assertEquals(3, list(main, R.id.lst_veh, 3).getAdapter().getItemCount());
        assertEquals("SKL5678C", textIn(card(main, 0), R.id.txt_vehicle_no));
    }

    @Test
    public void anEndedSessionSendsTheUserBackToLogin() {
        MainActivity online = logIn("JOHNTAN88", "Passw0rd1");
        // The first summary's loads answer first, so that only the new screen meets the ended session.
        waitForAnswers();
        // Ends the session on the server with the logged user's token, blocking until it answers,
        // so the rebuilt screen's first calls meet the ended session.
        ServiceGenerator.createService(MyService.class).logOut(new TokenRequest(online.loggedUser.getToken())).toBlocking().single();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, online.getIntent()).setup().get();
        assertEquals(main.getString(R.string.error_code_7004), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        follow(main, LoginActivity.class);
    }

    @Test
    public void loggingOutFromTheDrawerEndsTheSessionAndClearsTheStoredUser() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        // The summary's loads answer first, so that none of them meets the ended session.
        waitForAnswers();
        drawer(main, R.id.nav_log_out);
        follow(main, LoginActivity.class);
        waitFor(() -> MySharedPreferences.getInstance(main).getLoggedUser().isEmpty());
        // A second logout with the same token answers 7004, which shows that the drawer's logout
        // ended the session on the server.
        assertEquals(7004, ServiceGenerator.createService(MyService.class)
                .logOut(new TokenRequest(main.loggedUser.getToken())).toBlocking().single().getResponseCode());

        MainActivity offline = logIn("JOHNTAN88", "Passw0rd1");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Offline, logout shows the network message, yet after OK the user still reaches the login
        // screen.
        drawer(offline, R.id.nav_log_out);
        assertEquals(offline.getString(R.string.network_not_available), dialogMessage());
        clickDialogButton(R.id.btn_ok);
        follow(offline, LoginActivity.class);
    }

    /**
     * Waits for the list to hold row + 1 rows, scrolls to the row and waits until its view holder
     * is bound before clicking its check box, since an off-screen row has no holder.
     */
    private static void check(MainActivity main, int row) {
        RecyclerView vehicles = list(main, R.id.lst_veh, row + 1);
        vehicles.scrollToPosition(row);
        waitFor(() -> vehicles.findViewHolderForAdapterPosition(row) != null);
        vehicles.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.check_box).performClick();
        waitFor(() -> true);
    }

    /** Searches the transactions of the summary's first vehicles from its menu. */
    private static void searchFirstVehicles(MainActivity main, int count) {
        // Opens the vehicle selector from the menu, checks the first count rows, submits and waits
        // for at least one transaction row.
        list(main, R.id.lst_veh, 3);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        waitForScreen(main, SelectVehicleFragment.class);
        for (int row = 0; row < count; row++) {
            check(main, row);
        }
        click(main, R.id.btn_submit);
        waitForScreen(main, SearchTransactionFragment.class);
        list(main, R.id.lst_tnx, 1);
    }

    @Test
    public void searchingTransactionsPicksUpToFiveVehiclesThenPagesTheResults() {
        MainActivity main = logInWithOtp(service.server(), "FLEETCO01", "Fleet2026x");
        list(main, R.id.lst_veh, 5);
        drawer(main, R.id.nav_tnx_search);
        waitForScreen(main, SelectVehicleFragment.class);
        // The last row is the busy vehicle, with two ERP charges a day.
        for (int row = 6; row > 0; row--) {
            check(main, row);
        }
        assertEquals(main.getString(R.string.maximum_vehicle_selected).replace("[num_veh]", "5"), ShadowToast.getTextOfLatestToast());
        click(main, R.id.btn_submit);
        waitForScreen(main, SearchTransactionFragment.class);
        // The results first hold ten rows.
        RecyclerView results = list(main, R.id.lst_tnx, 10);
        assertEquals(10, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(main, R.id.btn_download).getVisibility());
        // Scrolling shows every record up to the 100th, then the hint to narrow the search.
        String narrow = main.getString(R.string.to_view_more_narrow_search_criteria);
        // Each scroll of 20000 pixels reaches the list's end. The loop stops once the narrowing
        // hint appears, and the bound of 12 keeps it finite if the hint never comes. Reaching 100
        // rows from 10 takes nine more pages of ten.
        for (int scroll = 0; scroll < 12 && !narrow.equals(ShadowToast.getTextOfLatestToast()); scroll++) {
            results.scrollBy(0, 20000);
            waitFor(() -> true);
        }
        assertEquals(narrow, ShadowToast.getTextOfLatestToast());
        assertEquals(100, results.getAdapter().getItemCount());

        click(main, R.id.btn_download);
        // For this search, the download is refused with a message instead of a file.
        assertEquals(main.getString(R.string.cannot_download_transactions), dialogMessage());
        clickDialogButton(R.id.btn_ok);

        // Back goes from the results to the selector and then to the summary, and the drawer's
        // checked item follows each step.
        main.onBackPressed();
        waitForScreen(main, SelectVehicleFragment.class);
        assertEquals(R.id.nav_tnx_search, checkedDrawerItem(main));
        main.onBackPressed();
        waitForScreen(main, SummaryFragment.class);
        assertEquals(R.id.nav_summary, checkedDrawerItem(main));
    }

    @Test
    public void editOnAFilteredSelectorRowShowsThatVehiclesActions() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        list(main, R.id.lst_veh, 3);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        waitForScreen(main, SelectVehicleFragment.class);
        RecyclerView rows = list(main, R.id.lst_veh, 3);
        // The lower-case filter "sgx" leaves only the vehicle whose number starts with SGX.
        AppTestSupport.fill(main, R.id.et_filter, "sgx");
        waitFor(() -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null);
        assertEquals("SGX1234A", textIn(rows.findViewHolderForAdapterPosition(0).itemView, R.id.txt_veh_no));
        // The row's edit panel returns to the summary with that vehicle's card, the second card,
        // turned to pager page 1.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_panel).performClick();
        waitForScreen(main, SummaryFragment.class);
        ViewPager pages = pagerOf(card(main, 1));
        waitFor(() -> pages.getCurrentItem() == 1);
    }

    /**
     * Linear search of the grid's adapter for the item equal to the yyyy-MM-dd string; fails the
     * test if the date is absent.
     */
    private static int cellOf(GridView grid, String date) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i).equals(date)) {
                return i;
            }
        }
        throw new AssertionError(date + " not in the grid");
    }

    /**
     * Builds the cell's view from the adapter and clicks its date text, since a visible grid child
     * is not looked up.
     */
    private static void tapDay(GridView grid, String date) {
        int cell = cellOf(grid, date);
        grid.getAdapter().getView(cell, null, grid).findViewById(R.id.txt_date_of_month).performClick();
        waitFor(() -> true);
    }

    @Test
    public void aDateRangeFromTheCalendarSearchesThatRangeAndTheStatementDownloads() throws Exception {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        searchFirstVehicles(main, 2);

        click(main, R.id.btn_select_date);
        waitForScreen(main, SelectDatesFragment.class);
        GridView grid = view(main, R.id.grid_calendar);
        SimpleDateFormat title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar month = Calendar.getInstance();
        // Back to a month whose grid begins with days of the month before it.
        do {
            click(main, R.id.btn_prev);
            month.add(Calendar.MONTH, -1);
            month.set(Calendar.DAY_OF_MONTH, 1);
        } while (month.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        assertEquals(title.format(month.getTime()), ((TextView) view(main, R.id.txt_month)).getText().toString());
        // The day before the 1st lies in the previous month. Tapping it must switch the calendar
        // to that month's title.
        Calendar before = (Calendar) month.clone();
        before.add(Calendar.DATE, -1);
        tapDay(grid, day.format(before.getTime()));
        assertEquals(title.format(before.getTime()), ((TextView) view(main, R.id.txt_month)).getText().toString());

        // That day is the last of its month, the 28th or later, so 20 days before it is still the
        // 8th or later of the same month and still in the grid.
        Calendar end = (Calendar) before.clone();
        end.add(Calendar.DATE, -20);
        tapDay(grid, day.format(end.getTime()));
        click(main, R.id.btn_submit);
        waitForScreen(main, SearchTransactionFragment.class);
        waitFor(() -> true);

        click(main, R.id.btn_download);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = AppTestSupport.nextStartedActivity(main)) != null);
        // The started intent is a chooser wrapping the share intent in EXTRA_INTENT.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quamera.vcc.fileprovider", pdf.getAuthority());
        // Exactly one file must be in downloaded/pdf. Reading it as ISO-8859-1 maps each byte to
        // one character for the %PDF check.
        File[] files = new File(main.getFilesDir(), "downloaded/pdf").listFiles();
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1").startsWith("%PDF"));

        // Left while a statement downloads: its answer no longer reaches the screen.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        searchFirstVehicles(again.get(), 1);
        waitForAnswers();
        leaveWhileCallsRun(again, service.server(), () -> click(again.get(), R.id.btn_download));

        // Offline, a new range has no statement yet: the old one is not shared for it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Back on the first activity, now offline, a new range of today only is chosen.
        click(main, R.id.btn_select_date);
        waitForScreen(main, SelectDatesFragment.class);
        tapDay(view(main, R.id.grid_calendar), day.format(Calendar.getInstance().getTime()));
        click(main, R.id.btn_submit);
        waitForScreen(main, SearchTransactionFragment.class);
        click(main, R.id.btn_download);
        waitFor(() -> true);
        // Offline, no share intent is started for the new range, and a toast reports the missing
        // network.
        assertNull(AppTestSupport.nextStartedActivity(main));
        assertEquals(main.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePromotionGivesAReferralCodeForTheChosenVehicle() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        list(main, R.id.lst_veh, 3);
        androidx.appcompat.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The promotion menu item is waited on until it exists and is visible before it is
        // clicked.
        waitFor(() -> toolbar.getMenu().findItem(R.id.menu_promotion) != null && toolbar.getMenu().findItem(R.id.menu_promotion).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_promotion);
        waitForScreen(main, PromotionReferralFragment.class);
        // The promotion lists two vehicles, fewer than the summary's three.
        RecyclerView vehicles = list(main, R.id.lst_veh, 2);
        assertEquals(2, vehicles.getAdapter().getItemCount());
        vehicles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check_box).performClick();
        click(main, R.id.btn_submit);
        waitFor(() -> ((TextView) view(main, R.id.txt_referral_code)).getText().length() > 0);
        // The code must be exactly six capital letters or digits after the label.
        assertTrue(((TextView) view(main, R.id.txt_referral_code)).getText().toString().matches("Your referral code: [A-Z0-9]{6}"));
        assertTrue(topFragment(main) instanceof PromotionReferralFragment);

        // Back from a screen that replaced it, the promotion lists each vehicle once.
        drawer(main, R.id.nav_add_veh);
        waitForScreen(main, AddVehicleFragment.class);
        main.onBackPressed();
        waitForScreen(main, PromotionReferralFragment.class);
        // After returning from the add-vehicle screen and letting the loads answer, the list still
        // holds two rows, not a second copy of each.
        RecyclerView again = list(main, R.id.lst_veh, 2);
        waitForAnswers();
        assertEquals(2, again.getAdapter().getItemCount());
    }
}
