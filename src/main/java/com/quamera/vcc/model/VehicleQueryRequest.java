/*
 * Request body asking for one vehicle's details by registration number. It sends token and
 * svcregno, and the constructor stores both values without checking them.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class VehicleQueryRequest {
    @SerializedName("token")
    private String token ;
    @SerializedName("svcregno")
    private String registrationNumber ;

    public VehicleQueryRequest(String token, String registrationNumber) {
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
