/*
 * Fetches a URL through Volley and passes the response body to the listener given at construction
 * as raw bytes, with no decoding; failures go to the error listener handed to the base Request.
 */
package com.bradavan.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request that hands the raw response body to its listener.
 */
public class FileRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> _listener;

    public FileRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The cache entry built from the response headers tells Volley whether and how long it may
        // cache this body.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        _listener.onResponse(response);
    }
}
