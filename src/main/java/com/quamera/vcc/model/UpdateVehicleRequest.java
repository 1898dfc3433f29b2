/*
 * Request body for changing a registered vehicle's details. Gson sends token, svcregno, newVehNo
 * and newIUNo. svcregno carries the existing registration number, the same key Vehicle uses. The
 * other two keys carry the replacement vehicle and IU numbers. The constructor takes all four
 * values as given, with no validation.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class UpdateVehicleRequest {
    @SerializedName("token")
    private String token ;
    @SerializedName("svcregno")
    private String registrationNumber ;
    @SerializedName("newVehNo")
    private String newVehicleNo ;
    @SerializedName("newIUNo")
    private String newIUNo ;

    public UpdateVehicleRequest(String token, String registrationNumber, String newVehicleNo, String newIUNo) {
        this.token = token;
        this.registrationNumber = registrationNumber;
        this.newVehicleNo = newVehicleNo;
        this.newIUNo = newIUNo;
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

    public String getNewVehicleNo() {
        return newVehicleNo;
    }

    public void setNewVehicleNo(String newVehicleNo) {
        this.newVehicleNo = newVehicleNo;
    }

    public String getNewIUNo() {
        return newIUNo;
    }

    public void setNewIUNo(String newIUNo) {
        this.newIUNo = newIUNo;
    }
}
