package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a vehicle query. Gson reads respCode and parses the nested vehDetail object into a full
 * Vehicle. vehicle is null if the key is missing.
 */
public class VehicleQueryResponse {
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("vehDetail")
    private Vehicle vehicle;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }
}
