/*
 * Holds the server's reply about the latest Android app version and decides whether that version
 * is newer than the installed one. Gson fills the three fields from the respCode, androidVersionNo
 * and androidUpdateFlag keys. isNewVersion then reads androidVersionNo and compares it, part by
 * part, with the version string the caller passes in.
 */
package com.quamera.vcc.model;

import com.google.gson.annotations.SerializedName;

public class AppVersion {

    @SerializedName("respCode")
    private int responseCode;
    @SerializedName("androidVersionNo")
    private String androidVersionNo;
    @SerializedName("androidUpdateFlag")
    private Boolean androidUpdateFlag ;

    public int getResponseCode() {
        return responseCode;
    }
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
    public String getAndroidVersionNo() {
        return androidVersionNo;
    }

    public void setAndroidVersionNo(String androidVersionNo) {
        this.androidVersionNo = androidVersionNo;
    }
    public Boolean getAndroidUpdateFlag() {
        return androidUpdateFlag;
    }

    public void setAndroidUpdateFlag(Boolean androidUpdateFlag) {
        this.androidUpdateFlag = androidUpdateFlag;
    }

    /**
     * Compares the dot-separated parts as integers from left to right and returns at the first
     * part that differs, so 10 beats 9. For example, a stored "v2.10" against current "2.9" gives
     * 2 = 2, then 10 > 9, so the result is true. Stored "v2.9.1" against "2.9" is also true. Equal
     * versions, or a current version with more parts, give false.
     */
    public boolean isNewVersion(String currVersion) {
        // Drops the first character of the stored version. androidVersionNo must be non-null and
        // non-empty. This line runs before the try block, so an exception here reaches the caller.
        String nextVersion = androidVersionNo.substring(1, androidVersionNo.length());
        System.out.println("NextVersion "+nextVersion+" currentVersion "+currVersion);
        String splitNext[] = nextVersion.split("\\.");
        String splitCurr[] = currVersion.split("\\.");
        System.out.println("splitNext  " + splitNext.length + " splitCurr " + splitCurr.length);

        Integer nextVerPart = null, currVerPart = null;
        if ((splitCurr.length >= 0 && splitNext.length >= 0) ) {
            try {
                int count = 0;
                for (String aSplitNext : splitNext) {
                    nextVerPart = Integer.parseInt(aSplitNext);
                    if(count < splitCurr.length) {
                        currVerPart = Integer.parseInt(splitCurr[count]);
                        System.out.println("nextVerPart  " + nextVerPart + " currVerPart " + currVerPart);
                        if (nextVerPart.compareTo(currVerPart) < 0) {
                            return false;
                        } else if (nextVerPart.compareTo(currVerPart) > 0) {
                            return true;
                        }
                        System.out.println("count " + count);
                        count++;
                    }else {
                       return true;
                    }
                }

            } catch (Exception e) {
                System.out.println("Ex "+e.getMessage());
                return false;
            }
        } else {
            return false;
        }
        // Reached when each part of the next version equals the matching current part.
        return false;

    }
}
