/*
 * Request body carrying a session token and the new login id, which Gson sends under the token and
 * newLoginId keys. The constructor sets both fields and does no checking, so null or empty values
 * go out unchanged.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class ChangeUserIdRequest {
    @SerializedName("token")
    private String token ;
    @SerializedName("newLoginId")
    private String newLoginId ;

    public ChangeUserIdRequest(String token, String newLoginId) {
        this.token = token;
        this.newLoginId = newLoginId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNewLoginId() {
        return newLoginId;
    }

    public void setNewLoginId(String newLoginId) {
        this.newLoginId = newLoginId;
    }
}
