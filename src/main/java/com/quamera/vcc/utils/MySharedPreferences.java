/*
 * Wraps one private SharedPreferences file in a process-wide singleton, with a getter and a setter
 * for each key of login state. The stored values are the last user ID, the Fp ID, the Fp password
 * string, an IV, a logged-user string and three flags. Each setter writes one key through apply:
 * later getters see the value at once, while the disk write happens in the background. Unset
 * string keys read as an empty string.
 */
package com.quamera.vcc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
    /**
     * Changing this file name or any key below leaves values saved under the old name unread by
     * this class.
     */
    private static final String PREFERENCE_NAME = "vCashCard";

    // Preference keys
    private static final String PREF_LAST_LOGGED_USER_ID = "com.quamera.vcc.prefs.PREF_LAST_LOGGED_USER_ID";
    private static final String PREF_FP_ID = "com.quamera.vcc.prefs.PREF_FP_ID";
    private static final String PREF_FP_PWD = "com.quamera.vcc.prefs.PREF_FP_PWD";
    private static final String PREF_IV = "com.quamera.vcc.prefs.PREF_IV";
    private static final String LOGIN_ID_CHANGE_REQUIRED = "com.quamera.vcc.prefs.LOGIN_ID_CHANGE_REQUIRED";
    private static final String PREF_USE_FP_AUTHENTICATE = "com.quamera.vcc.prefs.PREF_USE_FP_AUTHENTICATE";
    private static final String PREF_LOGGED_USER = "com.quamera.vcc.prefs.PREF_LOGGED_USER";
    private static final String PREF_IS_USE_FP_LOGIN = "com.quamera.vcc.prefs.PREF_IS_USE_FP_LOGIN";


    /**
     * Created on the first getInstance call, so only that call's Context opens the file and later
     * Context arguments are ignored.
     */
    private static MySharedPreferences instance;


    private SharedPreferences sharedPreferences;

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private MySharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static MySharedPreferences getInstance(Context context) {
        if (instance == null) instance = new MySharedPreferences(context);
        return instance;
    }

    public String getLastLoggedUserId() {
        return sharedPreferences.getString(PREF_LAST_LOGGED_USER_ID, "");
    }

    public void setLastLoggedUserId(String userId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_LAST_LOGGED_USER_ID, userId);
        editor.apply();
    }

    public String getFpId() {
        return sharedPreferences.getString(PREF_FP_ID, "");
    }

    public void setFpId(String fpId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_FP_ID, fpId);
        editor.apply();
    }

    public String getFpPwd() {
        return sharedPreferences.getString(PREF_FP_PWD, "");
    }

    public void setFpPwd(String pwd) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_FP_PWD, pwd);
        editor.apply();
    }

    public String getLoggedUser() {
        return sharedPreferences.getString(PREF_LOGGED_USER, "");
    }

    public void setLoggedUser(String json) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_LOGGED_USER, json);
        editor.apply();
    }

    /**
     * Reads true when never set, as isUseFpLogIn does; isChangeLoginID reads false when never set.
     */
    public boolean useFpAuthenticate() {
        return sharedPreferences.getBoolean(PREF_USE_FP_AUTHENTICATE, true);
    }

    public void setUseFpAuthenticate(boolean tick) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_USE_FP_AUTHENTICATE, tick);
        editor.apply();
    }

    public String getIV() {
        return sharedPreferences.getString(PREF_IV, "");
    }

    /**
     * The IV is kept as a string, so binary data must be encoded by the caller before it is saved.
     */
    public void setIV(String IV) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_IV, IV);
        editor.apply();
    }

    public boolean isChangeLoginID() {
        return sharedPreferences.getBoolean(LOGIN_ID_CHANGE_REQUIRED, false);
    }

    public void setChangeLoginID(boolean isChangeLoginID) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(LOGIN_ID_CHANGE_REQUIRED, isChangeLoginID);
        editor.apply();
    }

    public boolean isUseFpLogIn() {
        return sharedPreferences.getBoolean(PREF_IS_USE_FP_LOGIN, true);
    }

    public void setUseFpLogin(boolean isUseFpLogIn) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_IS_USE_FP_LOGIN, isUseFpLogIn);
        editor.apply();
    }
}
