/*
 * Shows chat messages through a MessageAdapter bound to messageItems, a window onto the newest
 * entries of allMessageItems. setInitialMessages fills the window with up to 20 of the newest
 * messages. Each loadMoreMessages call widens the window by 20 older ones and keeps the old top
 * message in place. A long press reaches onMessageLongClick and opens a dialog to copy or delete
 * the message. Deleting needs setContext, setDatabaseHelper and setSQL_KEY called first. A drop in
 * height is reported to the keyboard listener.
 */
package com.valrotia.chatview.views;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.valrotia.chatview.models.MessageItem;
import com.valrotia.cryptomessenger.DatabaseHelper;
import com.valrotia.cryptomessenger.R;

import java.util.ArrayList;

public class MessageView extends ListView implements View.OnFocusChangeListener, MessageInterface {

    private static final String TAG = "MessageView";

    private Context context;
    private DatabaseHelper databaseHelper;
    /**
     * Passed to deleteMessage; while null, delete shows an error toast instead.
     */
    private String SQL_KEY;
    private MessageAdapter mMessageAdapter;
    private OnKeyboardAppearListener mOnKeyboardAppearListener;

    /**
     * Both the first window size and the step added on each load.
     */
    private final int initialMessageItemsCount = 20;
    /**
     * Size of the window taken from allMessageItems; loadMoreMessages derives its start index from
     * it.
     */
    private int currentMessageItemsCount = 0;
    /**
     * Set and cleared within one loadMoreMessages call, so it only blocks re-entry during that
     * call.
     */
    private boolean isLoadingMore = false;
    /**
     * Set once the window reaches index 0; setInitialMessages clears it.
     */
    private boolean allMessagesLoaded = false;
    /**
     * Null until setInitialMessages, which stores the caller's list itself, so setMessage and
     * delete change that list.
     */
    private ArrayList<MessageItem> allMessageItems;
    /**
     * The adapter holds this list, so it is only changed in place and never reassigned.
     */
    private ArrayList<MessageItem> messageItems = new ArrayList<>();

    private boolean tapToViewMessage = false;


    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MessageView(Context context, ArrayList<MessageItem> messageItems) {
        super(context);
        init(messageItems);
    }

    public void setContext(Context context) {
        this.context = context;

    }

    public void setDatabaseHelper(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;

    }

    public void setSQL_KEY(String sqlKey) {
        this.SQL_KEY = sqlKey;

    }

    /**
     * The adapter does not exist yet, so setMessage skips its notify. init() then builds the
     * adapter over the filled list.
     */
    public void init(ArrayList<MessageItem> messageItemList) {
        super.setChoiceMode(ListView.CHOICE_MODE_NONE);
        int i = 0;
        while (i < messageItemList.size()) {
            setMessage(messageItemList.get(i));
            i += 1;
        }
        init();
    }

    public void init() {
        setDividerHeight(0);
        this.mMessageAdapter = new MessageAdapter(getContext(), 0, this.messageItems, this);
        setAdapter(this.mMessageAdapter);
    }

    /**
     * With 50 messages the start index is 30, so indices 30 to 49 are shown and the count is 20.
     * With 12 messages all are shown and the count is 12.
     */
    public void setInitialMessages(ArrayList<MessageItem> allMessageItems) {
        this.allMessageItems = allMessageItems;
        messageItems.clear();
        currentMessageItemsCount = 0;
        allMessagesLoaded = false;

        int startIndex = 0;
        if (this.allMessageItems.size() <= initialMessageItemsCount) {
            startIndex = 0;
        } else {
            startIndex = this.allMessageItems.size() - initialMessageItemsCount;
        }
        for (int i = startIndex; i < this.allMessageItems.size(); i++) {
            messageItems.add(this.allMessageItems.get(i));
            currentMessageItemsCount++;
        }
        mMessageAdapter.notifyDataSetChanged();

    }


    public void loadMoreMessages() {
        if (allMessageItems != null && messageItems != null) {
            // At 20 or fewer messages the first window already holds them all, so nothing loads.
            if (!isLoadingMore && !allMessagesLoaded && allMessageItems.size() > initialMessageItemsCount) {
                isLoadingMore = true;
                messageItems.clear(); // Clear all messages currently in the view
                // position is the old top message's index in allMessageItems.
                int position = allMessageItems.size() - currentMessageItemsCount;
                // The window grows by initialMessageItemsCount older messages.
                int start = allMessageItems.size() - currentMessageItemsCount - initialMessageItemsCount;
                // Example with 50 messages and a count of 20: position is 30 and start is 10,
                // giving a count of 40 and selection 20. The next call gives position 10 and start
                // -10, clamped to 0, which marks all messages loaded and selects 10.
                if (start < 0) {
                    allMessagesLoaded = true;
                    start = 0;
                }
                // Rebuilt from scratch by the loop below, matching the new window.
                currentMessageItemsCount = 0;
                // Summary: We just load more messages into the 'messageItems' array from the "allMessageItems" array
                for (int i = start; i < allMessageItems.size(); i++) {
                    messageItems.add(allMessageItems.get(i));
                    currentMessageItemsCount++;
                }
                mMessageAdapter.notifyDataSetChanged();
                // The old top message is at position - start in the new window.
                setSelection(position - start);
                isLoadingMore = false;
            }
        }
    }


