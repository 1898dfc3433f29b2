/*
 * Lets the user enter a new email address, checks it locally, and sends it with a token to the
 * email update service. The request runs on a new thread and its result comes back on the main
 * thread. A zero response code closes this screen and reports success to the target fragment
 * through onActivityResult. Any other code shows a popup and the user stays on the form. The
 * keyboard opens on the first resume and is hidden when the view is destroyed.
 */
package com.quamera.vcc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quamera.vcc.R;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomButton;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.model.SimpleResp;
import com.quamera.vcc.model.UpdateEmailRequest;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateEmailFragment extends MyFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Bundle key for the token passed in by newInstance; onCreate reads it without a null check on
     * the arguments, so instances must come from newInstance.
     */
    public static final String ARGS_DATA_TOKEN = "com.quamera.vcc.args.ARGS_TOKEN";
    /**
     * Extra set to true in the result intent sent to the target fragment on success.
     */
    public static final String ARGS_VERIFY_EMAIL = "com.quamera.vcc.args.ARGS_VERIFY_EMAIL";

    private MyService service;
    EditText updateEmail;
    CustomButton btnVerifyEmail;
    private Dialog dialog;
    private String token;
    /**
     * Makes the keyboard open only on the first resume, not each time the user returns to this
     * screen.
     */
    private Boolean firstStart = true;

    public static UpdateEmailFragment newInstance(String token){
        UpdateEmailFragment frag = new UpdateEmailFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DATA_TOKEN, token);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_email, container, false);
        btnVerifyEmail = (CustomButton) view.findViewById(R.id.btnVerifyEmail);
        btnVerifyEmail.setOnClickListener(this);
        updateEmail = (EditText) view.findViewById(R.id.updatedEmail);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = ServiceGenerator.createService(MyService.class);
        token = getArguments().getString(ARGS_DATA_TOKEN);

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the editor action to the default handling.
        return false;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnVerifyEmail){
            // No request is made until validation passes; a failure shows its message on the field
            // instead.
            if (validateEmail(updateEmail.getText().toString())){
                reqUpdateEmail();
            }

        }
    }

    private void reqUpdateEmail() {
        // The indicator is shown before subscribing and is dismissed in onCompleted, in onError,
        // or in the success branch of onNext.
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();
        // The call is subscribed on a new thread and observed on the main thread, so the callbacks
        // below may touch views and dialogs.
        subscriptions.add(service.updateEmail(populateRequest())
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
                    public void onNext(SimpleResp simpleResp) {
                        if (simpleResp.getResponseCode() == 0) {
                            // The indicator is dismissed here, as popping this screen releases the
                            // call and onCompleted never runs. Then the result goes to the target
                            // fragment with request code VERIFY_EMAIL, which the target must check for.
                            pd.dismiss();
                            getActivity().onBackPressed();
                            Intent intent = new Intent();
                            intent.putExtra(ARGS_VERIFY_EMAIL, true);
                            getTargetFragment().onActivityResult(MFAuthenticationFragment.VERIFY_EMAIL, Activity.RESULT_OK, intent);
                        } else {
                            // The non-zero code is turned into a message; OK only closes the
                            // popup, so the user can edit the address and try again.
                            String errorMsg = GeneralUtils.getErrorMessage(getActivity(), simpleResp.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errorMsg, R.string.ok,
                                    R.string.cancel, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }
                }));
    }

    private UpdateEmailRequest populateRequest() {
        UpdateEmailRequest updateEmailRequest = new UpdateEmailRequest();
        updateEmailRequest.setToken(token);
        // The field is read again here; it holds the same text that onClick just validated.
        updateEmailRequest.setEmail(updateEmail.getText().toString());
        return updateEmailRequest;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstStart) {
            firstStart = false;
            // Posting defers focus and keyboard display until the field is attached to the window,
            // when showSoftInput can take effect.
            updateEmail.post(new Runnable() {
                @Override
                public void run() {
                    updateEmail.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(updateEmail, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    private boolean validateEmail(String email) {
        // Clears any earlier error so a now valid address shows none.
        updateEmail.setError(null);

        if (TextUtils.isEmpty(email)) {
            updateEmail.setError(getString(R.string.error_code_2004));
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            updateEmail.setError(getString(R.string.error_code_3613));
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
    }
}
