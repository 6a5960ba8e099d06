/*
 * Holds the app's fixed values: the build type, the server endpoint addresses, the test device
 * ids, the database file name, the billing item ids and the preference key strings. Every API_
 * method joins the base address that SERVER_URL picks for the current build type with its own
 * fixed path. The customServerAddress argument is used only in SERBIAN builds and ignored in the
 * others. The key strings are plain values, so each constant's name and its stored string can
 * differ.
 */
package com.valrotia.cryptomessenger;

import java.util.Arrays;
import java.util.List;

/**
 * Constant variables
 */
public class Constants {

    // ***************************************************************************
    // ********************  Build type configurations  **************************
    // ***************************************************************************

    // A setting: the system property "buildType" names the build type, PRODUCTION when it is unset.
    public static final BuildType buildType = BuildType.valueOf(System.getProperty("buildType", BuildType.PRODUCTION.name()));



    // Server endpoint addresses
    // SERBIAN build uses the given custom server address
    private static String SERVER_URL(String customServerAddress) {
        // buildType is fixed when the class loads, so every endpoint in a run resolves through one
        // branch. Changing buildType switches all endpoints together.
        switch (buildType) {
            // DEVELOPMENT uses plain http to a fixed host and port, while PRODUCTION below uses
            // https.
            case DEVELOPMENT:
                return "http://192.168.1.107:8092";

            case PRODUCTION:
                return "https://api.chat-service.example:4208";

            case SERBIAN:
                return customServerAddress;
        }

        // Reached only when buildType matches no case, so a new BuildType constant added without
        // its own case yields null here.
        return null;
    }

    // *************************************************************************************************************
    // Test device ids
    // *************************************************************************************************************
    public static List<String> getTestDevices() {
        // Arrays.asList builds a new fixed-size list on each call, so callers can read it or set
        // items, but add or remove throws UnsupportedOperationException.
        return Arrays.asList(
                "4355DFA180F3C0E8208B6C7C744BA428",
                "0BB4BCC53F3A97944E1379A47FA64B6B",
                "9363BA29D6F59704DDB2844A6E3856E7",
                "6FD57A554AE3D6CE73842338C819E34A",
                "FB0E2761F33A0901C8DE178F689AFD72"
        );
    }


    // *************************************************************************************************************
    // Our database file name
    // *************************************************************************************************************

    public static final String DATABASE_NAME = "cryptomessenger.db";


    // *************************************************************************************************************
    // Billings
    // *************************************************************************************************************


    // SKU IDs for payments
    static final String ITEM_SKU_REMOVE_ADS = "removeads";
    /**
     * These item ids are package-private, unlike most constants here, so only classes in this
     * package can read them.
     */
    static final String ITEM_SKU_DONATE_MEDIUM = "donatemedium";

    // Shared preference keys
    static final String SP_BILLING_KEY_ADS_REMOVED = "SP_BILLING_KEY_ADS_REMOVED";

    // *************************************************************************************************************
    // Server requests
    // *************************************************************************************************************

    // Server API names
    public static String API_GET_NEW_UNIQUE_ID(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/new/unique/id";
    }

    public static String API_UPDATE_PUBLIC_KEY(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/update/public/key";
    }

    public static String API_CHECK_RECIPIENT_EXISTENCE(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/check/recipient/existence";
    }

    public static String API_GET_NEW_RECIPIENTS(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/get/new/recipients";
    }

    public static String API_LOAD_RECIPIENT_PUBLIC_KEY(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/load/recipient/public/key";
    }

    /**
     * Behaves like the other API_ methods even though only this name ends in _URL.
     */
    public static String API_INSERT_MESSAGE_URL(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/insert/message";
    }

    /**
     * The path is "/get/messages", not "/get/new/messages", so search by the path string rather
     * than by the method name.
     */
    public static String API_GET_NEW_MESSAGES(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/get/messages";
    }

    public static String API_SET_MESSAGES_RECEIVED(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/set/messages/received";
    }

    public static String API_KILL_SWITCH_FUNCTION(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/kill/switch/function";
    }

    /**
     * The path says "last/active/times" while the method name says "activity", so the two do not
     * match word for word.
     */
    public static String API_GET_RECIPIENTS_LAST_ACTIVITY_TIMES(String customServerAddress) {
        return SERVER_URL(customServerAddress) + "/get/recipients/last/active/times";
    }


