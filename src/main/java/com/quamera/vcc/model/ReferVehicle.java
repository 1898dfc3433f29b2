/*
 * Vehicle reference carrying a vehicle number and a CAN number, mapped by Gson to the vehNum and
 * can keys. The class has no constructor, so both fields start null until set.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class ReferVehicle {
    @SerializedName("vehNum")
    private String vehicleNumber ;
    @SerializedName("can")
    private String canNumber ;

    public String getCanNumber() {
        return canNumber;
    }

    public void setCanNumber(String canNumber) {
        this.canNumber = canNumber;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }
}
