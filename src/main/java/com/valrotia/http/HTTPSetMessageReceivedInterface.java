package com.valrotia.http;

public interface HTTPSetMessageReceivedInterface {
    void onGetNewMessagesCompleted(int result);
}
