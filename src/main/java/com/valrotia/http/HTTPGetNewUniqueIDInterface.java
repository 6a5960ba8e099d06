package com.valrotia.http;

/**
 * Get new UniqueID interface
 */
public interface HTTPGetNewUniqueIDInterface {
    void onGetNewUniqueId(int result, String newUniqueId);
}
