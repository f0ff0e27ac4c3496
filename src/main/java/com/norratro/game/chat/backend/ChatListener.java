/*
 * Receives ChatClient's connection, join, leave, message, read-receipt and room-update
 * notifications.
 */
package com.norratro.game.chat.backend;

public interface ChatListener {
    void onConnecting(ChatRoom room);
    void onJoin(ChatRoom room);
    void onMessage(ChatMessage message);
    void onLeave(ChatRoom room);
    void onReceivedMid(String mid);
    void onRoomUpdate();
}
