package com.norratro.game.chat.backend;

import android.content.Context;
import android.util.Base64;

import com.norratro.game.utils.GameCipherUtil;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

import org.json.JSONObject;

/**
 * This class represents a chat message in a room.
 * <p>
 * ChatMessage class supports both loading data from a server to display it
 * and sending data to a server to publish it.
 * </p>
 * <h3>Loading data from a server</h3>
 * <p>
 * You can receive a message when you join a chat room and receive a message
 * from another player from onMessage method of <code>ChatListener</code>.
 * </p>
 * <h3>Sending data to a server</h3>
 * <p>
 * You can send a message to another player after joining a chat room by the
 * {@link ChatClient#sendMessage(String)} method.
 * </p>
 * <h3>Player information associated with a message</h3>
 * <p>
 * You can get the player information associated with a message from the received
 * message by the following methods.
 * </p>
 * <ul>
 * <li>{@link ChatMessage#getId()}</li>
 * <li>{@link ChatMessage#getName()}</li>
 * <li>{@link ChatMessage#getFace()}</li>
 * </ul>
 * <br>
 */
public final class ChatMessage {
    private byte[] mKey;
    private boolean mIsMySelf = false;
    private boolean mIsPlainText = false;
    private boolean mIsSystemMessage = false;
    private String mMsg;
    private String mStamp;
    private String mDesc;
    private int mImageWidth;
    private int mImageHeight;
    private String mUid;
    private String mName;
    private String mFace;
    private long mTime;
    private String mMid;
    private String mColor;

    private int mAlreadyReadCount;

    public ChatMessage(final byte[] key) {
        mKey = key;
        mIsMySelf = false;
        mIsPlainText = false;
        mIsSystemMessage = false;
        mMsg = "";
        mStamp = "";
        mDesc = "";
        mImageWidth = 0;
        mImageHeight = 0;
        mName = "";
        mUid = "";
        mFace = "";
        mTime = 0;
        mAlreadyReadCount = 0;
        mColor = "";
    }

    String makeSendMessage(final ChatUser user, final String msg, final String stamp, final String desc, final int w, final int h, final String uuid, final String color) {
        final String data = makeJson(user, msg, stamp, desc, w, h, uuid, color);
        GameLog.d("send data:" + data);
        return Base64.encodeToString(GameCipherUtil.encryptECB(data.getBytes(), mKey), Base64.NO_WRAP);
    }

    private String makeJson(final ChatUser user, final String msg, final String stamp, final String desc, final int w, final int h, final String uuid, final String color) {
        String ret = "";
        try {
            final JSONObject j = new JSONObject();
            if (msg != null && msg.length() != 0) {
                j.put(ChatMessageConstants.JSON_MSG, msg);
            } else if (stamp != null && stamp.length() != 0) {
                j.put(ChatMessageConstants.JSON_STAMP, stamp);
                j.put(ChatMessageConstants.JSON_DESC, desc);
                j.put(ChatMessageConstants.JSON_IMAGE_WIDTH, w);
                j.put(ChatMessageConstants.JSON_IMAGE_HEIGHT, h);
            }
            if (user != null) {
                j.put(ChatMessageConstants.JSON_UID, user.getId());
            }
            if (color != null) {
                j.put(ChatMessageConstants.JSON_COLOR, color);
            }
            j.put(ChatMessageConstants.JSON_TIME, System.currentTimeMillis() / 1000);

            j.put(ChatMessageConstants.JSON_MID, uuid);

            ret = j.toString();
        } catch (final Exception e) {
            GameLog.e("make json error", e);
        }

        return ret;
    }

    ChatMessage setMyself(final String data, final String stamp, final String desc, final int w, final int h, final String uuid, final String color) {
        mIsMySelf = true;
        mIsPlainText = true;
        return set(makeJson(null, data, stamp, desc, w, h, uuid, color));
    }

    /**
     * Marks this as a system message with the given text.
     * @param msg the message
     * @return the message itself.
     */
    public ChatMessage setSystemMessage(final String msg) {
        mIsSystemMessage = true;
        mMsg = msg;
        return this;
    }

