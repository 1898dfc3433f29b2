/*
 * Registration request body. Thirteen profile and contact fields are set together in the
 * constructor, and the encrypted password and referral code are added through setters afterwards.
 * Gson reads the fields under the JSON keys shown.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class RegistrationRequest {
    @SerializedName("loginId")
    private String loginId;
    @SerializedName("customerName")
    private String customerName;
    @SerializedName("authPerson")
    private String authPerson;
    @SerializedName("uen")
    private String uen;
    @SerializedName("email")
    private String email;
    @SerializedName("postalCode")
    private String postalCode;
    @SerializedName("blockNumber")
    private String blockNumber;
    @SerializedName("streetName")
    private String streetName;
    @SerializedName("buildingName")
    private String buildingName;
    @SerializedName("unitNumber")
    private String unitNumber;
    @SerializedName("mobileNumber")
    private String mobileNumber;
    @SerializedName("securityQuestion")
    private String securityQuestion;
    @SerializedName("securityAnswer")
    private String securityAnswer;
    @SerializedName("encryptedPwd")
    private String encryptedPwd;
    @SerializedName("referralCode")
    private String referralCode;

    /**
     * All thirteen parameters are Strings, so passing them in the wrong order compiles without
     * error and sends the values under the wrong keys. The order here is loginId, customerName,
     * authPerson, uen, email, postalCode, blockNumber, streetName, buildingName, unitNumber,
     * mobileNumber, securityQuestion, securityAnswer.
     */
    public RegistrationRequest(String loginId, String customerName, String authPerson, String uen, String email, String postalCode, String blockNumber, String streetName, String buildingName, String unitNumber, String mobileNumber, String securityQuestion, String securityAnswer) {
        this.loginId = loginId;
        this.customerName = customerName;
        this.authPerson = authPerson;
        this.uen = uen;
        this.email = email;
        this.postalCode = postalCode;
        this.blockNumber = blockNumber;
        this.streetName = streetName;
        this.buildingName = buildingName;
        this.unitNumber = unitNumber;
        this.mobileNumber = mobileNumber;
        this.securityQuestion = securityQuestion;
        this.securityAnswer = securityAnswer;
    }

    /**
     * Set separately from the constructor, so the password field stays null until this is called.
     */
    public void setEncryptedPwd(String encryptedPwd) {
        this.encryptedPwd = encryptedPwd;
    }

    /**
     * Optional. When never called, referralCode stays null.
     */
    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}
