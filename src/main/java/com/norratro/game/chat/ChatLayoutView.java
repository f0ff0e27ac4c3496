/*
 * Runs the chat drawer: onFinishInflate wires the child views and buttons, setupChatBackEnd
 * creates the ChatClient, and joinRoom activates it for a room. The client's ChatListener
 * callbacks fill mMessages, which MessageAdapter draws, and they update the member line and the
 * input state. Whether the drawer is open, set by onOpened and onClosed, decides if a new message
 * scrolls the list or raises the unread count. setChatCallbackListener must be called first, since
 * most paths report to the callback without a null check.
 */
package com.norratro.game.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.game.chat.backend.ChatClient;
import com.norratro.game.chat.backend.ChatListener;
import com.norratro.game.chat.backend.ChatMessage;
import com.norratro.game.chat.backend.ChatRoom;
import com.norratro.game.chat.backend.ChatUser;
import com.norratro.game.chat.utils.emoji.CodeType;
import com.norratro.game.chat.utils.emoji.EmojiConv;
import com.norratro.game.chat.utils.emoji.EmojiConvUtil;
import com.norratro.game.chat.utils.imageloadlib.ImageFetcher;
import com.norratro.game.frame.FrameSettings;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The chat view in the top drawer (layout chat_view): the room's members, the messages, an input
 * with a send button, the stamp panel and a close button. It runs the ChatClient and tells the
 * game screen through the ChatCallbackListener what the preview shows.
 */
public class ChatLayoutView extends RelativeLayout implements ChatListener, ChatInternalListener {
    private ChatCallbackListener mCallback;
    /**
     * Null until setupChatBackEnd runs, and null again after closeClient; the other methods check
     * for null before using it.
     */
    private ChatClient mClient;
    private String mAppId = "";
    private String mServer = "";
    /**
     * Room last joined successfully; it starts as "", so a first joinRoom with an empty name
     * clears nothing.
     */
    private String mRoomName = "";
    private boolean mVisible = false;
    /**
     * Others' messages received while the drawer is closed.
     */
    private int mNotYetRead = 0;
    /**
     * Backing list of MessageAdapter: the system row, if any, at index 0, then the messages in
     * arrival order.
     */
    private final ArrayList<ChatMessage> mMessages = new ArrayList<ChatMessage>();
    private ChatMessage mSystemMessage;
    private ImageFetcher mFetcher;
    private EmojiConv mEmoji;
    private ListView mList;
    private MessageAdapter mAdapter;
    private TextView mInput;
    private View mSend;
    private TextView mMembers;
    private ChatStampLayoutView mStampLayout;

