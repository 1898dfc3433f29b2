package com.quamera.vcc.model;

/**
 * One entry of "useridTypeList" (id to "NRIC", "FIN" or "UEN/ROC"); built by the caller.
 */
public class UserType {
    private String id;
    private String type;

    public UserType(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
