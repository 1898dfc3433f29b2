/*
 * Declares the app's remote calls as a Retrofit interface, and ServiceGenerator.createService
 * turns it into a working client. Each method returns an RxJava 1 Observable. Each @Body object is
 * turned into JSON, and each typed response is parsed back, by the Gson converter that
 * ServiceGenerator installs. Calls typed ResponseBody skip Gson and hand the raw body to the
 * caller to parse. Relative paths resolve against ServiceGenerator's base URL, and the
 * form-encoded download is the one call with an absolute URL. Retrofit's RxJava adapter sends the
 * HTTP request when an Observable is subscribed, not when the method is called.
 */
package com.quamera.vcc.services;

import com.quamera.vcc.model.AppVersion;
import com.quamera.vcc.model.BranchRequest;
import com.quamera.vcc.model.ChangePasswordRequest;
import com.quamera.vcc.model.ChangeUserIdRequest;
import com.quamera.vcc.model.ForgotLoginIdRequest;
import com.quamera.vcc.model.ForgotPwdRequest;
import com.quamera.vcc.model.GetLastTopupResponse;
import com.quamera.vcc.model.InitParam;
import com.quamera.vcc.model.InitParamRequest;
import com.quamera.vcc.model.LogInRequest;
import com.quamera.vcc.model.OTPVerificationRequest;
import com.quamera.vcc.model.PostalCode;
import com.quamera.vcc.model.PostalCodeRequest;
import com.quamera.vcc.model.ReferralCodeRequest;
import com.quamera.vcc.model.ReferralCodeResponse;
import com.quamera.vcc.model.ReferralStatus;
import com.quamera.vcc.model.RegisteredVehicleResponse;
import com.quamera.vcc.model.RegistrationRequest;
import com.quamera.vcc.model.SimpleResp;
import com.quamera.vcc.model.TerminateParamRequest;
import com.quamera.vcc.model.TerminateVehicleRequest;
import com.quamera.vcc.model.TokenRequest;
import com.quamera.vcc.model.TransactionMultiVehRequest;
import com.quamera.vcc.model.TransactionRecordResponse;
import com.quamera.vcc.model.UpdateEmailRequest;
import com.quamera.vcc.model.UpdateVehicleRequest;
import com.quamera.vcc.model.User;
import com.quamera.vcc.model.UserProfile;
import com.quamera.vcc.model.VehicleQueryRequest;
import com.quamera.vcc.model.VehicleQueryResponse;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

public interface MyService {



    @POST("postInitParam")
    Observable<InitParam> initParam(@Body InitParamRequest request);

    /**
     * logIn and otpVerification both resolve to the same User model, so code that reads the
     * logged-in user can take either result.
     */
    @POST("postLogin")
    Observable<User> logIn(@Body LogInRequest request);

    /**
     * This method and the other calls that take a TokenRequest all send the same request type, so
     * one token object can be reused across them.
     */
    @POST("postUserCANLastTopupFullList")
    Observable<GetLastTopupResponse> getLastTopup(@Body TokenRequest request);

    @POST("postUserRegVehList")
    Observable<RegisteredVehicleResponse> getRegisteredVehicle(@Body TokenRequest request);

    /**
     * With no parameter, this POST goes out with an empty body; getUserType works the same way.
     */
    @POST("postUserRegPageParam")
    Observable<ResponseBody> getRegistrationParam();

    /**
     * A raw ResponseBody can be read only once, so the subscriber must read it fully and then
     * close it.
     */
    @POST("postNewUserReg")
    Observable<ResponseBody> signUp(@Body RegistrationRequest request);


    @POST("postUserQueryPromoReferralCode")
    Observable<ReferralCodeResponse> queryPromoReferralCode(@Body TokenRequest request);

    @POST("postUserObtainPromoReferralCode")
    Observable<ReferralCodeResponse> obtainPromoReferralCode(@Body ReferralCodeRequest request);


    @POST("postPostalCode")
    Observable<PostalCode> postalCode(@Body PostalCodeRequest request);

    @POST("postLogoff")
    Observable<SimpleResp> logOut(@Body TokenRequest request);