    // *************************************************************************************************************
    // Shared preferences store identifiers
    // *************************************************************************************************************

    public static final String SP_README_SHOWN = "SP_README_SHOWN_V1";

    public static final String SP_GIVEN_UUID = "SP_GIVEN_UUID";

    public static final String SP_RSA_KEY_CREATED = "SP_RSA_KEY_CREATED";

    public static final String SP_SHOW_MESSAGE_ENCRYPTED_SNACKBAR = "SP_SHOW_MESSAGE_ENCRYPTED_SNACKBAR";

    /**
     * The stored string drops the SP_ prefix that the constant name has, so a search for
     * "SP_CONVERSATION_NOTIFICATIONS" as text will not find the key.
     */
    public static final String SP_CONVERSATION_NOTIFICATIONS = "CONVERSATION_NOTIFICATIONS";

    /**
     * The stored string here also lacks the SP_ prefix.
     */
    public static final String SP_CONVERSATION_MESSAGE_CHECK_INTERVAL = "CONVERSATION_MESSAGE_CHECK_INTERVAL";

    public static final String SP_TAP_TO_VIEW_MESSAGE = "SP_TAP_TO_VIEW_MESSAGE";
    public static final String SP_USE_SCRAMBLE_KEYBOARD = "SP_USE_SCRAMBLE_KEYBOARD";
    public static final String SP_VIBRATION_ENABLED = "SP_VIBRATION_ENABLED";

    public static final String SP_PIN_CODE_ENABLED = "SP_PIN_CODE_ENABLED";
    public static final String SP_PIN_CODE = "SP_PIN_CODE";
    public static final String SP_PIN_TRIES_LEFT = "SP_PIN_TRIES_LEFT";
    public static final String SP_PIN_TRY_LIMIT_ENABLED = "SP_PIN_TRY_LIMIT_ENABLED";

    public static final String SP_VIBRATE_WHEN_MESSAGE_APPENDED = "SP_VIBRATE_WHEN_MESSAGE_APPENDED";
    public static final String SP_AUTO_SEND_DEBUG_MESSAGE = "SP_AUTO_SEND_DEBUG_MESSAGE";
    public static final String SP_BLUE_RIGHT_BUBBLE = "SP_BLUE_RIGHT_BUBBLE";
    /**
     * This key's name matches the customServerAddress argument that SERVER_URL uses in SERBIAN
     * builds, but this file does not read it.
     */
    public static final String SP_CUSTOM_SERVER_ADDRESS = "SP_CUSTOM_SERVER_ADDRESS";

    public static final String SP_BACKGROUND_SERVICE_ENABLED = "SP_BACKGROUND_SERVICE_ENABLED";

    public static final String SP_SQL_AES_KEY_GIVEN = "SP_SQL_AES_KEY_GIVEN";
    public static final String SP_SQL_AES_KEY_SECURED = "SP_SQL_AES_KEY_SECURED";
    public static final String SP_SQL_AES_KEY = "SP_SQL_AES_KEY";

    /**
     * These _SECURED strings differ from SP_PIN_CODE_ENABLED and SP_PIN_CODE, so a value stored
     * under one key is not found under the other.
     */
    public static final String SP_PIN_CODE_ENABLED_SECURED = "SP_PIN_CODE_ENABLED_SECURED";
    public static final String SP_PIN_CODE_SECURED = "SP_PIN_CODE_SECURED";

    // ********************************* MASTER KEY ************************************************
    public static final String SP_SECURE_PREFS_MASTER_KEY = "SECURE_PREFS_MASTER_KEY_PLACEHOLDER";

    // Kill switch secured
    public static final String SP_PIN_CODE_KILL_SWITCH_ENABLED_SECURED = "SP_PIN_CODE_KILL_SWITCH_ENABLED_SECURED";
    /**
     * This kill-switch key is separate from SP_PIN_CODE_SECURED, so the two codes are stored under
     * different entries.
     */
    public static final String SP_PIN_CODE_KILL_SWITCH_SECURED = "SP_PIN_CODE_KILL_SWITCH_SECURED";


}
