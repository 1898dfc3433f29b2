/*
 * Request body with one postal code string under the JSON key "postalCode".
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class PostalCodeRequest {
    @SerializedName("postalCode")
    private String postalCode;

    public PostalCodeRequest(String postalCode) {
        this.postalCode = postalCode;
    }
}
