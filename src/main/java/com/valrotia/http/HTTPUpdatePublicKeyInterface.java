/*
 * result is the HTTP status, or 500 when the request failed.
 */
package com.valrotia.http;

public interface HTTPUpdatePublicKeyInterface {
    void onUpdateKeyTaskCompleted(int result);
}