    public ChatLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds a child by its resource name through GameUtils; the cast is unchecked, so the caller's
     * variable type must match the view in the layout.
     */
    private <T extends View> T find(String name) {
        return (T) findViewById(GameUtils.getResourcesId(getContext(), name));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFetcher = new ImageFetcher(getContext());
        mEmoji = EmojiConv.init(getContext(), CodeType.GOOGLE);
        mList = find("chat_list");
        mAdapter = new MessageAdapter();
        mList.setAdapter(mAdapter);
        mInput = find("chat_input");
        mSend = find("chat_send_button");
        mMembers = find("chat_members");
        mStampLayout = find("chat_stamp_layout");
        mStampLayout.init(this, mFetcher);
        // Typing stays off until onJoin enables it; onLeave turns it off again.
        setInputEnabled(false);

        mSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mInput.getText().toString();
                // Whitespace-only input such as "   " trims to length 0 and is not sent; the box
                // is cleared only after a send, so text typed while there is no client stays.
                if (mClient != null && text.trim().length() != 0) {
                    mClient.sendMessage(text);
                    mInput.setText("");
                }
            }
        });
        find("chat_stamp_button").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = mStampLayout.getVisibility() != View.VISIBLE;
                mStampLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    hideKeyboard();
                }
            }
        });
        find("chat_close_button").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.close();
            }
        });
    }

    public void setChatCallbackListener(ChatCallbackListener listener) {
        mCallback = listener;
    }

    /**
     * Makes the chat client for this app id and server ("host:port"); a client for another app
     * id or server is disconnected first.
     */
    public void setupChatBackEnd(String appId, String server) {
        // The same app id and server keep the current client; either way, the game screen learns
        // whether the client is enabled.
        if (mClient == null || !mAppId.equals(appId) || !mServer.equals(server)) {
            closeClient();
            mAppId = appId;
            mServer = server;
            mClient = new ChatClient(appId, server, this);
        }
        mCallback.onChatEnable(mClient.getEnable());
    }

    /**
     * Joins the room (an empty name leaves the chat). Another room starts with an empty list.
     * @return false when nothing changes or there is no client
     */
    public boolean joinRoom(String roomName, String salt, String userId, String userName, String faceUrl) {
        if (mClient == null) {
            return false;
        }
        boolean ret = mClient.activateServer(roomName, salt, new ChatUser(userId, userName, faceUrl));
        // The list resets only on success with a new name: joining "a" then "b" clears the history
        // and the unread count, while joining "a" again keeps both.
        if (ret && !roomName.equals(mRoomName)) {
            mRoomName = roomName;
            mMessages.clear();
            mSystemMessage = null;
            mAdapter.notifyDataSetChanged();
            setNotYetRead(0);
        }
        return ret;
    }

    /** Sets the room's system row, which shows first; an empty message removes it. */
    public void setSystemMessage(String message) {
        // Dropping the old row first keeps at most one system row; when there is none, removing
        // null leaves the list as it is.
        mMessages.remove(mSystemMessage);
        mSystemMessage = null;
        if (message != null && message.length() != 0) {
            mSystemMessage = new ChatMessage(null).setSystemMessage(message);
            mMessages.add(0, mSystemMessage);
        }
        mAdapter.notifyDataSetChanged();
    }

    /** The drawer has opened. */
    public void onOpened() {
        mVisible = true;
        // Opening counts as reading, so the unread count returns to 0 and the list jumps to the
        // newest row.
        setNotYetRead(0);
        scrollToEnd();
        mStampLayout.updateList(FrameSettings.getStampBaseUrl(getContext()), FrameSettings.getStampList(getContext()));
    }

    /** The drawer has closed. */
    public void onClosed() {
        mVisible = false;
        hideKeyboard();
        mStampLayout.setVisibility(View.GONE);
    }

    /**
     * @return true while the chat is open
     */
    public boolean isVisibility() {
        return mVisible;
    }

    public void destroy() {
        // After this the client is gone and the fetcher is shut down, so later image loads only
        // show their placeholder.
        closeClient();
        mFetcher.close();
    }

    private void closeClient() {
        if (mClient != null) {
            // Disabled first, or the client connects again.
            mClient.setEnable(false);
            mClient.disconnectServer();
            mClient = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The client is paused while the window is hidden and resumed when it shows again; nothing
        // happens before setupChatBackEnd.
        if (mClient != null) {
            if (visibility == View.VISIBLE) {
                mClient.resume();
            } else {
                mClient.pause();
            }
        }
    }

    private void setInputEnabled(boolean enabled) {
        mInput.setEnabled(enabled);
        mSend.setEnabled(enabled);
    }

    private void setNotYetRead(int count) {
        mNotYetRead = count;
        mCallback.updateNotYetReadMessage(count);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }

    private void scrollToEnd() {
        // Selects the last index only when there are rows; for example, 5 rows select index 4.
        if (mAdapter.getCount() > 0) {
            mList.setSelection(mAdapter.getCount() - 1);
        }
    }

    private void updateRoomInfo() {
        // No client means a count of 0, which skips the name lookup; a count of 2 with names a and
        // b shows "2: a, b".
        int count = mClient == null ? 0 : mClient.getConnectPlayersCount();
        String[] names = count == 0 ? null : mClient.getConnectPlayerName();
        mMembers.setText(names == null ? "" : count + ": " + TextUtils.join(", ", names));
        mCallback.updateRoomInfo(count);
    }

    // ChatListener

    @Override
    public void onConnecting(ChatRoom room) {
        mMembers.setText("");
        mCallback.updateRoomInfo(0);
    }

    @Override
    public void onJoin(ChatRoom room) {
        mCallback.onJoinRoom();
        updateRoomInfo();
        setInputEnabled(true);
    }

    @Override
    public void onLeave(ChatRoom room) {
        mCallback.onLeaveRoom();
        updateRoomInfo();
        setInputEnabled(false);
    }

    @Override
    public void onRoomUpdate() {
        updateRoomInfo();
    }

    @Override
    public void onMessage(ChatMessage message) {
        // A message whose mid matches a listed one is dropped, so a message delivered twice
        // appears once; messages without a mid never match.
        for (ChatMessage m : mMessages) {
            if (m.getMid() != null && m.getMid().equals(message.getMid())) {
                return;
            }
        }
        // Only text messages go through emoji conversion; stamp messages are left as they are.
        if (mEmoji != null && !ChatMessage.isStamp(message)) {
            message.updateMsg(EmojiConvUtil.convert(mEmoji, getContext(), message.getMsg()));
        }
        mMessages.add(message);
        mAdapter.notifyDataSetChanged();
        // When the drawer is open, the list scrolls to the new row. When it is closed, others'
        // messages raise the unread count (for example, 2 becomes 3), while the player's own never
        // do.
        if (mVisible) {
            scrollToEnd();
        } else if (!message.isMySelf()) {
            setNotYetRead(mNotYetRead + 1);
        }
        // The preview gets every accepted message, the player's own included, along with its
        // colour or "".
        mCallback.receiveMessage(message.getDigest(getContext()), message.getColor());
    }

    @Override
    public void onReceivedMid(String mid) {
        // A read receipt: the first of the player's own messages with this mid counts one more
        // reader; an unknown mid changes nothing.
        for (ChatMessage m : mMessages) {
            if (m.isMySelf() && mid.equals(m.getMid())) {
                m.countUpAlreadyRead();
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    // ChatInternalListener

    @Override
    public void onSelectStamp(ChatStampData stamp) {
        GameLog.d("onSelectStamp:" + stamp.getStamp());
        if (mClient != null) {
            // A stamp goes out with null text, its "gameId/id" path, its description and its size;
            // the panel closes even when there is no client.
            mClient.sendMessage(null, stamp.getStamp(), stamp.getDesc(), stamp.getWidth(), stamp.getHeight());
        }
        mStampLayout.setVisibility(View.GONE);
    }

    /** The rows: the system row, then the messages (layout chat_message_item). */
    private class MessageAdapter extends BaseAdapter {
        private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private <T extends View> T child(View row, String name) {
            return (T) row.findViewById(GameUtils.getResourcesId(getContext(), name));
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Rows are recycled, so every part below is set in both cases; otherwise a reused row
            // would keep the previous row's face, image or colour.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(
                        GameUtils.getResourcesLayoutId(getContext(), "chat_message_item"), parent, false);
            }
            final ChatMessage m = mMessages.get(position);
            // Only others' rows show a face and a name; the player's own rows and the system row
            // do not.
            boolean other = !m.isMySelf() && !m.isIsSystemMessage();
            boolean stamp = ChatMessage.isStamp(m);
            int placeholder = GameUtils.getResourcesDrawableId(getContext(), "chat_loading_stamp");

            ImageView face = child(row, "chat_item_face");
            face.setVisibility(other ? View.VISIBLE : View.GONE);
            if (other) {
                mFetcher.loadImage(m.getFace(), face, placeholder);
                face.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.loadUserPage(m.getId());
                        mCallback.close();
                    }
                });
            }
            TextView name = child(row, "chat_item_name");
            name.setText(m.getName());
            name.setVisibility(other ? View.VISIBLE : View.GONE);

            TextView time = child(row, "chat_item_time");
            // getTime is taken as seconds and multiplied by 1000 for Date; system rows show no
            // time.
            String info = m.isIsSystemMessage() ? "" : mTimeFormat.format(new Date(m.getTime() * 1000));
            // Own messages read by someone get the read string first; for example, a count of 2
            // gives that text with 2, then two spaces, then the time.
            if (m.isMySelf() && m.getAlreadyReadCount() > 0) {
                info = getContext().getString(GameUtils.getResourcesStringId(getContext(), "chat_already_read"),
                        m.getAlreadyReadCount()) + "  " + info;
            }
            time.setText(info);

            TextView text = child(row, "chat_item_text");
            text.setText(m.getMsg());
            text.setVisibility(stamp ? View.GONE : View.VISIBLE);
            // The default colour is looked up by name: the system colour for system rows, and the
            // own-message colour for every other row.
            int color = getResources().getColor(getResources().getIdentifier(
                    m.isIsSystemMessage() ? "chat_color_msg_system" : "chat_color_msg_my", "color", getContext().getPackageName()));
            try {
                // A non-empty colour such as "#FF0000" overrides the default; a value
                // Color.parseColor rejects throws, which leaves the default in place.
                if (m.getColor().length() != 0) {
                    color = Color.parseColor(m.getColor());
                }
            } catch (Exception e) {
            }
            text.setTextColor(color);

            ImageView image = child(row, "chat_item_stamp");
            image.setVisibility(stamp ? View.VISIBLE : View.GONE);
            if (stamp) {
                // Stamp sizes are in dp: 100 by 50 at density 2.0 becomes 200 by 100 pixels.
                float density = getResources().getDisplayMetrics().density;
                image.getLayoutParams().width = (int) (m.getImageWidth() * density);
                image.getLayoutParams().height = (int) (m.getImageHeight() * density);
                mFetcher.loadImage(m.getStamp(), image, placeholder);
            }
            return row;
        }
    }
}
