/*
 * Has the same callback signature as HTTPUpdatePublicKeyInterface: a single result code.
 */
package com.valrotia.http;

public interface UpdatePublicKeyInterface {
    void onUpdateKeyTaskCompleted(int result);
}
