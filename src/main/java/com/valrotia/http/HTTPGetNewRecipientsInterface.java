package com.valrotia.http;

/**
 * Get new recipients interface
 */
public interface HTTPGetNewRecipientsInterface {
    void onGetNewRecipientsCompleted(int result, String requestMessagesOutput);
}
