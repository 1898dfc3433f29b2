/*
 * Request body with a single bank id, sent under the JSON key "bankId".
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class BranchRequest {
    @SerializedName("bankId")
    private String bankId;

    public BranchRequest(String bankId) {
        this.bankId = bankId;
    }
}
