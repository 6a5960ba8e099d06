/*
 * Lets the user create an RSA key pair of a chosen size, upload the public half to the server,
 * store both halves in the encrypted database, and print either stored key to an on-screen
 * console. A click on the generate button shows a progress dialog and starts CreateKeysTask. Its
 * onKeysCreated callback starts the upload and writes the pair through
 * DatabaseHelper.updateMyKeyPair, which inserts a row when none exists and updates it otherwise.
 * The upload's onUpdateKeyTaskCompleted callback closes the dialog and reports the result. SQL_KEY
 * is read once in onCreate and passed as the password to every database call, so onCreate must run
 * before any button or callback touches the helper.
 */
package com.valrotia.cryptomessenger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jraska.console.Console;
import com.valrotia.crypto.CreateKeysTask;
import com.valrotia.crypto.OnKeysCreated;
import com.valrotia.crypto.SecurePreferences;
import com.valrotia.http.HTTPUpdatePublicKey;
import com.valrotia.http.HTTPUpdatePublicKeyInterface;

import java.util.ArrayList;
import java.util.Arrays;

public class KeyGenerator extends AppCompatActivity implements OnKeysCreated, HTTPUpdatePublicKeyInterface {

    /**
     * Database password from Utils.getSecuredSQLAesKeyPreference; it is the db argument of each
     * DatabaseHelper call made here.
     */
    private String SQL_KEY;
    private DatabaseHelper databaseHelper;
    private Utils utils = new Utils();
    /**
     * Created and shown only by the generate button and dismissed only in
     * onUpdateKeyTaskCompleted, so that callback depends on a generation having been started from
     * this activity first.
     */
    private ProgressDialog keyProgressDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Used together with sharedPreferences only to obtain SQL_KEY.
     */
    private SharedPreferences securePreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_generator);

        final Spinner keySizeSpinner = findViewById(R.id.keySizeSpinner);
        final Button generateKeysButton = findViewById(R.id.generateKeysBtn);
        final Button viewPublicKeyButton = findViewById(R.id.viewPublicKeyBtn);
        final Button viewPrivateKeyButton = findViewById(R.id.viewPrivateKeyBtn);

        Console.clear();

        // Setup preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        securePreferences = new SecurePreferences(this, "SECURE_PREFERENCES_PASSWORD", null);

        // Get App keys SQL Cipher key
        SQL_KEY = utils.getSecuredSQLAesKeyPreference(this, sharedPreferences, securePreferences);

        // Setup database
        databaseHelper = new DatabaseHelper(this);

        // Spinner for RSA key size
        final ArrayList<Integer> pubPrivKeySizeList = new ArrayList<>();
        // Thirteen sizes in bits, from 1024 to 4096 in steps of 256; the list is final because the
        // click handler maps the spinner position back into it.
        pubPrivKeySizeList.addAll(Arrays.asList(1024, 1280, 1536, 1792, 2048, 2304, 2560, 2816, 3072, 3328, 3584, 3840, 4096));
        ArrayAdapter<Integer> pubPrivKeySizeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, pubPrivKeySizeList);
        pubPrivKeySizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keySizeSpinner.setAdapter(pubPrivKeySizeAdapter);
        // Position 4 makes 2048 the default (1024 + 4 × 256).
        keySizeSpinner.setSelection(4);

        // Generate RSA keys button
        generateKeysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyProgressDialog = new ProgressDialog(KeyGenerator.this);
                keyProgressDialog.setMessage(getString(R.string.main_menu_creating_keys));
                keyProgressDialog.setCanceledOnTouchOutside(false);
                keyProgressDialog.show();
                // Passes the list entry at the spinner's current position, so position 4 passes
                // 2048; the task reports back through onKeysCreated.
                new CreateKeysTask(KeyGenerator.this).execute(pubPrivKeySizeList.get(keySizeSpinner.getSelectedItemPosition()));
            }
        });

        // Show public key button
        viewPublicKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Console.clear();
                // getMyKeys returns at most one row, with the public key in column 0 and the
                // private key in column 1; the caller must close the cursor, which is why both
                // branches close it.
                Cursor cursor = databaseHelper.getMyKeys(SQL_KEY);
                if (cursor.getCount() == 0) {
                    Toast.makeText(KeyGenerator.this, R.string.main_menu_public_key_not_found, Toast.LENGTH_SHORT).show();
                    cursor.close();
                } else {
                    cursor.moveToFirst();
                    Console.write(cursor.getString(0));
                    cursor.close();
                }
            }
        });

        // Show private key button
        viewPrivateKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Console.clear();
                Cursor cursor = databaseHelper.getMyKeys(SQL_KEY);
                if (cursor.getCount() == 0) {
                    Toast.makeText(KeyGenerator.this, R.string.main_menu_private_key_not_found, Toast.LENGTH_SHORT).show();
                    cursor.close();
                } else {
                    cursor.moveToFirst();
                    // Column 1 is the private key, following the select order in getMyKeys.
                    Console.write(cursor.getString(1));
                    cursor.close();
                }
            }
        });
    }

    /**
     * When all keys are created
     *
     * @param keys [0] public [1] private
     */
    @Override
    public void onKeysCreated(String[] keys) {

        // Send public key to server
        new HTTPUpdatePublicKey(this, sharedPreferences.getString(Constants.SP_CUSTOM_SERVER_ADDRESS, "")).execute(sharedPreferences.getString(Constants.SP_GIVEN_UUID, ""), keys[0]);

        // Save keys to SQL Cipher database
        databaseHelper.updateMyKeyPair(SQL_KEY, keys[0], keys[1]);
    }

    /**
     * On public key update to server task completed
     *
     * @param responseCode Server HTTP code
     */
    @Override
    public void onUpdateKeyTaskCompleted(int responseCode) {
        // Dismissed before the response code is checked, so the dialog goes away on success and on
        // failure alike.
        keyProgressDialog.dismiss();
        // Only HTTP 200 counts as success; for any other code, the code is appended after the
        // error string in the dialog title.
        if (responseCode == 200) {
            // Set shared preference that my account has public key
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            // Records that the server accepted the public key; this flag is set only after a 200
            // response.
            editor.putBoolean(Constants.SP_RSA_KEY_CREATED, true);
            editor.apply();
            genericSuccessDialog(getString(R.string.success), getString(R.string.main_menu_created_key_successfully));
        } else {
            genericErrorDialog(getString(R.string.error) + " " + responseCode, getString(R.string.main_menu_error_on_sending_public_key));
        }
    }

    /**
     * Generic error dialog
     *
     * @param title of message
     * @param body  message
     */
    private void genericErrorDialog(String title, String body) {
        // Skips the dialog while the activity is finishing, because showing a dialog on a
        // finishing activity can fail with a window token error.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }
                    ).setIcon(R.drawable.ic_error_small).show();
        }
    }

    /**
     * Generic success dialog
     *
     * @param title of message
     * @param body  message
     */
    private void genericSuccessDialog(String title, String body) {
        // Uses the same finishing guard as the error dialog.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the success dialog also closes this activity and ends the
                            // key generation screen.
                            finish();
                        }
                    }
                    ).setIcon(R.mipmap.logo).show();
        }
    }

}
