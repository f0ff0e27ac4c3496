package com.norratro.game.chat.utils.imageloadlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.norratro.game.chat.utils.FileFetcher;
import com.norratro.game.utils.GameLog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the chat's images (faces, stamps, stamp tabs) into ImageViews: from memory, else from the
 * disk cache, else from the network into the disk cache, on one worker thread (so one url is
 * never downloaded twice at once).
 */
public class ImageFetcher {
    private final ImageCache mCache;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageFetcher(Context context) {
        mCache = new ImageCache(context);
    }

    public ImageCache getImageCache() {
        return mCache;
    }

    /**
     * Shows the placeholder, then the image of url once it is loaded, unless the view has been
     * given another url meanwhile. An empty url keeps the placeholder. UI thread only.
     */
    public void loadImage(final String url, final ImageView imageView, int loadingResId) {
        imageView.setTag(url);
        Bitmap bitmap = url == null ? null : mCache.getBitmap(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (loadingResId != 0) {
            imageView.setImageResource(loadingResId);
        }
        if (url == null || url.length() == 0 || mExecutor.isShutdown()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = mCache.getDiskFile(url);
                if (!FileFetcher.isCache(mCache, url) && !FileFetcher.download(url, file)) {
                    return;
                }
                Bitmap decoded = null;
                try {
                    byte[] data = FileFetcher.read(file);
                    decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Exception e) {
                    GameLog.e("loadImage error " + url, e);
                }
                if (decoded == null) {
                    file.delete();
                    return;
                }
                final Bitmap loaded = decoded;
                mCache.putBitmap(url, loaded);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    /** Stops the workers; later loads only show their placeholder. */
    public void close() {
        mExecutor.shutdownNow();
    }
}
