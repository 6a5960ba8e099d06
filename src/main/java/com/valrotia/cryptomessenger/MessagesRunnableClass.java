package com.valrotia.cryptomessenger;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valrotia.chatview.models.MessageItem;
import com.valrotia.chatview.utils.TimeUtils;
import com.valrotia.crypto.AES_CBC;
import com.valrotia.crypto.RSA;
import com.valrotia.http.HTTPGetNewMessages;
import com.valrotia.http.HTTPGetNewMessagesInterface;
import com.valrotia.http.HTTPSetMessageReceived;
import com.valrotia.http.HTTPSetMessageReceivedInterface;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
	Periodically checks for new received messages
 */

public class MessagesRunnableClass implements HTTPGetNewMessagesInterface, HTTPSetMessageReceivedInterface {
	private static final String TAG = "GetMessagesRunnable";

	private Context context;
	private String customServerAddress;
	public final static int VIEW_TYPE_MAIN_MENU = 0;
	public final static int VIEW_TYPE_CONVERSATION = 1;
	public final static int VIEW_TYPE_SERVICE = 2;
	private Integer viewType;
	private int messageIntervalSeconds = 10;
	private MessagesRunnableClassInterface messagesRunnableClassInterface;
	private DatabaseHelper databaseHelper;
	private String SQL_KEY;
	private String myUid;
	private String recipientNickname;
	private String recipientId;
	private boolean isMessageShown = true;

	private Thread getNewMessagesThread;

	/**
	 * Fields are all set before the polling thread starts at the end, so the first loop iteration
	 * sees a complete object.
	 */
	MessagesRunnableClass(Context context,
						  String customServerAddress,
						  Integer viewType,
						  MessagesRunnableClassInterface messagesRunnableClassInterface,
						  String sqlKey,
						  String myUid,
						  String recipientNickname,
						  String recipientId,
						  boolean isMessageShown) {
		this.context = context;
		this.customServerAddress = customServerAddress;
		this.viewType = viewType;
		// viewType is unboxed here, so a null viewType throws. Any value other than the three
		// constants keeps the 10-second default.
		setMessageInterval();
		this.messagesRunnableClassInterface = messagesRunnableClassInterface;
		this.databaseHelper = new DatabaseHelper(context);
		this.SQL_KEY = sqlKey;
		this.myUid = myUid;
		this.recipientNickname = recipientNickname;
		this.recipientId = recipientId;
		this.isMessageShown = isMessageShown;

		// The thread is assigned to the field before start() so that the loop's identity check
		// passes from the first iteration.
		getNewMessagesThread = new Thread(getMessagesRunnable);
		getNewMessagesThread.start();
	}

	private void setMessageInterval() {
		switch (viewType) {
			case VIEW_TYPE_MAIN_MENU:
				this.messageIntervalSeconds = 30;
				break;
			case VIEW_TYPE_CONVERSATION:
				this.messageIntervalSeconds = 10;
				break;
			case VIEW_TYPE_SERVICE:
				this.messageIntervalSeconds = 60;
				break;
		}
	}

	/**
	 * Clearing the field ends the loop at its next check, after the current sleep finishes. It
	 * does not interrupt the sleep.
	 */
	public void stopThread() {
		getNewMessagesThread = null;
	}

	public void startThread() {
		if (getNewMessagesThread == null) {
			getNewMessagesThread = new Thread(getMessagesRunnable);
			getNewMessagesThread.start();
		}
	}

	private Runnable getMessagesRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop runs only while this thread is the one stored in getNewMessagesThread, so
			// stopThread() or a later replacement ends it.
			while (getNewMessagesThread == Thread.currentThread()) {
				// HTTP request
				try {
					// Get latest not received messages from http server
					new HTTPGetNewMessages(
							MessagesRunnableClass.this,
							customServerAddress,
							databaseHelper.getNotDeliveredMessagesForConversation(
									SQL_KEY,
									recipientId,
									myUid)
					).execute(myUid);
					// Converts seconds to milliseconds, e.g. the main menu sleeps 30 * 1000 =
					// 30000 ms between requests.
					Thread.sleep(messageIntervalSeconds * 1000);
				} catch (InterruptedException e) {
					// An interrupt only cuts the current sleep short. Polling continues until the
					// field no longer points at this thread.
					e.printStackTrace();
				}
			}

