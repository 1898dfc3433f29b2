/*
 * Request body for terminating a vehicle's service. The token, registration number and refund type
 * go through the constructor, and the bank id, branch id, account holder name and account number
 * are set through setters.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

/**
 * refundType is REF_CURR_SOF, REF_BANK or NO_REF; the bank fields go only with REF_BANK.
 */
public class TerminateVehicleRequest {
    @SerializedName("token")
    private String token;
    /**
     * The Java name differs from the JSON key, so a search for "svcregno" finds this field under
     * registrationNumber.
     */
    @SerializedName("svcregno")
    private String registrationNumber;
    @SerializedName("refundType")
    private String refundType;
    @SerializedName("bankId")
    private String bankId;
    @SerializedName("branchId")
    private String branchId;
    @SerializedName("userName")
    private String userName;
    @SerializedName("accountNumber")
    private String accountNumber;

    /**
     * The four bank fields stay null unless their setters run after this constructor.
     */
    public TerminateVehicleRequest(String token, String registrationNumber, String refundType) {
        this.token = token;
        this.registrationNumber = registrationNumber;
        this.refundType = refundType;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
