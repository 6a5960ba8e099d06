/*
 * Drives MainActivity against the test server. start() builds the activity and keeps its
 * controller so the @After step can pause polling. Covered flows are first start, which saves the
 * server address, gets an id and stores the database key in SecurePreferences; adding contacts,
 * where duplicates are kept once and empty or unknown ids are refused; contacts who wrote
 * appearing with unread count and last-activity text, and opening a conversation; and launching
 * the key generator and the QR scanner, whose result fills the id field.
 */
package com.valrotia.cryptomessenger;

import static com.valrotia.cryptomessenger.TestUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.valrotia.crypto.SecurePreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTestCase {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private ActivityController<MainActivity> controller;

    @After
    public void stopPoller() {
        // Pausing stops the polling; controller is only set in start(), so every test must call
        // it.
        controller.pause();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private String conversation(MainActivity activity, int position) {
        // Rows are read through their toString, which the tests expect to start with the uuid and
        // the unread count in parentheses and to end with the last-activity text.
        return ((ListView) activity.findViewById(R.id.conversationsList)).getAdapter().getItem(position).toString();
    }

    private int conversationCount(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.conversationsList)).getAdapter().getCount();
    }

    @Test
    public void firstStartGetsAndShowsAnIdAndMakesTheDatabaseKey() throws Exception {
        // No user is installed here, so saving the address triggers the request for a new id,
        // which arrives asynchronously.
        MainActivity activity = start();
        TextView myIdText = activity.findViewById(R.id.myIdText);
        ((EditText) activity.findViewById(R.id.serverAddressEditText)).setText(address);
        activity.findViewById(R.id.saveServerAddressBtn).performClick();
        waitUntil(() -> myIdText.length() > 0);

        String myUuid = preferences.getString(Constants.SP_GIVEN_UUID, null);
        assertEquals(myUuid, myIdText.getText().toString());
        assertEquals(address, preferences.getString(Constants.SP_CUSTOM_SERVER_ADDRESS, null));
        // The database key is read from SecurePreferences under the secured name, and the plain
        // preference must be absent.
        assertNotNull(new SecurePreferences(context, "SECURE_PREFERENCES_PASSWORD", null).getString(Constants.SP_SQL_AES_KEY_SECURED, null));
        assertFalse(preferences.contains(Constants.SP_SQL_AES_KEY));
    }

    @Test
    public void addsAKnownContactOnceAndRefusesUnknownOrEmptyIds() throws Exception {
        TestUser me = new TestUser(address).install(context);
        TestUser alice = new TestUser(address);
        MainActivity activity = start();
        EditText recipientIdEditText = activity.findViewById(R.id.recipientIdEditText);
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        // Adding alice twice clears the field each time but keeps a single conversation.
        for (int i = 0; i < 2; i++) {
            recipientIdEditText.setText(alice.uuid);
            activity.findViewById(R.id.addRecipientBtn).performClick();
            waitUntil(() -> recipientIdEditText.length() == 0);
        }
        waitUntil(() -> conversationCount(activity) == 1);
        assertTrue(conversation(activity, 0).startsWith(alice.uuid + " (0)"));
        assertEquals(1, databaseHelper.getConversations(null, me.uuid).size());

        String notFound = activity.getString(R.string.main_menu_recipient_not_found);
        // The field is empty after the adds, so the toast appears at once without waiting; it is
        // reset so the next wait sees only a new toast.
        activity.findViewById(R.id.addRecipientBtn).performClick();
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        recipientIdEditText.setText("unknown");
        // An unknown id is checked against the server asynchronously, so the test polls for the
        // toast.
        activity.findViewById(R.id.addRecipientBtn).performClick();
        waitUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(databaseHelper.recipientAlreadyExists(null, "unknown"));
        assertEquals(1, databaseHelper.getConversations(null, me.uuid).size());
    }

    @Test
    public void usersWhoWroteArriveWithUnreadCountAndLastSeenAndOpen() throws Exception {
        TestUser me = new TestUser(address).install(context);
        TestUser alice = new TestUser(address);
        // alice writes before the activity starts, so polling adds her with an unread count of 1.
        alice.send(me.uuid, "hello");
        MainActivity activity = start();

        waitUntil(() -> conversationCount(activity) == 1 && conversation(activity, 0).startsWith(alice.uuid + " (1)"));
        waitUntil(() -> conversation(activity, 0).endsWith(activity.getString(R.string.recipient_item_user_was_active)));
        TestUser erin = new TestUser(address);
        erin.send(me.uuid, "hi from erin");
        // A second poller is made by hand; it is stopped and started again so the check on erin's
        // row also runs after a restart.
        MessagesRunnableClass poller = new MessagesRunnableClass(activity, address, MessagesRunnableClass.VIEW_TYPE_MAIN_MENU, activity, null, me.uuid, null, null, true);
        waitUntil(() -> conversationCount(activity) == 2);
        poller.stopThread();
        poller.startThread();
        waitUntil(() -> conversation(activity, 1).startsWith(erin.uuid + " (1)"));
        poller.stopThread();

        ((ListView) activity.findViewById(R.id.conversationsList)).performItemClick(null, 0, 0);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(alice.uuid, conversation.getStringExtra(ConversationActivity.EXTRA_RECIPIENT_UUID));
    }

    @Test
    public void opensKeyGeneratorAndTheScannerWhoseResultFillsTheIdField() throws Exception {
        new TestUser(address).install(context);
        MainActivity activity = start();
        activity.findViewById(R.id.keyGeneratorBtn).performClick();
        assertEquals(KeyGenerator.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The scanner is started for a result; the camera permission and a camera info entry let
        // it stay open instead of finishing at once.
        activity.findViewById(R.id.scanBtn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScanner.class.getName(), scan.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<QRCodeScanner> scanner = Robolectric.buildActivity(QRCodeScanner.class, scan).setup();
        assertFalse(scanner.get().isFinishing());
        scanner.pause();

        // Returning RESULT_OK with the scan text extra puts that text into the recipient id field.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "scanned-id"));
        assertEquals("scanned-id", ((EditText) activity.findViewById(R.id.recipientIdEditText)).getText().toString());
    }
}
