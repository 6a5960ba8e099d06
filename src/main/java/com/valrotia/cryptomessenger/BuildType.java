package com.valrotia.cryptomessenger;

/**
 * Build type enumeration
 */
public enum BuildType {
    /**
     * Development mode. For debugging.
     * NOTICE: Local ip address
     */
    DEVELOPMENT,

    /**
     * Production mode
     */
    PRODUCTION,

    /**
     * Custom server mode, server address is given by the caller
     */
    SERBIAN,
}
