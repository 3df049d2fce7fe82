package com.welvelin.android.configuration.base;

/**
 * Why a configuration result carries the parameters it does.
 */
public enum AppConfigurationReason {
    /** The server answered: the parameters are the new ones. */
    SUCCESS,
    /** The check failed: the parameters are the last ones kept. */
    ERROR
}
