/*
 * Request body holding a session token and a registration number, sent under the token and
 * svcregno keys. svcregno is the same key that Vehicle uses for its registration number.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class TerminateParamRequest {
    @SerializedName("token")
    private String token ;
    @SerializedName("svcregno")
    private String registrationNumber ;

    public TerminateParamRequest(String token, String registrationNumber) {
        this.token = token;
        this.registrationNumber = registrationNumber;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }
}
