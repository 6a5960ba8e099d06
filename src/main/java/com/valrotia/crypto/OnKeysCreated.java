package com.valrotia.crypto;

/**
 * Called when CreateKeysTask has made a key pair.
 */
public interface OnKeysCreated {
    /**
     * @param keys [0] public key, [1] private key
     */
    void onKeysCreated(String[] keys);
}