    /**
     * Appends the message as the newest. The count only grows while allMessageItems exists, which
     * keeps the next start index right. With 50 messages and a count of 20, one new message gives
     * 51 and 21, so the next start is 51 - 21 - 20 = 10.
     */
    public void setMessage(MessageItem messageItem) {
        this.messageItems.add(messageItem);
        // Kept in allMessageItems too, so that loadMoreMessages keeps it in the view
        if (this.allMessageItems != null) {
            this.allMessageItems.add(messageItem);
            currentMessageItemsCount++;
        }
        // The adapter is created after the initial items are added
        if (this.mMessageAdapter != null) {
            this.mMessageAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Matches by server id. Only items in the window are checked, and the window shares its
     * objects with allMessageItems.
     */
    public void setDeliveredMessagesAsDelivered(ArrayList<String> deliveredMessageIds) {
        for (int x = 0; x < deliveredMessageIds.size(); x++) {
            for (int y = 0; y < messageItems.size(); y++) {
                if (deliveredMessageIds.get(x).equals(messageItems.get(y).getMessageServerId())) {
                    messageItems.get(y).setMessageDelivered(1);
                }
            }
        }
        if (mMessageAdapter != null) {
            mMessageAdapter.notifyDataSetChanged();
        }
    }


    public void setOnKeyboardAppearListener(OnKeyboardAppearListener onKeyboardAppearListener) {
        this.mOnKeyboardAppearListener = onKeyboardAppearListener;
    }

    /**
     * Empties only the window; allMessageItems and the count keep their values.
     */
    public void clearMessageView() {
        if (messageItems != null) {
            messageItems.clear();
            mMessageAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A shrinking height is taken as the keyboard appearing; growth is not reported.
        if (h < oldh) {
            if (this.mOnKeyboardAppearListener != null) {
                this.mOnKeyboardAppearListener.onKeyboardAppeared(true);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            scrollToEnd();
        }
    }


    @Override
    public void onMessageLongClick(final String messageId, final String message, final int messagePosition) {
        manageMessageDialog(messageId, message, messagePosition);
    }


    private void manageMessageDialog(final String messageId, final String message, final int messagePosition) {
        // Uses the context given to setContext, which must be set before any long press.
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.conversation_long_click_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button copyToClipboardButton = dialog.findViewById(R.id.copyToClipBoardBtn);
        Button deleteMessageButton = dialog.findViewById(R.id.deleteMessageBtn);
        Button dismissButton = dialog.findViewById(R.id.dismissBtn);

        copyToClipboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", message);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), message + " copied to clipboard", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        deleteMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "-1" id is never sent to the database. The item also leaves allMessageItems,
                // so loadMoreMessages does not bring it back.
                if (databaseHelper != null && SQL_KEY != null && !messageId.equals("-1")) {
                    databaseHelper.deleteMessage(SQL_KEY, messageId);
                    // The item is looked up by index before the window removal below, then removed
                    // from allMessageItems by object. The count drops only if it was found there.
                    if (allMessageItems != null && allMessageItems.remove(messageItems.get(messagePosition))) {
                        currentMessageItemsCount--;
                    }
                    // messagePosition must still be a valid index into the window.
                    messageItems.remove(messagePosition);
                    mMessageAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "Error on deleting message", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    public void scrollToEnd() {
        // On an empty list this asks for position -1.
        smoothScrollToPosition(getCount() - 1);
    }


    public void setSelectionEnd() {
        setSelection(getCount() - 1);
    }

    public void setLeftBubbleColor(int color) {
        this.mMessageAdapter.setLeftBubbleColor(color);
    }

    public void setRightBubbleColor(int color) {
        this.mMessageAdapter.setRightBubbleColor(color);
    }

    public void setTapToViewMessage(boolean tapToViewMessage) {
        this.tapToViewMessage = tapToViewMessage;
    }

    /**
     * Called with true each time the view's height shrinks.
     */
    public interface OnKeyboardAppearListener {
        void onKeyboardAppeared(boolean appeared);
    }
}
