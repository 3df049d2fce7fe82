/*
 * Reads the advertising ID from Google Play services on a background thread and caches it in a
 * field. The constructor starts one fetch with no listener, and updateAdvertisingId can be called
 * again to refresh the value and get a callback. getAdvertisingId returns the cached value, which
 * stays null until a fetch finishes and is null when the ID can't be read.
 */
package com.welvelin.android.base;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welvelin.android.utility.logger.Logger;

class AdvertisingIdManager {

    private Context context;

    private String advertisingId;

    AdvertisingIdManager(Context context) {
        this.context = context;

        // try to update the advertising Id
        updateAdvertisingId(null);
    }

    /**
     * Each call starts a new thread, so the listener runs on that thread and not the caller's. It
     * receives null when no info was obtained.
     */
    void updateAdvertisingId(final AdvertisingIdUpdatedListener listener) {
        new Thread() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = getAdvertisingInfo(context);
                advertisingId = adInfo != null ? adInfo.getId() : null;

                // Notify the listener
                if (listener != null)
                    listener.onAdvertisingIdUpdated(advertisingId);
            }
        }.start();
    }

    /**
     * Returns the advertisingIdInfo, or null if it is not available.
     */
    private AdvertisingIdClient.Info getAdvertisingInfo(Context context) {

        AdvertisingIdClient.Info advertisingIdInfo = null;

        int serviceAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only disabled or invalid services skip the lookup; other non-success results still try
        // it.
        if (serviceAvailable == ConnectionResult.SERVICE_DISABLED || serviceAvailable == ConnectionResult.SERVICE_INVALID)
            return null;

        try {
            // A missing class throws here; the catch logs the error and null is returned.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            Logger.log(Logger.LogType.ERROR, "Failed to get AdvertisingId.", e);
        }

        return advertisingIdInfo;
    }

    /**
     * Returns the AdvertisingId.
     */
    String getAdvertisingId() {
        return advertisingId;
    }

}
