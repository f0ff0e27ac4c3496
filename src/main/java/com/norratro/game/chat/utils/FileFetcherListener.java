package com.norratro.game.chat.utils;

/**
 * Callback for a file fetch: success and failure both pass the fetched URL.
 */
public interface FileFetcherListener {
    void onSuccess(String url);

    void onError(String url);
}
