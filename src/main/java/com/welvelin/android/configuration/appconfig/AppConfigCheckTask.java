package com.welvelin.android.configuration.appconfig;

import android.content.Context;
import android.os.AsyncTask;

import com.welvelin.android.configuration.base.AppConfigurationListener;

/**
 * Runs the configuration check off the main thread and hands the result to the listener, if
 * any, on the main thread.
 */
class AppConfigCheckTask extends AsyncTask<Context, Void, AppConfigResult> {

    private final String appId;
    private final String buildType;
    private final AppConfigurationListener<AppConfigResult> listener;

    AppConfigCheckTask(String appId, String buildType, AppConfigurationListener<AppConfigResult> listener) {
        this.appId = appId;
        this.buildType = buildType;
        this.listener = listener;
    }

    @Override
    protected AppConfigResult doInBackground(Context... contexts) {
        return AppConfig.getInstance().getAppConfigResult(contexts[0], appId, buildType);
    }

    @Override
    protected void onPostExecute(AppConfigResult result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
