/*
 * Carries a user's profile both ways. Gson fills it from a response, and the getters hand the
 * values to the screen. To save edits, a new instance is built with the constructor, which
 * includes the token. loginId has no constructor parameter or setter, so only deserialization
 * fills it.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Read from "userProfile" and sent back to save the edits; securityQuestion is a question id.
 */
public class UserProfile {
    @SerializedName("token")
    private String token;
    @SerializedName("customerName")
    private String customerName;
    @SerializedName("authPerson")
    private String authPerson;
    @SerializedName("email")
    private String email;
    @SerializedName("mobileNumber")
    private String mobileNumber;
    @SerializedName("postalCode")
    private String postalCode;
    @SerializedName("blockNumber")
    private String blockNumber;
    @SerializedName("streetName")
    private String streetName;
    @SerializedName("buildingName")
    private String buildingName;
    @SerializedName("unitNumber")
    private String unitNumber;
    @SerializedName("securityQuestion")
    private String securityQuestion;
    @SerializedName("securityAnswer")
    private String securityAnswer;
    @SerializedName("loginId")
    private String loginId;

    /**
     * Twelve String parameters in a fixed order. This order differs from RegistrationRequest's,
     * where mobileNumber comes after unitNumber, so copy arguments by name, not by position.
     */
    public UserProfile(String token, String customerName, String authPerson, String email, String mobileNumber, String postalCode, String blockNumber, String streetName, String buildingName, String unitNumber, String securityQuestion, String securityAnswer) {
        this.token = token;
        this.customerName = customerName;
        this.authPerson = authPerson;
        this.email = email;
        this.mobileNumber = mobileNumber;
        this.postalCode = postalCode;
        this.blockNumber = blockNumber;
        this.streetName = streetName;
        this.buildingName = buildingName;
        this.unitNumber = unitNumber;
        this.securityQuestion = securityQuestion;
        this.securityAnswer = securityAnswer;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getAuthPerson() {
        return authPerson;
    }

    public String getEmail() {
        return email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getBlockNumber() {
        return blockNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    public String getSecurityAnswer() {
        return securityAnswer;
    }
}
