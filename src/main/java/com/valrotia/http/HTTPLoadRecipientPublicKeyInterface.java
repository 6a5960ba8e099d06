package com.valrotia.http;

/**
 * Load recipient's public key interface
 */
public interface HTTPLoadRecipientPublicKeyInterface {
    void onLoadRecipientPublicKeyCompleted(int result, String recipientPublicKey);
}
