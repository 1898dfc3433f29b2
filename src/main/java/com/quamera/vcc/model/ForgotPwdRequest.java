/*
 * Request body for password recovery, sent by Gson under the idType, userID, email, mobileNo and
 * secAns keys. The constructor fills four fields. securityAnswer stays null until its setter runs.
 * The static getUserIdType is the same first-letter-and-length classifier as in
 * ForgotLoginIdRequest. The constructor does not call it, so idType holds whatever the caller
 * passes in.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class ForgotPwdRequest {
    /**
     * Sent as given. One of the three labels that getUserIdType returns can be supplied here, but
     * nothing in this class enforces that.
     */
    @SerializedName("idType")
    private String idType;
    @SerializedName("userID")
    private String userId;
    @SerializedName("email")
    private String email;
    @SerializedName("mobileNo")
    private String mobileNumber;
    @SerializedName("secAns")
    private String securityAnswer;


    public ForgotPwdRequest(String idType, String userId, String email, String mobileNumber) {
        this.idType = idType;
        this.userId = userId;
        this.email = email;
        this.mobileNumber = mobileNumber;
    }

    /**
     * Compute the user id type from the user id
     *
     * @param userId
     * @param locale
     * @return UserIdType
     */
    public static String getUserIdType(String userId, Locale locale) {
        // Default label for any id that fails both prefix-and-length tests below.
        String userIdType = "UEN/ROC";
        // A null userId throws at this point. The upper-casing uses the given locale, so
        // lower-case input is matched the same way.
        String user = userId.toUpperCase(locale);
        // An S or T prefix together with exactly nine characters gives "NRIC". For example,
        // "T0123456Z" matches, while "T012345" (seven characters) falls through to "UEN/ROC".
        if (((user.startsWith("S") || user.startsWith("T")) && user.length() == 9)) {
            userIdType = "NRIC";
        } else if (((user.startsWith("F") || user.startsWith("G")) && user.length() == 9)) {
            userIdType = "FIN";
        }

        return userIdType;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getSecurityAnswer() {
        return securityAnswer;
    }

    public void setSecurityAnswer(String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }
}
