package com.norratro.game.chat.utils;

/**
 * Callback for a file fetch: success passes a path, failure passes a message.
 */
public interface FileFetcherListener {
    void onSuccess(String path);

    void onError(String message);
}
