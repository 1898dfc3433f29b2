/*
 * Runs a fingerprint scan while the dialog is in the foreground: onResume starts authenticate with
 * a new CancellationSignal, and onPause cancels it. The opener must call setCryptoObject and
 * setPreviousFragment before showing the dialog. On success the dialog dismisses itself, then
 * routes the result's CryptoObject by the previous fragment's type; any other type, or null, gets
 * nothing. Failed matches and errors only change the status text and leave the dialog open for
 * Cancel.
 */
package com.quamera.vcc.fragments;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.Fragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamera.vcc.R;

/**
 * Asks for a fingerprint. On success it dismisses itself and hands the authenticated
 * CryptoObject to the screen that opened it: LogInFragment decrypts the stored password,
 * FingerprintSetupFragment encrypts the password to store.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    /**
     * Decides where the authenticated CryptoObject goes; only LogInFragment and
     * FingerprintSetupFragment are handled.
     */
    private Fragment previousFragment;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * A new signal is created on each resume, because a signal that has been cancelled can't start
     * another scan.
     */
    private CancellationSignal cancellationSignal;
    private TextView txtStatus;

    public FingerprintAuthenticationDialogFragment() {
    }

    public void setPreviousFragment(Fragment previousFragment) {
        this.previousFragment = previousFragment;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        // Kept so the callbacks can report the status without looking the view up again.
        txtStatus = (TextView) view.findViewById(R.id.txt_status);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // FingerprintManager is available from API 23, which matches the TargetApi annotation on
        // the class.
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // The dialog closes before the hand-off, so the screen that receives the
                // CryptoObject acts with the dialog already gone.
                dismiss();
                if (previousFragment instanceof LogInFragment) {
                    ((LogInFragment) previousFragment).decrypt(result.getCryptoObject());
                } else if (previousFragment instanceof FingerprintSetupFragment) {
                    ((FingerprintSetupFragment) previousFragment).encrypt(result.getCryptoObject());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that doesn't match doesn't stop the scan; the user can try again at
                // once.
                txtStatus.setText(R.string.fingerprint_not_recognized);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // After an error no more callbacks arrive for this scan, so the message stays
                // until the user cancels or the dialog resumes again.
                txtStatus.setText(errString);
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan whenever the dialog leaves the foreground, so the sensor isn't held in
        // the background.
        cancellationSignal.cancel();
    }
}
