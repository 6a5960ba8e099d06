package com.valrotia.http;

import com.valrotia.cryptomessenger.RecipientItem;

import java.util.ArrayList;

/**
 * Get recipients activity times from server.
 */
public interface HTTPGetRecipientsActivityTimesListener {
    void onGetRecipientsActivityTimesCompleted(ArrayList<RecipientItem> recipientItems);
}
