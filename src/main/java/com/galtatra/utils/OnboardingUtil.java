package com.galtatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.ui.onboarding.StartDialogStep2;

/**
 * The first-start onboarding. The backend sends what to show (saved here as strings); without
 * that, the legacy onboarding shows instead. Either shows on the first start only.
 */
public class OnboardingUtil {

    private static final String SHOW_SCREEN_KEY = "onboardingShowScreen";
    private static final String SHOW_CLOSE_BUTTON_KEY = "onboardingShowCloseButton";
    private static final String URL_TO_SHOW_KEY = "onboardingUrlToShow";
    private static final String IS_FULL_SCREEN_KEY = "onboardingFullScreen";
    private static final String IS_PORTRAIT_KEY = "onboardingPortrait";

    /**
     * Null values are ignored, so they never clear a saved value.
     */
    public static void saveOnboardingData(String showScreen, String showCloseButton, String urlToShow,
                                          String isFullScreen, String isPortrait) {
        SettingsUtil.saveConfigString(SHOW_SCREEN_KEY, showScreen);
        SettingsUtil.saveConfigString(SHOW_CLOSE_BUTTON_KEY, showCloseButton);
        SettingsUtil.saveConfigString(URL_TO_SHOW_KEY, urlToShow);
        SettingsUtil.saveConfigString(IS_FULL_SCREEN_KEY, isFullScreen);
        SettingsUtil.saveConfigString(IS_PORTRAIT_KEY, isPortrait);
    }

    public static boolean shouldShowSubscriptionOnboarding(Context context) {
        return LSUserHandlerUtil.isFirstStart() && isTrue(SHOW_SCREEN_KEY) && urlToShow() != null;
    }

    public static String urlToShow() {
        return SettingsUtil.getSavedConfig(URL_TO_SHOW_KEY);
    }

    public static boolean isFullScreen() {
        return isTrue(IS_FULL_SCREEN_KEY);
    }

    public static boolean showCloseButton() {
        return isTrue(SHOW_CLOSE_BUTTON_KEY);
    }

    /**
     * The legacy onboarding shows on a first start for which the backend sent no onboarding.
     */
    public static boolean shouldShowLegacy(Activity activity) {
        return LSUserHandlerUtil.isFirstStart() && SettingsUtil.getSavedConfig(SHOW_SCREEN_KEY) == null;
    }

    public static void showLegacyOnboarding(Activity activity) {
        new StartDialogStep2((GaltatraFrameActivity) activity).show();
        LSUserHandlerUtil.setFirstStartFalse();
    }

    private static boolean isTrue(String key) {
        return Boolean.parseBoolean(SettingsUtil.getSavedConfig(key));
    }
}
