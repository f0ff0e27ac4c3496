package com.norratro.game.chat;

/**
 * What the stamp panel tells the chat view.
 */
interface ChatInternalListener {
    /** A stamp was tapped in the stamp grid. */
    void onSelectStamp(ChatStampData stamp);
}
