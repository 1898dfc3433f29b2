package com.quamera.vcc.model;

import java.util.List;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of postUserQueryPromoReferralCode (the vehicles that can get a code) and of
 * postUserObtainPromoReferralCode (the code given).
 */
public class ReferralCodeResponse {
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("vehicleList")
    private List<ReferVehicle> vehicles;
    @SerializedName("referralCode")
    private String referralCode;

    public int getResponseCode() {
        return responseCode;
    }

    public List<ReferVehicle> getVehicles() {
        return vehicles;
    }

    public String getReferralCode() {
        return referralCode;
    }
}
