package com.norratro.game.chat.backend;

/**
 * This class defines the constants for ChatMessage class.
 * <p>
 * It also holds the base URL that stamp image paths are built from.
 * </p>
 */
public class ChatMessageConstants {
    /**
     * The string "msg" indicates the JSON key of the message.
     */
    public static final String JSON_MSG = "msg";

    /**
     * The string "stamp" indicates the JSON key of the path to the stamp image.
     */
    public static final String JSON_STAMP = "stamp";

    /**
     * The string "desc" indicates the JSON key of the description of the stamp.
     */
    public static final String JSON_DESC = "desc";

    /**
     * The string "width" indicates the JSON key of the width of the stamp.
     */
    public static final String JSON_IMAGE_WIDTH = "width";

    /**
     * The string "height" indicates the JSON key of the height of the stamp.
     */
    public static final String JSON_IMAGE_HEIGHT = "height";

    /**
     * The string "name" indicates the JSON key of the posted player name.
     */
    public static final String JSON_NAME = "name";

    /**
     * The string "uid" indicates the JSON key of the posted player user ID.
     */
    public static final String JSON_UID = "uid";

    /**
     * The string "face" indicates the JSON key of the avatar image
     * of the posted player.
     */
    public static final String JSON_FACE = "face";

    /**
     * The string "time" indicates the JSON key of the posted time.
     */
    public static final String JSON_TIME = "time";

    /**
     * The string "mid" indicates the JSON key of the message ID.
     */
    public static final String JSON_MID = "mid";

    /**
     * The string "color" indicates the JSON key of the HTML color code.
     */
    public static final String JSON_COLOR = "color";

    public static String sBaseUrl = "";

    /**
     * Gets the base URL to get stamp images.
     * @return the base URL
     */
    public static String getStampBasePath() {
        return sBaseUrl;
    }

    /**
     * Sets the base URL to get stamp images.
     * @param url the base URL
     */
    public static void setStampBasePath(final String url) {
        sBaseUrl = url;
    }
}
