/*
 * Shows and edits the signed-in user's profile, and lets the user delete the account. On view
 * creation the fragment reads the user type and token from MainActivity, then loads either a
 * business or a personal profile; the reply's profile and security question list are stored in
 * fields and, once the request completes, copied into the form and the question spinner. Submit
 * runs the field validators in a fixed order, each of which also copies its field's text into a
 * String field, and the update methods then build the request from those fields. All server calls
 * run on a new thread and report back on the main thread, and every popup is kept in the shared
 * dialog field so its button handlers can dismiss it.
 */
package com.quamera.vcc.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.quamera.vcc.R;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.customview.InfoPopUpDialog;
import com.quamera.vcc.model.ErrorCode;
import com.quamera.vcc.model.PostalCode;
import com.quamera.vcc.model.PostalCodeRequest;
import com.quamera.vcc.model.SecurityQuestion;
import com.quamera.vcc.model.SimpleResp;
import com.quamera.vcc.model.TokenRequest;
import com.quamera.vcc.model.UserProfile;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;
import com.quamera.vcc.utils.MySharedPreferences;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragment that is also the click listener for the three action views and the focus listener for
 * the validated text fields, so onClick and onFocusChange both switch on the view id. It casts
 * getActivity() to MainActivity in several places, so it has to be hosted there.
 */
public class ProfileFragment extends MyFragment implements View.OnClickListener, View.OnFocusChangeListener{

    /**
     * Each TextInputLayout shows the error text for the EditText it wraps; the validators clear it
     * with setErrorEnabled(false) and set it with setError, while the EditText gets a normal or
     * error background to match.
     */
    private TextInputLayout inputUsername;
    private EditText etUsername;
    private TextInputLayout inputEmail;
    private EditText etEmail;
    private TextInputLayout inputMobile;
    private EditText etMobile;
    private TextInputLayout inputPostal;
    private EditText etPostal;
    private TextInputLayout inputBlockNo;
    private EditText etBlockNo;
    private TextInputLayout inputStreetName;
    private EditText etStreetName;
    private TextInputLayout inputBuildingName;
    private EditText etBuildingName;
    private TextInputLayout inputUnitNo;
    private EditText etUnitNo;
    private TextInputLayout inputSecurityQuestion;
    private TextInputLayout inputSecurityAnswer;
    private EditText etSecurityAnswer;
    /**
     * Filled with the login id from the loaded profile; this class never reads it back or
     * validates it.
     */
    private EditText etLoginId;


    // Class variables
    private String userType;
    /**
     * Session token taken from MainActivity's logged user, sent with the load, update and delete
     * requests; the postal code lookup does not use it.
     */
    private String token;
    /**
     * userName through securityAnswer are written by the validate methods from their fields, and
     * buildingName and unitNo by the update methods, so they only match the screen right after
     * those methods have run.
     */
    private String userName;
    private String email;
    private String mobileNo;
    private String postalCode;
    private String blockNo;
    private String streetName;
    private String buildingName;
    private String unitNo;
    private Spinner spSecurityQuestion;
    /**
     * Id of the chosen question, set by validateSecurityQuestion; the id "-1" marks the
     * placeholder entry and is rejected.
     */
    private String securityQuestion;
    private String securityAnswer;
    /**
     * Holds the popup currently on screen; each popup's button handler dismisses it through this
     * field, so assigning a new popup before the old one is dismissed leaves the old one reachable
     * only by its own buttons.
     */
    private Dialog dialog;

    /**
     * Created once per view in onCreateView and used by every request except the delete, which
     * builds its own instance.
     */
    private MyService service;
    /**
     * Starts empty on each onCreateView, is filled from the server's secqnList in onNext of the
     * load callbacks, and is sorted by id in onCompleted before it backs the spinner.
     */
    private List<SecurityQuestion> securityQuestions;
    /**
     * Holds the profile parsed from the load reply so onCompleted can fill the form; the update
     * methods overwrite it with the request object they send.
     */
    private UserProfile userProfile;

