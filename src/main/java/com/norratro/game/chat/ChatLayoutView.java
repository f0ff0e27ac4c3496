package com.norratro.game.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The chat view in the top drawer.
 * This first part holds what the game screen reads while the drawer opens and closes; the
 * connection to the chat server comes with the chat backend.
 */
public class ChatLayoutView extends RelativeLayout {
    private boolean mVisible = false;

    public ChatLayoutView(Context context) {
        super(context);
    }

    public ChatLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return true while the chat is open
     */
    public boolean isVisibility() {
        return mVisible;
    }

    public void onOpened() {
        mVisible = true;
    }

    public void onClosed() {
        mVisible = false;
    }

    public void setupChatBackEnd(String appId, String server) {
    }

    public boolean joinRoom(String roomName, String salt, String userId, String userName, String faceUrl) {
        return false;
    }

    public void setSystemMessage(String message) {
    }

    public void destroy() {
    }
}
