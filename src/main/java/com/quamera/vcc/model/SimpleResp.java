/*
 * Filled by Gson from a response whose only field read is the numeric result code.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class SimpleResp {
    @SerializedName("respCode")
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }
}
