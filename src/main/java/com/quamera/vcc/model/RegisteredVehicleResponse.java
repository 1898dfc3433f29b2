/*
 * Server reply listing vehicles. Gson fills respCode and two separate vehicle lists from
 * vehicleList and fltCANVehList.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegisteredVehicleResponse {

    @SerializedName("respCode")
    private int responseCode;
    /**
     * Gson leaves this null when the key is absent, so callers must check for null before
     * iterating. The same holds for fltVehicles.
     */
    @SerializedName("vehicleList")
    private List<Vehicle> vehicles;
    /**
     * Same Vehicle type as vehicles, read from its own key and kept as a separate list.
     */
    @SerializedName("fltCANVehList")
    private List<Vehicle> fltVehicles;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public void setVehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public List<Vehicle> getFltVehicles() {
        return fltVehicles;
    }

    public void setFltVehicles(List<Vehicle> fltVehicles) {
        this.fltVehicles = fltVehicles;
    }
}
