package com.norratro.game.chat.backend;

import com.norratro.game.utils.GameUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A chat room as the page names it, with the salt that keys it.
 * <p>
 * Messages and player names are encrypted with MD5(room + salt), which the server never sees.
 * The server knows the room as the SHA-256 of room + salt in hex, "_" and an index (ChatClient moves on to the next index while a room is full).
 * </p>
 */
public final class ChatRoom {
    private final String mRoom;
    private final ChatUser mMyUser;
    private final byte[] mKey;
    private final String mHash;
    private int mIndex = 0;
    private volatile String mConnectRoomName;
    private final Map<String, ChatUser> mUsers = new ConcurrentHashMap<String, ChatUser>();

    public ChatRoom(final String room, final String salt, final ChatUser myUser) {
        mRoom = room == null ? "" : room;
        mMyUser = myUser;
        final byte[] text = (mRoom + (salt == null ? "" : salt)).getBytes(StandardCharsets.UTF_8);
        mKey = digest("MD5", text);
        mHash = GameUtils.toHexString(digest("SHA-256", text));
    }

    private static byte[] digest(final String algorithm, final byte[] text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The room name as given, never null ("" means no chat). */
    public String getOriginalRoomName() {
        return mRoom;
    }

    public ChatUser getMyUser() {
        return mMyUser;
    }

    /** The AES key of the messages. */
    byte[] getKey() {
        return mKey;
    }

    /** The AES key of the connect-user strings (the same key). */
    byte[] getRoomKey() {
        return mKey;
    }

    /** The server's name of the room at the current index. */
    String getRoomName() {
        return mHash + "_" + mIndex;
    }

    void addRoomIndex() {
        mIndex++;
    }

    /** Fixes the current getRoomName() as the room to connect (and reconnect) to. */
    void submitConnectRoomName() {
        mConnectRoomName = getRoomName();
    }

    /** The room to connect to, or null before submitConnectRoomName(). */
    String getConnectRoomName() {
        return mConnectRoomName;
    }

    /** Remembers the player behind a connect-user string; players who left stay known. */
    void addUser(final String connectUser) {
        final ChatUser u = ChatUser.fromConnectUser(connectUser, getRoomKey());
        if (u != null) {
            mUsers.put(u.getId(), u);
        }
    }

    /** The player with this user ID, or null if unknown. */
    ChatUser getUser(final String uid) {
        if (uid == null) {
            return null;
        }
        final ChatUser u = mUsers.get(uid);
        if (u == null && mMyUser != null && uid.equals(mMyUser.getId())) {
            return mMyUser;
        }
        return u;
    }

    /** The player name in a connect-user string, or "". */
    String convertRoomIdToUserName(final String connectUser) {
        final ChatUser u = ChatUser.fromConnectUser(connectUser, getRoomKey());
        return u == null ? "" : u.getName();
    }
}
