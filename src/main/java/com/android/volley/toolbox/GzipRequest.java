/*
 * Fetches text that the server may send gzipped. getHeaders adds "Accept-Encoding: gzip" to
 * whatever headers the base request gives. parseNetworkResponse checks the body's first two bytes
 * for the gzip magic 0x1f 0x8b, inflates the body when they match, and decodes the result with the
 * response's charset, or UTF-8 when none is given.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * GET for a text that asks the server for gzip and delivers the text unzipped (a body that starts
 * with gzip's magic bytes is unzipped).
 */
public class GzipRequest extends StringRequest {

    public GzipRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the base headers into a new map, so adding the header never writes into the base
        // map, which can be immutable, as Volley's default empty map is.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] data = response.data;
            // Masks with 0xff because Java bytes are signed: 0x8b reads as -117 and would never
            // equal 0x8b unmasked. A body shorter than two bytes, or any body without the magic,
            // passes through unchanged.
            if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1. A truncated or corrupt stream throws IOException
                // here, which the catch below turns into a ParseError.
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
                in.close();
                data = out.toByteArray();
            }
            return Response.success(new String(data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }
}
