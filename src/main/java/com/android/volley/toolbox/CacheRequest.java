package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * GET that stores the response body, byte for byte, in the file cache folder and delivers the
 * path of the file.
 *
 * The file is VolleyFileUtil.getRootDir() + "/" + VolleyFileUtil.getFilenameForKey(url), with the
 * url given to the constructor (getUrl() changes after a redirect). Volley itself does not cache
 * the response.
 */
public class CacheRequest extends Request<String> {

    private Listener<String> mListener;
    private final String mKeyUrl;

    public CacheRequest(String url, Listener<String> listener, ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
        mKeyUrl = url;
        setShouldCache(false);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        mListener = null;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String path = writeFile(response.data);
            return Response.success(path, null);
        } catch (IOException e) {
            RuntimeLog.e("CacheRequest write error: " + mKeyUrl, e);
            VolleyError error = new VolleyError(response);
            error.initCause(e);
            return Response.error(error);
        }
    }

    @Override
    protected void deliverResponse(String response) {
        Listener<String> listener = mListener;
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Writes data to a temporary file in the folder, then renames it to the cache name, so a
     * reader never sees a half-written file.
     */
    private String writeFile(byte[] data) throws IOException {
        String root = VolleyFileUtil.getRootDir(null);
        if (root == null) {
            throw new IOException("no cache folder");
        }

        File dir = new File(root);
        File target = new File(dir, VolleyFileUtil.getFilenameForKey(mKeyUrl));
        File tmp = File.createTempFile(target.getName(), ".tmp", dir);

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(tmp);
            if (data != null) {
                os.write(data);
            }
            os.getFD().sync();
            os.close();
            os = null;

            if (!tmp.renameTo(target)) {
                // renameTo replaces the target on Android; elsewhere it may refuse to.
                target.delete();
                if (!tmp.renameTo(target)) {
                    throw new IOException("cannot rename " + tmp + " to " + target);
                }
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (tmp.exists()) {
                tmp.delete();
            }
        }

        return target.getPath();
    }
}
