/*
 * Callback for a long-pressed message, given its id, text and list position.
 */
package com.valrotia.chatview.views;

public interface MessageInterface {

    public void onMessageLongClick(String messageId, String message, int messagePosition);

}
