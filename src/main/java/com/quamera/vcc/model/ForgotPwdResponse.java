/*
 * Filled by Gson from a response holding a numeric result code and a security question. There are
 * no setters.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class ForgotPwdResponse {
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("securityQuestion")
    private String securityQuestion;

    public int getResponseCode() {
        return responseCode;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }
}
