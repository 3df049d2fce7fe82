/*
 * Stores a pair of login strings and a validity flag. It prefers an EncryptedKeyChain wrapped
 * around a SharedPreferencesKeyChain and falls back to a private SharedPreferences file named
 * "lsPrefs". Every public method picks the store with the same test: the key chain was built and
 * the API level is at least 18 (JELLY_BEAN_MR2). Because that choice repeats on each call from the
 * same inputs, reads find what writes stored. Credentials is the immutable pair that
 * getCredentials returns.
 */
package com.galtatra.ui.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galtatra.GaltaTraApplication;
import com.galtatra.utils.Logger;
import com.galtatra.utils.keychain.EncryptedKeyChain;
import com.galtatra.utils.keychain.KeyChain;
import com.galtatra.utils.keychain.KeyChainException;
import com.galtatra.utils.keychain.SharedPreferencesKeyChain;

public class CredentialStore {

    private static final String TAG = "CredentialStore";
    private static final String SUB_KEY = "ls_sub";
    private static final String ID_KEY = "ls_id";
    private static final String VALID_KEY = "ls_valid";
    /**
     * Stays null when key chain setup throws in the constructor, sending every later call to the
     * preferences file.
     */
    private KeyChain keyChain = null;

    public CredentialStore(Context context) {
        // A KeyChainException is only logged, so construction itself never fails on key chain
        // errors.
        try {
            keyChain = new EncryptedKeyChain(context, new SharedPreferencesKeyChain(context));
        } catch (KeyChainException e) {
            Logger.error(TAG, "Could not initialize keychain");
            e.printStackTrace();
        }
    }

    /**
     * Writes sub before id; in the key chain branch a KeyChainException reaches the caller, and id
     * is not written if storing sub fails.
     */
    public void setCredentials(String sub, String id) throws KeyChainException {
        if (keyChain != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            keyChain.set(SUB_KEY, sub);
            keyChain.set(ID_KEY, id);
        } else {
            saveToSharedPreferences(SUB_KEY, sub);
            saveToSharedPreferences(ID_KEY, id);
        }
    }

    /**
     * Returns null only when a key chain read throws. In the file branch an unwritten key reads as
     * an empty string, so a non-null pair comes back even before any login.
     */
    public Credentials getCredentials() {
        if (keyChain != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                return new Credentials(keyChain.get(SUB_KEY), keyChain.get(ID_KEY));
            } catch (KeyChainException e) {
                e.printStackTrace();
            }
        } else {
            String sub = getSharedPreferences(SUB_KEY);
            String id = getSharedPreferences(ID_KEY);
            return new Credentials(sub, id);
        }
        return null;
    }

    /**
     * On false the key chain branch calls clear() first and writes the flag after it, so the flag
     * survives; the file branch removes just the two credential keys.
     */
    public void setTeacherValid(boolean valid) throws KeyChainException {
        if (keyChain != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!valid) {
                keyChain.clear();
            }
            keyChain.set(VALID_KEY, valid ? "1" : "0");
        } else {
            if (!valid) {
                removeFromSharedPreferences(SUB_KEY);
                removeFromSharedPreferences(ID_KEY);
            }
            saveToSharedPreferences(VALID_KEY, valid ? "1" : "0");
        }
    }

    /**
     * Only the exact string "1" counts as valid; an unset flag in the file reads as "" and gives
     * false.
     */
    public boolean isTeacherValid() throws KeyChainException {
        if (keyChain != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return keyChain.get(VALID_KEY).equals("1");
        } else {
            return getSharedPreferences(VALID_KEY).equals("1");
        }

    }

    /**
     * apply() persists asynchronously, but the in-memory preferences hold the value at once, so an
     * immediate read sees it.
     */
    private void saveToSharedPreferences(String key, String value) {
        SharedPreferences prefs = GaltaTraApplication.getContext().getSharedPreferences("lsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String getSharedPreferences(String key) {
        SharedPreferences prefs = GaltaTraApplication.getContext().getSharedPreferences("lsPrefs", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * commit() writes synchronously, unlike the apply() used when saving.
     */
    private void removeFromSharedPreferences(String key) {
        SharedPreferences prefs = GaltaTraApplication.getContext().getSharedPreferences("lsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public static class Credentials {

        private final String sub;
        private final String id;

        Credentials(String sub, String id) {
            this.sub = sub;
            this.id = id;
        }

        public String getSub() {
            return sub;
        }

        public String getId() {
            return id;
        }

        /**
         * Checks only for null, so empty strings from the preferences file pass.
         */
        public boolean isValid() {
            return sub != null && id != null;
        }
    }

}
