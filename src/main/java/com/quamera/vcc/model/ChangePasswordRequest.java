/*
 * Request body with a session token and two password strings, all set once in the constructor and
 * read only by Gson.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Both passwords are RSA-encrypted with the key from postInitParam.
 */
public class ChangePasswordRequest {
    @SerializedName("token")
    private String token;
    @SerializedName("currentPwd")
    private String currentPwd;
    @SerializedName("newPwd")
    private String newPwd;

    public ChangePasswordRequest(String token, String currentPwd, String newPwd) {
        this.token = token;
        this.currentPwd = currentPwd;
        this.newPwd = newPwd;
    }
}
