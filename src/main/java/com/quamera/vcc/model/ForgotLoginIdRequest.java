/*
 * Request body for recovering a login id, sent by Gson under the email, mobileNo and secAns keys.
 * The constructor fills only email and mobile number. securityAnswer stays null until
 * setSecurityAnswer is called. The static getUserIdType classifies an id string by its first
 * letter and length, and it reads no instance state.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class ForgotLoginIdRequest {
    @SerializedName("email")
    private String email;
    @SerializedName("mobileNo")
    private String mobileNumber;
    @SerializedName("secAns")
    private String securityAnswer;


    public ForgotLoginIdRequest(String email, String mobileNumber) {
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
        // "UEN/ROC" is the fallback for any id that matches neither rule below.
        String userIdType = "UEN/ROC";
        // userId must be non-null. The locale controls the upper-casing, so a lower-case "s"
        // prefix still matches.
        String user = userId.toUpperCase(locale);
        // Both the prefix and a length of exactly nine are needed. For example, "s1234567a"
        // becomes "S1234567A" and gives "NRIC", while an eight-character id starting with S gives
        // "UEN/ROC".
        if (((user.startsWith("S") || user.startsWith("T")) && user.length() == 9)) {
            userIdType = "NRIC";
        } else if (((user.startsWith("F") || user.startsWith("G")) && user.length() == 9)) {
            userIdType = "FIN";
        }

        return userIdType;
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
