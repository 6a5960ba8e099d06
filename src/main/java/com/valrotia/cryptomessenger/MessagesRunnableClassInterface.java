/*
 * Callbacks the message poller fires: new conversation items, confirmed deliveries, and a
 * main-menu refresh after each poll.
 */
package com.valrotia.cryptomessenger;

import com.valrotia.chatview.models.MessageItem;

import java.util.ArrayList;

public interface MessagesRunnableClassInterface {
		void onMessageAppend(ArrayList<MessageItem> messageItem);
		void setDeliveredMessagesAsDelivered(ArrayList<String> receivedMessages);
		void onMainMenuRefresh();
}