    @POST("postMFALogin")
    Observable<User> otpVerification(@Body OTPVerificationRequest request);

    @POST("postResendOTP")
    Observable<SimpleResp> requestNewOTP(@Body TokenRequest request);

    @POST("postUserSingleVehQuery")
    Observable<VehicleQueryResponse> queryVehicle(@Body VehicleQueryRequest request);

    /**
     * Fetches records for several vehicles in one call with TransactionMultiVehRequest, while
     * queryVehicle uses its own request and response types for a single vehicle.
     */
    @POST("postMultiVehERPStmtUpdated")
    Observable<TransactionRecordResponse> getTransactionsMultiVeh(@Body TransactionMultiVehRequest request);

    @POST("postUserMailUpdate")
    Observable<SimpleResp> updateEmail(@Body UpdateEmailRequest request);

    /**
     * Each Step1/Step2 pair uses one request type for its flow (ForgotLoginIdRequest or
     * ForgotPwdRequest), so one object can carry the fields of both steps. Only resetPasswordStep2
     * is parsed into SimpleResp; the other three steps return raw bodies.
     */
    @POST("postForgotLoginID")
    Observable<ResponseBody> forgotLoginIDStep1(@Body ForgotLoginIdRequest request);

    @POST("postUserPasswordResetPersonalDetail")
    Observable<ResponseBody> resetPasswordStep1(@Body ForgotPwdRequest request);

    @POST("postForgotLoginIDSecAns")
    Observable<ResponseBody> forgotLoginIDStep2(@Body ForgotLoginIdRequest request);

    @POST("postUserPasswordResetSecAns")
    Observable<SimpleResp> resetPasswordStep2(@Body ForgotPwdRequest request);

    /**
     * Both GET calls take no arguments and send only the URL.
     */
    @GET("getAppVerUpdateFlag")
    Observable<AppVersion> getAppVersion();

    @GET("getPromoReferralStatus")
    Observable<ReferralStatus> getPromoReferralStatus();

    @POST("postUserEditProfilePageParam")
    Observable<ResponseBody> getProfileParam(@Body TokenRequest request);

    @POST("postBankBranchList")
    Observable<ResponseBody> getBankBranchList(@Body BranchRequest request);

    @POST("postUserIDTypeList")
    Observable<ResponseBody> getUserType();


    /**
     * editProfile and editFltProfile both send a UserProfile but post to different endpoints, each
     * matched by its own PageParam call.
     */
    @POST("postUserEditProfile")
    Observable<ResponseBody> editProfile(@Body UserProfile param);

    @POST("postChgUserPassword")
    Observable<ResponseBody> changePassword(@Body ChangePasswordRequest param);

    @POST("postChangeLoginID")
    Observable<ResponseBody> changeUserId(@Body ChangeUserIdRequest param);

    @POST("postUserUpdVehNo")
    Observable<ResponseBody> updateVehicleNumber(@Body UpdateVehicleRequest param);

    @POST("postUserUpdVehIUNo")
    Observable<ResponseBody> updateIUNumber(@Body UpdateVehicleRequest param);

    @POST("postUserVehTrmPageParam")
    Observable<ResponseBody> getTerminateParam(@Body TerminateParamRequest param);

    @POST("postUserTrmVeh")
    Observable<ResponseBody> terminateVehicle(@Body TerminateVehicleRequest param);

    @POST("postUserFltEditProfilePageParam")
    Observable<ResponseBody> getFltProfileParam(@Body TokenRequest param);

    @POST("postUserFltEditProfile")
    Observable<ResponseBody> editFltProfile(@Body UserProfile param);

    @POST("postUserAccDelete")
    Observable<SimpleResp> deleteUserAcc(@Body TokenRequest param);

    // Absolute URL: this call does not go through the base URL of the web service.
    @FormUrlEncoded
    @POST("https://service.example/vcc_micro/mobDLMultiCANStmt.action")
    Observable<Response<ResponseBody>> downloadTransactions(@Field("token") String token,
                                                @Field("cansselected") int cansSelected,
                                                @Field("canlist") String cardList,
                                                @Field("fromdate") String fromDate,
                                                @Field("todate") String toDate);



}
