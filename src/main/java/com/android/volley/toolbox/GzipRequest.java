package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.norratro.utils.android.RuntimeLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * GET for a text that asks the server for gzip and delivers the text unzipped.
 *
 * The body is unzipped when it starts with the gzip magic bytes (1f 8b). When Content-Encoding
 * says gzip but the body lacks them, the transport has already unzipped it and it is used as is.
 * The text is decoded with the charset of Content-Type, UTF-8 when there is none or it is unknown.
 */
public class GzipRequest extends Request<String> {

    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String ENCODING_GZIP = "gzip";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private Listener<String> mListener;

    public GzipRequest(String url, Listener<String> listener, ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        mListener = null;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data != null ? response.data : new byte[0];
        try {
            if (hasGzipMagic(data)) {
                data = gunzip(data);
            } else if (isGzipEncoded(response.headers)) {
                RuntimeLog.d("GzipRequest: Content-Encoding gzip without gzip data, used as is");
            }
        } catch (IOException e) {
            RuntimeLog.e("GzipRequest unzip error: " + getUrl(), e);
            return Response.error(new ParseError(e));
        }

        String charset = parseCharset(response.headers);

        String text;
        try {
            text = new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            RuntimeLog.e("GzipRequest unknown charset: " + charset, e);
            try {
                text = new String(data, DEFAULT_CHARSET);
            } catch (UnsupportedEncodingException e2) {
                return Response.error(new ParseError(e2));
            }
        }

        // A cache entry only when Volley may cache this request (UnityFileIndex turns caching off).
        return Response.success(text,
                shouldCache() ? HttpHeaderParser.parseCacheHeaders(response) : null);
    }

    @Override
    protected void deliverResponse(String response) {
        Listener<String> listener = mListener;
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    private static boolean hasGzipMagic(byte[] data) {
        return data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    private static boolean isGzipEncoded(Map<String, String> headers) {
        String encoding = getHeader(headers, HEADER_CONTENT_ENCODING);
        return encoding != null && encoding.toLowerCase(Locale.US).contains(ENCODING_GZIP);
    }

    /**
     * The charset parameter of Content-Type, as HttpHeaderParser.parseCharset reads it, or UTF-8.
     * (HttpHeaderParser is not used here: loading it needs the Apache HTTP classes of
     * parseCacheHeaders.)
     */
    private static String parseCharset(Map<String, String> headers) {
        String contentType = getHeader(headers, HEADER_CONTENT_TYPE);
        if (contentType != null) {
            String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=");
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    String charset = pair[1].trim();
                    if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
                        charset = charset.substring(1, charset.length() - 1);
                    }
                    if (charset.length() != 0) {
                        return charset;
                    }
                }
            }
        }
        return DEFAULT_CHARSET;
    }

    /** A header value whatever the case of its name. */
    private static String getHeader(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(data.length, 1 << 20) * 4);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
