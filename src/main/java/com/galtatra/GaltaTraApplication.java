/*
 * Sets up the process: it starts Firebase, stores the application context, and creates the
 * credential store and in-app purchase helper as statics reached through getters. When a network
 * is available, a one-shot background thread runs the teacher check and sends unsent crash
 * reports, and analytics is initialized after that. attachBaseContext creates localeManager before
 * onCreate runs, so activities can apply the locale in their own attachBaseContext. Configuration
 * changes apply the locale again.
 */
package com.galtatra;

import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galtatra.analytics.AnalyticsManager;
import com.galtatra.inapp.InappHelper;
import com.galtatra.inapp.InappManager;
import com.galtatra.ui.subscription.CredentialStore;
import com.galtatra.ui.subscription.TeacherManager;
import com.galtatra.utils.LocaleManager;
import com.galtatra.utils.Logger;
import com.galtatra.utils.NetworkUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GaltaTraApplication extends MultiDexApplication {
    /**
     * These statics are null until onCreate assigns them.
     */
    private static Context context;
    private static InappManager IAB_HELPER;
    private static CredentialStore credentialStore;
    private static final String TAG = "LSApplication";
    public static LocaleManager localeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        setContext(getApplicationContext());
        credentialStore = new CredentialStore(this);
        // getInappHelper returns null until this line has run, and the teacher check below reads it.
        IAB_HELPER = new InappHelper();
        // Offline starts skip the teacher check and the crash report upload entirely.
        if (NetworkUtil.isNetworkAvailable(this)) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                TeacherManager.checkOnStart();
                FirebaseCrashlytics.getInstance().sendUnsentReports();
            });
            // the worker thread ends once the task has run
            executor.shutdown();
        }
        /* Initialize analytics tracker */
        AnalyticsManager.getInstance().initializeTracker(this);
    }

    public static void setContext(Context context) {
        GaltaTraApplication.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static InappManager getInappHelper() {
        return IAB_HELPER;
    }


    public static CredentialStore getCredentialStore() {
        return credentialStore;
    }

    /**
     * Runs before onCreate, which is why localeManager already exists when
     * GaltaTraActivity.attachBaseContext reads it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        localeManager = new LocaleManager(base);
        super.attachBaseContext(localeManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the chosen locale again, since a configuration change can bring in the system's
        // locale.
        localeManager.setLocale(this);
        Logger.log(TAG, "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }
}
