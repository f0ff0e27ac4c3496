package com.norratro.game.chat.utils.imageloadlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.norratro.game.utils.GameUtils;

import java.io.File;
import java.security.MessageDigest;

/**
 * The chat images in memory (a few MB, least recently used go first) and on disk, one file per
 * URL in ImageLoadUtils.getDiskCacheDir.
 */
public class ImageCache {
    private final Context mContext;
    private final LruCache<String, Bitmap> mMemory = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public ImageCache(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The disk file of url: its MD5 in hex. */
    public File getDiskFile(String url) {
        String name = url;
        try {
            name = GameUtils.toHexString(MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")));
        } catch (Exception e) {
        }
        return new File(ImageLoadUtils.getDiskCacheDir(mContext), name);
    }

    public Bitmap getBitmap(String url) {
        return mMemory.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        mMemory.put(url, bitmap);
    }
}