			Thread.currentThread().interrupt();
		}
	};

	// When new messages are returned from the http request
	@Override
	public void onGetNewMessagesCompleted(int statusCode, JSONArray newMessages) {
		// Any status other than 200 drops the response without marking anything received.
		if (statusCode == 200) {
			new Thread(new Runnable() {
				public void run() {
					ArrayList<MessageItem> payloadMessages = new ArrayList<>(); // For conversation message additions

					ArrayList<String> receivedMessageIds = new ArrayList<>();

					// A message that fails (a malformed field, a key that does not match) is skipped and
					// not acknowledged; the rest of the batch goes on.
					for (int i = 0; i < newMessages.length(); i++) {
						Cursor mData = null;
						try {
							JSONObject jsonObj = newMessages.getJSONObject(i);
							String id = jsonObj.getString("id");
							String senderUuid = jsonObj.getString("senderUuid");
							String messageEncrypted = jsonObj.getString("message");
							String aesKeyEncrypted = jsonObj.getString("aesKey");

							// Date and time are taken from the local clock at processing time, not
							// from the server message.
							String messageDate = TimeUtils.calendarToString(Calendar.getInstance(), "yyyy-MM-dd");
							String messageTime = TimeUtils.calendarToString(Calendar.getInstance(), "HH:mm");

							// Check if the sender is a known recipient
							if (databaseHelper.recipientAlreadyExists(SQL_KEY, senderUuid)) {

								// Get private key
								mData = databaseHelper.getMyKeys(SQL_KEY);
								// If user keys are stored in the database
								if (mData.getCount() > 0) {
									mData.moveToFirst();

									// Find the correct recipient by sender uuid
									String recipientId = databaseHelper.getRecipientIdWithUuid(SQL_KEY, senderUuid);
									// The id is marked received only once the message is stored,
									// so an unknown sender stays listed as a new recipient.
									if (recipientId != null) {

										// Decrypt the aes key with privateKey
										String myPrivateKey = mData.getString(1);
										String aesKeyDecrypted = RSA.decrypt(aesKeyEncrypted, myPrivateKey);
										String messageDecrypted;
										try {
											// A key mismatch stores a localized placeholder in
											// place of the text, so the message is still saved and
											// acknowledged.
											messageDecrypted = AES_CBC.decryptString(new AES_CBC.CipherTextIvMac(messageEncrypted), AES_CBC.keys(aesKeyDecrypted));
										} catch(IllegalArgumentException e) {
											// If decryption key does not match
											messageDecrypted = context.getString(R.string.message_runnable_class_recipient_may_use_wrong_key);
										}

										// Insert message as received with delivered state, because just received
										String messageId = databaseHelper.insertConversationMessage(
												SQL_KEY,        // sqlKey
												recipientId,    // recipientId
												id,			    // identifier
												messageDecrypted, // message
												messageDate,    // date
												messageTime,    // time
												0,              // not read (received message in this case)
												senderUuid);    // uuid

										// Add the message id into list which is being sent to server as delivered
										receivedMessageIds.add(id);

										// Add the message into the chat
										if (viewType == VIEW_TYPE_CONVERSATION) {
											// Chat items are built only for the conversation view.
											// The other views just refresh or do nothing.
											MessageItem messageItem = new MessageItem(
													messageId,  // _id
													id,         // identifier
													messageDecrypted,
													messageDate,
													messageTime,
													myUid,      // myUid
													senderUuid, // chatPartnerUuid
													false,      // received, shown on the left
													recipientNickname,
													0,          // not delivered
													isMessageShown
											);
											payloadMessages.add(messageItem);
										}
									}
								}
								// The cursor is opened and closed only inside the known-recipient
								// branch.
								mData.close();
							}
						} catch (JSONException | GeneralSecurityException | UnsupportedEncodingException | ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
							if (mData != null) {
								mData.close();
							}
						}
					}

					// Send message received statuses to server
					if(receivedMessageIds.size() > 0) {
						// All acknowledged ids go in one request. An empty batch sends
						// nothing.
						new HTTPSetMessageReceived(
								MessagesRunnableClass.this,
								customServerAddress,
								receivedMessageIds
						).execute();
					}

					// Send interfaces
					switch (viewType) {
						// The main menu refreshes even when no message was stored.
						case VIEW_TYPE_MAIN_MENU:
							messagesRunnableClassInterface.onMainMenuRefresh();
							break;
						case VIEW_TYPE_CONVERSATION:
							// Send new message to chat to be viewed
							messagesRunnableClassInterface.onMessageAppend(payloadMessages);
							break;
						case VIEW_TYPE_SERVICE:
							break;
					}
				}
			}).run();
		}
	}

	public void onSetMessageReceivedCompleted(int statusCode) {
		Log.i(TAG, "Set message received status: " + statusCode);
	}

	// When message received marked from server
	public void onMessagesDeliveredCompleted(Integer statusCode, ArrayList<String> receivedMessages) {
		// Delivery is recorded against this instance's recipientId, not against each message's
		// sender.
		if (statusCode == 200) {
			if(databaseHelper.updateConversationMessagesAsDelivered(this.SQL_KEY, recipientId, receivedMessages)) {
				// Send delivery status of messages
				messagesRunnableClassInterface.setDeliveredMessagesAsDelivered(receivedMessages);
			}
		}
	}
}
