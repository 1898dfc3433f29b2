/*
 * Filled by Gson from a response holding a numeric result code and a status string. There are no
 * setters.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class ReferralStatus {
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("status")
    private String status;

    public int getResponseCode() {
        return responseCode;
    }

    public String getStatus() {
        return status;
    }
}
