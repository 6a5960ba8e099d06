/*
 * Receives the HTTP status, or 500 on failure; both strings are null unless the status is 200.
 */
package com.valrotia.http;

/**
 * Check recipient existence interface.
 */
public interface HTTPCheckRecipientExistenceInterface {
    void onCheckRecipientExistenceCompleted(int result, String recipientUuid, String recipientPublicKey);
}
