/*
 * Request body for transactions across several CANs: a token, an array of CANs and a date range,
 * all set once in the constructor.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Dates are "yyyy-MM-dd HH:mm:ss".
 */
public class TransactionMultiVehRequest {
    @SerializedName("token")
    private String token;
    @SerializedName("cans")
    private String[] cans;
    @SerializedName("fromDate")
    private String fromDate;
    @SerializedName("toDate")
    private String toDate;

    public TransactionMultiVehRequest(String token, String[] cans, String fromDate, String toDate) {
        this.token = token;
        // The array is stored as passed, so changing it before serialization changes what is sent.
        // It is serialized as a JSON array.
        this.cans = cans;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }
}
