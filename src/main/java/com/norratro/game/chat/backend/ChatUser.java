package com.norratro.game.chat.backend;

import android.util.Base64;

import com.norratro.game.utils.GameCipherUtil;
import com.norratro.game.utils.GameLog;

import org.json.JSONArray;

/**
 * A chat player: user ID, name and avatar image.
 * <p>
 * In a room the player is known by its connect-user string: id, name and face encrypted
 * with the room key. The same user in the same room always gives the same string.
 * </p>
 */
public final class ChatUser {
    private final String mId;
    private final String mName;
    private final String mFace;

    public ChatUser(final String id, final String name, final String face) {
        mId = id == null ? "" : id;
        mName = name == null ? "" : name;
        mFace = face == null ? "" : face;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getFace() {
        return mFace;
    }

    /**
     * Gets the name this user connects to the server with.
     * @param roomKey the room key
     * @return Base64 of the AES-encrypted JSON array [id, name, face]
     */
    String getConnectUser(final byte[] roomKey) {
        final String json = new JSONArray().put(mId).put(mName).put(mFace).toString();
        try {
            return Base64.encodeToString(GameCipherUtil.encryptECB(json.getBytes("UTF-8"), roomKey), Base64.NO_WRAP);
        } catch (final Exception e) {
            GameLog.e("getConnectUser error", e);
            return "";
        }
    }

    /**
     * Reads a connect-user string back.
     * @return the user, or null when it cannot be read with this key
     */
    static ChatUser fromConnectUser(final String connectUser, final byte[] roomKey) {
        try {
            final byte[] data = GameCipherUtil.decryptECB(Base64.decode(connectUser, Base64.NO_WRAP), roomKey);
            final JSONArray a = new JSONArray(new String(data, "UTF-8"));
            return new ChatUser(a.getString(0), a.getString(1), a.getString(2));
        } catch (final Exception e) {
            GameLog.e("fromConnectUser error", e);
            return null;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ChatUser)) {
            return false;
        }
        final ChatUser u = (ChatUser) o;
        return mId.equals(u.mId) && mName.equals(u.mName) && mFace.equals(u.mFace);
    }

    @Override
    public int hashCode() {
        return (mId + "\n" + mName + "\n" + mFace).hashCode();
    }

    @Override
    public String toString() {
        return "ChatUser{id:" + mId + " name:" + mName + " face:" + mFace + "}";
    }
}
