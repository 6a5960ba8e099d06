/*
 * Callbacks from the new-messages task; the delivery callback follows the messages callback only
 * on a 200 reply.
 */
package com.valrotia.http;

import java.util.ArrayList;

import org.json.JSONArray;

public interface HTTPGetNewMessagesInterface {
    void onGetNewMessagesCompleted(int result, JSONArray messagesArray);
    void onMessagesDeliveredCompleted(Integer result, ArrayList<String> messageIdCheckList);
}
