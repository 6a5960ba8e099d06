/*
 * Drives the KeyGenerator activity against the test server. The @Before step points the custom
 * server address at that server; generate() clicks the button, waits for the progress dialog to
 * give way to a result dialog and returns it. Covered flows are the success path, where the pair
 * is stored, the public key is served back and the created flag is set, the error path showing the
 * HTTP code, and showing stored keys in the console or a not-found toast.
 */
package com.valrotia.cryptomessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.http.HTTPLoadRecipientPublicKey;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class KeyGeneratorTest extends ServerTestCase {

    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setServerAddress() {
        // commit() writes synchronously, so the activity sees the address when it is created.
        preferences.edit().putString(Constants.SP_CUSTOM_SERVER_ADDRESS, address).commit();
    }

    /**
     * Key creation runs off the main thread, so the helper checks the progress dialog, polls until
     * another dialog becomes the latest, confirms the progress dialog was dismissed and returns
     * that result dialog.
     */
    private AlertDialog generate(KeyGenerator activity) throws Exception {
        activity.findViewById(R.id.generateKeysBtn).performClick();
        ProgressDialog progressDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progressDialog.isShowing());
        TestUser.waitUntil(() -> ShadowDialog.getLatestDialog() != progressDialog);
        assertFalse(progressDialog.isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void generateSavesThePairSendsThePublicKeyAndShowsSuccess() throws Exception {
        // A registered uuid is used as the own uuid so the server accepts the public-key update.
        String myUuid = new TestUser(address).uuid;
        preferences.edit().putString(Constants.SP_GIVEN_UUID, myUuid).commit();
        KeyGenerator activity = Robolectric.buildActivity(KeyGenerator.class).setup().get();
        // The spinner defaults to 2048.
        assertEquals(2048, ((Spinner) activity.findViewById(R.id.keySizeSpinner)).getSelectedItem());

        AlertDialog dialog = generate(activity);
        assertEquals(activity.getString(R.string.success), shadowOf(dialog).getTitle());
        // Own keys are read with a null database key, as the activity stores them.
        Cursor keys = new DatabaseHelper(activity).getMyKeys(null);
        keys.moveToFirst();
        AtomicReference<String> servedKey = new AtomicReference<>();
        // The server's copy of my public key must equal the stored one in column 0, proving the
        // upload.
        new HTTPLoadRecipientPublicKey((result, key) -> servedKey.set(key), address).execute(myUuid);
        assertEquals(keys.getString(0), TestUser.await(servedKey));
        assertTrue(preferences.getBoolean(Constants.SP_RSA_KEY_CREATED, false));

        // The positive button on the success dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUser.waitUntil(activity::isFinishing);
    }

    @Test
    public void serverErrorShowsTheErrorDialogWithItsCode() throws Exception {
        // Appending "/x" puts every endpoint under a path the server answers with 404, so the
        // title becomes the error text, a space and "404".
        preferences.edit().putString(Constants.SP_CUSTOM_SERVER_ADDRESS, address + "/x").commit();
        KeyGenerator activity = Robolectric.buildActivity(KeyGenerator.class).setup().get();
        Spinner keySizeSpinner = activity.findViewById(R.id.keySizeSpinner);
        // Position 0 of the spinner holds 1024.
        keySizeSpinner.setSelection(0);
        assertEquals(1024, keySizeSpinner.getSelectedItem());

        AlertDialog dialog = generate(activity);
        assertEquals(activity.getString(R.string.error) + " 404", shadowOf(dialog).getTitle());
        // After a failed upload the created flag stays false.
        assertFalse(preferences.getBoolean(Constants.SP_RSA_KEY_CREATED, false));
    }

    @Test
    public void storedKeysShowInTheConsoleElseNotFound() {
        KeyGenerator activity = Robolectric.buildActivity(KeyGenerator.class).setup().get();
        TextView console = activity.findViewById(R.id.console);
        // With no stored pair each button shows its own not-found toast; after a pair is stored
        // they show the raw key text in the console instead.
        activity.findViewById(R.id.viewPublicKeyBtn).performClick();
        assertEquals(activity.getString(R.string.main_menu_public_key_not_found), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.viewPrivateKeyBtn).performClick();
        assertEquals(activity.getString(R.string.main_menu_private_key_not_found), ShadowToast.getTextOfLatestToast());

        new DatabaseHelper(activity).updateMyKeyPair(null, "publicKeyText", "privateKeyText");
        activity.findViewById(R.id.viewPublicKeyBtn).performClick();
        assertEquals("publicKeyText", console.getText().toString());
        activity.findViewById(R.id.viewPrivateKeyBtn).performClick();
        assertEquals("privateKeyText", console.getText().toString());
    }
}
