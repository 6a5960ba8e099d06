/*
 * Drives the long-press dialog of MessageView under Robolectric. Two messages are stored with
 * DatabaseHelper and read back as MessageItems, one more item with id "-1" is added only to the
 * list, and all three go to the view. Each press builds a row through the adapter, takes the
 * dialog it opened, and presses copy, delete or dismiss; the test then checks the clipboard, the
 * view's count, the stored rows and the toast.
 */
package com.valrotia.cryptomessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.util.AttributeSet;

import com.valrotia.chatview.models.MessageItem;
import com.valrotia.chatview.views.MessageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageViewTest {

    private Dialog longPress(MessageView messageView, int position) {
        // A new row view is built with no recycled view and long-clicked; getLatestDialog then
        // returns the dialog that click showed.
        messageView.getAdapter().getView(position, null, messageView).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressDialogCopiesDeletesAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper databaseHelper = new DatabaseHelper(activity);
        databaseHelper.newConversation("key", "alice", "alicePublicKey");
        String aliceId = databaseHelper.getRecipientIdWithUuid("key", "alice");
        databaseHelper.insertConversationMessage("key", aliceId, "1", "first", "2026-01-01", "10:00", 1, "alice");
        databaseHelper.insertConversationMessage("key", aliceId, "2", "second", "2026-01-01", "10:01", 1, "alice");
        ArrayList<MessageItem> messageItems = databaseHelper.getConversationMessages("key", aliceId, "20", "me", "Alice", true);
        // This item has no database row, so deleting it later is expected to fail.
        messageItems.add(new MessageItem("-1", null, "not saved", "2026-01-01", "10:02", "me", "alice", true, "Me", 0, true));

        MessageView messageView = new MessageView(activity, (AttributeSet) null);
        messageView.setContext(activity);
        messageView.setDatabaseHelper(databaseHelper);
        messageView.setSQL_KEY("key");
        messageView.setInitialMessages(messageItems);

        Dialog dialog = longPress(messageView, 0);
        dialog.findViewById(R.id.copyToClipBoardBtn).performClick();
        assertEquals("first", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(dialog.isShowing());

        // Deleting row 0 removes "first" from both the view and the database: the list goes from 3
        // to 2 items and the stored messages from 2 to 1.
        longPress(messageView, 0).findViewById(R.id.deleteMessageBtn).performClick();
        assertEquals(2, messageView.getCount());
        assertEquals("second", ((MessageItem) messageView.getItemAtPosition(0)).getMessage());
        assertEquals(1, databaseHelper.getConversationMessages("key", aliceId, "20", "me", "Alice", true).size());

        // Row 1 is now the unsaved "-1" item; its delete keeps the count at 2 and shows the error
        // toast.
        longPress(messageView, 1).findViewById(R.id.deleteMessageBtn).performClick();
        assertEquals(2, messageView.getCount());
        assertEquals("Error on deleting message", ShadowToast.getTextOfLatestToast());

        dialog = longPress(messageView, 0);
        dialog.findViewById(R.id.dismissBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, messageView.getCount());
    }
}
