/*
 * One statement line filled by Gson. It is Serializable so that it can be put into a Bundle or
 * Intent.
 */
package com.quamera.vcc.model;

import java.io.Serializable;
import com.google.gson.annotations.SerializedName;

/**
 * statementFlag: 0 ERP, 1 top-up, 2 refund, 4 top-up service fee. Times are yyyyMMdd-HHmmss;
 * amount is in cents.
 */
public class Transaction implements Serializable {
    @SerializedName("statementFlag")
    private int statementFlag;
    @SerializedName("vehicleNo")
    private String vehicleNo;
    @SerializedName("transactionTime")
    private String transactionTime;
    @SerializedName("statementDate")
    private String statementDate;
    @SerializedName("location")
    private String location;
    @SerializedName("amount")
    private long amount;

    public int getStatementFlag() {
        return statementFlag;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public String getStatementDate() {
        return statementDate;
    }

    public String getLocation() {
        return location;
    }

    public long getAmount() {
        return amount;
    }
}
