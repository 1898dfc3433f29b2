/*
 * Request body with a session token and an email address, built empty and filled by the two
 * setters.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class UpdateEmailRequest {
    @SerializedName("token")
    private String token;
    @SerializedName("email")
    private String email;

    public UpdateEmailRequest() {
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
