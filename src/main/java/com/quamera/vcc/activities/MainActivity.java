/*
 * Runs the signed-in part of the app: a screen with a navigation drawer that loads the stored
 * user, styles the drawer, and shows fragments in main_container as drawer items are chosen.
 * onCreate parses the stored user, whose token the two logout calls need later. It also adds
 * SummaryFragment once as the base fragment. Most drawer items either pop back to a fragment
 * already tagged with its class simple name or add a new one on the back stack under that name.
 * onBackPressed pops a fragment and then checks the drawer item that matches the new top fragment.
 * Logging out calls the service with the token, clears the stored user and opens LoginActivity;
 * onDestroy sends the same call and ignores failures.
 */
package com.quamera.vcc.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.quamera.vcc.R;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.customview.CustomTypefaceSpan;
import com.quamera.vcc.fragments.AddVehicleFragment;
import com.quamera.vcc.fragments.AnnouncementsFragment;
import com.quamera.vcc.fragments.ChangePasswordFragment;
import com.quamera.vcc.fragments.ContactUsFragment;
import com.quamera.vcc.fragments.DataProtectionPolicyFragment;
import com.quamera.vcc.fragments.EditVehicleFragment;
import com.quamera.vcc.fragments.FAQFragment;
import com.quamera.vcc.fragments.MFAuthenticationFragment;
import com.quamera.vcc.fragments.MyFragment;
import com.quamera.vcc.fragments.PasswordConfirmationFragment;
import com.quamera.vcc.fragments.PreUpdateAccountFragment;
import com.quamera.vcc.fragments.ProfileFragment;
import com.quamera.vcc.fragments.PromotionReferralFragment;
import com.quamera.vcc.fragments.SearchTransactionFragment;
import com.quamera.vcc.fragments.SecurityPolicyFragment;
import com.quamera.vcc.fragments.SelectDatesFragment;
import com.quamera.vcc.fragments.SelectVehicleFragment;
import com.quamera.vcc.fragments.SettingsFragment;
import com.quamera.vcc.fragments.SummaryFragment;
import com.quamera.vcc.fragments.TerminateVehicleFragment;
import com.quamera.vcc.fragments.TerminationSuccessfulFragment;
import com.quamera.vcc.fragments.TermsConditionsFragment;
import com.quamera.vcc.fragments.TermsUseFragment;
import com.quamera.vcc.fragments.UpdTopUpAccountFragment;
import com.quamera.vcc.fragments.UpdateAccountFragment;
import com.quamera.vcc.model.SimpleResp;
import com.quamera.vcc.model.TokenRequest;
import com.quamera.vcc.model.User;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.utils.MySharedPreferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registered in onCreate as the drawer's item listener, so every drawer tap arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Int extra read once in onCreate. A positive value is passed to SummaryFragment.newInstance
     * and used as the checked drawer item id. When the extra is missing the default is -1 and
     * nav_summary is checked instead.
     */
    public static final String EXTRA_NAVIGATION_ID = "com.quamera.vcc.activities.extras.EXTRA_NAVIGATION_ID";

    private DrawerLayout drawerLayout;
    /**
     * The checked item in this drawer is kept in step with the visible fragment, both by
     * onBackPressed and by the true returned from onNavigationItemSelected.
     */
    public NavigationView navigationView;

    /**
     * Parsed once in onCreate from the stored JSON. Its token is what both logout requests send,
     * so the stored user must be set before this activity starts; the header code below reads it
     * without a null check.
     */
    public User loggedUser;

    /**
     * Holds the most recent alert so that its own OK listener can dismiss it. Each new alert
     * overwrites this field.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView, so the window opens without the
        // status bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Gson maps the stored JSON string onto User. Any field missing from the JSON keeps its
        // Java default.
        loggedUser = new Gson().fromJson(MySharedPreferences.getInstance(this).getLoggedUser(), User.class);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer layout has its name and last-login views in the first header, index 0.
        View header = navigationView.getHeaderView(0);
        TextView txtName = (TextView) header.findViewById(R.id.txt_username);
        TextView txtLastLogin = (TextView) header.findViewById(R.id.txt_last_login);
        txtName.setText(loggedUser.getUserName());
        // convertDate reads the stored time with the pattern yyyyMMdd-HHmmss and writes it as a
        // day, a short month and a year on one line, followed by hour:minute on the next line. The
        // stored value must match the input pattern.
        txtLastLogin.setText("Last login on\n" + GeneralUtils.convertDate(loggedUser.getLastLoginTime(),
                "yyyyMMdd-HHmmss", "dd MMM yyyy'\n'HH:mm"));

        // Walks the top-level items and, for each item that has a submenu, that submenu's items,
        // then gives each title the same asset font. Only one level of nesting is covered.
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, getString(R.string.futura_book_normal));
                }
            }
            applyFontToMenuItem(item, getString(R.string.futura_book_normal));
        }

        // The settings item is made visible only when all of these hold: API 23 or higher,
        // fingerprint permission granted, fingerprint hardware present, and a non-empty stored
        // fingerprint id. In any other case this code leaves the item's visibility as the layout
        // sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager =
                    (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
            if (
                    ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED &&
                            fingerprintManager.isHardwareDetected() &&
                            !TextUtils.isEmpty(MySharedPreferences.getInstance(this).getFpId())
            ) {
                navigationView.getMenu().findItem(R.id.nav_settings).setVisible(true);
            }
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The anonymous toggle wires the toolbar's navigation button to the drawer. It also hides
        // the soft keyboard whenever the drawer finishes opening, so that a focused input field in
        // a fragment doesn't stay covered by the keyboard.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // With no focused view there is no window token to use, so the keyboard step is
                // skipped.
                if(getCurrentFocus()!=null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState sets the toolbar indicator to match whether the drawer is open. The custom
        // icon is set near the end of onCreate, after this call, so the toggle's own indicator
        // does not replace it.
        drawerToggle.syncState();

        // The default is -1, so only a positive id counts as a request to open a specific section.
        int navigationId = getIntent().getIntExtra(EXTRA_NAVIGATION_ID, -1);

        // On recreation the FragmentManager restores the fragments it already had, so the summary
        // is added only on first creation to avoid stacking a second copy. The summary is never
        // put on the back stack, which makes it the base that every pop returns to.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment fragment = SummaryFragment.newInstance(navigationId);
            transaction.add(R.id.main_container, fragment, SummaryFragment.class.getSimpleName());
            transaction.commit();
        }

        // The same id passed to SummaryFragment is also treated as a drawer menu item id.
        if (navigationId > 0) {
            navigationView.setCheckedItem(navigationId);
        } else {
            navigationView.setCheckedItem(R.id.nav_summary);
        }

        toolbar.setNavigationIcon(R.drawable.ic_drawer);
    }


    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press and is closed, without popping any fragment.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // When entries exist, super pops the top one. The fragment now in main_container is
            // then matched to its drawer item. The summary and its vehicle and account screens map
            // to nav_summary, and the three transaction-search steps map to nav_tnx_search. A
            // fragment type not listed leaves the checked item unchanged.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();

                Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);
                if (fragment instanceof SummaryFragment) {
                    navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                } else if (fragment instanceof EditVehicleFragment) {
                    navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                } else if (fragment instanceof TerminateVehicleFragment) {
                    navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                } else if (fragment instanceof TerminationSuccessfulFragment) {
                    navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                } else if (fragment instanceof PromotionReferralFragment) {
                    navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                } else if (fragment instanceof PreUpdateAccountFragment) {
                    navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                } else if (fragment instanceof UpdTopUpAccountFragment) {
                    navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                } else if (fragment instanceof UpdateAccountFragment) {
                    navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                } else if (fragment instanceof SelectVehicleFragment) {
                    navigationView.getMenu().findItem(R.id.nav_tnx_search).setChecked(true);
                } else if (fragment instanceof SelectDatesFragment) {
                    navigationView.getMenu().findItem(R.id.nav_tnx_search).setChecked(true);
                } else if (fragment instanceof SearchTransactionFragment) {
                    navigationView.getMenu().findItem(R.id.nav_tnx_search).setChecked(true);
                } else if (fragment instanceof AddVehicleFragment) {
                    navigationView.getMenu().findItem(R.id.nav_add_veh).setChecked(true);
                } else if (fragment instanceof FAQFragment) {
                    navigationView.getMenu().findItem(R.id.nav_faq).setChecked(true);
                } else if (fragment instanceof TermsConditionsFragment) {
                    navigationView.getMenu().findItem(R.id.nav_terms_conditions).setChecked(true);
                } else if (fragment instanceof DataProtectionPolicyFragment) {
                    navigationView.getMenu().findItem(R.id.nav_data_protection_policy).setChecked(true);
                } else if (fragment instanceof ContactUsFragment) {
                    navigationView.getMenu().findItem(R.id.nav_contact_us).setChecked(true);
                } else if (fragment instanceof ChangePasswordFragment) {
                    navigationView.getMenu().findItem(R.id.nav_change_password).setChecked(true);
                } else if (fragment instanceof ProfileFragment) {
                    navigationView.getMenu().findItem(R.id.nav_profile).setChecked(true);
                } else if (fragment instanceof SettingsFragment) {
                    navigationView.getMenu().findItem(R.id.nav_settings).setChecked(true);
                } else if (fragment instanceof AnnouncementsFragment) {
                    navigationView.getMenu().findItem(R.id.nav_announcement).setChecked(true);
                } else if (fragment instanceof SecurityPolicyFragment) {
                    navigationView.getMenu().findItem(R.id.nav_security_policy).setChecked(true);
                } else if (fragment instanceof TermsUseFragment) {
                    navigationView.getMenu().findItem(R.id.nav_terms_use).setChecked(true);
                }
            } else {
                // With nothing on the back stack, the default handling runs and leaves the
                // activity, which then reaches onDestroy and its logout call.
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends a logout with the stored token every time the activity is destroyed, whatever the
        // reason. Errors and completion are ignored. Only a response code of 0 clears the stored
        // user, so a failed call leaves the stored user in place.
        ServiceGenerator.createService(MyService.class).logOut(new TokenRequest(loggedUser.getToken()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResp>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(SimpleResp resp) {
                        // A response code of 0 is treated as success here, and logOut applies the
                        // same rule.
                        if (resp.getResponseCode() == 0) {
                            MySharedPreferences.getInstance(MainActivity.this).setLoggedUser("");
                        }
                    }
                });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Tapping the item that is already checked skips the switch. Only nav_change_password
        // handles that case, in the else branch. Every other checked item just closes the drawer.
        if (!item.isChecked()) {
            switch (item.getItemId()) {
                case R.id.nav_summary: {
                    FragmentManager manager = getFragmentManager();
                    // Popping with a null name and INCLUSIVE empties the whole back stack, leaving
                    // only the base summary fragment. changeFrame(0) is then called on that
                    // fragment when it is found by its tag.
                    manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Fragment fragment = manager.findFragmentByTag(SummaryFragment.class.getSimpleName());
                    if (fragment != null) {
                        ((SummaryFragment) fragment).changeFrame(0);
                    }
                    break;
                }
                case R.id.nav_change_password: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(ChangePasswordFragment.class.getSimpleName());
                    // The tag and the back-stack name are both the class simple name. So when the
                    // fragment already exists, popBackStack(name, 0) removes only the entries
                    // above it and it becomes the top again, instead of a duplicate being added.
                    // The same pattern repeats in most cases below.
                    if (fragment instanceof ChangePasswordFragment) {
                        manager.popBackStack(ChangePasswordFragment.class.getSimpleName(), 0);
                    } else {
                        // add keeps the fragments underneath attached in main_container. The
                        // back-stack entry lets onBackPressed remove it again.
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new ChangePasswordFragment(), ChangePasswordFragment.class.getSimpleName());
                        transaction.addToBackStack(ChangePasswordFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_log_out: {
                    // With a network connection the server logout runs through logOut.
                    if (GeneralUtils.isNetworkAvailable(this)) {
                        logOut();
                    } else {
                        // Without a network, no request is sent. OK clears the stored user
                        // locally, opens LoginActivity and finishes this activity. The cancel
                        // listener is null.
                        dialog = new AlertPopUpDialog(MainActivity.this,
                                R.string.network_not_available, R.string.ok,
                                R.string.cancel,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        MySharedPreferences.getInstance(MainActivity.this).setLoggedUser("");
                                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                },
                                null);
                        dialog.show();

                    }
                    break;
                }
                case R.id.nav_tnx_search: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(SelectVehicleFragment.class.getSimpleName());
                    if (fragment instanceof SelectVehicleFragment) {
                        manager.popBackStack(SelectVehicleFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        fragment = new SelectVehicleFragment();
                        // SelectVehicleFragment reports back to SummaryFragment with
                        // SCROLL_REQUEST_CODE. If no summary fragment is found, the target is null.
                        fragment.setTargetFragment(manager.findFragmentByTag(SummaryFragment.class.getSimpleName()), SummaryFragment.SCROLL_REQUEST_CODE);
                        transaction.add(R.id.main_container, fragment, SelectVehicleFragment.class.getSimpleName());
                        transaction.addToBackStack(SelectVehicleFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_add_veh: {
                    FragmentManager manager = getFragmentManager();
                    // Without fingerprint login, AddVehicleFragment is shown directly. This case
                    // uses replace rather than add, so the fragments currently in main_container
                    // are removed while it is shown and come back when it is popped.
                    if (!MySharedPreferences.getInstance(this).isUseFpLogIn()) {
                        Fragment fragment = manager.findFragmentByTag(AddVehicleFragment.class.getSimpleName());
                        if (fragment instanceof AddVehicleFragment) {
                            manager.popBackStack(AddVehicleFragment.class.getSimpleName(), 0);
                        } else {
                            FragmentTransaction transaction = manager.beginTransaction();
                            fragment = new AddVehicleFragment();
                            transaction.replace(R.id.main_container, fragment, AddVehicleFragment.class.getSimpleName());
                            transaction.addToBackStack(AddVehicleFragment.class.getSimpleName());
                            transaction.commit();
                        }
                    } else {
                        // With fingerprint login, a PasswordConfirmationFragment is pushed first
                        // instead. It is given AddVehicleFragment's simple name and the current
                        // top fragment as its target, with PASSWORD_CONFIRMATION_CODE.
                        FragmentTransaction transaction = manager.beginTransaction();
                        Fragment fragment = PasswordConfirmationFragment.newInstance(AddVehicleFragment.class.getSimpleName(), null);
                        fragment.setTargetFragment(manager.findFragmentById(R.id.main_container), MyFragment.PASSWORD_CONFIRMATION_CODE);
                        transaction.add(R.id.main_container, fragment, PasswordConfirmationFragment.class.getSimpleName());
                        transaction.addToBackStack(PasswordConfirmationFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_faq: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(FAQFragment.class.getSimpleName());
                    if (fragment instanceof FAQFragment) {
                        manager.popBackStack(FAQFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new FAQFragment(), FAQFragment.class.getSimpleName());
                        transaction.addToBackStack(FAQFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_terms_conditions: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(TermsConditionsFragment.class.getSimpleName());
                    if (fragment instanceof TermsConditionsFragment) {
                        manager.popBackStack(TermsConditionsFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new TermsConditionsFragment(), TermsConditionsFragment.class.getSimpleName());
                        transaction.addToBackStack(TermsConditionsFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_security_policy: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(SecurityPolicyFragment.class.getSimpleName());
                    if (fragment instanceof SecurityPolicyFragment) {
                        manager.popBackStack(SecurityPolicyFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new SecurityPolicyFragment(), SecurityPolicyFragment.class.getSimpleName());
                        transaction.addToBackStack(SecurityPolicyFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_terms_use: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(TermsUseFragment.class.getSimpleName());
                    if (fragment instanceof TermsUseFragment) {
                        manager.popBackStack(TermsUseFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new TermsUseFragment(), TermsUseFragment.class.getSimpleName());
                        transaction.addToBackStack(TermsUseFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_data_protection_policy: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(DataProtectionPolicyFragment.class.getSimpleName());
                    if (fragment instanceof DataProtectionPolicyFragment) {
                        manager.popBackStack(DataProtectionPolicyFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new DataProtectionPolicyFragment(), DataProtectionPolicyFragment.class.getSimpleName());
                        transaction.addToBackStack(DataProtectionPolicyFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_announcement: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(AnnouncementsFragment.class.getSimpleName());
                    if (fragment instanceof AnnouncementsFragment) {
                        manager.popBackStack(AnnouncementsFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new AnnouncementsFragment(), AnnouncementsFragment.class.getSimpleName());
                        transaction.addToBackStack(AnnouncementsFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_mfa: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(MFAuthenticationFragment.class.getSimpleName());
                    if (fragment instanceof MFAuthenticationFragment) {
                        manager.popBackStack(MFAuthenticationFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        // The MFA screen is built from the user's token, the fingerprint-login
                        // flag and the last logged user id, all read at the moment of the tap. A
                        // fragment that already exists keeps the values it was created with.
                        transaction.add(R.id.main_container, MFAuthenticationFragment.newInstance(loggedUser.getToken(),
                                MySharedPreferences.getInstance(this).isUseFpLogIn(),
                                MySharedPreferences.getInstance(this).getLastLoggedUserId()),
                                MFAuthenticationFragment.class.getSimpleName());
                        transaction.addToBackStack(MFAuthenticationFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_profile: {
                    FragmentManager manager = getFragmentManager();
                    // The same choice as for add vehicle: without fingerprint login the profile is
                    // added directly. Unlike the vehicle case, add is used here, so the fragments
                    // below remain.
                    if (!MySharedPreferences.getInstance(this).isUseFpLogIn()) {
                        Fragment fragment = manager.findFragmentByTag(ProfileFragment.class.getSimpleName());
                        if (fragment instanceof ProfileFragment) {
                            manager.popBackStack(ProfileFragment.class.getSimpleName(), 0);
                        } else {
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.add(R.id.main_container, new ProfileFragment(), ProfileFragment.class.getSimpleName());
                            transaction.addToBackStack(ProfileFragment.class.getSimpleName());
                            transaction.commit();
                        }
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        Fragment fragment = PasswordConfirmationFragment.newInstance(ProfileFragment.class.getSimpleName(), null);
                        // Same as the add-vehicle path: the confirmation fragment gets the profile
                        // tag and the current top fragment as its target.
                        fragment.setTargetFragment(manager.findFragmentById(R.id.main_container), MyFragment.PASSWORD_CONFIRMATION_CODE);
                        transaction.add(R.id.main_container, fragment, PasswordConfirmationFragment.class.getSimpleName());
                        transaction.addToBackStack(PasswordConfirmationFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
                case R.id.nav_settings: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(SettingsFragment.class.getSimpleName());
                    if (fragment instanceof SettingsFragment) {
                        manager.popBackStack(SettingsFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new SettingsFragment(), SettingsFragment.class.getSimpleName());
                        transaction.addToBackStack(SettingsFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }

                case R.id.nav_contact_us: {
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(ContactUsFragment.class.getSimpleName());
                    if (fragment instanceof ContactUsFragment) {
                        manager.popBackStack(ContactUsFragment.class.getSimpleName(), 0);
                    } else {
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_container, new ContactUsFragment(), ContactUsFragment.class.getSimpleName());
                        transaction.addToBackStack(ContactUsFragment.class.getSimpleName());
                        transaction.commit();
                    }
                    break;
                }
            }

        } else {
            // Tapping change password while it is already checked adds a fresh
            // ChangePasswordFragment on top, under the same tag and back-stack name. No existing
            // instance is reused in this path.
            if (item.getItemId() == R.id.nav_change_password) {
                FragmentManager manager = getFragmentManager();
                manager.findFragmentByTag(ChangePasswordFragment.class.getSimpleName());
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.main_container, new ChangePasswordFragment(), ChangePasswordFragment.class.getSimpleName());
                transaction.addToBackStack(ChangePasswordFragment.class.getSimpleName());
                transaction.commit();
            }
        }
        // The drawer is closed on every path. Returning true tells NavigationView to show the
        // tapped item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Server logout with a progress dialog. RxJava 1 calls onNext before onCompleted, so on
     * success the login screen is started first and the stored user is cleared afterwards. onError
     * ends the stream without onCompleted, so each error dialog's OK clears the stored user
     * itself.
     */
    private void logOut() {
        // The progress dialog is dismissed in both onCompleted and onError, so it closes on every
        // terminal path.
        final Dialog pd = new CustomProgressBar(this, R.drawable.maerchant);
        pd.show();
        ServiceGenerator.createService(MyService.class).logOut(new TokenRequest(loggedUser.getToken()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResp>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                        MySharedPreferences.getInstance(MainActivity.this).setLoggedUser("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        // Connection refused, timeout and unknown host show the fixed
                        // cannot-connect message. Any other exception shows its own message text.
                        if (e instanceof ConnectException
                                || e instanceof SocketTimeoutException
                                || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(
                                    MainActivity.this,
                                    R.string.cannot_connect_server,
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The listener reads the field rather than a local
                                            // variable, so it dismisses whichever alert was stored
                                            // there last.
                                            MainActivity.this.dialog.dismiss();
                                            MySharedPreferences.getInstance(MainActivity.this).setLoggedUser("");
                                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, null
                            );
                            dialog.show();
                        } else {
                            dialog = new AlertPopUpDialog(
                                    MainActivity.this,
                                    e.getMessage(),
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MainActivity.this.dialog.dismiss();
                                            MySharedPreferences.getInstance(MainActivity.this).setLoggedUser("");
                                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, null
                            );
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(SimpleResp resp) {
                        // A code of 0 goes straight to the login screen. Any other code is turned
                        // into a message by getErrorMessage, and the user reaches the login screen
                        // after tapping OK. The stored user is still cleared by onCompleted, which
                        // runs after this method.
                        if (resp.getResponseCode() == 0) {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            String s = GeneralUtils.getErrorMessage(MainActivity.this, resp.getResponseCode());
                            dialog = new AlertPopUpDialog(
                                    MainActivity.this,
                                    s,
                                    R.string.ok,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            MainActivity.this.dialog.dismiss();
                                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, null
                            );
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Loads the typeface from assets using the given name as the file path. The span covers the
     * whole title from 0 to its length, and the styled string replaces the item's title. The
     * typeface is loaded again on each call, once for every menu item.
     */
    private void applyFontToMenuItem(MenuItem item, String fontName) {
        Typeface font = Typeface.createFromAsset(this.getAssets(), fontName);
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }
}
