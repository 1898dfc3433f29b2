/*
 * Request body with only a session token, sent under the JSON key "token".
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class TokenRequest {
    @SerializedName("token")
    private String token;

    public TokenRequest(String token) {
        this.token = token;
    }
}
