/*
 * Filled by Gson from a response: a numeric result code, a security question and a user id. There
 * are no setters, so only deserialization fills them.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class ForgotLoginIdResponse {
    /**
     * Stays 0 if the JSON has no "respCode".
     */
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("securityQuestion")
    private String securityQuestion;
    @SerializedName("userId")
    private String userId;

    public int getResponseCode() {
        return responseCode;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    public String getUserId() {
        return userId;
    }
}
