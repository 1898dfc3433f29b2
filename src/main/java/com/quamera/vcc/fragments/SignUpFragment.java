/*
 * Runs a sign-up form: on creation it fetches registration parameters that fill a
 * security-question spinner, it checks each field when the field loses focus, and it checks all
 * fields again in a fixed order on submit. A postal-code lookup can fill in address parts. Each
 * validator clears its field's error, copies the text into a matching String field and marks the
 * field on failure; signUp builds its request from those copies, so it runs only after every
 * validator has passed. Submitting fetches a modulus and exponent for the login id, encrypts the
 * password with them, then posts the registration. Calls run on a new thread, report on the main
 * thread and share one CompositeSubscription and one dialog field.
 */
package com.quamera.vcc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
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
import com.quamera.vcc.R;
import com.quamera.vcc.customview.AlertPopUpDialog;
import com.quamera.vcc.customview.CustomProgressBar;
import com.quamera.vcc.customview.InfoPopUpDialog;
import com.quamera.vcc.model.ErrorCode;
import com.quamera.vcc.model.InitParam;
import com.quamera.vcc.model.InitParamRequest;
import com.quamera.vcc.model.PostalCode;
import com.quamera.vcc.model.PostalCodeRequest;
import com.quamera.vcc.model.RegistrationRequest;
import com.quamera.vcc.model.SecurityQuestion;
import com.quamera.vcc.model.User;
import com.quamera.vcc.model.UserType;
import com.quamera.vcc.services.MyService;
import com.quamera.vcc.services.ServiceGenerator;
import com.quamera.vcc.utils.GeneralUtils;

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

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SignUpFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Each EditText is paired with the TextInputLayout below that shows its error text; validators
	 * and the server-error handler always touch both together.
	 */
	private EditText etUsername, etEmail, etPostal, etBlockNo, etUnitNo, etBuildingName, etStreetName, etMobile,
			etPassword, etConfirmPwd, etSecurityAnswer, etReferralCode, etLoginId;
	private TextInputLayout inputLoginId, inputUsername, inputEmail, inputPostal, inputBlockNo, inputUnitNo, inputBuildingName, inputStreetName,
			inputMobile, inputPassword, inputConfirmPwd, inputSecurityQuestion, inputSecurityAnswer, inputReferralCode;
	private Spinner spSecurityQuestion;
	private MyService service;
	/** The calls in flight: released at destroy, so that no answer reaches a gone screen. */
	private final CompositeSubscription subscriptions = new CompositeSubscription();
	/**
	 * Copies of the form's text, each written by its field's validator (buildingName and unitNo by
	 * signUp itself) and read when the registration request is built.
	 */
	private String loginId, customerName, email, postalCode, blockNo, unitNo, buildingName, streetName, mobileNo,
			password, confirmPwd, securityQuestion, securityAnswer, referralCode;

	/**
	 * Filled from the useridTypeList object of the registration-parameter response, one entry per
	 * key/value pair.
	 */
	private List<UserType> userTypes;
	/**
	 * Filled by the registration-parameter response, then sorted by id in onCompleted; the
	 * spinner's positions index straight into this list.
	 */
	private List<SecurityQuestion> securityQuestions;

	/**
	 * The one popup reference shared by every flow: each new popup overwrites it, and each click
	 * listener dismisses whatever it holds at the time of the click.
	 */
	private Dialog dialog;

	@Override
	public void onDestroy() {
		// Unsubscribing stops pending network results from running their callbacks, which use
		// getActivity() and the views, after the fragment is gone.
		subscriptions.unsubscribe();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

		inputUsername = (TextInputLayout) view.findViewById(R.id.input_username);
		etUsername = (EditText) view.findViewById(R.id.et_username);

		inputEmail = (TextInputLayout) view.findViewById(R.id.input_email);
		etEmail = (EditText) view.findViewById(R.id.et_email);

		inputPostal = (TextInputLayout) view.findViewById(R.id.input_postal_code);
		etPostal = (EditText) view.findViewById(R.id.et_postal_code);

		inputBlockNo = (TextInputLayout) view.findViewById(R.id.input_block_number);
		etBlockNo = (EditText) view.findViewById(R.id.et_block_number);

		inputUnitNo = (TextInputLayout) view.findViewById(R.id.input_unit_number);
		etUnitNo = (EditText) view.findViewById(R.id.et_unit_number);

		inputStreetName = (TextInputLayout) view.findViewById(R.id.input_street_name);
		etStreetName = (EditText) view.findViewById(R.id.et_street_name);

		inputBuildingName = (TextInputLayout) view.findViewById(R.id.input_building_name);
		etBuildingName = (EditText) view.findViewById(R.id.et_building_name);

		inputMobile = (TextInputLayout) view.findViewById(R.id.input_mobile_number);
		etMobile = (EditText) view.findViewById(R.id.et_mobile_number);

		inputPassword = (TextInputLayout) view.findViewById(R.id.input_password);
		etPassword = (EditText) view.findViewById(R.id.et_password);
		inputConfirmPwd = (TextInputLayout) view.findViewById(R.id.input_confirm_password);
		etConfirmPwd = (EditText) view.findViewById(R.id.et_confirm_password);

		inputSecurityQuestion = (TextInputLayout) view.findViewById(R.id.input_security_question);
		inputSecurityAnswer = (TextInputLayout) view.findViewById(R.id.input_security_answer);
		etSecurityAnswer = (EditText) view.findViewById(R.id.et_security_answer);

		inputReferralCode = (TextInputLayout) view.findViewById(R.id.input_referral_code);
		etReferralCode = (EditText) view.findViewById(R.id.et_referral_code);

		spSecurityQuestion = (Spinner) view.findViewById(R.id.sp_security_question);

		TextView termsAndConditions = (TextView) view.findViewById(R.id.lb_terms_conditions);

		inputLoginId = (TextInputLayout) view.findViewById(R.id.input_login_id);
		etLoginId = (EditText) view.findViewById(R.id.et_login_id);

		// Force login ID input to upper case
		etLoginId.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		userTypes = new ArrayList<>();
		securityQuestions = new ArrayList<>();

		// Built once per view creation and used by all three network calls: parameters, postal
		// lookup and sign-up.
		service = ServiceGenerator.createService(MyService.class);

		// Html.fromHtml turns the terms text into styled spans, and LinkMovementMethod lets any
		// links in it be tapped.
		termsAndConditions.setText(Html.fromHtml(getString(R.string.terms_conditions_content)));
		termsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

		// Without a network the form can't get its security questions, so the popup's OK leaves
		// the screen through onBackPressed.
		if (GeneralUtils.isNetworkAvailable(getActivity()))
			getRegistrationParam();
		else {
			dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok, R.string.cancel,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							getActivity().onBackPressed();
						}
					}, null);
			dialog.show();
		}

		// Every text field validates itself on blur through onFocusChange; the spinner has no such
		// listener and is checked only on submit.
		etUsername.setOnFocusChangeListener(this);
		etEmail.setOnFocusChangeListener(this);
		etPostal.setOnFocusChangeListener(this);
		etBlockNo.setOnFocusChangeListener(this);
		etUnitNo.setOnFocusChangeListener(this);
		etBuildingName.setOnFocusChangeListener(this);
		etStreetName.setOnFocusChangeListener(this);
		etMobile.setOnFocusChangeListener(this);
		etPassword.setOnFocusChangeListener(this);
		etConfirmPwd.setOnFocusChangeListener(this);
		etSecurityAnswer.setOnFocusChangeListener(this);
		etReferralCode.setOnFocusChangeListener(this);
		etLoginId.setOnFocusChangeListener(this);

		view.findViewById(R.id.btn_find_address).setOnClickListener(this);
		view.findViewById(R.id.btn_submit).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_find_address:

			// validatePostalCode also stores postalCode, the value findAddress sends; on failure
			// focus returns to the postal field so its error is visible.
			if (!validatePostalCode()) {
				etPostal.requestFocus();
				return;
			}

			if (GeneralUtils.isNetworkAvailable(getActivity()))
				findAddress(postalCode);
			else {
				dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok,
						R.string.cancel, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, null);
				dialog.show();
			}

			break;
		case R.id.btn_submit:
			// Validators run in this order and stop at the first failure, so one tap shows at most
			// one new error. If the failing field already had focus, clearFocus fires
			// onFocusChange, which reruns the same validator and sets the same error again before
			// focus comes back.
			if (!validateCustomerName()) {
				etUsername.clearFocus();
				etUsername.requestFocus();
				return;
			}

			if (!validateLoginId()) {
				etLoginId.clearFocus();
				etLoginId.requestFocus();
				return;
			}

			if (!validateEmail()) {
				etEmail.clearFocus();
				etEmail.requestFocus();
				return;
			}

			if (!validatePostalCode()) {
				etPostal.clearFocus();
				etPostal.requestFocus();
				return;
			}

			if (!validateBlockNo()) {
				etBlockNo.clearFocus();
				etBlockNo.requestFocus();
				return;
			}

			if (!validateStreetName()) {
				etStreetName.clearFocus();
				etStreetName.requestFocus();
				return;
			}

			if (!validateMobileNo()) {
				etMobile.clearFocus();
				etMobile.requestFocus();
				return;
			}

			if (!validatePassword()) {
				etPassword.clearFocus();
				etPassword.requestFocus();
				return;
			}

			if (!validateConfirmPwd()) {
				etConfirmPwd.clearFocus();
				etConfirmPwd.requestFocus();
				return;
			}

			if (!validateSecurityQuestion()) {
				spSecurityQuestion.clearFocus();
				spSecurityQuestion.requestFocus();
				return;
			}

			if (!validateSecurityAnswer()) {
				etSecurityAnswer.clearFocus();
				etSecurityAnswer.requestFocus();
				return;
			}

			if (!validateReferralCode()) {
				etReferralCode.clearFocus();
				etReferralCode.requestFocus();
				return;
			}

			// All stored values are current here because each validator above has just copied its
			// field's text.
			if (GeneralUtils.isNetworkAvailable(getActivity())) {
				signUp();
			} else {
				dialog = new AlertPopUpDialog(getActivity(), R.string.network_not_available, R.string.ok,
						R.string.cancel, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, null);
				dialog.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the registration parameters and fills the security-question spinner; every failure
	 * path offers a popup whose OK leaves the screen.
	 */
	private void getRegistrationParam() {
		// The progress overlay is dismissed in onCompleted or onError, whichever ends the call.
		final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
		pd.show();
		// subscribeOn moves the request to a new thread, and observeOn brings each callback back
		// to the main thread so it can touch views.
		subscriptions.add(service.getRegistrationParam().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ResponseBody>() {
					@Override
					public void onCompleted() {
						// An empty list, as after a nonzero respCode, leaves the spinner without
						// an adapter; validateSecurityQuestion then sees INVALID_POSITION.
						if (securityQuestions.size() > 0) {
							// Ids compare as strings, so for ids "-1", "1", "2", "10" the order is
							// "-1", "1", "10", "2": '-' sorts before digits and "10" before "2".
							Collections.sort(securityQuestions, new Comparator<SecurityQuestion>() {
								@Override
								public int compare(SecurityQuestion lhs, SecurityQuestion rhs) {
									return lhs.getId().compareTo(rhs.getId());
								}
							});

							// Labels are built in the sorted list's order, so spinner position i
							// names securityQuestions.get(i).
							String[] arr = new String[securityQuestions.size()];

							for (int i = 0; i < securityQuestions.size(); i++) {
								SecurityQuestion securityQuestion = securityQuestions.get(i);
								// The "-1" entry is shown framed by dashes, such as " -- Q -- ",
								// while an entry with id "2" and text Q reads "2. Q".
								if (securityQuestion.getId().equals("-1"))
									arr[i] = " -- " + securityQuestion.getQuestion() + " -- ";
								else
									arr[i] = securityQuestion.getId() + ". " + securityQuestion.getQuestion();
							}

							ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
									R.layout.spinner_item, arr);
							adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
							spSecurityQuestion.setAdapter(adapter);

							// Any selection, the placeholder included, clears a shown error and
							// restores the normal spinner background; the choice itself is checked
							// only on submit.
							spSecurityQuestion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									if (inputSecurityQuestion.getError() != null) {
										inputSecurityQuestion.setErrorEnabled(false);
										spSecurityQuestion.setBackgroundResource(R.drawable.bg_spinner);
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {

								}
							});
						}

						pd.dismiss();
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						pd.dismiss();
						// These three exceptions mean the server couldn't be reached and get a
						// fixed message; any other error shows its own message.
						if (e instanceof ConnectException || e instanceof SocketTimeoutException
								|| e instanceof UnknownHostException) {
							dialog = new AlertPopUpDialog(getActivity(),
									R.string.cannot_connect_server, R.string.ok,
									R.string.cancel, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									getActivity().onBackPressed();
								}
							}, null);
							dialog.show();
						} else {
							dialog = new AlertPopUpDialog(getActivity(), e.getMessage(),
									R.string.ok, R.string.cancel, new View.OnClickListener() {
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
						if (responseBody != null) {
							try {
								// The whole body is read into one string and parsed as a JSON
								// object; a read or parse failure goes to the catch below.
								JSONObject resp = new JSONObject(new String(responseBody.bytes()));

								// optInt gives 0 when respCode is missing or not a number, so such
								// a body takes the success branch.
								int responseCode = resp.optInt("respCode");

								if (responseCode == 0) {
									JSONObject userTypeList = resp.optJSONObject("useridTypeList");
									if (userTypeList != null) {
										// Each key/value pair becomes one entry; whatever order
										// the keys come out in, the questions are sorted later in
										// onCompleted.
										Iterator<String> iterator = userTypeList.keys();
										while (iterator.hasNext()) {
											String key = iterator.next();
											String value = userTypeList.getString(key);
											userTypes.add(new UserType(key, value));
										}
									}

									JSONObject securityQuestionList = resp.optJSONObject("secqnList");
									if (securityQuestionList != null) {
										Iterator<String> iterator = securityQuestionList.keys();
										while (iterator.hasNext()) {
											String key = iterator.next();
											String value = securityQuestionList.getString(key);
											securityQuestions.add(new SecurityQuestion(key, value));
										}
									}
								} else {
									// A nonzero respCode is turned into text by
									// GeneralUtils.getErrorMessage; the lists stay empty, so
									// onCompleted builds no spinner.
									String errorMsg = GeneralUtils.getErrorMessage(getActivity(), responseCode);
									dialog = new AlertPopUpDialog(getActivity(),
											errorMsg, R.string.ok, R.string.cancel, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											getActivity().onBackPressed();
										}
									}, null);
									dialog.show();
								}
							} catch (IOException | JSONException e) {
								e.printStackTrace();
								// Calls this subscriber's own onError, so a bad body gets the same
								// popup as a failed request.
								onError(e);
							}
						} else {
							// A null body is reported with the fixed code 9999 through the same
							// lookup as server codes.
							String errorMsg = GeneralUtils.getErrorMessage(getActivity(), 9999);
							dialog = new AlertPopUpDialog(getActivity(), errorMsg, R.string.ok, R.string.cancel,
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											getActivity().onBackPressed();
										}
									}, null);
							dialog.show();
						}

					}
				}));
	}

	/**
	 * Sends the postal code and fills block, building and street from the reply; failures show a
	 * popup but keep the user on the form.
	 */
	private void findAddress(String postalCode) {
		final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
		pd.show();
		subscriptions.add(service.postalCode(new PostalCodeRequest(postalCode)).subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<PostalCode>() {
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
			public void onNext(PostalCode postalCode) {
				// Only non-empty parts are written, so an empty part in the reply leaves what the
				// user typed; each filled field also loses any error mark it had.
				if (postalCode.getResponseCode() == 0) {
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
					// A nonzero code shows its looked-up message and changes no field.
					String errorMsg = GeneralUtils.getErrorMessage(getActivity(), postalCode.getResponseCode());
					dialog = new AlertPopUpDialog(getActivity(), errorMsg, R.string.ok, R.string.cancel,
							new View.OnClickListener() {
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

	/** A failed call's message: a fixed one when the server can't be reached, else the error's own. */
	private void showCallError(Throwable e) {
		// Unlike the registration-parameter errors, these popups only close, so the user stays on
		// the form and can retry.
		if (e instanceof ConnectException || e instanceof SocketTimeoutException
				|| e instanceof UnknownHostException) {
			dialog = new AlertPopUpDialog(getActivity(), R.string.cannot_connect_server,
					R.string.ok, R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}, null);
			dialog.show();
		} else {
			dialog = new AlertPopUpDialog(getActivity(), e.getMessage(),
					R.string.ok, R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}, null);
			dialog.show();
		}
	}

	/**
	 * Runs only after every validator in onClick has passed, since the request is built from the
	 * values they stored.
	 */
	private void signUp() {
		final CustomProgressBar pd = new CustomProgressBar(getActivity(), R.drawable.maerchant);
		pd.show();
		// Building and unit number are optional and their validators store nothing, so their text
		// is read here.
		buildingName = etBuildingName.getText().toString();
		unitNo = etUnitNo.getText().toString();
		final RegistrationRequest registrationRequest = new RegistrationRequest(loginId, customerName, null, null, email,
				postalCode, blockNo, streetName, buildingName, unitNo, mobileNo, securityQuestion,
				securityAnswer);
		// The referral code is sent as stored, which may be an empty string when the user left it
		// blank.
		registrationRequest.setReferralCode(referralCode);

		// concatMap makes the sign-up request wait for the init-parameter reply, since the
		// password must be encrypted with the values that reply carries.
		subscriptions.add(service.initParam(new InitParamRequest(loginId)).concatMap(new Func1<InitParam, Observable<ResponseBody>>() {
			@Override
			public Observable<ResponseBody> call(final InitParam initParam) {
				if (initParam.getResponseCode() == 0) {
					// The plain password never goes into the request; only this encrypted form,
					// built from the server's modulus and exponent, is set on it.
					String encodedPassword = GeneralUtils.encrypt(initParam.getModulusValue(), initParam.getExponentValue(), password);
					registrationRequest.setEncryptedPwd(encodedPassword);
					return service.signUp(registrationRequest);
				}

				// This function runs on the background thread chosen by subscribeOn, because
				// observeOn comes after it, so the popup must be posted to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog = new AlertPopUpDialog(getActivity(), GeneralUtils.getErrorMessage(getActivity(), initParam.getResponseCode()),
								R.string.ok, R.string.cancel, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, null);
						dialog.show();
					}
				});

				// An empty Observable ends the chain with onCompleted alone, which dismisses the
				// progress overlay without calling onNext.
				return Observable.empty();
			}
		}).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ResponseBody>() {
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
					public void onNext(ResponseBody responseBody) {
						if (responseBody != null) {
							try {
								JSONObject resp = new JSONObject(new String(responseBody.bytes()));

								// As in the parameter call, a missing respCode reads as 0 and
								// counts as success.
								int responseCode = resp.optInt("respCode");

								if (responseCode == 0) {
									// The placeholder "[USER_ID]" in the success text is replaced
									// by the login id, such as "ABC123".
									String successMsg = getString(R.string.account_be_created).replace("[USER_ID]", loginId);
									dialog = new InfoPopUpDialog(getActivity(), successMsg,
											R.string.add_vehicle_now, R.string.add_later, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											Intent intent = new Intent();
											// The login id, the plain password and the screen to
											// open go to the target fragment, which must have been
											// set by whoever showed this one; only the button
											// passed here does this, as the second button has no
											// listener.
											intent.putExtra(LogInFragment.EXTRA_AUTO_LOGIN_PARAM_1, loginId);
											intent.putExtra(LogInFragment.EXTRA_AUTO_LOGIN_PARAM_2, password);
											intent.putExtra(LogInFragment.EXTRA_NAVIGATION_ID, R.id.nav_add_veh);
											getTargetFragment().onActivityResult(LogInFragment.AUTO_LOGIN_CODE, Activity.RESULT_OK, intent);
										}
									}, null);
									dialog.show();
								} else if (responseCode == 2000) {
									// getJSONObject throws when fieldValErrList is missing, which
									// lands in the catch and shows the error popup.
									JSONObject fieldValErrListJson = resp.getJSONObject("fieldValErrList");
									List<ErrorCode> fieldErrors = new ArrayList<>();

									Iterator<String> iterator = fieldValErrListJson.keys();
									while (iterator.hasNext()) {
										String key = iterator.next();
										String value = fieldValErrListJson.getString(key);
										fieldErrors.add(new ErrorCode(key, value));
									}

									// Each key/value pair becomes an ErrorCode, and its
									// getErrorCode() value picks which field is marked; codes not
									// listed fall to default and mark nothing.
									for (ErrorCode errorCode : fieldErrors) {
										String errorCodeStr = errorCode.getErrorCode();
										switch (errorCodeStr) {
											case "2001": // username
											case "2101":
											case "2002":
											case "2102":
												// Each field case clears the old error before
												// setting the new one, so the text always matches
												// the latest reply.
												etUsername.clearFocus();
												etUsername.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputUsername.setErrorEnabled(false);
												String errCodeCustomerName = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputUsername.setError(errCodeCustomerName);
												etUsername.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2114": // login id
											case "2214":
											case "2015":
												etLoginId.clearFocus();
												etLoginId.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputLoginId.setErrorEnabled(false);
												// Unlike the other fields, the login-id error shows
												// the server's own message instead of a looked-up
												// one.
												inputLoginId.setError(errorCode.getErrorMessage());
												etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2004": // email
											case "2104":
											case "2204":
												etEmail.clearFocus();
												etEmail.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputEmail.setErrorEnabled(false);
												String errCodeEmail = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputEmail.setError(errCodeEmail);
												etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2005": // postal
											case "2105":
												etPostal.clearFocus();
												etPostal.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputPostal.setErrorEnabled(false);
												String errCodePostal = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputPostal.setError(errCodePostal);
												etPostal.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2006":
											case "2106":
												etBlockNo.clearFocus();
												etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputBlockNo.setErrorEnabled(false);
												String errCodeBlockNo = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputBlockNo.setError(errCodeBlockNo);
												etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2007":
											case "2107":
												etStreetName.clearFocus();
												etStreetName.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputStreetName.setErrorEnabled(false);
												String errCodeStreetName = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputStreetName.setError(errCodeStreetName);
												etStreetName.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2108":
												etBuildingName.clearFocus();
												etBuildingName.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputBuildingName.setErrorEnabled(false);
												String errCodeBuildingName = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputBuildingName.setError(errCodeBuildingName);
												etBuildingName.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2109":
												etUnitNo.clearFocus();
												etUnitNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputUnitNo.setErrorEnabled(false);
												String errCodeUnitNo = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputUnitNo.setError(errCodeUnitNo);
												etUnitNo.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2010": // mobile
											case "2110":
											case "2210":
											case "2310":
												etMobile.clearFocus();
												etMobile.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputMobile.setErrorEnabled(false);
												String errCodeMobileNo = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputMobile.setError(errCodeMobileNo);
												etMobile.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2011": // password
											case "2111":
											case "2411":
												etPassword.clearFocus();
												etPassword.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputPassword.setErrorEnabled(false);
												String errCodePassword = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputPassword.setError(errCodePassword);
												etPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2012": // security question
											case "2112":
												// The spinner case doesn't reset the background
												// first; it sets the error and the error background
												// directly.
												spSecurityQuestion.clearFocus();
												String errCodeSecurityQuestion = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputSecurityQuestion.setError(errCodeSecurityQuestion);
												spSecurityQuestion.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											case "2013": // security answer
											case "2113":
												etSecurityAnswer.clearFocus();
												etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_normal);
												inputSecurityAnswer.setErrorEnabled(false);
												String errCodeSecurityAnswer = GeneralUtils.getErrorMessage(getActivity(), errorCodeStr);
												inputSecurityAnswer.setError(errCodeSecurityAnswer);
												etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_error);
												break;
											default:
												break;
										}
									}

									// After all errors are shown, focus goes to the first marked
									// field in this fixed order, login id first; it differs from
									// the submit order, where the name comes before the login id.
									if (inputLoginId.getError() != null) {
										etLoginId.requestFocus();
									} else if (inputUsername.getError() != null) {
										etUsername.requestFocus();
									} else if (inputEmail.getError() != null) {
										etEmail.requestFocus();
									} else if (inputPostal.getError() != null) {
										etPostal.requestFocus();
									} else if (inputBlockNo.getError() != null) {
										etBlockNo.requestFocus();
									} else if (inputUnitNo.getError() != null) {
										etUnitNo.requestFocus();
									} else if (inputStreetName.getError() != null) {
										etStreetName.requestFocus();
									} else if (inputBuildingName.getError() != null) {
										etBuildingName.requestFocus();
									} else if (inputMobile.getError() != null) {
										etMobile.requestFocus();
									} else if (inputPassword.getError() != null) {
										etPassword.requestFocus();
									} else if (inputSecurityQuestion.getError() != null) {
										spSecurityQuestion.requestFocus();
									} else if (inputSecurityAnswer.getError() != null) {
										etSecurityAnswer.requestFocus();
									}
								} else {
									// Any other code clears both password fields, so the user must
									// type the password again before resubmitting.
									etPassword.setText("");
									etConfirmPwd.setText("");
									String errorMsg = GeneralUtils.getErrorMessage(getActivity(), responseCode);
									dialog = new AlertPopUpDialog(getActivity(), errorMsg,
											R.string.ok, R.string.cancel, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									}, null);
									dialog.show();
								}
							} catch (JSONException | IOException e) {
								e.printStackTrace();
								onError(e);
							}
						} else {
							// A null body also clears the passwords, shows the text for code 9002,
							// and leaves the screen on OK.
							etPassword.setText("");
							etConfirmPwd.setText("");
							dialog = new AlertPopUpDialog(getActivity(),
									GeneralUtils.getErrorMessage(getActivity(), 9002), R.string.ok, R.string.cancel,
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											getActivity().onBackPressed();
										}
									}, null);
							dialog.show();
						}
					}
				}));
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Each text field is validated only when it loses focus; gaining focus does nothing, and
		// views not listed fall to default.
		switch (v.getId()) {
			case R.id.et_block_number:
				if (!hasFocus)
					validateBlockNo();
				break;
			case R.id.et_building_name:
				if (!hasFocus)
					validateBuildingName();
				break;
			case R.id.et_confirm_password:
				if (!hasFocus)
					validateConfirmPwd();
				break;
			case R.id.et_email:
				if (!hasFocus)
					validateEmail();
				break;
			case R.id.et_login_id:
				if (!hasFocus)
					validateLoginId();
				break;
			case R.id.et_mobile_number:
				if (!hasFocus)
					validateMobileNo();
				break;
			case R.id.et_password:
				if (!hasFocus)
					validatePassword();
				break;
			case R.id.et_postal_code:
				if (!hasFocus)
					validatePostalCode();
				break;
			case R.id.et_referral_code:
				if (!hasFocus)
					validateReferralCode();
				break;
			case R.id.et_security_answer:
				if (!hasFocus)
					validateSecurityAnswer();
				break;
			case R.id.et_street_name:
				if (!hasFocus)
					validateStreetName();
				break;
			case R.id.et_unit_number:
				if (!hasFocus)
					validateUnitNo();
				break;
			case R.id.et_username:
				if (!hasFocus)
					validateCustomerName();
				break;
			default:
				break;
		}
	}

	/**
	 * The pattern shared by every validator: reset the background and error, store the text, then
	 * mark the field and return false on the first rule it breaks.
	 */
	private boolean validateCustomerName() {
		etUsername.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputUsername.setErrorEnabled(false);
		customerName = etUsername.getText().toString();
		if (TextUtils.isEmpty(customerName)) {
			inputUsername.setError(getString(R.string.error_code_2001));
			etUsername.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private boolean validateLoginId() {
		etLoginId.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputLoginId.setErrorEnabled(false);
		loginId = etLoginId.getText().toString();
		if (TextUtils.isEmpty(loginId)) {
			inputLoginId.setError(getString(R.string.error_empty_login_id));
			etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		} else if (User.isNRICFIN(loginId)) {
			inputLoginId.setError(getString(R.string.invalid_login_id));
			etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		} else if (!loginId.matches("[a-zA-Z0-9]*")) {
			inputLoginId.setError(getString(R.string.invalid_login_id));
			etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		} else if (loginId.length() < 6 || loginId.length() > 40) {
			inputLoginId.setError(getString(R.string.invalid_length_login_id));
			etLoginId.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private boolean validateEmail() {
		etEmail.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputEmail.setErrorEnabled(false);
		email = etEmail.getText().toString();
		if (TextUtils.isEmpty(email)) {
			inputEmail.setError(getString(R.string.error_code_3603));
			etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			inputEmail.setError(getString(R.string.error_code_3613));
			etEmail.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private boolean validatePostalCode() {
		etPostal.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputPostal.setErrorEnabled(false);
		postalCode = etPostal.getText().toString();
		if (TextUtils.isEmpty(postalCode)) {
			inputPostal.setError(getString(R.string.error_code_2005));
			etPostal.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		} else if (postalCode.length() < 6) {
			inputPostal.setError(getString(R.string.error_code_4104));
			etPostal.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private boolean validateBlockNo() {
		etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputBlockNo.setErrorEnabled(false);

		// Clearing unit and building errors here lets a blur or submit on block number remove
		// marks those optional fields got from a server reply.
		validateUnitNo();
		validateBuildingName();

		blockNo = etBlockNo.getText().toString();
		if (TextUtils.isEmpty(blockNo)) {
			inputBlockNo.setError(getString(R.string.error_code_2006));
			etBlockNo.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private void validateUnitNo() {
		etUnitNo.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputUnitNo.setErrorEnabled(false);
	}

	private void validateBuildingName() {
		etBuildingName.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputBuildingName.setErrorEnabled(false);
	}

	private boolean validateStreetName() {
		etStreetName.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputStreetName.setErrorEnabled(false);
		streetName = etStreetName.getText().toString();
		if (TextUtils.isEmpty(streetName)) {
			inputStreetName.setError(getString(R.string.error_code_4006));
			etStreetName.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private boolean validateMobileNo() {
		etMobile.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputMobile.setErrorEnabled(false);
		mobileNo = etMobile.getText().toString();
		if (TextUtils.isEmpty(mobileNo)) {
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

	private boolean validatePassword() {
		etPassword.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputPassword.setErrorEnabled(false);
		password = etPassword.getText().toString();
		if (TextUtils.isEmpty(password)) {
			inputPassword.setError(getString(R.string.error_code_2011));
			etPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		} else if (!password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[\\d])(?=.{8,}).+$")) {
			inputPassword.setError(getString(R.string.error_code_2111));
			etPassword.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private boolean validateConfirmPwd() {
		etConfirmPwd.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputConfirmPwd.setErrorEnabled(false);
		confirmPwd = etConfirmPwd.getText().toString();
		if (TextUtils.isEmpty(confirmPwd)) {
			inputConfirmPwd.setError("Please re-enter your password.");
			etConfirmPwd.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		} else if (!etConfirmPwd.getText().toString().equals(etPassword.getText().toString())) {
			inputConfirmPwd.setError("Your passwords do not match.");
			etConfirmPwd.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	/**
	 * The spinner position is used directly as the index into securityQuestions, so the adapter
	 * array must keep the list's order. The "-1" placeholder, or an empty spinner, counts as no
	 * answer.
	 */
	private boolean validateSecurityQuestion() {
		inputSecurityQuestion.setErrorEnabled(false);
		spSecurityQuestion.setBackgroundResource(R.drawable.bg_spinner);
		int position = spSecurityQuestion.getSelectedItemPosition();
		SecurityQuestion securityQuestion = position == AdapterView.INVALID_POSITION ? new SecurityQuestion("-1", "") : securityQuestions.get(position);
		// The chosen id is stored for the registration request; the placeholder's "-1" fails the
		// check below.
		SignUpFragment.this.securityQuestion = securityQuestion.getId();
		if (this.securityQuestion.equals("-1")) {
			inputSecurityQuestion.setError(getString(R.string.error_code_4009));
			spSecurityQuestion.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private boolean validateSecurityAnswer() {
		etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputSecurityAnswer.setErrorEnabled(false);
		securityAnswer = etSecurityAnswer.getText().toString();
		if (TextUtils.isEmpty(securityAnswer)) {
			inputSecurityAnswer.setError(getString(R.string.error_code_2013));
			etSecurityAnswer.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}

	private boolean validateReferralCode() {
		etReferralCode.setBackgroundResource(R.drawable.bg_edit_text_normal);
		inputReferralCode.setErrorEnabled(false);
		referralCode = etReferralCode.getText().toString();
		// An empty referral code is allowed; any other value must be exactly 6 characters, so
		// "AB12" fails and "AB1234" passes.
		if (!TextUtils.isEmpty(referralCode) && (referralCode.length() != 6)) {
			inputReferralCode.setError("Invalid referral code.");
			etReferralCode.setBackgroundResource(R.drawable.bg_edit_text_error);
			return false;
		}
		return true;
	}
}
