package com.quamera.vcc.model;

/**
 * One entry of "secqnList" (id to question); built by the caller.
 */
public class SecurityQuestion {
    private String id;
    private String question;

    public SecurityQuestion(String id, String question) {
        this.id = id;
        this.question = question;
    }

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }
}
