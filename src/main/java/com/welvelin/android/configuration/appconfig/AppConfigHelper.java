package com.welvelin.android.configuration.appconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvelin.android.configuration.base.AppConfigurationReason;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Turns the config server's answer into parameters and keeps the last good ones, so a failed
 * check still has parameters to give.
 */
class AppConfigHelper {

    private static final String PREFERENCES = "appConfig";
    private static final String PARAMS_KEY = "params";
    private static final Type PARAMS_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private static AppConfigHelper instance;

    private AppConfigHelper() {
    }

    static synchronized AppConfigHelper getInstance() {
        if (instance == null)
            instance = new AppConfigHelper();
        return instance;
    }

    /**
     * A successful answer's JSON object becomes the parameters and is kept. Any other answer gives
     * an ERROR result with the kept parameters.
     */
    AppConfigResult parseAppConfigResponse(Context context, Response response) throws IOException {
        try (Response closing = response) {
            if (!response.isSuccessful()) {
                return new AppConfigResult(AppConfigurationReason.ERROR, "HTTP " + response.code(), loadParameters(context));
            }
            String json = response.body().string();
            Map<String, Object> params = new Gson().fromJson(json, PARAMS_TYPE);
            getPreferences(context).edit().putString(PARAMS_KEY, json).apply();
            return new AppConfigResult(AppConfigurationReason.SUCCESS, null, params);
        }
    }

    /**
     * The last kept parameters, or none.
     */
    Map<String, Object> loadParameters(Context context) {
        String json = getPreferences(context).getString(PARAMS_KEY, null);
        return json != null ? new Gson().fromJson(json, PARAMS_TYPE) : new HashMap<>();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
