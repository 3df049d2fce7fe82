/*
 * Wraps the Play Billing client to load product prices, launch purchases, record which SKUs the
 * user owns and answer whether paid content is unlocked. The constructor builds the client with a
 * purchase listener and starts connecting. Once setup succeeds, it queries product details, loads
 * purchase history and settles pending purchases. Owned SKUs collect in a static set that is also
 * saved to shared preferences, and isFullversion checks both sources plus a teacher credential.
 * buy stores a single pending PurchaseCallback, which the purchase listener completes after
 * history reloads.
 */
package com.galtatra.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galtatra.GaltaTraApplication;
import com.galtatra.analytics.AnalyticsManager;
import com.galtatra.ui.subscription.Security;
import com.galtatra.ui.subscription.TeacherManager;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.keychain.KeyChainException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InappHelper implements InappManager {
    private static final String TAG = "InappHelper";
    /**
     * Public key passed to Security.verifyPurchase when the purchase listener checks each
     * signature.
     */
    private static final String BASE_64_KEY = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * Shared-preferences key under which the owned SKU set is kept between launches.
     */
    private static final String IAP_LIST_KEY = "iapListKey";

    private BillingClient mBillingClient;
    /**
     * Static, so owned SKUs and fetched details are shared by every instance; entries are only
     * ever added here, never removed.
     */
    private static final Set<String> purchasedItems = new HashSet<>();
    private static final Set<SkuDetails> availablePurchases = new HashSet<>();
    /**
     * Callback for the purchase in progress; buy sets it, and it is cleared after onFail or after
     * onPurchased runs.
     */
    private PurchaseCallback callback;
    /**
     * Counts successful purchase-history responses since the last loadPurchasedItems call;
     * reaching 2 means both the in-app and subscription queries answered.
     */
    private int purchaseListenerCalled = 0;
    /**
     * Becomes true when both history queries succeed, when billing setup fails, or when an update
     * arrives with no purchase list.
     */
    private boolean initialized = false;

    /**
     * Filled by getPurchaseDetails for the three subscription SKUs only; each stays null until its
     * details arrive.
     */
    private static Price monthPrice, quaterPrice, yearPrice;

    private static final String SKU_FULL_VERSION = "com.galtatra.inapppurchase";
    private static final String SKU_CURSIVE_FONTS = "com.galtatra.cursivefonts";
    private static final String SKU_SHAPES = "com.galtatra.shapes";
    private static final String SKU_ALL = "com.galtatra.allversions";

    public InappHelper() {
        // The listener settles, signature-checks and records each updated purchase, then reloads
        // history before telling the stored callback about the purchase.
        mBillingClient = BillingClient.newBuilder(GaltaTraApplication.getContext())
                .setListener((billingResult, purchases) -> {
                    if (purchases != null) {
                        // Inside the lambda this is the helper, so this locks the same monitor as
                        // the history listener and the two never add to purchasedItems at once.
                        synchronized (this) {
                            for (Purchase p : purchases) {
                                Logger.log(TAG, "onPurchasesUpdated: " + getSkuFromPurchase(p));
                                // Unacknowledged purchases are acknowledged or consumed depending
                                // on their SKU name; see isNonconsumable.
                                if (!p.isAcknowledged()) {
                                    consumePurchase(p);
                                }
                                // A purchase whose signature check fails is logged and kept out of
                                // the owned set.
                                if (!verifyValidSignature(p.getOriginalJson(), p.getSignature())) {
                                    Logger.log(TAG, "Got a purchase: " + p + "; but signature is bad. Skipping...");
                                    continue;
                                }
                                purchasedItems.add(getSkuFromPurchase(p));
                            }
                            // The saved inapp state is overwritten only when the update reported
                            // OK.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                LSUserHandlerUtil.saveCurrentInappState(isFullversion());
                            }
                            callDebug(true);
                        }
                    } else {
                        Logger.error(TAG, "onPurchasesUpdated failed");
                        // A null list still marks the helper initialized, and the reload below
                        // still completes the callback with onPurchased.
                        initialized = true;
                    }
                    // The runnable runs after each successful history response, up to twice;
                    // nulling callback after the first run keeps onPurchased from firing a second
                    // time.
                    loadPurchasedItems(() -> {
                        if (callback != null) {
                            callback.onPurchased(null);
                            callback = null;
                        }
                    });
                }).enablePendingPurchases().build();
        // Connecting is asynchronous; nothing is queried until onBillingSetupFinished reports OK.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.log(TAG, "billing setup finished");
                    // Details and history load asynchronously, while consumePurchases blocks on
                    // this callback's thread.
                    getPurchaseDetails();
                    loadPurchasedItems(null);
                    consumePurchases();
                } else {
                    Logger.log(TAG, "failed loadPurchasedItems res: " + billingResult.getResponseCode());
                    // Marks initialized even though no history loaded, so isInitialized turns
                    // true, and reports the failure to any stored callback.
                    initialized = true;
                    if (callback != null) {
                        callback.onFail(null);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; the client is not reconnected here, so isInappSet then reports false.
                Logger.error(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Queries owned in-app purchases (not subscriptions) and passes each unacknowledged one to
     * consumePurchase; an empty or null list only logs.
     */
    private void consumePurchases() {
        Runnable r = () -> {
            long before = System.currentTimeMillis();
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            long elapsedTime = System.currentTimeMillis() - before;
            Logger.log("iap", "Querying purchases elapsed time: " + elapsedTime + "ms");
            List<Purchase> purchases = result.getPurchasesList();
            if (purchases == null || purchases.isEmpty()) {
                Logger.error("Inapp", "There is no purchase");
            } else {
                for (Purchase p : purchases) {
                    if (!p.isAcknowledged()) {
                        consumePurchase(p);
                    }
                }
            }
        };
        // The runnable is called directly, so the synchronous queryPurchases runs on the calling
        // thread.
        r.run();
    }

    /**
     * Needs the SKU's details from getPurchaseDetails; until they arrive, every SKU fails with
     * "Item not available." An OK launch only means the purchase screen opened, and the outcome
     * reaches the purchase listener later.
     */
    @Override
    public void buy(Activity activity, String sku, PurchaseCallback callback) {
        this.callback = callback;

        SkuDetails details = null;
        // Scans all fetched details; if several share the SKU, the last one iterated is used.
        for (SkuDetails d : availablePurchases) {
            if (d.getSku().equals(sku)) {
                details = d;
            }
        }
        if (details == null) {
            if (this.callback != null) {
                this.callback.onFail("Item not available.");
                this.callback = null;
            }
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();
        BillingResult result = mBillingClient.launchBillingFlow(activity, params);
        Logger.log(TAG, "billing result: " + result);

        // Analytics gets a short name for the three subscription SKUs (for example, the yearly one
        // becomes purchase_year); other SKUs are sent unchanged.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            String itemToSend = sku;
            switch (sku) {
                case "com.nonconsumable.monthly1.es":
                    itemToSend = "purchase_month";
                    break;
                case "com.nonconsumable.quarter1.es":
                    itemToSend = "purchase_quarter";
                    break;
                case "com.nonconsumable.yearly1.es":
                    itemToSend = "purchase_year";
                    break;
            }
            AnalyticsManager.getInstance().trackEvent("PURCHASE", itemToSend, "", 0L);
        }
    }

    private void getPurchaseDetails() {
        // Both queries below share this listener, so it runs twice; each run adds details and
        // fills any matching static price, while a non-OK response only logs.
        final SkuDetailsResponseListener listener = (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (SkuDetails d : skuDetailsList) {
                    String sku = d.getSku();
                    Price p = new Price(d.getPrice(), d.getPriceAmountMicros(), d.getPriceCurrencyCode());
                    Logger.log(TAG, "detail: " + sku + " price: " + p);
                    switch (sku) {
                        case "com.nonconsumable.monthly1.es":
                            monthPrice = p;
                            break;
                        case "com.nonconsumable.quarter1.es":
                            quaterPrice = p;
                            break;
                        case "com.nonconsumable.yearly1.es":
                            yearPrice = p;
                            break;
                    }
                    availablePurchases.add(d);
                }
            } else {
                Logger.error(TAG, "Couldnt load inapp purchases. Reponse code: " + billingResult.getResponseCode());
            }
        };
        List<String> subscriptionPurchases = new ArrayList<>();
        subscriptionPurchases.add("com.nonconsumable.monthly1.es");
        subscriptionPurchases.add("com.nonconsumable.quarter1.es");
        subscriptionPurchases.add("com.nonconsumable.yearly1.es");

        List<String> inappPurchases = new ArrayList<>();
        inappPurchases.add(SKU_FULL_VERSION);
        inappPurchases.add(SKU_CURSIVE_FONTS);
        inappPurchases.add(SKU_SHAPES);
        inappPurchases.add(SKU_ALL);

        // build() is called before the second setSkusList and setType, so the first request goes
        // out with the in-app list and type.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(inappPurchases).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(builder.build(), listener);

        builder.setSkusList(subscriptionPurchases).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(builder.build(), listener);
    }

    /**
     * Queries purchase history for in-app products and subscriptions and adds each first SKU to
     * the owned set. When r is given, it runs after each successful response, so it can run twice;
     * a failed response skips it.
     */
    @Override
    public void loadPurchasedItems(Runnable r) {
        // Reset so that this call's two responses are counted from zero.
        purchaseListenerCalled = 0;
        final PurchaseHistoryResponseListener listener = (billingResult, purchaseHistoryRecords) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecords != null) {
                synchronized (this) {
                    purchaseListenerCalled++;
                    for (PurchaseHistoryRecord p : purchaseHistoryRecords) {
                        Logger.log(TAG, "loadPurchasedItems res: " + getSkuFromRecord(p) + " token: " + p.getPurchaseToken());
                        purchasedItems.add(getSkuFromRecord(p));
                        // History records have no acknowledgement flag, so every record's token is
                        // passed to consumePurchase.
                        consumePurchase(p.getPurchaseToken(), isNonconsumable(getSkuFromRecord(p)));
                    }
                    // Saves the whole accumulated set after each response, so owned SKUs still
                    // count in isFullversion on a later launch before history reloads.
                    saveIapList(purchasedItems);
                    if (r != null) {
                        r.run();
                    }
                    if (purchaseListenerCalled == 2) { // A listener for subscription and a listener for inapp, so when they're both called, call debug
                        callDebug(false);
                        // Reached only when both queries of this call succeed; if either fails,
                        // the count stays below 2.
                        initialized = true;
                    }
                }
            } else {
                Logger.error(TAG, "failed loadPurchasedItems res: " + billingResult.getResponseCode());
            }
        };
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener);

        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, listener);
    }

    /**
     * Uses the purchase's first SKU to choose between acknowledging and consuming.
     */
    private void consumePurchase(Purchase p) {
        consumePurchase(p.getPurchaseToken(), isNonconsumable(getSkuFromPurchase(p)));
    }

    // Acknowledges non-consumable purchases and consumes all others.
    private void consumePurchase(String purchaseToken, boolean nonconsumable) {
        if (nonconsumable) { // Non-consumable product
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            // Both listeners only log the response code; a failed acknowledge or consume is not
            // retried.
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult ->
                    Log.d(TAG, "Purchase acknowledged with result: " + billingResult.getResponseCode());
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        } else { // Consumable product
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            ConsumeResponseListener listener = (billingResult, purchaseToken1) ->
                    Logger.log(TAG, "Purchase acknowledged with result: " + billingResult.getResponseCode());
            mBillingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * An IOException during verification returns false, so the purchase is skipped.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(BASE_64_KEY, signedData, signature);
        } catch (IOException e) {
            Logger.error(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * These getters return null until the subscription details query returns, and every instance
     * sees the same values.
     */
    public static Price getMonthPrice() {
        return monthPrice;
    }

    public static Price getQuaterPrice() {
        return quaterPrice;
    }

    public static Price getYearPrice() {
        return yearPrice;
    }

    @Override
    public boolean isFullversion() {
        // Copied into a new set because the set from getStringSet, and its emptySet default, must
        // not be modified.
        Set<String> loadedSkus = new HashSet<>(getSavedIapList());
        loadedSkus.addAll(purchasedItems);
        synchronized (this) {
            // Any one of the seven SKUs is enough; because || short-circuits, the teacher check
            // runs only when none is owned.
            return loadedSkus.contains("com.nonconsumable.monthly1.es") ||
                    loadedSkus.contains("com.nonconsumable.quarter1.es") ||
                    loadedSkus.contains("com.nonconsumable.yearly1.es")
                    || loadedSkus.contains(SKU_FULL_VERSION)
                    || loadedSkus.contains(SKU_CURSIVE_FONTS)
                    || loadedSkus.contains(SKU_SHAPES)
                    || loadedSkus.contains(SKU_ALL) || isTeacherValid();
        }
    }

    /**
     * A KeyChainException from the credential store counts as not a teacher.
     */
    private boolean isTeacherValid() {
        try {
            return GaltaTraApplication.getCredentialStore().isTeacherValid();
        } catch (KeyChainException e) {
            return false;
        }
    }

    @Override
    public boolean isInappSet() {
        // Reflects the live connection, so it becomes false after a disconnect.
        return mBillingClient.isReady();
    }

    /**
     * The saved state is written only when none exists, so it keeps the first value recorded.
     * TeacherManager then receives that value, the current result and the owned SKUs joined by
     * commas; isAfterPurchasing is true from the purchase listener and false from history.
     */
    private void callDebug(boolean isAfterPurchasing) {
        if (LSUserHandlerUtil.getSavedInappState() == null) {
            LSUserHandlerUtil.saveCurrentInappState(isFullversion());
        }
        String items = TextUtils.join(",", purchasedItems);
        TeacherManager.inappDebug(LSUserHandlerUtil.getSavedInappState(), isFullversion(), items, isAfterPurchasing);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads the "preferences" file and returns an empty set when nothing has been saved.
     */
    private static Set<String> getSavedIapList() {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences(
                "preferences", Context.MODE_PRIVATE);
        return sharedPref.getStringSet(IAP_LIST_KEY, Collections.emptySet());
    }

    private static void saveIapList(Set<String> values) {
        Context context = GaltaTraApplication.getContext();
        SharedPreferences.Editor editor = context
                .getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();

        editor.putStringSet(IAP_LIST_KEY, values);
        // apply writes in the background and reports no failure to the caller.
        editor.apply();
    }

    /**
     * Matches by substring: com.nonconsumable.yearly1.es contains it and is acknowledged, while
     * com.galtatra.shapes does not and goes to consumeAsync. The SKU must be non-null, or contains
     * throws.
     */
    private boolean isNonconsumable(String purchaseSku) {
        return purchaseSku.contains("nonconsumable");
    }

    /**
     * Only the first SKU of a multi-SKU purchase is used; an empty list gives null.
     */
    private String getSkuFromPurchase(Purchase p) {
        List<String> skus = p.getSkus();
        if (!skus.isEmpty()) {
            return skus.get(0); //getting the first sku from the purchase
        }
        return null;
    }

    private String getSkuFromRecord(PurchaseHistoryRecord p) {
        List<String> skus = p.getSkus();
        if (!skus.isEmpty()) {
            return skus.get(0); //getting the first sku from the purchase
        }
        return null;
    }
}
