package com.norratro.game.chat;

/**
 * What the chat view asks of the game screen.
 */
public interface ChatCallbackListener {
    void onJoinRoom();

    void onLeaveRoom();

    void onChatEnable(boolean enable);

    /** Close the chat. */
    void close();

    /** A message arrived; type is its colour "#RRGGBB", or "". */
    void receiveMessage(String msg, String type);

    void updateRoomInfo(int userNum);

    void updateNotYetReadMessage(int num);

    /** Show the page of the user with this id. */
    void loadUserPage(String user_id);
}
