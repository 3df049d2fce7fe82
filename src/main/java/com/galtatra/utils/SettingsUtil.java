/*
 * Stores small settings through the application context, so callers do not need a Context of their
 * own. The selected user number and the trial button title are keyed by the learning language.
 * Font choices are passed to LSFontUtil together with the language's asset code and the user.
 */
package com.galtatra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtatra.GaltaTraApplication;
import com.galtatra.ui.languagechooser.Language;

/**
 * All values live in the "preferences" file opened in private mode. Per-language keys end with
 * the learning language's asset code, so each language keeps its own settings.
 */
public class SettingsUtil {

    private static final String SELECTED_USER_NUMBER = "selectedUserNumber";

    public static void setSelectedUserNumber(Language learningLanguage, int userNumber) {
        SharedPreferences pref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit(); // get editor
        // For asset code X the key is "selectedUserNumber-X". apply writes to disk asynchronously,
        // but getSelectedUserNumber sees the new value at once.
        editor.putInt(SELECTED_USER_NUMBER + "-" + learningLanguage.getAssetCode(), userNumber);
        editor.apply();
    }

    public static int getSelectedUserNumber(Language learningLanguage) {
        SharedPreferences pref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Defaults to 1 when no number has been saved for this language.
        return pref.getInt(SELECTED_USER_NUMBER + "-" + learningLanguage.getAssetCode(), 1);
    }

    public static String getTrialButtonTitle(Language learningLanguage) {
        return getSavedConfig("trialButtonTitle-" + learningLanguage.getAssetCode());
    }

    public static void saveConfigString(String key, String currentValue) {
        // A null value is ignored, so a stored entry can never be erased through this method.
        if (currentValue == null)
            return;
        SharedPreferences pref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit(); // get editor
        editor.putString(key, currentValue);
        // Unlike the apply used for the user number, commit writes synchronously before returning.
        editor.commit();
    }

    public static String getSavedConfig(String key) {
        SharedPreferences pref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Returns null when the key has never been saved.
        return pref.getString(key, null);
    }

    public static void setSelectedFont(Language learningLanguage, String fontName, String user) {
        LSFontUtil.saveFontName(fontName, learningLanguage.getAssetCode(), user);
    }

    public static String getSelectedFont(Language learningLanguage, String user) {
        return LSFontUtil.loadFontName(learningLanguage.getAssetCode(), user);
    }
}
