package com.welvelin.android.configuration.appconfig;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.welvelin.android.configuration.base.AppConfigurationHttpClient;
import com.welvelin.android.configuration.base.AppConfigurationListener;
import com.welvelin.android.configuration.base.AppConfigurationReason;
import com.welvelin.android.utility.AppUtils;
import com.welvelin.android.utility.logger.Logger;

import java.util.concurrent.ExecutionException;

import okhttp3.Request;
import okhttp3.Response;

public class AppConfig {

    /**
     * With appId "abc", version "2.3" and buildType "release" this becomes
     * ".../appId/abc/appVersion/2.3/releaseType/release". The values are inserted without
     * escaping.
     */
    private static final String APP_CONFIG_BACKEND_URL = "https://appservices.config-host.example/appconfig/api/config/v2/appId/%s/appVersion/%s/releaseType/%s";

    private static AppConfig instance;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        if (instance == null)
            instance = new AppConfig();
        return instance;
    }

    /**
     * Check AppConfig async.
     *
     * @param context          The Context.
     * @param appId            The AppId to check.
     * @param buildType        The BuildType.
     * @param listener         The AppConfig result listener.
     */
    public void check(Context context, String appId, String buildType, AppConfigurationListener<AppConfigResult> listener) {
        // The result reaches the listener through AppConfigCheckTask. This method itself returns
        // immediately.
        new AppConfigCheckTask(appId, buildType, listener).execute(context);
    }

    /**
     * Check AppConfig sync.
     *
     * @param context          The Context.
     * @param appId            The AppId to check.
     * @param buildType        The BuildType.
     * @return The AppConfigResult.
     */
    public AppConfigResult check(Context context, String appId, String buildType) throws InterruptedException {
        // Blocks the calling thread until the task completes. An ExecutionException is only
        // logged, so callers must handle a null result. An interrupt is logged and rethrown.
        AppConfigResult result = null;
        try {
            result = new AppConfigCheckTask(appId, buildType, null).execute(context).get();
        } catch (InterruptedException e) {
            Logger.log(Logger.LogType.ERROR, "Failed to execute AppConfig check.", e);
            throw e;
        } catch (ExecutionException e) {
            Logger.log(Logger.LogType.ERROR, "Failed to execute AppConfig check.", e);
        }

        return result;
    }

    /**
     * Retrieves the AppConfigResult.
     *
     * @param context          The Context.
     * @param appId            The AppId.
     * @param buildType        The BuildType.
     * @return The AppConfigResult.
     */
    AppConfigResult getAppConfigResult(Context context, String appId, String buildType) {
        // Any failure (URL, network or parsing) is turned into an ERROR result that carries the
        // exception message and the parameters from loadParameters. Callers therefore never see an
        // exception from this method.
        AppConfigResult appConfigResult;

        try {
            // Determine the AppConfig url.
            String appConfigUrl = getAppConfigUrl(context, appId, buildType);

            // Create Request
            Request appConfigRequest = getAppConfigRequest(appConfigUrl);

            // Call backend
            Response appConfigResponse = FirebasePerfOkHttpClient.execute(AppConfigurationHttpClient.getHttpClient(context).newCall(appConfigRequest));

            // Process App Config Response.
            appConfigResult = AppConfigHelper.getInstance().parseAppConfigResponse(context, appConfigResponse);

        } catch (Exception e) {
            Logger.log(Logger.LogType.ERROR, "Failed to get AppConfig result", e);
            appConfigResult = new AppConfigResult(AppConfigurationReason.ERROR, e.getMessage(), AppConfigHelper.getInstance().loadParameters(context));
        }

        return appConfigResult;
    }

    /**
     * Returns the AppConfig url.
     *
     * @param context          The Context.
     * @param appId            The AppId.
     * @param buildType        The BuildType.
     * @return The AppConfig url to retrieve the configuration from.
     */
    private String getAppConfigUrl(Context context, String appId, String buildType) {
        // The version segment is "N/A" when getApplicationVersion cannot find the package.
        return String.format(APP_CONFIG_BACKEND_URL, appId, AppUtils.getApplicationVersion(context), buildType);
    }

    /**
     * Constructs the AppConfig request.
     *
     * @param appConfigUrl The appConfigUrl.
     * @return The Request object.
     */
    private Request getAppConfigRequest(String appConfigUrl) {

        // A plain GET without extra headers. Client settings come from AppConfigurationHttpClient.
        return new Request.Builder()
                .url(appConfigUrl)
                .build();
    }
}
