/*
 * Acts as one chat user through the app's own http and crypto tasks. Each call starts a task whose
 * callback fills an AtomicReference, and await polls it while idling the Robolectric main looper,
 * so callbacks posted to that looper get to run. The constructor must finish first: it gets the id
 * and key pair and registers the public key, which later calls use. fetch leaves its results in
 * the public fields for tests to read.
 */
package com.valrotia.cryptomessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valrotia.crypto.AES_CBC;
import com.valrotia.crypto.CreateKeysTask;
import com.valrotia.crypto.RSA;
import com.valrotia.http.HTTPGetNewMessages;
import com.valrotia.http.HTTPGetNewMessagesInterface;
import com.valrotia.http.HTTPGetNewUniqueID;
import com.valrotia.http.HTTPInsertMessage;
import com.valrotia.http.HTTPInsertMessageInterface;
import com.valrotia.http.HTTPLoadRecipientPublicKey;
import com.valrotia.http.HTTPSetMessageReceived;
import com.valrotia.http.HTTPUpdatePublicKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A user of the stand-in server, played through the app's http and crypto classes.
 */
public class TestUser {

    /**
     * Not final, so a test can send later calls elsewhere.
     */
    public String serverAddress;
    public final String uuid;
    public final String publicKey;
    public final String privateKey;
    /**
     * Set by fetch to the array its callback got, null when that fetch failed.
     */
    public JSONArray messages;
    /**
     * Set only when fetch's delivery callback runs, and kept from the last time otherwise.
     */
    public ArrayList<String> deliveredIds;

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 seconds; idling once before the first check lets an answer already
        // posted arrive with no sleep.
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Sleeps 10 ms to let background tasks progress, then idles again to run what they
            // posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static <T> T await(AtomicReference<T> answer) throws Exception {
        // A callback that stores null is never seen, so it ends in the timeout.
        waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    /** Gets a new id, makes 1024-bit keys and sends the public key. */
    public TestUser(String serverAddress) throws Exception {
        this.serverAddress = serverAddress;
        AtomicReference<String> id = new AtomicReference<>();
        new HTTPGetNewUniqueID((result, newUniqueId) -> id.set(newUniqueId), serverAddress).execute();
        uuid = await(id);
        AtomicReference<String[]> keys = new AtomicReference<>();
        new CreateKeysTask(keys::set).execute(1024);
        // The task answers a two-element array: the public key first, the private key second.
        publicKey = await(keys)[0];
        privateKey = keys.get()[1];
        AtomicReference<Integer> code = new AtomicReference<>();
        new HTTPUpdatePublicKey(code::set, serverAddress).execute(uuid, publicKey);
        assertEquals(200, (int) await(code));
    }

    /** Makes this user the app's own user: id, server address and keys. */
    public TestUser install(Context context) {
        // commit writes at once, so app code run right after reads these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Constants.SP_CUSTOM_SERVER_ADDRESS, serverAddress)
                .putString(Constants.SP_GIVEN_UUID, uuid).commit();
        new DatabaseHelper(context).updateMyKeyPair(null, publicKey, privateKey);
        return this;
    }

    public String loadKey(String receiverUuid) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        new HTTPLoadRecipientPublicKey((result, key) -> answer.set(result + " " + key), serverAddress).execute(receiverUuid);
        return await(answer);
    }

    /** Sends a message with HTTPInsertMessage; answers "code output". */
    public String insert(String receiverUuid, String text, String receiverKey) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        new HTTPInsertMessage(new HTTPInsertMessageInterface() {
            @Override
            public void onInsertMessageCompleted(int result, String insertMessageOutput, String plainTextMsg) {
                answer.set(result + " " + insertMessageOutput);
            }

            @Override
            public void onMessageCiphered(String ciphered_message) {
            }
        }, serverAddress).execute(uuid, receiverUuid, text, receiverKey);
        return await(answer);
    }

    /** Sends with the receiver's key from the server; answers the new message id. */
    public String send(String receiverUuid, String text) throws Exception {
        // loadKey answers "200 key" and insert "200 id"; each substring(4) strips that code. Other
        // codes are stripped the same way, so "404 null" would pass "null" on as the key.
        return insert(receiverUuid, text, loadKey(receiverUuid).substring(4)).substring(4);
    }

    /** Fetches new messages, and the delivery marks of the given sent ids. */
    public int fetch(String... sentIds) throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        new HTTPGetNewMessages(new HTTPGetNewMessagesInterface() {
            @Override
            public void onGetNewMessagesCompleted(int result, JSONArray messagesArray) {
                messages = messagesArray;
                code.set(result);
            }

            @Override
            public void onMessagesDeliveredCompleted(Integer result, ArrayList<String> messageIdCheckList) {
                deliveredIds = messageIdCheckList;
            }
        }, serverAddress, new ArrayList<>(Arrays.asList(sentIds))).execute(uuid);
        // Waits only for the messages code; deliveredIds is not waited for.
        return await(code);
    }

    public String decrypt(JSONObject message) throws Exception {
        // RSA.decrypt with the private key recovers the aesKey text, AES_CBC.keys turns it into
        // keys, and they decrypt the message field.
        return AES_CBC.decryptString(new AES_CBC.CipherTextIvMac(message.getString("message")),
                AES_CBC.keys(RSA.decrypt(message.getString("aesKey"), privateKey)));
    }

    public int markReceived(String... ids) throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        // No user id is sent; the answer is the HTTP code alone.
        new HTTPSetMessageReceived(code::set, serverAddress, new ArrayList<>(Arrays.asList(ids))).execute();
        return await(code);
    }
}
