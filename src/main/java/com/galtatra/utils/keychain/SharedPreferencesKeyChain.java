package com.galtatra.utils.keychain;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the values in private shared preferences of their own.
 */
public class SharedPreferencesKeyChain implements KeyChain {

    private final SharedPreferences prefs;

    public SharedPreferencesKeyChain(Context context) {
        prefs = context.getSharedPreferences("keyChain", Context.MODE_PRIVATE);
    }

    @Override
    public void set(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    @Override
    public String get(String key) throws KeyChainException {
        String value = prefs.getString(key, null);
        if (value == null) {
            throw new KeyChainException("Nothing stored under " + key);
        }
        return value;
    }

    @Override
    public void clear() {
        prefs.edit().clear().apply();
    }
}
