package com.galtatra.inapp;

/**
 * Receives the outcome of a purchase. A null error means the failure needs no message.
 */
public interface PurchaseCallback {

    void onPurchased(String skuId);

    void onFail(String error);
}
