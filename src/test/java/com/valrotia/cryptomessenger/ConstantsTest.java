/*
 * Checks that the build type is SERBIAN and that each endpoint helper in Constants builds its URL
 * by appending a fixed path to whatever server address it is given.
 */
package com.valrotia.cryptomessenger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstantsTest {

    @Test
    public void customServerBuildUsesTheGivenAddressForEveryEndpoint() {
        // The test stops here if the build type differs, so the URL checks below only run for this
        // build.
        assertEquals(BuildType.SERBIAN, Constants.buildType);
        String server = "http://127.0.0.1:8092";
        assertEquals(server + "/new/unique/id", Constants.API_GET_NEW_UNIQUE_ID(server));
        assertEquals(server + "/update/public/key", Constants.API_UPDATE_PUBLIC_KEY(server));
        assertEquals(server + "/check/recipient/existence", Constants.API_CHECK_RECIPIENT_EXISTENCE(server));
        assertEquals(server + "/get/new/recipients", Constants.API_GET_NEW_RECIPIENTS(server));
        assertEquals(server + "/load/recipient/public/key", Constants.API_LOAD_RECIPIENT_PUBLIC_KEY(server));
        assertEquals(server + "/insert/message", Constants.API_INSERT_MESSAGE_URL(server));
        assertEquals(server + "/get/messages", Constants.API_GET_NEW_MESSAGES(server));
        assertEquals(server + "/set/messages/received", Constants.API_SET_MESSAGES_RECEIVED(server));
        assertEquals(server + "/kill/switch/function", Constants.API_KILL_SWITCH_FUNCTION(server));
        assertEquals(server + "/get/recipients/last/active/times", Constants.API_GET_RECIPIENTS_LAST_ACTIVITY_TIMES(server));
    }
}
