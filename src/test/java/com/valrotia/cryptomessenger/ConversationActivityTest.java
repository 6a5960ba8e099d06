/*
 * Drives ConversationActivity under Robolectric against the test server whose address
 * ServerTestCase supplies. Each test first installs a fresh TestUser as the device's own user.
 * open() then builds the activity from the same extras a list click would send, and the @After
 * step pauses that controller. Three flows are covered: paging the stored history with read,
 * delivered and alignment marks; sending a message that reaches the server encrypted and later
 * gains its delivered mark; and receiving messages that are decrypted, stored and acknowledged,
 * including ones whose keys do not fit.
 */
package com.valrotia.cryptomessenger;

import static com.valrotia.cryptomessenger.TestUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrotia.chatview.models.MessageItem;
import com.valrotia.chatview.views.MessageView;
import com.valrotia.crypto.AES_CBC;
import com.valrotia.crypto.RSA;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ConversationActivityTest extends ServerTestCase {

    /**
     * The helper writes to the same database file the activity reads, so rows seeded here appear
     * on screen.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper databaseHelper = new DatabaseHelper(context);
    private TestUser me;
    private ActivityController<ConversationActivity> controller;

    @Before
    public void installMe() throws Exception {
        // A fresh user is made per test so server-side messages from earlier tests cannot leak in.
        me = new TestUser(address).install(context);
    }

    @After
    public void stopPoller() {
        // Pausing stops the activity's polling so it does not outlive the test; controller is only
        // assigned in open(), so every test must call open() before it ends.
        controller.pause();
    }

    /** Opens the conversation with a saved contact as the launcher's list does. */
    private MessageView open(String uuid) {
        // The first argument is the database key; these tests pass null throughout.
        String recipientId = databaseHelper.getRecipientIdWithUuid(null, uuid);
        // setup() runs the activity through create, start and resume, so polling is already
        // running when this returns.
        controller = Robolectric.buildActivity(ConversationActivity.class, new Intent(context, ConversationActivity.class)
                .putExtra(ConversationActivity.EXTRA_RECIPIENT_ID, recipientId)
                .putExtra(ConversationActivity.EXTRA_RECIPIENT_UUID, uuid)
                .putExtra(ConversationActivity.EXTRA_RECIPIENT_NICKNAME, "Alice")).setup();
        return controller.get().findViewById(R.id.messageView);
    }

    private String message(MessageView messageView, int position) {
        return ((MessageItem) messageView.getItemAtPosition(position)).getMessage();
    }

    /**
     * Robolectric does not deliver scroll events, so the list is moved to position 0, the main
     * looper is drained so layout settles, the idle-scroll callback is fired by hand to trigger
     * loading older messages, and the looper is drained again so the loaded page is applied.
     */
    private void scrollToTop(MessageView messageView) {
        messageView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().onScrollStateChanged(messageView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts raw JSON straight to the server's insert endpoint, bypassing the app, so the tests can
     * plant messages the app would never send; the response is closed without being read.
     */
    private void post(JSONObject message) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(address + "/insert/message")
                .post(RequestBody.create(MediaType.parse("application/json"), message.toString())).build()).execute().close();
    }

    @Test
    public void showsTheLast20MessagesReadAndLoadsOlderOnesAtTheTop() {
        databaseHelper.newConversation(null, "alice", "alicePublicKey");
        String aliceId = databaseHelper.getRecipientIdWithUuid(null, "alice");
        // Seeds 50 unread messages, s0..s49 with text m0..m49; even indexes are from me and odd
        // ones from alice.
        for (int i = 0; i < 50; i++) {
            databaseHelper.insertConversationMessage(null, aliceId, "s" + i, "m" + i, "2026-01-01", "10:00", 0, i % 2 == 0 ? me.uuid : "alice");
        }
        // Only s48 is marked delivered; it is mine and lands at position 18 of the first page.
        databaseHelper.updateConversationMessagesAsDelivered(null, aliceId, java.util.Collections.singletonList("s48"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.SP_SQL_AES_KEY, "key").commit();
        MessageView messageView = open("alice");

        // The first page is the newest 20: 50 - 20 = 30, so m30 is at the top and m49 at the
        // bottom.
        assertEquals(20, messageView.getCount());
        assertEquals("m30", message(messageView, 0));
        assertEquals("m49", message(messageView, 19));
        // Opening the conversation marks its messages read, so the unread count drops to "0".
        assertEquals("0", databaseHelper.getConversations(null, me.uuid).get(0).getUnreadMessagesCount());
        // Position 18 is m48, an own, delivered message: aligned to the end with its delivered
        // mark visible.
        View own = messageView.getAdapter().getView(18, null, messageView);
        assertEquals(Gravity.END, ((LinearLayout) own).getGravity() & Gravity.END);
        assertEquals(View.VISIBLE, own.findViewById(R.id.deliveredMark).getVisibility());
        // Position 19 is m49 from alice: aligned to the start, showing the nickname from the
        // intent extra and the date and time joined by one space.
        View partner = messageView.getAdapter().getView(19, null, messageView);
        assertEquals(Gravity.START, ((LinearLayout) partner).getGravity() & Gravity.START);
        assertEquals("Alice", ((TextView) partner.findViewById(R.id.nicknameText)).getText().toString());
        assertEquals("2026-01-01 10:00", ((TextView) partner.findViewById(R.id.dateTimeText)).getText().toString());

        // Long-clicking the top item (m30) opens a dialog whose delete button removes it.
        messageView.getAdapter().getView(0, null, messageView).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteMessageBtn).performClick();
        // Simulates the server answering a send with status 200, server id s50 and text "sent";
        // the one-second idle lets the posted work append it.
        controller.get().onInsertMessageCompleted(200, "s50", "sent");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        scrollToTop(messageView);
        // After the delete the page holds m31..m49 plus "sent", 20 items; loading older adds the
        // 20 before m31, skipping the deleted m30, i.e. m10..m29, giving 40.
        assertEquals(40, messageView.getCount());
        assertEquals("m10", message(messageView, 0));
        // The item that was on top (m31, now index 20) stays the first visible one, so the load
        // does not jump the view.
        assertEquals("m31", message(messageView, messageView.getFirstVisiblePosition()));
        scrollToTop(messageView);
        // Only m0..m9 remain older, so the second load adds 10 for 50, with "sent" still last.
        assertEquals(50, messageView.getCount());
        assertEquals("m0", message(messageView, 0));
        assertEquals("sent", message(messageView, 49));
    }

    @Test
    public void sentMessageReachesTheServerEncryptedAndGetsItsDeliveredMark() throws Exception {
        TestUser alice = new TestUser(address);
        // The stored key "oldKey" is not alice's real key, yet alice decrypts below, so the send
        // path has to use the key the server holds for her.
        databaseHelper.newConversation(null, alice.uuid, "oldKey");
        String aliceId = databaseHelper.getRecipientIdWithUuid(null, alice.uuid);
        MessageView messageView = open(alice.uuid);
        EditText messageEditText = controller.get().findViewById(R.id.messageEditText);
        messageEditText.setText("hi alice");
        controller.get().findViewById(R.id.sendBtn).performClick();
        // Sending is asynchronous, so the test polls until the list holds the new item.
        waitUntil(() -> messageView.getCount() == 1);

        MessageItem sent = (MessageItem) messageView.getItemAtPosition(0);
        assertTrue(sent.getIsRightMessage());
        assertEquals("hi alice", sent.getMessage());
        assertEquals("", messageEditText.getText().toString());
        alice.fetch();
        JSONObject onServer = alice.messages.getJSONObject(0);
        // The server holds ciphertext, not the typed text, and only alice's private key recovers
        // it.
        assertNotEquals("hi alice", onServer.getString("message"));
        assertEquals("hi alice", alice.decrypt(onServer));
        // The server id returned on insert is kept on the list item and in the stored row; the "1"
        // limit reads just the newest row.
        assertEquals(onServer.getString("id"), sent.getMessageServerId());
        assertEquals(sent.getMessageServerId(), databaseHelper.getConversationMessages(null, aliceId, "1", me.uuid, "Alice", true).get(0).getMessageServerId());
        // The mark stays GONE until the recipient acknowledges the message.
        assertEquals(View.GONE, (int) sent.getMessageDelivered());

        alice.markReceived(onServer.getString("id"));
        // Pause and resume restart polling, which asks the server about own messages not yet
        // delivered and then shows the mark.
        controller.pause().resume();
        waitUntil(() -> sent.getMessageDelivered() == View.VISIBLE);
        assertTrue(databaseHelper.getNotDeliveredMessagesForConversation(null, aliceId, me.uuid).isEmpty());
    }

    @Test
    public void receivedMessagesAreDecryptedSavedAcknowledgedAndShown() throws Exception {
        TestUser alice = new TestUser(address);
        databaseHelper.newConversation(null, alice.uuid, alice.publicKey);
        // The text is encrypted with one random AES key while a different random key is
        // RSA-encrypted for me, so the key unwraps but does not fit the message.
        JSONObject wrongKey = new JSONObject().put("in_sender_uuid", alice.uuid).put("in_receiver_uuid", me.uuid)
                .put("in_message", AES_CBC.encrypt("secret", AES_CBC.generateKey()).toString())
                .put("in_aes_key", RSA.encrypt(AES_CBC.generateKey().toString(), me.publicKey));
        // Its AES key encrypted for alice, not me: skipped, and the rest of the batch still arrives
        post(new JSONObject(wrongKey.toString()).put("in_aes_key", RSA.encrypt(AES_CBC.generateKey().toString(), alice.publicKey)));
        // Messages reach the server in this order: the one keyed for alice, a proper "hello", then
        // the one with the mismatched AES key.
        String helloId = alice.send(me.uuid, "hello");
        post(wrongKey);

        MessageView messageView = open(alice.uuid);
        // Only two items appear: the one keyed for alice is dropped and the mismatched one becomes
        // a notice.
        waitUntil(() -> messageView.getCount() == 2);
        MessageItem hello = (MessageItem) messageView.getItemAtPosition(0);
        assertEquals("hello", hello.getMessage());
        assertFalse(hello.getIsRightMessage());
        assertEquals("Alice", hello.getNickname());
        String wrongKeyText = context.getString(R.string.message_runnable_class_recipient_may_use_wrong_key);
        // The wrong-key notice replaces the text both on screen and in the stored row.
        assertEquals(wrongKeyText, message(messageView, 1));
        assertEquals(wrongKeyText, databaseHelper.getConversationMessages(null, databaseHelper.getRecipientIdWithUuid(null, alice.uuid),
                "20", me.uuid, "Alice", true).get(1).getMessage());

        alice.fetch(helloId);
        // Fetching with hello's id, alice must see exactly that id in deliveredIds, so the
        // activity acknowledged hello to the server.
        assertEquals(java.util.Collections.singletonList(helloId), alice.deliveredIds);
    }
}
