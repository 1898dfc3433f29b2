package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The logged-in user, as postLogin and postMFALogin answer it. It is also kept in the preferences
 * as JSON. userType is "PER" (vehicles) or "BIZ" (fltVehicles).
 */
public class User {
    private static final int[] NRIC_WEIGHTS = {2, 7, 6, 5, 4, 3, 2};
    private static final String ST_CHECK_LETTERS = "JZIHGFEDCBA";
    private static final String FG_CHECK_LETTERS = "XWUTRQPNMLK";

    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("token")
    private String token;
    @SerializedName("userId")
    private String userId;
    @SerializedName("userType")
    private String userType;
    @SerializedName("userName")
    private String userName;
    @SerializedName("lastLoginTime")
    private String lastLoginTime;
    @SerializedName("vehicleList")
    private List<Vehicle> vehicles;
    @SerializedName("fltCANVehList")
    private List<Vehicle> fltVehicles;

    public User(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getToken() {
        return token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public String getUserName() {
        return userName;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public List<Vehicle> getFltVehicles() {
        return fltVehicles;
    }

    /**
     * True for a valid Singapore NRIC (S/T) or FIN (F/G): a prefix letter, 7 digits and the check
     * letter that the weighted digit sum gives.
     */
    public static boolean isNRICFIN(String id) {
        if (id == null || !id.toUpperCase().matches("^[STFG][0-9]{7}[A-Z]$")) {
            return false;
        }
        String upper = id.toUpperCase();
        char prefix = upper.charAt(0);
        int sum = (prefix == 'T' || prefix == 'G') ? 4 : 0;
        for (int i = 0; i < NRIC_WEIGHTS.length; i++) {
            sum += (upper.charAt(i + 1) - '0') * NRIC_WEIGHTS[i];
        }
        String letters = (prefix == 'S' || prefix == 'T') ? ST_CHECK_LETTERS : FG_CHECK_LETTERS;
        return letters.charAt(sum % 11) == upper.charAt(8);
    }
}
