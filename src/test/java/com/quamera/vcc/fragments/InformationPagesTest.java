/*
 * Robolectric tests that open each information page from the main screen's navigation drawer, plus
 * one test of the offline case. The first test walks a table of pages. For each page it checks the
 * screen's fragment class, its heading, the URL its web view loaded and the checked drawer item.
 * It then pops the back stack in reverse order down to the summary. Both tests log in first and
 * wait for the summary list to reach three vehicles before opening the drawer.
 */
package com.quamera.vcc.fragments;

import static com.quamera.vcc.AppTestSupport.checkedDrawerItem;
import static com.quamera.vcc.AppTestSupport.clickDialogButton;
import static com.quamera.vcc.AppTestSupport.dialogMessage;
import static com.quamera.vcc.AppTestSupport.drawer;
import static com.quamera.vcc.AppTestSupport.list;
import static com.quamera.vcc.AppTestSupport.logIn;
import static com.quamera.vcc.AppTestSupport.topFragment;
import static com.quamera.vcc.AppTestSupport.view;
import static com.quamera.vcc.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.quamera.vcc.AppTestSupport;
import com.quamera.vcc.R;
import com.quamera.vcc.StubServiceRule;
import com.quamera.vcc.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class InformationPagesTest {
    /**
     * The tests read and change the stub server's state through service.server().
     */
    @Rule
    public final StubServiceRule service = new StubServiceRule();

    /**
     * Each row holds a drawer item id, the fragment class it must show, the heading's string
     * resource and the URL the web view must load last. Row order matters, because the back-press
     * loop below expects the screens in reverse row order.
     */
    private static final Object[][] PAGES = {
            {R.id.nav_faq, FAQFragment.class, R.string.faq, "https://faq.example/views/FAQs.jsp"},
            {R.id.nav_security_policy, SecurityPolicyFragment.class, R.string.security_policy, "https://www.company.example/policies/security"},
            {R.id.nav_announcement, AnnouncementsFragment.class, R.string.announcements, "https://www.company.example/announcements"},
            {R.id.nav_contact_us, ContactUsFragment.class, R.string.contact_us, "https://www.company.example/contact-us"},
            {R.id.nav_data_protection_policy, DataProtectionPolicyFragment.class, R.string.data_protection_policy, "https://www.company.example/policies/data-protection"},
            {R.id.nav_terms_conditions, TermsConditionsFragment.class, R.string.terms_conditions, "https://www.company.example/terms-and-conditions"},
            {R.id.nav_terms_use, TermsUseFragment.class, R.string.terms_use, "https://www.company.example/terms-of-use"},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void eachDrawerItemOpensItsPageAndBackRechecksTheItemBelow() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        list(main, R.id.lst_veh, 3);
        for (Object[] page : PAGES) {
            // The casts unbox the Integer stored in the Object row.
            drawer(main, (int) page[0]);
            waitForScreen(main, (Class<? extends Fragment>) page[1]);
            assertEquals(main.getString((int) page[2]), ((TextView) view(main, R.id.txt_heading)).getText().toString());
            // The WebView shadow records the last URL passed to it, so no page is actually
            // fetched.
            assertEquals(page[3], shadowOf((WebView) view(main, R.id.webView)).getLastLoadedUrl());
            assertEquals((int) page[0], checkedDrawerItem(main));
        }

        // The loop ends on the terms-of-use page. Choosing that drawer item again must keep the
        // same fragment instance on top and leave the back-stack count unchanged.
        Fragment onTop = topFragment(main);
        int entries = main.getFragmentManager().getBackStackEntryCount();
        drawer(main, R.id.nav_terms_use);
        assertSame(onTop, topFragment(main));
        assertEquals(entries, main.getFragmentManager().getBackStackEntryCount());

        // The last row's page is already showing, so the first back press should reveal the row
        // before it. With seven rows, the loop expects index 5 down to index 0, and one more press
        // returns to the summary.
        for (int i = PAGES.length - 2; i >= 0; i--) {
            main.onBackPressed();
            waitForScreen(main, (Class<? extends Fragment>) PAGES[i][1]);
            assertEquals((int) PAGES[i][0], checkedDrawerItem(main));
        }
        main.onBackPressed();
        waitForScreen(main, SummaryFragment.class);
        assertEquals(R.id.nav_summary, checkedDrawerItem(main));
    }

    @Test
    public void offlineAPageSaysSoAndGoesBack() {
        MainActivity main = logIn("JOHNTAN88", "Passw0rd1");
        list(main, R.id.lst_veh, 3);
        // A null active network makes the app see no connection before the page is chosen.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        drawer(main, R.id.nav_contact_us);
        assertEquals(main.getString(R.string.network_not_available), dialogMessage());
        // Dismissing the message leaves the user on the summary rather than on the chosen page.
        clickDialogButton(R.id.btn_ok);
        waitForScreen(main, SummaryFragment.class);
        assertEquals(R.id.nav_summary, checkedDrawerItem(main));
    }
}
