/*
 * Request body with one user id under the JSON key "userId".
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class InitParamRequest {
    @SerializedName("userId")
    private String userId;

    public InitParamRequest(String userId) {
        this.userId = userId;
    }
}
