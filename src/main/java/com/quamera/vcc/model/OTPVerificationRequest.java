/*
 * Request body for OTP verification, built empty and filled field by field through setters. It
 * carries the session token, device type, IMEI, OS version, install date and the OTP itself.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class OTPVerificationRequest {
    @SerializedName("token")
    private String token;
    @SerializedName("deviceType")
    private String deviceType;
    @SerializedName("imei")
    private String imei;
    @SerializedName("osVersion")
    private String osVersion;
    @SerializedName("installedDate")
    private String installedDate;
    @SerializedName("otp")
    private String otp;

    /**
     * Every field starts null, and any setter the caller skips leaves its field null in the object
     * Gson serializes.
     */
    public OTPVerificationRequest() {
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setInstalledDate(String installedDate) {
        this.installedDate = installedDate;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
