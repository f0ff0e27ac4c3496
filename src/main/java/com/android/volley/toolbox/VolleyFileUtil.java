package com.android.volley.toolbox;

import android.content.Context;

import java.io.File;

/**
 * The folder where the app keeps downloaded files under the names Volley's DiskBasedCache would
 * give them. It is not Volley's own disk cache folder (cacheDir/"volley"): DiskBasedCache deletes
 * every file there that it can't read as one of its entries.
 */
public final class VolleyFileUtil {
    private static final String ROOT_DIR_NAME = "ggee_files";

    /** The path found from the last Context given, for callers that have none. */
    private static volatile String sRootDir;

    /**
     * @param context a Context of the app, or null after a first call with one
     * @return the folder, without a trailing "/"; made again when it is missing (a cache clean
     *         renames it away)
     */
    public static String getRootDir(Context context) {
        if (context != null) {
            sRootDir = new File(context.getCacheDir(), ROOT_DIR_NAME).getPath();
        }
        new File(sRootDir).mkdirs();
        return sRootDir;
    }

    /**
     * The file name DiskBasedCache uses for a key: the hash codes of the key's two halves.
     */
    public static String getFilenameForKey(String key) {
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        return localFilename;
    }
}
