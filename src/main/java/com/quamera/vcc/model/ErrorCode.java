package com.quamera.vcc.model;

/**
 * One entry of a "fieldValErrList": the error code (the key) and the server's message (the value).
 */
public class ErrorCode {
    private String errorCode;
    private String errorMessage;

    public ErrorCode(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
