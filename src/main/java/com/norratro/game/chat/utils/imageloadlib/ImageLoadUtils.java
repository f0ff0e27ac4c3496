package com.norratro.game.chat.utils.imageloadlib;

import android.content.Context;

import java.io.File;

/**
 * The disk cache folder of the chat images (stamps, faces, stamp index.json).
 */
public final class ImageLoadUtils {

    /** Folder name inside the app's cache folder. */
    private static final String DISK_CACHE_DIR_NAME = "chat_cache";

    private ImageLoadUtils() {
    }

    /**
     * The chat image disk cache folder, getCacheDir()/"chat_cache". Created when missing.
     */
    public static File getDiskCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), DISK_CACHE_DIR_NAME);
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes every file in the chat image disk cache folder. The folder itself stays.
     */
    public static void clearDiskCache(Context context) {
        for (File file : getDiskCacheDir(context).listFiles()) {
            file.delete();
        }
    }
}
