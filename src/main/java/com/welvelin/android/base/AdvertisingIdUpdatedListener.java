package com.welvelin.android.base;

/**
 * Told the advertising id once it was read; null when none could be read.
 */
public interface AdvertisingIdUpdatedListener {

    void onAdvertisingIdUpdated(String advertisingId);
}
