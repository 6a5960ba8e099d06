/*
 * Exercises DatabaseHelper on Robolectric's SQLite. The tests cover recipients with their
 * nicknames, colours and unread counts, the single stored own key pair, message paging, delivery
 * and deletion, the kill switch that removes the database file, and upgrading a hand-built version
 * 2 database without losing rows. Every call gets the database key as its first argument, and each
 * test uses the same key throughout.
 */
package com.valrotia.cryptomessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import com.valrotia.chatview.models.MessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper databaseHelper = new DatabaseHelper(context);

    @Test
    public void conversationsKeepRecipientsColourNicknameAndUnreadCounts() {
        // Checked before any insert, so the first lookup sees no recipient.
        assertFalse(databaseHelper.recipientAlreadyExists("key", "alice"));
        databaseHelper.newConversation("key", "alice", "alicePublicKey");
        databaseHelper.newConversation("key", "bob", "bobPublicKey");
        assertTrue(databaseHelper.recipientAlreadyExists("key", "alice"));
        String aliceId = databaseHelper.getRecipientIdWithUuid("key", "alice");
        // An unknown uuid yields null rather than throwing.
        assertNull(databaseHelper.getRecipientIdWithUuid("key", "carol"));

        // Both messages are unread (0) and from alice, so her conversation counts 2.
        databaseHelper.insertConversationMessage("key", aliceId, "1", "hi", "2026-01-01", "10:00", 0, "alice");
        databaseHelper.insertConversationMessage("key", aliceId, "2", "there", "2026-01-01", "10:01", 0, "alice");
        databaseHelper.changeRecipientNickname("key", aliceId, "Alice");
        databaseHelper.setRecipientColor("key", "alice", "#FF0000");

        // The second argument is the own uuid; counts come back as strings.
        ArrayList<RecipientItem> conversations = databaseHelper.getConversations("key", "me");
        assertEquals(2, conversations.size());
        assertEquals("Alice", conversations.get(0).getNickname());
        assertEquals("2", conversations.get(0).getUnreadMessagesCount());
        assertEquals("#FF0000", conversations.get(0).getColor());
        // Bob has no messages, so his count is "0".
        assertEquals("0", conversations.get(1).getUnreadMessagesCount());

        databaseHelper.updateConversationMessagesAsRead("key", aliceId);
        assertEquals("0", databaseHelper.getConversations("key", "me").get(0).getUnreadMessagesCount());

        // Deleting alice also removes her messages, so reading them by her old id returns an empty
        // list.
        databaseHelper.recipientUpdateKey("key", "bob", "bobNewKey");
        databaseHelper.deleteRecipient("key", aliceId);
        assertFalse(databaseHelper.recipientAlreadyExists("key", "alice"));
        assertTrue(databaseHelper.getConversationMessages("key", aliceId, "20", "me", "Alice", true).isEmpty());
    }

    @Test
    public void ownKeysAreInsertedThenUpdated() {
        // With no row yet the cursor is empty; two updates still leave one row holding the latest
        // pair, public key in column 0 and private key in column 1.
        assertEquals(0, databaseHelper.getMyKeys("key").getCount());
        databaseHelper.updateMyKeyPair("key", "public1", "private1");
        databaseHelper.updateMyKeyPair("key", "public2", "private2");
        Cursor cursor = databaseHelper.getMyKeys("key");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("public2", cursor.getString(0));
        assertEquals("private2", cursor.getString(1));
        cursor.close();
    }

    @Test
    public void messagesInOrderDeliveredAndDeleted() {
        databaseHelper.newConversation("key", "alice", "alicePublicKey");
        databaseHelper.newConversation("key", "bob", "bobPublicKey");
        String aliceId = databaseHelper.getRecipientIdWithUuid("key", "alice");
        String bobId = databaseHelper.getRecipientIdWithUuid("key", "bob");
        ArrayList<String> ids = new ArrayList<>();
        // Seeds 25 read messages for alice, even indexes from "me"; the ids returned are local row
        // ids, kept for deleting later.
        for (int i = 0; i < 25; i++) {
            ids.add(databaseHelper.insertConversationMessage("key", aliceId, "s" + i, "m" + i, "2026-01-01", "10:00", 1, i % 2 == 0 ? "me" : "alice"));
        }
        // Bob's message reuses server id "s1" so the delivery update below can be shown to stay
        // within one conversation.
        databaseHelper.insertConversationMessage("key", bobId, "s1", "to bob", "2026-01-01", "10:00", 1, "me");

        // The limit is passed as a string; the newest 20 come back oldest first: 25 - 20 = 5, so
        // m5..m24.
        ArrayList<MessageItem> last = databaseHelper.getConversationMessages("key", aliceId, "20", "me", "Alice", true);
        assertEquals(20, last.size());
        assertEquals("m5", last.get(0).getMessage());
        assertEquals("m24", last.get(19).getMessage());
        // m24 has an even index, so it is mine: right side with nickname "Me"; m23 is alice's and
        // takes the nickname passed in.
        assertTrue(last.get(19).getIsRightMessage());
        assertEquals("Me", last.get(19).getNickname());
        assertEquals("Alice", last.get(18).getNickname());

        // Own messages not delivered: the newest 20, oldest first
        ArrayList<String> notDelivered = databaseHelper.getNotDeliveredMessagesForConversation("key", aliceId, "me");
        // All 13 own messages (even i from 0 to 24) fit under the limit of 20, so the list starts
        // with s0.
        assertEquals(13, notDelivered.size());
        assertEquals("s0", notDelivered.get(0));
        // A null recipient id yields an empty list.
        assertTrue(databaseHelper.getNotDeliveredMessagesForConversation("key", null, "me").isEmpty());

        // s1 is alice's own message, so only s0 and s2 change and s4 becomes the oldest
        // undelivered; bob's "s1" stays undelivered.
        databaseHelper.updateConversationMessagesAsDelivered("key", aliceId, Arrays.asList("s0", "s1", "s2"));
        assertEquals("s4", databaseHelper.getNotDeliveredMessagesForConversation("key", aliceId, "me").get(0));
        assertEquals(1, databaseHelper.getNotDeliveredMessagesForConversation("key", bobId, "me").size());

        // deleteMessage takes the local id returned by insert; removing m24 makes m23 the newest.
        databaseHelper.deleteMessage("key", ids.get(24));
        assertEquals("m23", databaseHelper.getConversationMessages("key", aliceId, "1", "me", "Alice", true).get(0).getMessage());
        databaseHelper.deleteConversationMessages("key", aliceId);
        assertTrue(databaseHelper.getConversationMessages("key", aliceId, "20", "me", "Alice", true).isEmpty());
        // Clearing alice's messages leaves bob's single message in place.
        assertEquals(1, databaseHelper.getConversationMessages("key", bobId, "20", "me", "Bob", true).size());
    }

    @Test
    public void killSwitchRemovesTheDatabaseFile() {
        databaseHelper.newConversation("key", "alice", "alicePublicKey");
        // The insert above creates the file, so its removal by killSwitch can be observed.
        assertTrue(context.getDatabasePath(Constants.DATABASE_NAME).exists());
        databaseHelper.killSwitch(context);
        assertFalse(context.getDatabasePath(Constants.DATABASE_NAME).exists());
    }

    @Test
    public void upgradeFromVersion2KeepsRows() {
        // Builds a version 2 database by hand under the same name: uuid is an INTEGER column and
        // there is no colour column, with one key row, alice, and one unread message for recipient
        // 1.
        SQLiteOpenHelper version2 = new SQLiteOpenHelper(context, Constants.DATABASE_NAME, null, 2) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE KEY(id INTEGER PRIMARY KEY, public_key TEXT, private_key TEXT)");
                db.execSQL("CREATE TABLE RECIPIENT(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid INTEGER, public_key TEXT, nickname TEXT)");
                db.execSQL("CREATE TABLE MESSAGE(id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, message TEXT, date_string TEXT, time_string TEXT, is_read INTEGER, sender_uuid TEXT)");
                db.execSQL("INSERT INTO KEY(public_key, private_key) VALUES ('public', 'private')");
                db.execSQL("INSERT INTO RECIPIENT(uuid, public_key, nickname) VALUES ('alice', 'alicePublicKey', 'Alice')");
                db.execSQL("INSERT INTO MESSAGE(rid, message, date_string, time_string, is_read, sender_uuid) VALUES (1, 'old', '2020-01-01', '10:00', 0, 'alice')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening and closing writes the file at version 2, so the next DatabaseHelper access runs
        // its upgrade on these rows.
        version2.getWritableDatabase().close();

        assertTrue(databaseHelper.recipientAlreadyExists("key", "alice"));
        RecipientItem alice = databaseHelper.getConversations("key", "me").get(0);
        assertEquals("Alice", alice.getNickname());
        // The colour is null because version 2 had no colour data to carry over.
        assertNull(alice.getColor());
        // Recipient id "1" is alice's autoincrement id from the old table.
        assertEquals("old", databaseHelper.getConversationMessages("key", "1", "20", "me", "Alice", true).get(0).getMessage());
        Cursor keys = databaseHelper.getMyKeys("key");
        keys.moveToFirst();
        assertEquals("private", keys.getString(1));
        keys.close();
    }
}
