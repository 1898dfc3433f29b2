/*
 * Request body asking for transaction records of one vehicle. Gson sends token, vehNo, vanAcc,
 * stmtFromDate, stmtToDate, numRec and startOffsetInd. The constructor sets all seven fields and
 * applies no checks, so null strings or zero and negative counts are sent as given.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class TransactionRecordRequest {
    @SerializedName("token")
    private String token ;
    @SerializedName("vehNo")
    private String vehicleNumber ;
    /**
     * Uses the same vanAcc key as Vehicle's canAccountNumber, so a value taken from a Vehicle can
     * be passed here directly.
     */
    @SerializedName("vanAcc")
    private String canNumber ;
    /**
     * The from and to dates are plain strings, and no format or order between them is checked
     * here. Their layout must match what the server expects.
     */
    @SerializedName("stmtFromDate")
    private String fromDate ;
    @SerializedName("stmtToDate")
    private String toDate ;
    /**
     * The record count and the start offset are ints with no range checks. Because they are
     * primitives, a default object would send 0 rather than omitting them.
     */
    @SerializedName("numRec")
    private int numberRecord ;
    @SerializedName("startOffsetInd")
    private int startingIndex ;

    public TransactionRecordRequest(String token, String vehicleNumber, String canNumber, String fromDate, String toDate, int numberRecord, int startingIndex) {
        this.token = token;
        this.vehicleNumber = vehicleNumber;
        this.canNumber = canNumber;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.numberRecord = numberRecord;
        this.startingIndex = startingIndex;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getCanNumber() {
        return canNumber;
    }

    public void setCanNumber(String canNumber) {
        this.canNumber = canNumber;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public int getNumberRecord() {
        return numberRecord;
    }

    public void setNumberRecord(int numberRecord) {
        this.numberRecord = numberRecord;
    }

    public int getStartingIndex() {
        return startingIndex;
    }

    public void setStartingIndex(int startingIndex) {
        this.startingIndex = startingIndex;
    }
}
