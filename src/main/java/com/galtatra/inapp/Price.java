/*
 * Immutable holder of a product's display price, micro-unit amount and currency code, with a
 * formatted form computed from the micros.
 */
package com.galtatra.inapp;

import java.util.Locale;

public class Price {

    private final String price;
    private final long priceMicros;
    private final String currencyCode;

    Price(String price, long priceMicros, String currencyCode) {
        this.price = price;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String normalizePrice() {
        if (price != null) {
            // Locale.ROOT keeps a dot separator; 4990000 micros with EUR gives "EUR 4.99".
            return String.format(Locale.ROOT, "%s %.02f", currencyCode, (double) priceMicros / 1_000_000);
        }
        // Null display text yields an empty string even when micros are set.
        return "";
    }

    @Override
    public String toString() {
        return price + " ( ccy: " + currencyCode + ", micros: " + priceMicros + ")";
    }
}