    ChatMessage set(final String data) {
        String message = data;
        if (!mIsPlainText) {
            try {
                message = new String(GameCipherUtil.decryptECB(Base64.decode(data, Base64.NO_WRAP), mKey), "UTF-8");
            } catch (final Exception e) {
            }
        }

        try {
            GameLog.d("message:" + message);
            final JSONObject j = new JSONObject(message);
            if (j.has(ChatMessageConstants.JSON_MSG)) {
                mMsg = j.getString(ChatMessageConstants.JSON_MSG);
            }
            if (j.has(ChatMessageConstants.JSON_STAMP)) {
                mStamp = getStampPath(j.getString(ChatMessageConstants.JSON_STAMP));
            }
            if (j.has(ChatMessageConstants.JSON_DESC)) {
                mDesc = j.getString(ChatMessageConstants.JSON_DESC);
            }
            if (j.has(ChatMessageConstants.JSON_IMAGE_WIDTH)) {
                mImageWidth = j.getInt(ChatMessageConstants.JSON_IMAGE_WIDTH);
            }
            if (j.has(ChatMessageConstants.JSON_IMAGE_HEIGHT)) {
                mImageHeight = j.getInt(ChatMessageConstants.JSON_IMAGE_HEIGHT);
            }
            if (j.has(ChatMessageConstants.JSON_NAME)) {
                mName = j.getString(ChatMessageConstants.JSON_NAME);
            }
            if (j.has(ChatMessageConstants.JSON_UID)) {
                mUid = j.getString(ChatMessageConstants.JSON_UID);
            }
            if (j.has(ChatMessageConstants.JSON_FACE)) {
                mFace = j.getString(ChatMessageConstants.JSON_FACE);
            }
            if (j.has(ChatMessageConstants.JSON_TIME)) {
                mTime = System.currentTimeMillis() / 1000;
            }
            if (j.has(ChatMessageConstants.JSON_MID)) {
                mMid = j.getString(ChatMessageConstants.JSON_MID);
            }

            if (j.has(ChatMessageConstants.JSON_COLOR)) {
                mColor = j.getString(ChatMessageConstants.JSON_COLOR);
            }

        } catch (final Exception e) {
            GameLog.e("ChatMessage error", e);
        }

        return this;
    }

    public void countUpAlreadyRead() {
        ++mAlreadyReadCount;
    }

    /**
     * Checks if the message is your posted one or not.
     * @return true if your posted
     */
    public boolean isMySelf() {
        return mIsMySelf;
    }

    /**
     * Checks if the message is the system message or not.
     * If the message is the system message, the field of a player information
     * is empty.
     * @return true if the system message
     */
    public boolean isIsSystemMessage() {
        return mIsSystemMessage;
    }

    /**
     * Deletes/updates the message.
     * @param msg the post message
     */
    public void updateMsg(final String msg) {
        mMsg = msg;
    }

    /**
     * Deletes/updates the stamp.
     * @param stamp the path to stamp image
     */
    public void updateStamp(final String stamp) {
        mStamp = stamp;
    }

    /**
     * Gets the message.
     * @return the message
     */
    public String getMsg() {
        return mMsg;
    }

    /**
     * Gets the path to the stamp image.
     * @return the path to the stamp image
     */
    public String getStamp() {
        return mStamp;
    }

    /**
     * Gets the description of the stamp.
     * @return the description of the stamp
     */
    public String getDesc() {
        return mDesc;
    }

    /**
     * Gets the width of the stamp.
     * @return the width of the stamp
     */
    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * Gets the height of the stamp.
     * @return the height of the stamp
     */
    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Gets the name of the posted player.
     * This method returns an empty string if the message is posted by
     * the system message.
     * @return the name of the posted player
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the user ID of the posted player.
     * This method returns an empty string if the message is posted by
     * the system message.
     * @return the user ID of the posted player
     */
    public String getId() {
        return mUid;
    }

    /**
     * Gets the avatar image of the posted player.
     * This method returns an empty string if the message is posted by
     * the system message.
     * @return the avatar image of the posted player
     */
    public String getFace() {
        return mFace;
    }

    /**
     * Gets the time, in seconds, at which the message was read in.
     * @return the time in seconds
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Gets the message ID.
     * @return the message ID
     */
    public String getMid() {
        return mMid;
    }

    /**
     * Gets the HTML color code.
     * @return the HTML color code
     */
    public String getColor() {
        return mColor;
    }

    public int getAlreadyReadCount() {
        return mAlreadyReadCount;
    }

    public String getDigest(final Context context) {
        String ret = "";
        if (isStamp(this)) {
            ret += mDesc + " " + context.getString(GameUtils.getResourcesStringId(context, "chat_stamp_name"));
        } else {
            ret += mMsg;
        }
        return ret;
    }

    public void updateUser(final ChatUser user) {
        mName = user.getName();
        mFace = user.getFace();
    }

    public static boolean isStamp(final ChatMessage msg) {
        return (msg.mStamp != null && msg.mStamp.length() != 0)
                && msg.mImageWidth != 0 && msg.mImageHeight != 0;
    }

    private String getStampPath(final String raw) {
        return ChatMessageConstants.getStampBasePath() + raw + ".png";
    }
}
