package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

/**
 * accountType is "CC" (card) or "GR" (GIRO); refundFlag 1 allows a refund to a bank account.
 */
public class TerminateParam {
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("accountType")
    private String accountType;
    @SerializedName("accountNumber")
    private String accountNumber;
    @SerializedName("refundFlag")
    private int refundFlag;

    public int getResponseCode() {
        return responseCode;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public int getRefundFlag() {
        return refundFlag;
    }
}
