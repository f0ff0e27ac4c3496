package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * GET that stores the response body, byte for byte, in the file cache folder under the name of
 * the url given here (getUrl() changes after a redirect), and delivers the file's path. Volley
 * itself does not cache it.
 */
public class CacheRequest extends StringRequest {
    private final String mKeyUrl;

    public CacheRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        mKeyUrl = url;
        setShouldCache(false);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        File target = new File(VolleyFileUtil.getRootDir(null), VolleyFileUtil.getFilenameForKey(mKeyUrl));
        try {
            FileOutputStream out = new FileOutputStream(target);
            try {
                out.write(response.data);
            } finally {
                out.close();
            }
            return Response.success(target.getPath(), null);
        } catch (IOException e) {
            RuntimeLog.e("CacheRequest " + mKeyUrl, e);
            return Response.error(new VolleyError(response));
        }
    }
}
