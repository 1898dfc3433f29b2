package com.quamera.vcc.model;

/**
 * A bank from the terminate page's "refBankList" (id to name); built by the caller, not by Gson.
 */
public class Bank {
    private String id;
    private String name;

    public Bank(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
