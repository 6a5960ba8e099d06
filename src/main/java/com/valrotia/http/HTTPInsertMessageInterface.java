/*
 * onMessageCiphered arrives from the background thread, before onInsertMessageCompleted.
 */
package com.valrotia.http;

public interface HTTPInsertMessageInterface {
    void onInsertMessageCompleted(int result, String insertMessageOutput, String plainTextMsg);
    void onMessageCiphered(String ciphered_message);
}
