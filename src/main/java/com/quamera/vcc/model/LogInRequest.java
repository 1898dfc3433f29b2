/*
 * Login request body. Only the user id is required by the constructor; the encrypted password,
 * device details, install date and MFA flag are each set by their own setter.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

/**
 * installedDate is yyyyMMdd; mfaFlg "Y" lets the server ask for an OTP (code 5110).
 */
public class LogInRequest {
    @SerializedName("userId")
    private String userId;
    @SerializedName("encryptedPwd")
    private String encryptedPwd;
    @SerializedName("deviceType")
    private String deviceType;
    @SerializedName("imei")
    private String imei;
    @SerializedName("osVersion")
    private String osVersion;
    @SerializedName("installedDate")
    private String installedDate;
    @SerializedName("mfaFlg")
    private String mfaFlg;

    /**
     * The other six fields stay null until their setters run, so callers must set every field the
     * server needs before sending.
     */
    public LogInRequest(String userId) {
        this.userId = userId;
    }

    public void setEncryptedPwd(String encryptedPwd) {
        this.encryptedPwd = encryptedPwd;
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

    public void setMfaFlg(String mfaFlg) {
        this.mfaFlg = mfaFlg;
    }
}
