/*
 * Filled by Gson from a response: a numeric result code and the block number, building name and
 * street name of an address. There are no setters.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class PostalCode {
    /**
     * Stays 0 when the key is absent; the string fields stay null.
     */
    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("blockNumber")
    private String blockNumber;
    @SerializedName("buildingName")
    private String buildingName;
    @SerializedName("streetName")
    private String streetName;

    public int getResponseCode() {
        return responseCode;
    }

    public String getBlockNumber() {
        return blockNumber;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getStreetName() {
        return streetName;
    }
}
