package com.galtatra.inapp;

import android.app.Activity;

/**
 * The in-app purchase state and the purchase flow, as the screens use them.
 */
public interface InappManager {

    boolean isFullversion();

    void buy(Activity activity, String sku, PurchaseCallback callback);

    /**
     * Reloads the purchased items; the runnable, if any, runs once they are loaded.
     */
    void loadPurchasedItems(Runnable r);

    boolean isInappSet();

    void onPause();

    void onResume();

    boolean isInitialized();
}
