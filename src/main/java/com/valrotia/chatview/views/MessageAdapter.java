package com.valrotia.chatview.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrotia.chatview.models.MessageItem;
import com.valrotia.cryptomessenger.R;

import java.util.List;

/**
 * One row a message: own messages (getIsRightMessage) on the right, the partner's on the left,
 * each side in its bubble colour. A long press is handed to the MessageInterface.
 */
public class MessageAdapter extends ArrayAdapter<MessageItem> {

    private MessageInterface messageInterface;
    private int leftBubbleColor = Color.rgb(224, 224, 224);
    private int rightBubbleColor = Color.rgb(187, 222, 251);

    public MessageAdapter(Context context, int resource, List<MessageItem> messageItems, MessageInterface messageInterface) {
        super(context, resource, messageItems);
        this.messageInterface = messageInterface;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_item, parent, false);
        }
        final MessageItem messageItem = getItem(position);
        boolean isRightMessage = messageItem.getIsRightMessage();

        ((LinearLayout) convertView).setGravity(isRightMessage ? Gravity.END : Gravity.START);
        convertView.findViewById(R.id.messageBubble).setBackgroundColor(isRightMessage ? rightBubbleColor : leftBubbleColor);
        ((TextView) convertView.findViewById(R.id.nicknameText)).setText(messageItem.getNickname());
        ((TextView) convertView.findViewById(R.id.messageText)).setText(messageItem.getMessage());
        ((TextView) convertView.findViewById(R.id.dateTimeText)).setText(messageItem.getDateTime());
        convertView.findViewById(R.id.deliveredMark).setVisibility(messageItem.getMessageDelivered());

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                messageInterface.onMessageLongClick(messageItem.getMessageId(), messageItem.getMessage(), position);
                return true;
            }
        });
        return convertView;
    }

    public void setLeftBubbleColor(int color) {
        this.leftBubbleColor = color;
        notifyDataSetChanged();
    }

    public void setRightBubbleColor(int color) {
        this.rightBubbleColor = color;
        notifyDataSetChanged();
    }
}
