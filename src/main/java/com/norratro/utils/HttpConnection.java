package com.norratro.utils;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One blocking HTTP request to the service's API; run it on a worker thread.
 */
public class HttpConnection {

    private static final int TIMEOUT_MS = 15000;

    private final String mUrl;
    private final String mSessionKey;
    private final String mMethod;
    private String mResponse;

    /**
     * @param context unused
     * @param params a query string added to the URL, or null
     * @param sessionKey sent in the header X-Session-Key, or null for none
     * @param method the HTTP method
     */
    public HttpConnection(Context context, String url, String params, String sessionKey, String method) {
        mUrl = params == null ? url : url + "?" + params;
        mSessionKey = sessionKey;
        mMethod = method;
    }

    /**
     * Sends the request and waits for the answer.
     * @param body the request body (UTF-8), or null for none
     * @return the HTTP status, or -1 when the server gave no answer
     */
    public int execute(String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (mSessionKey != null) {
                connection.setRequestProperty("X-Session-Key", mSessionKey);
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                mResponse = read(connection.getInputStream());
            }
            return status;
        } catch (Exception e) {
            RuntimeLog.e("HttpConnection :: " + mUrl + " :: " + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the body of a 2xx answer, else null
     */
    public String getResponse() {
        return mResponse;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
