package com.norratro.game.chat.utils.imageloadlib;

import android.content.Context;

import com.norratro.game.utils.GameLog;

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
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            GameLog.d("cannot create " + dir.getPath());
        }
        return dir;
    }

    /**
     * Deletes every file in the chat image disk cache folder. The folder itself stays.
     */
    public static void clearDiskCache(Context context) {
        try {
            deleteContents(getDiskCacheDir(context));
        } catch (Exception e) {
            GameLog.e("clearDiskCache error", e);
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                GameLog.d("cannot delete " + file.getPath());
            }
        }
    }
}
