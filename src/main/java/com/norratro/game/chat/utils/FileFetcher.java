/*
 * Downloads URLs into files named by ImageCache.getDiskFile and reads them back. loadFile runs one
 * download on a new thread and reports the result on the main thread, while the static helpers run
 * on the calling thread. The image loader uses isCache, download and read for its own disk
 * caching.
 */
package com.norratro.game.chat.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norratro.game.chat.utils.imageloadlib.ImageCache;
import com.norratro.game.utils.GameLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a file into the chat's disk cache on a worker thread; the listener hears of it on the
 * main thread.
 */
public class FileFetcher {
    private final ImageCache mCache;
    /**
     * Bound to the main looper, so listeners run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is not kept.
     */
    public FileFetcher(Context context, ImageCache cache) {
        mCache = cache;
    }

    public void loadFile(final String url, final FileFetcherListener listener) {
        // Each call starts its own thread; exactly one of onSuccess and onError follows once the
        // download ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(url, mCache.getDiskFile(url));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onSuccess(url);
                        } else {
                            listener.onError(url);
                        }
                    }
                });
            }
        }).start();
    }

    public static boolean isCache(ImageCache cache, String url) {
        File file = cache.getDiskFile(url);
        // An empty file counts as not cached.
        return file.isFile() && file.length() > 0;
    }

    /** The cached file of url as UTF-8 text, or null. */
    public static String getCacheData(ImageCache cache, String url) {
        // Any failure, a missing file included, gives null.
        try {
            return new String(read(cache.getDiskFile(url)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] read(File file) throws IOException {
        // The whole file is read into memory; the stream is closed even when reading fails.
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Saves url to file.
     * @return true when it was saved
     */
    public static boolean download(String url, File file) {
        try {
            // Any exception, such as a bad URL or a failed connection, is logged and gives false.
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            GameLog.e("download error " + url, e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
