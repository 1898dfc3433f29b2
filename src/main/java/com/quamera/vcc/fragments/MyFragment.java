/*
 * Base fragment that gives each screen a menu with only a back item, plus a shared subscription
 * holder released when the fragment is destroyed. It offers helpers to hide the keyboard and show
 * messages, including a mapped message for failed calls. It also handles the result of a password
 * confirmation by opening the screen named in the result Intent, which may need a vehicle passed
 * in the same Intent.
 */
package com.quamera.vcc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quamera.vcc.R;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.model.Vehicle;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import rx.subscriptions.CompositeSubscription;

public class MyFragment extends Fragment {

    //region Fields
    public static final int PASSWORD_CONFIRMATION_CODE = 1;
    public static final String ARG_VEHICLE = "com.quamera.vcc.args.ARG_VEHICLE";
    public static final String ARG_REDIRECT_FRAGMENT_NAME = "com.quamera.vcc.args.ARG_REDIRECT_FRAGMENT_NAME";

    /** The calls in flight: released at destroy, so that no answer reaches a gone screen. */
    protected final CompositeSubscription subscriptions = new CompositeSubscription();
    //endregion

    //region Override Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing before the base destroy stops pending answers from reaching a fragment
        // that is going away.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu, leaving only the back item from
        // menu_back.
        menu.clear();
        inflater.inflate(R.menu.menu_back, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_back:
                getActivity().onBackPressed();
                return true;
        }
        // Other items return false so the activity or other fragments can still handle them.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only PASSWORD_CONFIRMATION_CODE is handled; any other request code is ignored.
        if (requestCode == PASSWORD_CONFIRMATION_CODE) {
            String fragmentName = data.getStringExtra(ARG_REDIRECT_FRAGMENT_NAME);
            Vehicle vehicle = (Vehicle) data.getSerializableExtra(ARG_VEHICLE);

            if (resultCode == Activity.RESULT_OK) {
                Fragment fragment;
                int fragmentId = -1;
                // The name is first turned into an index, then the index into a fragment. An
                // unknown name leaves -1, falls to default, and nothing opens.
                switch (fragmentName) {
                    case "ProfileFragment":
                        fragmentId = 0;
                        break;
                    case "AddVehicleFragment":
                        fragmentId = 1;
                        break;
                    case "ChangePasswordFragment":
                        fragmentId = 2;
                        break;
                    case "UpdateAccountFragment":
                        fragmentId = 3;
                        break;
                    case "UpdTopUpAccountFragment":
                        fragmentId = 4;
                        break;
                    case "TerminateVehicleFragment":
                        fragmentId = 5;
                        break;
                }

                switch (fragmentId) {
                    case 0:
                        fragment = new ProfileFragment();
                        break;
                    case 1:
                        fragment = new AddVehicleFragment();
                        break;
                    case 2:
                        fragment = new ChangePasswordFragment();
                        break;
                    case 3:
                        // The last three screens need the vehicle. Without it the fragment stays
                        // null and no navigation happens.
                        if (vehicle != null)
                            fragment = UpdateAccountFragment.newInstance(vehicle.getRegistrationNumber());
                        else
                            fragment = null;
                        break;
                    case 4:
                        if (vehicle != null)
                            fragment = UpdTopUpAccountFragment.newInstance(vehicle.getRegistrationNumber());
                        else
                            fragment = null;
                        break;
                    case 5:
                        if (vehicle != null)
                            fragment = TerminateVehicleFragment.newInstance(vehicle);
                        else
                            fragment = null;
                        break;
                    default:
                        fragment = null;
                }
                if (fragment != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The redirect name is used both as the fragment tag and as the back-stack
                    // entry name.
                    fragmentTransaction.replace(R.id.main_container, fragment, fragmentName);
                    fragmentTransaction.addToBackStack(fragmentName);
                    fragmentTransaction.commit();
                }
            }else if(resultCode == Activity.RESULT_CANCELED){
                // On cancel, only a SummaryFragment whose user type is "PER" reloads its referral
                // status; any other fragment does nothing.
                if(this instanceof SummaryFragment){
                    SummaryFragment sFragment = (SummaryFragment) this;
                    if(sFragment.getUserType().equals("PER")){
                        sFragment.getReferralStatus();
                    }
                }
            }
        }
    }
    //endregion

    //region Methods
    public void hideKeyboard() {
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity()
                    .getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * A message with an OK button that closes it.
     */
    protected void showMessage(String message) {
        // Both listeners are passed as null, and the OK button found in the dialog is then wired
        // to dismiss it.
        final Dialog dialog = new AlertPopUpDialog(getActivity(), message, R.string.ok, R.string.cancel, null, null);
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The message for a failed call: a fixed one when the server can't be reached, else the
     * error's own.
     */
    protected void showCallError(Throwable e) {
        // A ConnectException, SocketTimeoutException or UnknownHostException shows the
        // cannot_connect_server string. Any other error shows its own getMessage text.
        showMessage(e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException
                ? getString(R.string.cannot_connect_server) : e.getMessage());
    }
    //endregion
}
