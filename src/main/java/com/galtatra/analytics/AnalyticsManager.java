package com.galtatra.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Hands the app's events to Firebase Analytics. Events tracked before initializeTracker are
 * dropped.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;
    private FirebaseAnalytics tracker;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void initializeTracker(Context context) {
        tracker = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The category names the event, e.g. "PURCHASE" with the action "purchase_year".
     */
    public void trackEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong(FirebaseAnalytics.Param.VALUE, value);
        logEvent(category, params);
    }

    /**
     * Reports one step of the start-up wait: which resources were ready and how often the timer
     * has checked.
     */
    public void debugAppStartEvents(String category, String action, String resources, int count) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("resources", resources);
        params.putLong("count", count);
        logEvent("app_start_" + category, params);
    }

    private void logEvent(String name, Bundle params) {
        if (tracker != null) {
            tracker.logEvent(name, params);
        }
    }
}
