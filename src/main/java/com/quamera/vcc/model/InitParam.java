/*
 * Server reply that Gson fills from the respCode, expo and mod keys. The exponent and modulus stay
 * as strings, and this class neither parses nor checks them. Whatever reads them must convert them
 * itself.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class InitParam {
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("expo")
    private String exponentValue;
    @SerializedName("mod")
    private String modulusValue;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getExponentValue() {
        return exponentValue;
    }

    public void setExponentValue(String exponentValue) {
        this.exponentValue = exponentValue;
    }

    public String getModulusValue() {
        return modulusValue;
    }

    public void setModulusValue(String modulusValue) {
        this.modulusValue = modulusValue;
    }
}
