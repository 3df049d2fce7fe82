package com.galtatra.utils;

import android.content.SharedPreferences;

import com.galtatra.GaltaTraApplication;

/**
 * What the app keeps about this device's user: the push token, whether this is the first start,
 * and the full-version state last saved.
 */
public class LSUserHandlerUtil {

    private static final String DEVICE_TOKEN_KEY = "deviceToken";
    private static final String FIRST_START_KEY = "firstStart";
    private static final String INAPP_STATE_KEY = "inappState";

    public static void setDeviceToken(String token) {
        getPreferences().edit().putString(DEVICE_TOKEN_KEY, token).apply();
    }

    public static boolean isFirstStart() {
        return getPreferences().getBoolean(FIRST_START_KEY, true);
    }

    public static void setFirstStartFalse() {
        getPreferences().edit().putBoolean(FIRST_START_KEY, false).apply();
    }

    public static void saveCurrentInappState(boolean fullVersion) {
        getPreferences().edit().putBoolean(INAPP_STATE_KEY, fullVersion).apply();
    }

    /**
     * Null until a state was saved.
     */
    public static Boolean getSavedInappState() {
        SharedPreferences pref = getPreferences();
        return pref.contains(INAPP_STATE_KEY) ? pref.getBoolean(INAPP_STATE_KEY, false) : null;
    }

    private static SharedPreferences getPreferences() {
        return GaltaTraApplication.getContext().getSharedPreferences("preferences", 0);
    }
}
