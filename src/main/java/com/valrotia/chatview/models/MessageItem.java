/*
 * Holds the fields of one chat message for display. The getters return the stored values, except
 * getMessageDelivered, which turns the stored delivered flag and the message side into an Android
 * View visibility constant. setMessageDelivered and setMessageShown are the only fields that
 * change after construction.
 */
package com.valrotia.chatview.models;

import android.view.View;

public class MessageItem {

    private static final String TAG = "MessageItem";

    private String messageId;
    private String messageServerId;
    private String message;
    private String date;
    private String time;
    private String senderUid;
    private String recipientUid;
    /**
     * A primitive, so the Boolean constructor argument is unboxed and must not be null.
     */
    private boolean isRightMessage;
    private String nickname;
    private Integer messageDelivered;
    private Boolean messageShown = true;

    public MessageItem(String messageId, String messageServerId, String message, String date, String time, String senderUid, String recipientUid, Boolean isRightMessage, String nickname, Integer messageDelivered, Boolean messageShown) {
        this.messageId = messageId;
        this.messageServerId = messageServerId;
        this.message = message;
        this.date = date;
        this.time = time;
        this.senderUid = senderUid;
        this.recipientUid = recipientUid;
        // Unboxes isRightMessage, so a null argument throws here.
        this.isRightMessage = isRightMessage;
        this.nickname = nickname;
        this.messageDelivered = messageDelivered;
        this.messageShown = messageShown;
    }


    public String getMessageId() {
        return messageId;
    }


    public String getMessageServerId() {
        return messageServerId;
    }


    public String getMessage() {
        return message;
    }


    public String getDate() {
        return date;
    }


    public String getTime() {
        return time;
    }


    public String getSenderUid() {
        return senderUid;
    }


    public String getRecipientUid() {
        return recipientUid;
    }


    public Boolean getIsRightMessage() {
        return isRightMessage;
    }

    /**
     * Joins the two strings with one space, e.g. date "Mon" and time "14:05" give "Mon 14:05".
     */
    public String getDateTime() {
        return date + " " + time;
    }


    public String getNickname() {
        return nickname;
    }

    /**
     * Returns View.VISIBLE only for a right-side message whose flag equals 1. A left-side message
     * always gets View.GONE. The Integer is unboxed for the comparison, so a right-side message
     * with a null flag throws.
     */
    public Integer getMessageDelivered() {
        if (isRightMessage) {
            if (messageDelivered == 1) {
                return View.VISIBLE;
            } else {
                return View.GONE;
            }
        } else {
            return View.GONE;
        }
    }

    /**
     * Stores the raw flag; getMessageDelivered maps it to a visibility.
     */
    public void setMessageDelivered(int delivered) {
        messageDelivered = delivered;
    }


    public Boolean getMessageShown() {
        return messageShown;
    }

    public void setMessageShown(Boolean messageShown) {
        this.messageShown = messageShown;
    }
}
