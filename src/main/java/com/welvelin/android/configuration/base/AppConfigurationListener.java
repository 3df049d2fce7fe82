package com.welvelin.android.configuration.base;

/**
 * Receives the result of a configuration check, on the main thread.
 */
public interface AppConfigurationListener<T> {

    void onResult(T result);
}
