/*
 * Filled by Gson from a response: a numeric result code and a list of top-up records, each with a
 * CAN, a date string and an integer amount.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The last top-up of each of the user's CANs.
 */
public class GetLastTopupResponse {
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("lastTopUpList")
    private List<LastTopUpRecord> lastTopUpRecords;

    public int getResponseCode() {
        return responseCode;
    }

    public List<LastTopUpRecord> getLastTopUpRecords() {
        return lastTopUpRecords;
    }

    /**
     * date is yyyyMMdd-HHmmss; amount is in cents.
     */
    public static class LastTopUpRecord {
        @SerializedName("can")
        private String can;
        @SerializedName("date")
        private String date;
        @SerializedName("amount")
        private int amount;

        public String getCan() {
            return can;
        }

        public String getDate() {
            return date;
        }

        public int getAmount() {
            return amount;
        }
    }
}
