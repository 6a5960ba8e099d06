package com.valrotia.cryptomessenger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valrotia.chatview.models.MessageItem;
import com.valrotia.chatview.utils.TimeUtils;
import com.valrotia.chatview.views.MessageView;
import com.valrotia.crypto.SecurePreferences;
import com.valrotia.http.HTTPInsertMessage;
import com.valrotia.http.HTTPInsertMessageInterface;
import com.valrotia.http.HTTPLoadRecipientPublicKey;
import com.valrotia.http.HTTPLoadRecipientPublicKeyInterface;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One conversation: its messages, sending, and the poller that brings new messages and delivery marks.
 */
public class ConversationActivity extends AppCompatActivity implements MessagesRunnableClassInterface,
        HTTPLoadRecipientPublicKeyInterface, HTTPInsertMessageInterface, AbsListView.OnScrollListener {

    static final String EXTRA_RECIPIENT_ID = "RECIPIENT_ID";
    static final String EXTRA_RECIPIENT_UUID = "RECIPIENT_UUID";
    static final String EXTRA_RECIPIENT_NICKNAME = "RECIPIENT_NICKNAME";

    private String SQL_KEY;
    private DatabaseHelper databaseHelper;
    private Utils utils = new Utils();
    private String customServerAddress;
    private String myUid;
    private String recipientId;
    private String recipientUuid;
    private String recipientNickname;
    private String messageToSend;
    private MessagesRunnableClass messagesRunnableClass;
    private MessageView messageView;
    private EditText messageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        messageView = findViewById(R.id.messageView);
        messageEditText = findViewById(R.id.messageEditText);
        final Button sendButton = findViewById(R.id.sendBtn);

        // Setup preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences securePreferences = new SecurePreferences(this, "SECURE_PREFERENCES_PASSWORD", null);
        SQL_KEY = utils.getSecuredSQLAesKeyPreference(this, sharedPreferences, securePreferences);
        customServerAddress = sharedPreferences.getString(Constants.SP_CUSTOM_SERVER_ADDRESS, "");
        myUid = sharedPreferences.getString(Constants.SP_GIVEN_UUID, "");
        databaseHelper = new DatabaseHelper(this);

        recipientId = getIntent().getStringExtra(EXTRA_RECIPIENT_ID);
        recipientUuid = getIntent().getStringExtra(EXTRA_RECIPIENT_UUID);
        recipientNickname = getIntent().getStringExtra(EXTRA_RECIPIENT_NICKNAME);
        if (recipientNickname == null) {
            recipientNickname = recipientUuid;
        }
        setTitle(recipientNickname);

        // All messages ("-1": no limit); the view shows the newest and loads older ones on scrolling up
        messageView.setContext(this);
        messageView.setDatabaseHelper(databaseHelper);
        messageView.setSQL_KEY(SQL_KEY);
        messageView.setInitialMessages(databaseHelper.getConversationMessages(SQL_KEY, recipientId, "-1", myUid, recipientNickname, true));
        databaseHelper.updateConversationMessagesAsRead(SQL_KEY, recipientId);
        messageView.setSelectionEnd();
        messageView.setOnScrollListener(this);
        messageEditText.setOnFocusChangeListener(messageView);
        messageView.setOnKeyboardAppearListener(new MessageView.OnKeyboardAppearListener() {
            @Override
            public void onKeyboardAppeared(boolean appeared) {
                messageView.scrollToEnd();
            }
        });

        // Send: load the recipient's current public key, then encrypt and post
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageToSend = messageEditText.getText().toString();
                if (!messageToSend.trim().isEmpty()) {
                    new HTTPLoadRecipientPublicKey(ConversationActivity.this, customServerAddress).execute(recipientUuid);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (messagesRunnableClass == null) {
            messagesRunnableClass = new MessagesRunnableClass(this, customServerAddress, MessagesRunnableClass.VIEW_TYPE_CONVERSATION,
                    this, SQL_KEY, myUid, recipientNickname, recipientId, true);
        } else {
            messagesRunnableClass.startThread();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        messagesRunnableClass.stopThread();
    }

    @Override
    public void onLoadRecipientPublicKeyCompleted(int result, String recipientPublicKey) {
        if (result == 200) {
            databaseHelper.recipientUpdateKey(SQL_KEY, recipientUuid, recipientPublicKey);
            new HTTPInsertMessage(this, customServerAddress).execute(myUid, recipientUuid, messageToSend, recipientPublicKey);
        } else {
            Toast.makeText(this, R.string.conversation_message_not_sent, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMessageCiphered(String ciphered_message) {
        // Called off the main thread; nothing is shown
    }

    @Override
    public void onInsertMessageCompleted(int result, String insertMessageOutput, String plainTextMsg) {
        if (result == 200) {
            String messageDate = TimeUtils.calendarToString(Calendar.getInstance(), "yyyy-MM-dd");
            String messageTime = TimeUtils.calendarToString(Calendar.getInstance(), "HH:mm");
            String messageId = databaseHelper.insertConversationMessage(SQL_KEY, recipientId, insertMessageOutput, plainTextMsg, messageDate, messageTime, 1, myUid);
            messageView.setMessage(new MessageItem(messageId, insertMessageOutput, plainTextMsg, messageDate, messageTime, myUid, recipientUuid, true, "Me", 0, true));
            messageEditText.setText("");
            messageView.scrollToEnd();
        } else {
            Toast.makeText(this, R.string.conversation_message_not_sent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The poller hands on every new message; only this conversation's are shown here
     */
    @Override
    public void onMessageAppend(ArrayList<MessageItem> messageItem) {
        for (MessageItem item : messageItem) {
            if (recipientUuid.equals(item.getRecipientUid())) {
                messageView.setMessage(item);
            }
        }
        databaseHelper.updateConversationMessagesAsRead(SQL_KEY, recipientId);
        messageView.scrollToEnd();
    }

    @Override
    public void setDeliveredMessagesAsDelivered(ArrayList<String> receivedMessages) {
        messageView.setDeliveredMessagesAsDelivered(receivedMessages);
    }

    @Override
    public void onMainMenuRefresh() {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
            messageView.loadMoreMessages();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
