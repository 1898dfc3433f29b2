/*
 * Plain holder pairing an int image value with a text string for one help screen entry. It has no
 * serialization annotations.
 */
package com.quamera.vcc.model;

public class HelpWizard {

    private int resorceImage;
    private String helpWizardtext;

    public int getResorceImage() {
        return resorceImage;
    }

    public void setResorceImage(int resorceImage) {
        this.resorceImage = resorceImage;
    }

    public String getHelpWizardtext() {
        return helpWizardtext;
    }

    public void setHelpWizardtext(String helpWizardtext) {
        this.helpWizardtext = helpWizardtext;
    }
}
