package com.valrotia.cryptomessenger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valrotia.chatview.models.MessageItem;
import com.valrotia.crypto.SecurePreferences;
import com.valrotia.http.HTTPCheckRecipientExistence;
import com.valrotia.http.HTTPCheckRecipientExistenceInterface;
import com.valrotia.http.HTTPGetNewRecipients;
import com.valrotia.http.HTTPGetNewRecipientsInterface;
import com.valrotia.http.HTTPGetNewUniqueID;
import com.valrotia.http.HTTPGetNewUniqueIDInterface;
import com.valrotia.http.HTTPGetRecipientsActivityTimes;
import com.valrotia.http.HTTPGetRecipientsActivityTimesListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Launcher: own id, adding a contact, the conversations list and the way to the key generator.
 */
public class MainActivity extends AppCompatActivity implements MessagesRunnableClassInterface, HTTPGetNewUniqueIDInterface,
        HTTPCheckRecipientExistenceInterface, HTTPGetNewRecipientsInterface, HTTPGetRecipientsActivityTimesListener {

    private String SQL_KEY;
    private DatabaseHelper databaseHelper;
    private Utils utils = new Utils();
    private SharedPreferences sharedPreferences;
    private SharedPreferences securePreferences;
    private String customServerAddress;
    private String myUid;
    private MessagesRunnableClass messagesRunnableClass;
    private ArrayList<RecipientItem> recipientItems = new ArrayList<>();
    private ArrayAdapter<String> conversationsAdapter;
    private TextView myIdText;
    private EditText recipientIdEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final EditText serverAddressEditText = findViewById(R.id.serverAddressEditText);
        final Button saveServerAddressButton = findViewById(R.id.saveServerAddressBtn);
        final Button scanButton = findViewById(R.id.scanBtn);
        final Button addRecipientButton = findViewById(R.id.addRecipientBtn);
        final Button keyGeneratorButton = findViewById(R.id.keyGeneratorBtn);
        final ListView conversationsList = findViewById(R.id.conversationsList);
        myIdText = findViewById(R.id.myIdText);
        recipientIdEditText = findViewById(R.id.recipientIdEditText);

        // Setup preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        securePreferences = new SecurePreferences(this, "SECURE_PREFERENCES_PASSWORD", null);

        // Get App keys SQL Cipher key, made on first start
        SQL_KEY = utils.getSecuredSQLAesKeyPreference(this, sharedPreferences, securePreferences);
        if (SQL_KEY == null) {
            byte[] sqlKey = new byte[32];
            new SecureRandom().nextBytes(sqlKey);
            securePreferences.edit().putString(Constants.SP_SQL_AES_KEY_SECURED, Base64.encodeToString(sqlKey, Base64.NO_WRAP)).apply();
            SQL_KEY = utils.getSecuredSQLAesKeyPreference(this, sharedPreferences, securePreferences);
        }

        // Setup database
        databaseHelper = new DatabaseHelper(this);
        customServerAddress = sharedPreferences.getString(Constants.SP_CUSTOM_SERVER_ADDRESS, "");

        // Custom server build: the server address is given here
        if (Constants.buildType == BuildType.SERBIAN) {
            findViewById(R.id.serverAddressLayout).setVisibility(View.VISIBLE);
            serverAddressEditText.setText(customServerAddress);
        }
        saveServerAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customServerAddress = serverAddressEditText.getText().toString().trim();
                sharedPreferences.edit().putString(Constants.SP_CUSTOM_SERVER_ADDRESS, customServerAddress).apply();
                // The poller keeps the address it was made with
                if (messagesRunnableClass != null) {
                    messagesRunnableClass.stopThread();
                    messagesRunnableClass = null;
                }
                start();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IntentIntegrator(MainActivity.this).setCaptureActivity(QRCodeScanner.class).initiateScan();
            }
        });

        addRecipientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String recipientUuid = recipientIdEditText.getText().toString().trim();
                if (recipientUuid.isEmpty()) {
                    Toast.makeText(MainActivity.this, R.string.main_menu_recipient_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    new HTTPCheckRecipientExistence(MainActivity.this, customServerAddress).execute(recipientUuid);
                }
            }
        });

        keyGeneratorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, KeyGenerator.class));
            }
        });

        conversationsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        conversationsList.setAdapter(conversationsAdapter);
        conversationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecipientItem recipientItem = recipientItems.get(position);
                Intent intent = new Intent(MainActivity.this, ConversationActivity.class);
                intent.putExtra(ConversationActivity.EXTRA_RECIPIENT_ID, recipientItem.getRecipientId());
                intent.putExtra(ConversationActivity.EXTRA_RECIPIENT_UUID, recipientItem.getUuid());
                intent.putExtra(ConversationActivity.EXTRA_RECIPIENT_NICKNAME, recipientItem.getNickname());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (messagesRunnableClass != null) {
            messagesRunnableClass.stopThread();
        }
    }

    /**
     * Asks for an id on first start, else loads new recipients, then the list and the poller
     */
    private void start() {
        if (Constants.buildType == BuildType.SERBIAN && customServerAddress.isEmpty()) {
            return;
        }
        myUid = sharedPreferences.getString(Constants.SP_GIVEN_UUID, null);
        if (myUid == null) {
            new HTTPGetNewUniqueID(this, customServerAddress).execute();
        } else {
            myIdText.setText(myUid);
            new HTTPGetNewRecipients(this, customServerAddress).execute(myUid);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                recipientIdEditText.setText(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onGetNewUniqueId(int result, String newUniqueId) {
        if (result == 200) {
            sharedPreferences.edit().putString(Constants.SP_GIVEN_UUID, newUniqueId).apply();
            start();
        } else {
            myIdText.setText(R.string.main_menu_no_id);
        }
    }

    @Override
    public void onCheckRecipientExistenceCompleted(int result, String recipientUuid, String recipientPublicKey) {
        if (result == 200) {
            if (!databaseHelper.recipientAlreadyExists(SQL_KEY, recipientUuid)) {
                databaseHelper.newConversation(SQL_KEY, recipientUuid, recipientPublicKey);
            }
            recipientIdEditText.setText("");
            showConversations();
        } else {
            Toast.makeText(this, R.string.main_menu_recipient_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Users who wrote to me are saved as conversations before the poller fetches their messages
     */
    @Override
    public void onGetNewRecipientsCompleted(int result, String requestMessagesOutput) {
        if (result == 200) {
            try {
                JSONArray newRecipients = new JSONObject(requestMessagesOutput).getJSONArray("output");
                for (int i = 0; i < newRecipients.length(); i++) {
                    String uuid = newRecipients.getJSONObject(i).getString("uuid");
                    if (!databaseHelper.recipientAlreadyExists(SQL_KEY, uuid)) {
                        databaseHelper.newConversation(SQL_KEY, uuid, newRecipients.getJSONObject(i).getString("publicKey"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showConversations();
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            if (messagesRunnableClass == null) {
                messagesRunnableClass = new MessagesRunnableClass(this, customServerAddress, MessagesRunnableClass.VIEW_TYPE_MAIN_MENU,
                        this, SQL_KEY, myUid, null, null, true);
            } else {
                messagesRunnableClass.startThread();
            }
        }
    }

    private void showConversations() {
        recipientItems = databaseHelper.getConversations(SQL_KEY, myUid);
        onGetRecipientsActivityTimesCompleted(recipientItems);
        new HTTPGetRecipientsActivityTimes(this, customServerAddress, recipientItems).execute(myUid);
    }

    @Override
    public void onGetRecipientsActivityTimesCompleted(ArrayList<RecipientItem> recipientItems) {
        conversationsAdapter.clear();
        for (RecipientItem recipientItem : recipientItems) {
            String name = recipientItem.getNickname() != null ? recipientItem.getNickname() : recipientItem.getUuid();
            String lastActivityTime = recipientItem.getLastActivityTime(this);
            conversationsAdapter.add(name + " (" + recipientItem.getUnreadMessagesCount() + ")"
                    + (lastActivityTime != null ? "\n" + lastActivityTime : ""));
        }
    }

    @Override
    public void onMainMenuRefresh() {
        new HTTPGetNewRecipients(this, customServerAddress).execute(myUid);
    }

    @Override
    public void onMessageAppend(ArrayList<MessageItem> messageItem) {
    }

    @Override
    public void setDeliveredMessagesAsDelivered(ArrayList<String> receivedMessages) {
    }
}
