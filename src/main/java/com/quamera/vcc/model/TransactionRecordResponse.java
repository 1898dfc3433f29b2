/*
 * Filled by Gson from a response: a numeric result code, a record count and a list of
 * transactions.
 */
package com.quamera.vcc.model;

import java.util.List;
import com.google.gson.annotations.SerializedName;

public class TransactionRecordResponse {
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("totalRecords")
    private int totalRecords;
    @SerializedName("transactions")
    private List<Transaction> transactions;

    public int getResponseCode() {
        return responseCode;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }
}
