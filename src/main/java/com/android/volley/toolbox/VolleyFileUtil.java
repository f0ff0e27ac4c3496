package com.android.volley.toolbox;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

import java.io.File;

/**
 * The folder where the app keeps downloaded files under the names Volley's DiskBasedCache would
 * give them.
 *
 * It is not Volley's own disk cache folder (cacheDir/"volley"): DiskBasedCache.initialize()
 * deletes every file there that it cannot parse as one of its entries.
 */
public final class VolleyFileUtil {

    /** Folder name inside the app's cache folder. */
    private static final String ROOT_DIR_NAME = "ggee_files";

    /** The last root path found from a Context, for callers that pass null. */
    private static volatile String sRootDir = null;

    private VolleyFileUtil() {
    }

    /**
     * The file cache folder, with no trailing "/". The folder is created when it is missing (a
     * cache clean renames it away).
     *
     * @param context any Context of the app; null uses the path found by an earlier call
     * @return the folder path, or null when no Context was ever given
     */
    public static String getRootDir(Context context) {
        String root = sRootDir;
        if (context != null) {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                root = new File(cacheDir, ROOT_DIR_NAME).getAbsolutePath();
                sRootDir = root;
            }
        }

        if (root == null) {
            RuntimeLog.e("VolleyFileUtil.getRootDir: no context given yet");
            return null;
        }

        File dir = new File(root);
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            RuntimeLog.e("VolleyFileUtil.getRootDir: cannot create " + root);
        }

        return root;
    }

    /**
     * The file name Volley's DiskBasedCache uses for a key: the key is split in half and the
     * String.valueOf of each half's hashCode() are joined.
     */
    public static String getFilenameForKey(String key) {
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        return localFilename;
    }
}