    /**
     * Binds the views, picks the load request by user type and wires the listeners. Loading starts
     * only when the network check passes. A user type other than "BIZ" or "PER", or a null one,
     * loads nothing and keeps the layout's default name label.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        final TextView lbName = view.findViewById(R.id.lb_name);

        inputUsername = view.findViewById(R.id.input_username);
        etUsername = view.findViewById(R.id.et_username);
        inputEmail =view.findViewById(R.id.input_email);
        etEmail = view.findViewById(R.id.et_email);
        inputMobile =view.findViewById(R.id.input_mobile);
        etMobile = view.findViewById(R.id.et_mobile);
        inputPostal =view.findViewById(R.id.input_postal_code);
        etPostal = view.findViewById(R.id.et_postal_code);
        inputBlockNo =view.findViewById(R.id.input_block_number);
        etBlockNo = view.findViewById(R.id.et_block_number);
        inputStreetName =view.findViewById(R.id.input_street_name);
        etStreetName = view.findViewById(R.id.et_street_name);
        inputBuildingName =view.findViewById(R.id.input_building_name);
        etBuildingName = view.findViewById(R.id.et_building_name);
        inputUnitNo =view.findViewById(R.id.input_unit_number);
        etUnitNo = view.findViewById(R.id.et_unit_number);
        inputSecurityQuestion = view.findViewById(R.id.input_security_question);
        inputSecurityAnswer = view.findViewById(R.id.input_security_answer);
        etSecurityAnswer = view.findViewById(R.id.et_security_answer);
        spSecurityQuestion = view.findViewById(R.id.sp_security_question);

        etLoginId = view.findViewById(R.id.et_login_id);

        service = ServiceGenerator.createService(MyService.class);
        securityQuestions = new ArrayList<>();

        // Both values are read once here from MainActivity's loggedUser and reused by every later
        // request, so a change to the logged user after this point is not seen by this fragment.
        userType = ((MainActivity)getActivity()).loggedUser.getUserType();
        token = ((MainActivity)getActivity()).loggedUser.getToken();


        // The network check only decides whether loading starts; listeners are attached below in
        // both cases.
        if(GeneralUtils.isNetworkAvailable(getActivity())) {
            // BIZ users get the authorized-person label and the Flt load, whose form fill puts
            // getAuthPerson into the name field; PER users get the customer-name label and the
            // plain load, which uses getCustomerName.
            if (userType != null && userType.equals("BIZ")) {
                lbName.setText(R.string.authorized_person);
                getFltProfileParam();
            } else if (userType != null && userType.equals("PER")) {
                lbName.setText(R.string.customer_name);
                getProfileParam();
            }
        }
        else
        {
            // Without network nothing is loaded; OK dismisses the popup and leaves the screen
            // through onBackPressed.
            dialog = new AlertPopUpDialog(getActivity(),
                    R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                }
            }, null);
            dialog.show();
        }



        // Only BIZ users get an editable name field with focus validation. onClick checks
        // isEnabled() to decide whether to run validateUsername, so this setting also controls
        // whether userName is filled before a submit.
        if(userType != null && userType.equals("BIZ")){
            etUsername.setEnabled(true);

            etUsername.setOnFocusChangeListener(this);
        }


        // Building name and unit number have no validator and get no focus listener; the spinner
        // is checked only on submit.
        etEmail.setOnFocusChangeListener(this);
        etMobile.setOnFocusChangeListener(this);
        etPostal.setOnFocusChangeListener(this);
        etBlockNo.setOnFocusChangeListener(this);
        etStreetName.setOnFocusChangeListener(this);
        etSecurityAnswer.setOnFocusChangeListener(this);


        // OnClick events
        view.findViewById(R.id.btn_find_address).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        view.findViewById(R.id.tvDeleteAcct).setOnClickListener(this);




        return view;
    }

    /**
     * Handles the find-address, submit and delete views. Find address validates only the postal
     * code, which also stores the text in postalCode before findAddress sends it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_find_address:

                if(!validatePostalCode()){
                    etPostal.requestFocus();
                    return;
                }

                // The lookup only starts with network; otherwise a popup reports it and the fields
                // stay as they are.
                if(GeneralUtils.isNetworkAvailable(getActivity())) {
                    findAddress(postalCode);
                }
                else
                {
                    dialog = new AlertPopUpDialog(getActivity(),
                            R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    }, null);
                    dialog.show();
                }
                break;

            case R.id.btn_submit:

                // Validators run in form order and the first failure ends the submit, so each tap
                // raises at most one new error. Clearing then requesting focus puts the cursor
                // back into the failed field; clearFocus on a field that holds focus also fires
                // onFocusChange, which reruns the same validator with the same result.
                if(etUsername.isEnabled() && !validateUsername()){
                    etUsername.clearFocus();
                    etUsername.requestFocus();
                    return;
                }

                // The email check runs for both user types, unlike the name check above.
                if(!validateEmail()){
                    etEmail.clearFocus();
                    etEmail.requestFocus();
                    return;
                }

                if(!validateMobileNo()){
                    etMobile.clearFocus();
                    etMobile.requestFocus();
                    return;
                }

                if(!validatePostalCode()){
                    etPostal.clearFocus();
                    etPostal.requestFocus();
                    return;
                }

                if(!validateBlockNo()){
                    etBlockNo.clearFocus();
                    etBlockNo.requestFocus();
                    return;
                }

                if(!validateStreetName()){
                    etStreetName.clearFocus();
                    etStreetName.requestFocus();
                    return;
                }

                // The spinner is not a text field, so a failed question check only shows its error
                // and returns without moving focus.
                if(!validateSecurityQuestion())
                    return;

                if(!validateSecurityAnswer()){
                    etSecurityAnswer.clearFocus();
                    etSecurityAnswer.requestFocus();
                    return;
                }

                // At this point every validator has passed and stored its text in the String
                // fields that the update methods read, so the update has to follow the validation
                // in this same call. Only BIZ and PER send an update; any other type does nothing.
                if(GeneralUtils.isNetworkAvailable(getActivity())) {
                    if (userType.equals("BIZ")){
                        updateFltProfile();
                    } else if(userType.equals("PER")){
                        updateProfile();
                    }
                }
                else
                {
                    dialog = new AlertPopUpDialog(getActivity(),
                            R.string.network_not_available, R.string.ok, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    }, null);
                    dialog.show();
                }
                break;

            case R.id.tvDeleteAcct:
                // Asks for confirmation first; only the OK button sends the delete request, and
                // cancel just closes the popup.
                dialog = new InfoPopUpDialog(getActivity(), R.string.delete_confirmation, R.string.ok, R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // deleteAccount returns before any reply arrives and its callbacks run
                        // later on the main thread, so dialog still refers to this confirmation
                        // popup when it is dismissed on the next line.
                        deleteAccount();
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Sends the token to the delete endpoint behind a progress bar. Success shows a message whose
     * OK clears the stored last user id and both fp values and restarts at LoginActivity; a
     * non-zero code only shows its message and stays here. Either error branch also ends at
     * LoginActivity after clearing the stored logged user.
     */
    private void deleteAccount() {
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();
        MyService service = ServiceGenerator.createService(MyService.class);
        // subscribeOn runs the call on a new thread and observeOn delivers the callbacks on the
        // main thread, where dialogs and views may be touched; every request in this class uses
        // the same pair.
        service.deleteUserAcc(new TokenRequest(token))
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
                        // Connection refused, timeout and unknown host share the fixed
                        // cannot-connect message; any other error shows its own getMessage() text.
                        // The other requests in this class split their errors the same way.
                        if(e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Both error branches clear the stored logged user before
                                    // opening LoginActivity and finishing the activity, so the
                                    // user must sign in again even when no delete reply was
                                    // received.
                                    MySharedPreferences.getInstance(getActivity()).setLoggedUser("");
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }
                            }, null);
                            dialog.show();
                        } else  {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    MySharedPreferences.getInstance(getActivity()).setLoggedUser("");
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(SimpleResp s) {
                        // A response code of 0 is success; other codes are turned into text by
                        // GeneralUtils.getErrorMessage and leave the user on this screen.
                        if(s.getResponseCode() == 0) {
                            String msg = "Delete Successfully";
                            dialog = new InfoPopUpDialog(getActivity(), msg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Clears the stored last user id and both fp values before
                                    // going to LoginActivity; unlike the error branches, this path
                                    // does not call setLoggedUser.
                                    MySharedPreferences.getInstance(getActivity()).setLastLoggedUserId("");
                                    MySharedPreferences.getInstance(getActivity()).setFpId("");
                                    MySharedPreferences.getInstance(getActivity()).setFpPwd("");
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }
                            }, null);
                            dialog.show();
                        } else {
                            String errMsg = GeneralUtils.getErrorMessage(getActivity(), s.getResponseCode());
                            dialog = new AlertPopUpDialog(getActivity(), errMsg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, null);
                            dialog.show();
                        }
                    }
                });
    }


    // services
    private void getProfileParam(){
        // Loads the personal profile and the security question list. onNext only parses and stores
        // them; building the spinner and filling the form waits for onCompleted, so both happen
        // once, after the whole reply has been handled.
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        service.getProfileParam(new TokenRequest(token))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();

                        // When the reply brought no questions, neither the spinner nor the profile
                        // fields are filled, even if a profile was parsed.
                        if(securityQuestions.size() > 0){
                            // JSON object keys come back in no fixed order, so the list is sorted
                            // before it backs the spinner. The sort compares the ids as strings:
                            // "2", "-1", "10", "1" end up as "-1", "1", "10", "2", because '-'
                            // sorts before the digits and "10" before "2".
                            Collections.sort(securityQuestions, new Comparator<SecurityQuestion>() {
                                @Override
                                public int compare(SecurityQuestion o1, SecurityQuestion o2) {
                                    return o1.getId().compareTo(o2.getId());
                                }
                            });

                            // items[i] labels securityQuestions[i], which keeps spinner positions
                            // equal to list indexes. The "-1" entry shows its text framed by
                            // dashes with no number; any other entry reads like "3. text".
                            String[] items = new String[securityQuestions.size()];
                            for(int i = 0; i < securityQuestions.size(); i++){
                                SecurityQuestion secQues = securityQuestions.get(i);
                                if(secQues.getId().equals("-1"))
                                    items[i] = " -- " + secQues.getQuestion() + " -- ";
                                else
                                    items[i] = secQues.getId() + ". " + secQues.getQuestion();
                            }

                            // Uses separate layouts for the closed spinner and its drop-down rows.
                            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, items);
                            adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                            spSecurityQuestion.setAdapter(adapter);
                            // Picking any item clears an error left by validateSecurityQuestion or
                            // by a server reply and restores the normal spinner background.
                            spSecurityQuestion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if(inputSecurityQuestion.getError() != null) {
                                        inputSecurityQuestion.setErrorEnabled(false);
                                        spSecurityQuestion.setBackgroundResource(R.drawable.bg_spinner);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            if(userProfile != null) {
                                etLoginId.setText(userProfile.getLoginId());
                                etUsername.setText(userProfile.getCustomerName());
                                etEmail.setText(userProfile.getEmail());
                                etMobile.setText(userProfile.getMobileNumber());
                                etPostal.setText(userProfile.getPostalCode());
                                etBlockNo.setText(userProfile.getBlockNumber());
                                etStreetName.setText(userProfile.getStreetName());
                                etBuildingName.setText(userProfile.getBuildingName());
                                etUnitNo.setText(userProfile.getUnitNumber());
                                // Falls back to position 0, the first entry after sorting, when
                                // the stored question id matches none of the entries.
                                int selectedPos = 0;
                               for(SecurityQuestion question : securityQuestions) {
                                   if(question.getId().equals(userProfile.getSecurityQuestion())) {
                                       selectedPos = securityQuestions.indexOf(question);
                                       break;
                                   }
                               }
                                spSecurityQuestion.setSelection(selectedPos);
                                etSecurityAnswer.setText(userProfile.getSecurityAnswer());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        // Load failures only offer a way back: OK dismisses the popup and leaves
                        // the screen through onBackPressed.
                        if(e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        } else  {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            // Reads the whole body into a String with the platform default charset
                            // before parsing it as JSON.
                            String resp = new String(responseBody.bytes());
                            JSONObject jsonResp = new JSONObject(resp);
                            // optInt returns 0 when respCode is missing or not a number, so such a
                            // body takes the success branch.
                            final int respCode = jsonResp.optInt("respCode");
                            if(respCode == 0) {
                                Gson gson = new Gson();
                                // Parses the userProfile object with Gson and keeps it for
                                // onCompleted.
                                userProfile = gson.fromJson(jsonResp.optJSONObject("userProfile").toString(), UserProfile.class);
                                // secqnList maps each question id to its text; a missing list
                                // leaves securityQuestions empty, which skips the form fill in
                                // onCompleted.
                                JSONObject jsonSecurityQuestions = jsonResp.optJSONObject("secqnList");
                                if(jsonSecurityQuestions != null) {
                                    Iterator<String> iterator = jsonSecurityQuestions.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String question = jsonSecurityQuestions.getString(key);
                                        securityQuestions.add(new SecurityQuestion(key, question));
                                    }
                                }
                            } else {
                                String msg = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                dialog = new AlertPopUpDialog(getActivity(), msg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // Codes 7004 and 7005 open LoginActivity and finish the
                                        // hosting activity; any other non-zero code just goes
                                        // back.
                                        if(respCode == 7004 || respCode == 7005){
                                            getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                            getActivity().finish();
                                        } else {
                                            getActivity().onBackPressed();
                                        }
                                    }
                                }, null);
                                dialog.show();
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            // An unreadable body or malformed JSON is passed to this subscriber's
                            // own onError, so it shows the same popup as other failures, carrying
                            // the exception's message.
                            onError(e);
                        }
                    }
                });
    }

    /**
     * Same flow as getProfileParam against the Flt endpoint, used for BIZ users. The only
     * difference in the form fill is that the name field shows getAuthPerson instead of
     * getCustomerName.
     */
    private void getFltProfileParam(){
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        service.getFltProfileParam(new TokenRequest(token))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();

                        if(securityQuestions.size() > 0){
                            Collections.sort(securityQuestions, new Comparator<SecurityQuestion>() {
                                @Override
                                public int compare(SecurityQuestion o1, SecurityQuestion o2) {
                                    return o1.getId().compareTo(o2.getId());
                                }
                            });

                            String[] items = new String[securityQuestions.size()];
                            for(int i = 0; i < securityQuestions.size(); i++){
                                SecurityQuestion secQues = securityQuestions.get(i);
                                if(secQues.getId().equals("-1"))
                                    items[i] = " -- " + secQues.getQuestion() + " -- ";
                                else
                                    items[i] = secQues.getId() + ". " + secQues.getQuestion();
                            }

                            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, items);
                            adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                            spSecurityQuestion.setAdapter(adapter);
                            spSecurityQuestion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if(inputSecurityQuestion.getError() != null) {
                                        inputSecurityQuestion.setErrorEnabled(false);
                                        spSecurityQuestion.setBackgroundResource(R.drawable.bg_spinner);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            if(userProfile != null) {
                                etLoginId.setText(userProfile.getLoginId());
                                // For BIZ users this name field is editable, and updateFltProfile
                                // sends its text back as userName.
                                etUsername.setText(userProfile.getAuthPerson());
                                etEmail.setText(userProfile.getEmail());
                                etMobile.setText(userProfile.getMobileNumber());
                                etPostal.setText(userProfile.getPostalCode());
                                etBlockNo.setText(userProfile.getBlockNumber());
                                etStreetName.setText(userProfile.getStreetName());
                                etBuildingName.setText(userProfile.getBuildingName());
                                etUnitNo.setText(userProfile.getUnitNumber());
                                int selectedPos = 0;
                                for(SecurityQuestion question : securityQuestions) {
                                    if(question.getId().equals(userProfile.getSecurityQuestion())) {
                                        selectedPos = securityQuestions.indexOf(question);
                                        break;
                                    }
                                }
                                spSecurityQuestion.setSelection(selectedPos);
                                etSecurityAnswer.setText(userProfile.getSecurityAnswer());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        if(e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        } else  {
                            dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            String resp = new String(responseBody.bytes());
                            JSONObject jsonResp = new JSONObject(resp);
                            final int respCode = jsonResp.optInt("respCode");
                            if(respCode == 0) {
                                Gson gson = new Gson();
                                userProfile = gson.fromJson(jsonResp.optJSONObject("userProfile").toString(), UserProfile.class);
                                JSONObject jsonSecurityQuestions = jsonResp.optJSONObject("secqnList");
                                if(jsonSecurityQuestions != null) {
                                    Iterator<String> iterator = jsonSecurityQuestions.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String question = jsonSecurityQuestions.getString(key);
                                        securityQuestions.add(new SecurityQuestion(key, question));
                                    }
                                }
                            } else {
                                String msg = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                dialog = new AlertPopUpDialog(getActivity(), msg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        if(respCode == 7004 || respCode == 7005){
                                            getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                            getActivity().finish();
                                        } else {
                                            getActivity().onBackPressed();
                                        }
                                    }
                                }, null);
                                dialog.show();
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            onError(e);
                        }
                    }
                });
    }

    /**
     * Looks up a postal code and fills block number, building name and street name from the reply.
     * Only non-empty values overwrite a field, so a reply that lacks one part keeps whatever the
     * user typed there.
     */
    private void findAddress(String postal){
        // This local progress bar shadows the dialog field, which is why the popups below reach
        // the field through ProfileFragment.this.dialog.
        final CustomProgressBar dialog = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        dialog.show();

        service.postalCode(new PostalCodeRequest(postal))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PostalCode>() {
                    @Override
                    public void onCompleted() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        dialog.dismiss();
                        if(e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProfileFragment.this.dialog.dismiss();
                                }
                            }, null);
                            ProfileFragment.this.dialog.show();
                        } else  {
                            ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProfileFragment.this.dialog.dismiss();
                                }
                            }, null);
                            ProfileFragment.this.dialog.show();
                        }
                    }

                    @Override
                    public void onNext(PostalCode postalCode) {
                        // A response code of 0 means the lookup succeeded; the fields are filled
                        // but the String fields are not, and the validators pick up the new text
                        // on submit.
                        if(postalCode.getResponseCode() == 0) {
                            // Each filled field also drops any earlier error and gets the normal
                            // background.
                            if (!TextUtils.isEmpty(postalCode.getBlockNumber())) {
                                etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
                                inputBlockNo.setErrorEnabled(false);
                                etBlockNo.setText(postalCode.getBlockNumber());
                            }
                            if (!TextUtils.isEmpty(postalCode.getBuildingName())) {
                                etBuildingName.setBackgroundResource(R.drawable.bg_edit_text_normal);
                                inputBuildingName.setErrorEnabled(false);
                                etBuildingName.setText(postalCode.getBuildingName());
                            }
                            if (!TextUtils.isEmpty(postalCode.getStreetName())) {
                                etStreetName.setBackgroundResource(R.drawable.bg_edit_text_normal);
                                inputStreetName.setErrorEnabled(false);
                                etStreetName.setText(postalCode.getStreetName());
                            }
                        } else {
                            // A non-zero code shows its message and leaves all three fields
                            // unchanged.
                            String msg = GeneralUtils.getErrorMessage(getActivity(), postalCode.getResponseCode());
                            ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), msg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProfileFragment.this.dialog.dismiss();
                                }
                            }, null);
                            ProfileFragment.this.dialog.show();
                        }
                    }
                });
    }

    /**
     * Sends the personal profile edit. It reads email, mobile, postal code, block, street,
     * question and answer from the String fields set by the validators, so it must only run after
     * onClick's checks have passed; building name and unit number are optional and read straight
     * from their fields.
     */
    private void updateProfile(){
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        buildingName = etBuildingName.getText().toString();
        unitNo = etUnitNo.getText().toString();

        // The second and third arguments are null for a personal edit; updateFltProfile passes
        // userName in the second. The request object also replaces the loaded profile in
        // userProfile.
        userProfile = new UserProfile(token,
                null,
                null,
                email,
                mobileNo,
                postalCode,
                blockNo,
                streetName,
                buildingName,
                unitNo,
                securityQuestion,
                securityAnswer);

        service.editProfile(userProfile)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        if(e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProfileFragment.this.dialog.dismiss();
                                }
                            }, null);
                            ProfileFragment.this.dialog.show();
                        } else  {
                            ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProfileFragment.this.dialog.dismiss();

                                }
                            }, null);
                            ProfileFragment.this.dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // A null body gets the message for code 9999; a body that cannot be read
                        // or parsed goes through onError.
                        if(responseBody != null){
                            try {
                                final String response = new String(responseBody.bytes());
                                final JSONObject jsonResp = new JSONObject(response);
                                final int respCode = jsonResp.optInt("respCode");
                                if(respCode == 0) {
                                        // On success, OK returns to the summary screen: it checks
                                        // the summary menu item, pops the back stack, and calls
                                        // changeFrame(0) on the SummaryFragment if one is found by
                                        // its class-name tag.
                                        dialog = new InfoPopUpDialog(getActivity(), R.string.your_account_successfully_updated, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                ((MainActivity)getActivity()).navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                                                FragmentManager manager = getFragmentManager();
                                                // A null name with POP_BACK_STACK_INCLUSIVE pops
                                                // every entry, and the Immediate variant does it
                                                // before returning, so the tag lookup below sees
                                                // only the fragments left after the pop.
                                                manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                final Fragment fragment = manager.findFragmentByTag(SummaryFragment.class.getSimpleName());
                                                if(fragment != null){
                                                    ((SummaryFragment)(fragment)).changeFrame(0);
                                                }

                                            }
                                        }, null);
                                        dialog.show();
                                } else if(respCode == 4000){
                                    // Code 4000 carries per-field errors: fieldValErrList maps a
                                    // field key to an error code string. getJSONObject throws when
                                    // the list is missing, which lands in the catch below.
                                    JSONObject jsonErrors = jsonResp.getJSONObject("fieldValErrList");

                                    // The pairs are collected first; only the codes are used, and
                                    // each code alone picks the field that shows its message.
                                    List<ErrorCode> errors = new ArrayList<>();
                                    Iterator<String> iterator = jsonErrors.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String errCode = jsonErrors.getString(key);
                                        ErrorCode error = new ErrorCode(key, errCode);
                                        errors.add(error);
                                    }

                                    for(ErrorCode errCode : errors){
                                        String errorCode = errCode.getErrorCode();
                                        // Codes that match no case are ignored. Example: a list
                                        // holding 4002 and 4104 marks the email and postal fields,
                                        // and the focus step below then picks email.
                                        switch (errorCode){
                                            case "4004":
                                            case "4104":
                                                etPostal.clearFocus();
                                                inputPostal.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etPostal.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4005":
                                            case "4105":
                                                etBlockNo.clearFocus();
                                                inputBlockNo.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4006":
                                                etStreetName.clearFocus();
                                                inputStreetName.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etStreetName.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4009":
                                                spSecurityQuestion.clearFocus();
                                                inputSecurityQuestion.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                spSecurityQuestion.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4010":
                                                etSecurityAnswer.clearFocus();
                                                inputSecurityAnswer.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4003":
                                            case "4103":
                                            case "4203":
                                            case "4303":
                                                etMobile.clearFocus();
                                                inputMobile.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etMobile.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4002":
                                            case "4102":
                                            case "4202":
                                                etEmail.clearFocus();
                                                inputEmail.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                        }
                                    }

                                    // Focus goes to the first field in form order whose layout
                                    // shows an error.
                                    if(inputEmail.getError() != null)
                                        etEmail.requestFocus();
                                    else if(inputMobile.getError() != null)
                                        etMobile.requestFocus();
                                    else if(inputPostal.getError() != null)
                                        etPostal.requestFocus();
                                    else if(inputBlockNo.getError() != null)
                                        etBlockNo.requestFocus();
                                    else if(inputStreetName.getError() != null)
                                        etStreetName.requestFocus();
                                    else if(inputBuildingName.getError() != null)
                                        etBuildingName.requestFocus();
                                    else if(inputUnitNo.getError() != null)
                                        etUnitNo.requestFocus();
                                    else if(inputSecurityQuestion.getError() != null)
                                        spSecurityQuestion.requestFocus();
                                    else if(inputSecurityAnswer.getError() != null)
                                        etSecurityAnswer.requestFocus();

                                } else {
                                    // Any other code shows its mapped message and keeps the form
                                    // as it is.
                                    final String msg = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                    ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), msg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ProfileFragment.this.dialog.dismiss();
                                        }
                                    }, null);
                                    ProfileFragment.this.dialog.show();
                                }
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                                onError(e);
                            }
                        } else {
                            String error = GeneralUtils.getErrorMessage(getActivity(), 9999);
                            dialog = new AlertPopUpDialog(getActivity(), error, R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Business version of updateProfile. It also sends userName, which validateUsername filled
     * because the name field is enabled for BIZ users, and its 4000 handling adds codes 4011 and
     * 4111 for the name field.
     */
    private void updateFltProfile(){
        final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
        pd.show();

        buildingName = etBuildingName.getText().toString();
        unitNo = etUnitNo.getText().toString();

        // userName goes in the second argument here, where updateProfile passes null.
        userProfile = new UserProfile(token,
                userName,
                null,
                email,
                mobileNo,
                postalCode,
                blockNo,
                streetName,
                buildingName,
                unitNo,
                securityQuestion,
                securityAnswer);

        service.editFltProfile(userProfile)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        pd.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pd.dismiss();
                        if(e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProfileFragment.this.dialog.dismiss();
                                }
                            }, null);
                            ProfileFragment.this.dialog.show();
                        } else  {
                            ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), e.getMessage(), R.string.ok, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProfileFragment.this.dialog.dismiss();

                                }
                            }, null);
                            ProfileFragment.this.dialog.show();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if(responseBody != null){
                            try {
                                final String response = new String(responseBody.bytes());
                                final JSONObject jsonResp = new JSONObject(response);
                                final int respCode = jsonResp.optInt("respCode");
                                if(respCode == 0) {
                                    dialog = new InfoPopUpDialog(getActivity(), R.string.your_account_successfully_updated, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            ((MainActivity)getActivity()).navigationView.getMenu().findItem(R.id.nav_summary).setChecked(true);
                                            FragmentManager manager = getFragmentManager();
                                            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            final Fragment fragment = manager.findFragmentByTag(SummaryFragment.class.getSimpleName());
                                            if(fragment != null){
                                                ((SummaryFragment)(fragment)).changeFrame(0);
                                            }

                                        }
                                    }, null);
                                    dialog.show();
                                } else if(respCode == 4000){
                                    // Same per-field error format as in updateProfile; a missing
                                    // list throws and is handled by the catch below.
                                    JSONObject jsonErrors = jsonResp.getJSONObject("fieldValErrList");

                                    List<ErrorCode> errors = new ArrayList<>();
                                    Iterator<String> iterator = jsonErrors.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String errCode = jsonErrors.getString(key);
                                        ErrorCode error = new ErrorCode(key, errCode);
                                        errors.add(error);
                                    }

                                    for(ErrorCode errCode : errors){
                                        String errorCode = errCode.getErrorCode();
                                        switch (errorCode){
                                            case "4004":
                                            case "4104":
                                                etPostal.clearFocus();
                                                inputPostal.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etPostal.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4005":
                                            case "4105":
                                                etBlockNo.clearFocus();
                                                inputBlockNo.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4006":
                                                etStreetName.clearFocus();
                                                inputStreetName.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etStreetName.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4009":
                                                spSecurityQuestion.clearFocus();
                                                inputSecurityQuestion.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                spSecurityQuestion.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4010":
                                                etSecurityAnswer.clearFocus();
                                                inputSecurityAnswer.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4003":
                                            case "4103":
                                            case "4203":
                                            case "4303":
                                                etMobile.clearFocus();
                                                inputMobile.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etMobile.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            case "4002":
                                            case "4102":
                                            case "4202":
                                                etEmail.clearFocus();
                                                inputEmail.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;

                                            // Name field errors appear only in this business
                                            // version, matching the editable name field.
                                            case "4011":
                                            case "4111":
                                                etUsername.clearFocus();
                                                inputUsername.setError(GeneralUtils.getErrorMessage(getActivity(), errorCode));
                                                etUsername.setBackgroundResource(R.drawable.bg_edit_text_error);
                                                break;
                                        }
                                    }

                                    // The name field comes first in the form, so its error takes
                                    // focus ahead of all others.
                                    if(inputUsername.getError() != null)
                                        etUsername.requestFocus();
                                    else if(inputEmail.getError() != null)
                                        etEmail.requestFocus();
                                    else if(inputMobile.getError() != null)
                                        etMobile.requestFocus();
                                    else if(inputPostal.getError() != null)
                                        etPostal.requestFocus();
                                    else if(inputBlockNo.getError() != null)
                                        etBlockNo.requestFocus();
                                    else if(inputStreetName.getError() != null)
                                        etStreetName.requestFocus();
                                    else if(inputBuildingName.getError() != null)
                                        etBuildingName.requestFocus();
                                    else if(inputUnitNo.getError() != null)
                                        etUnitNo.requestFocus();
                                    else if(inputSecurityQuestion.getError() != null)
                                        spSecurityQuestion.requestFocus();
                                    else if(inputSecurityAnswer.getError() != null)
                                        etSecurityAnswer.requestFocus();

                                } else {
                                    final String msg = GeneralUtils.getErrorMessage(getActivity(), respCode);
                                    ProfileFragment.this.dialog = new AlertPopUpDialog(getActivity(), msg, R.string.ok, R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ProfileFragment.this.dialog.dismiss();
                                        }
                                    }, null);
                                    ProfileFragment.this.dialog.show();
                                }
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                                onError(e);
                            }
                        } else {
                            // Same 9999 fallback as updateProfile when the call returns no body.
                            String error = GeneralUtils.getErrorMessage(getActivity(), 9999);
                            dialog = new AlertPopUpDialog(getActivity(), error, R.string.ok, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                            dialog.show();
                        }
                    }
                });
    }


    /**
     * Validates a field when it loses focus, so errors appear as the user moves through the form;
     * gaining focus does nothing. Only fields given this listener in onCreateView reach it, so
     * et_username is handled only for BIZ users.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()){
            case R.id.et_username:
                if(!hasFocus)
                    validateUsername();
                break;
            case R.id.et_email:
                if(!hasFocus)
                    validateEmail();
                break;
            case R.id.et_mobile:
                if(!hasFocus)
                    validateMobileNo();
                break;
            case R.id.et_postal_code:
                if(!hasFocus)
                    validatePostalCode();
                break;
            case R.id.et_block_number:
                if(!hasFocus)
                    validateBlockNo();
                break;
            case R.id.et_street_name:
                if(!hasFocus)
                    validateStreetName();
                break;
            case R.id.et_security_answer:
                if(!hasFocus)
                    validateSecurityAnswer();
                break;
        }
    }

    // input validations
    private boolean validateUsername() {
        // Each validator first resets its field to the normal look, then stores the text and sets
        // an error only on failure, so a passing check also clears an older error, including one
        // set from a server reply.
        etUsername.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputUsername.setErrorEnabled(false);

        userName = etUsername.getText().toString();

        if(TextUtils.isEmpty(userName)) {
            // This message is inline text, while the other validators take theirs from string
            // resources.
            inputUsername.setError("Please enter authorized name.");
            etUsername.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

    /**
     * An empty field gets its own message before the format check with Patterns.EMAIL_ADDRESS, so
     * the two cases show different text.
     */
    private boolean validateEmail() {
        etEmail.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputEmail.setErrorEnabled(false);

        email = etEmail.getText().toString();

        if(TextUtils.isEmpty(email)){
            inputEmail.setError(getString(R.string.error_code_3603));
            etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        } else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            inputEmail.setError(getString(R.string.error_code_3613));
            etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

    /**
     * Stores the field text in mobileNo even when the check fails.
     */
    private boolean validateMobileNo() {
        etMobile.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputMobile.setErrorEnabled(false);

        mobileNo = etMobile.getText().toString();

        // A mobile number must start with 8 or 9 and have at least 8 characters: "91234567"
        // passes, while "61234567" and "9123" fail. Only the first character and the length are
        // checked.
        if(TextUtils.isEmpty(mobileNo)){
            inputMobile.setError(getString(R.string.error_code_2010));
            etMobile.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        } else if ((!mobileNo.startsWith("8") && !mobileNo.startsWith("9")) || mobileNo.length() < 8) {
            inputMobile.setError(getString(R.string.error_code_2110));
            etMobile.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

    /**
     * Also used alone by find address, so postalCode holds the checked text before findAddress
     * sends it.
     */
    private boolean validatePostalCode() {
        etPostal.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputPostal.setErrorEnabled(false);

        postalCode = etPostal.getText().toString();

        // A postal code needs at least 6 characters: "12345" fails with the 4104 message and
        // "123456" passes; longer input is not rejected here.
        if(TextUtils.isEmpty(postalCode)){
            inputPostal.setError(getString(R.string.error_code_2005));
            etPostal.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        } else if(postalCode.length() < 6){
            inputPostal.setError(getString(R.string.error_code_4104));
            etPostal.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

    /**
     * Only emptiness is checked; any non-empty text passes and is stored in blockNo.
     */
    private boolean validateBlockNo() {
        etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputBlockNo.setErrorEnabled(false);

        blockNo = etBlockNo.getText().toString();

        if(TextUtils.isEmpty(blockNo)){
            inputBlockNo.setError(getString(R.string.error_code_2006));
            etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

    /**
     * Only emptiness is checked; any non-empty text passes and is stored in streetName.
     */
    private boolean validateStreetName() {
        etStreetName.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputStreetName.setErrorEnabled(false);

        streetName = etStreetName.getText().toString();

        if(TextUtils.isEmpty(streetName)){
            inputStreetName.setError(getString(R.string.error_code_4006));
            etStreetName.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

    private boolean validateSecurityQuestion() {
        // The spinner position indexes the sorted securityQuestions list directly. This works only
        // because the adapter was built from that list in the same order. An empty spinner counts
        // as the "-1" entry.
        int position = spSecurityQuestion.getSelectedItemPosition();
        securityQuestion = position == AdapterView.INVALID_POSITION ? "-1" : securityQuestions.get(position).getId();
        inputSecurityQuestion.setErrorEnabled(false);
        spSecurityQuestion.setBackgroundResource(R.drawable.bg_spinner);

        // The check uses the id, so the placeholder is rejected at whatever position it sorted to.
        if(securityQuestion.equals("-1")) {
            inputSecurityQuestion.setError(getString(R.string.error_code_4009));
            spSecurityQuestion.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

    /**
     * Only emptiness is checked; the answer is stored and sent as typed.
     */
    private boolean validateSecurityAnswer() {
        etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_normal);
        inputSecurityAnswer.setErrorEnabled(false);

        securityAnswer = etSecurityAnswer.getText().toString();

        if(TextUtils.isEmpty(securityAnswer)){
            inputSecurityAnswer.setError(getString(R.string.error_code_4010));
            etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_error);
            return false;
        }
        return true;
    }

}
