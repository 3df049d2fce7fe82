/*
 * Builds one shared OkHttpClient on the first call and gives the same client back on every later
 * call; both the connect and the read timeout are 10 seconds.
 */
package com.welvelin.android.configuration.base;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one HTTP client the kit's configuration calls share.
 */
public class AppConfigurationHttpClient {

    private static final long TIMEOUT_IN_SEC = 10;

    private static OkHttpClient httpClient;

    private AppConfigurationHttpClient() {
    }

    /**
     * The method is synchronized, so two threads making the first call together still build only
     * one client.
     */
    public static synchronized OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_IN_SEC, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_IN_SEC, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }
}
