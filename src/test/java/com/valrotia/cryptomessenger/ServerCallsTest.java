/*
 * Runs the app's http classes against the ChatServer that ServerTestCase starts for each test.
 * Every helper starts a task whose callback joins its results into a string or keeps the code. The
 * callback stores that in an AtomicReference, and the helper returns it through TestUser.await.
 * The tests cover ids, keys and existence checks, sending, fetching and delivery marks, the kill
 * switch, and the error codes each class reports once the server has stopped.
 */
package com.valrotia.cryptomessenger;

import static com.valrotia.cryptomessenger.TestUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrotia.http.HTTPCheckRecipientExistence;
import com.valrotia.http.HTTPGetNewRecipients;
import com.valrotia.http.HTTPGetNewUniqueID;
import com.valrotia.http.HTTPGetRecipientsActivityTimes;
import com.valrotia.http.HTTPKillSwitchFunction;
import com.valrotia.http.HTTPUpdatePublicKey;

import chatserver.ChatServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class ServerCallsTest extends ServerTestCase {

    private String checkExistence(String serverAddress, String uuid) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // Joining with spaces turns null parts into "null", so an unknown user reads "404 null
        // null".
        new HTTPCheckRecipientExistence((result, recipientUuid, key) -> answer.set(result + " " + recipientUuid + " " + key), serverAddress).execute(uuid);
        return await(answer);
    }

    private String newRecipients(String serverAddress, String uuid) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        new HTTPGetNewRecipients((result, output) -> answer.set(result + " " + output), serverAddress).execute(uuid);
        return await(answer);
    }

    private int updateKey(String serverAddress, String uuid) throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        new HTTPUpdatePublicKey(code::set, serverAddress).execute(uuid, "key");
        return await(code);
    }

    @Test
    public void idsKeysAndRecipientExistence() throws Exception {
        TestUser alice = new TestUser(address);
        // An id the server never issued gets 500 here, not 404.
        assertEquals(500, updateKey(address, "unknown"));
        assertEquals("200 " + alice.uuid + " " + alice.publicKey, checkExistence(address, alice.uuid));
        assertEquals("404 null null", checkExistence(address, "unknown"));
        assertEquals("200 " + alice.publicKey, alice.loadKey(alice.uuid));
        assertEquals("404 null", alice.loadKey("unknown"));
        // With "/x" appended no request reaches a handled path, and the insert is expected to
        // report "500 null".
        alice.serverAddress = address + "/x";
        assertEquals("500 null", alice.insert(alice.uuid, "text", alice.publicKey));
    }

    @Test
    public void messagesNewRecipientsDeliveryMarksAndActivityTimes() throws Exception {
        TestUser alice = new TestUser(address);
        TestUser bob = new TestUser(address);
        assertEquals("404 Receiver not found", alice.insert("unknown", "text", bob.publicKey));
        String messageId = alice.send(bob.uuid, "hello bob");

        // substring(4) drops the "200 " prefix; the JSON's output array lists each sender of Bob's
        // unreceived messages with that sender's key.
        JSONArray newRecipients = new JSONObject(newRecipients(address, bob.uuid).substring(4)).getJSONArray("output");
        assertEquals(1, newRecipients.length());
        assertEquals(alice.uuid, newRecipients.getJSONObject(0).getString("uuid"));
        assertEquals(alice.publicKey, newRecipients.getJSONObject(0).getString("publicKey"));
        assertEquals(200, bob.fetch());
        assertEquals(1, bob.messages.length());
        assertEquals(messageId, bob.messages.getJSONObject(0).getString("id"));
        assertEquals(alice.uuid, bob.messages.getJSONObject(0).getString("senderUuid"));
        assertEquals("hello bob", bob.decrypt(bob.messages.getJSONObject(0)));
        // Before Bob marks the message, asking for its delivery mark gives an empty list.
        alice.fetch(messageId);
        assertTrue(alice.deliveredIds.isEmpty());

        // Once marked, the message leaves Bob's fetch, shows up in Alice's delivery check, and no
        // longer makes Alice a new recipient for Bob.
        assertEquals(200, bob.markReceived(messageId));
        bob.fetch();
        assertEquals(0, bob.messages.length());
        alice.fetch(messageId);
        assertEquals(Collections.singletonList(messageId), alice.deliveredIds);
        assertEquals("200 {\"output\":[]}", newRecipients(address, bob.uuid));

        ArrayList<RecipientItem> recipientItems = new ArrayList<>();
        recipientItems.add(new RecipientItem("1", bob.uuid, null, "0", null));
        AtomicReference<ArrayList<RecipientItem>> answer = new AtomicReference<>();
        new HTTPGetRecipientsActivityTimes(answer::set, address, recipientItems).execute(alice.uuid);
        // The last-active time the server gives for Bob is expected to render as the app's
        // recipient_item_user_was_active string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.recipient_item_user_was_active),
                await(answer).get(0).getLastActivityTime(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void killSwitchForgetsTheUserAndTheirMessages() throws Exception {
        TestUser alice = new TestUser(address);
        TestUser bob = new TestUser(address);
        alice.send(bob.uuid, "hello bob");
        // get() blocks until the task ends, so the checks below see the server after Alice is
        // removed along with the message she sent Bob.
        new HTTPKillSwitchFunction(address).execute(alice.uuid).get();
        assertEquals("404 null null", checkExistence(address, alice.uuid));
        bob.fetch();
        assertEquals(0, bob.messages.length());
    }

    @Test
    public void stoppedServerGivesTheClassesErrorCodes() throws Exception {
        TestUser alice = new TestUser(address);
        // The new server gives the @After stopServer a running server to stop; address is not
        // updated, so every call below still goes to the stopped one.
        server.stop();
        server = new ChatServer(0);

        AtomicReference<String> id = new AtomicReference<>();
        new HTTPGetNewUniqueID((result, newUniqueId) -> id.set(result + " " + newUniqueId), address).execute();
        assertEquals("500 null", await(id));
        assertEquals(500, updateKey(address, alice.uuid));
        assertEquals("500 null null", checkExistence(address, alice.uuid));
        assertEquals("500 null", alice.loadKey(alice.uuid));
        assertEquals("500 null", alice.insert(alice.uuid, "text", alice.publicKey));
        assertEquals("500 null", newRecipients(address, alice.uuid));
        assertEquals(500, alice.fetch());
        // The failed fetch handed its callback a null array.
        assertNull(alice.messages);
        assertEquals(500, alice.markReceived("1"));
    }
}
