/*
 * Request body pairing a session token with a CAN value, sent under the token and assignCAN keys.
 * The constructor stores both values without checks.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class ReferralCodeRequest {
    @SerializedName("token")
    private String token ;
    @SerializedName("assignCAN")
    private String assignedCAN ;

    public ReferralCodeRequest(String token, String assignedCAN) {
        this.token = token;
        this.assignedCAN = assignedCAN;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAssignedCAN() {
        return assignedCAN;
    }

    public void setAssignedCAN(String assignedCAN) {
        this.assignedCAN = assignedCAN;
    }
}
