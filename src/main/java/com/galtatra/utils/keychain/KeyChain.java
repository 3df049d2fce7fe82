package com.galtatra.utils.keychain;

/**
 * A store of secret strings by key.
 */
public interface KeyChain {

    void set(String key, String value) throws KeyChainException;

    /**
     * Throws when nothing is stored under the key.
     */
    String get(String key) throws KeyChainException;

    void clear() throws KeyChainException;
}
