package com.welvelin.android.configuration.appconfig;

import com.welvelin.android.configuration.base.AppConfigurationReason;

import java.util.Map;

/**
 * The outcome of a configuration check: why, a message on failure, and the parameters.
 */
public class AppConfigResult {

    private final AppConfigurationReason reason;
    private final String message;
    private final Map<String, Object> params;

    public AppConfigResult(AppConfigurationReason reason, String message, Map<String, Object> params) {
        this.reason = reason;
        this.message = message;
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
