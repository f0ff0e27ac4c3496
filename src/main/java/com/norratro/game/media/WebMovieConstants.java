/*
 * Message.what codes that WebMovieManager's handler switches on to set, initialize, prepare and
 * finish a queued movie.
 */
package com.norratro.game.media;

/**
 *
 * WebMovie関連の定数群
 */
@SuppressWarnings("javadoc")
public class WebMovieConstants {
	//Message what
	public static final int HANDLER_MSG_MOVIE_SET = 0;
	public static final int HANDLER_MSG_MOVIE_INITIALIZED = 1;
	public static final int HANDLER_MSG_MOVIE_PREPARED = 2;
	public static final int HANDLER_MSG_MOVIE_COMPLETION = 3;
}
