/*
 * Downloads a URL through Volley and delivers the result as a DownloadResponseInfo.
 * download_volley takes the body as text and download_volley_file takes it as bytes. In
 * WriteTempFile mode the body goes to the request's path or to a new cache file. The text method
 * can instead hand the body back directly in GetTextFileContent mode. The cancel flag and progress
 * reporting are used by the stream-based helpers.
 */
package com.bradavan.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

/**
 * Each call builds its own Volley queue, stopped once its request has finished. Success and failure
 * go to the per-call callback, and completion and progress also go to the optional listener.
 */
public class DownloadManager {
    /**
     * Optional; it gets completion and progress in addition to each call's own callback.
     */
    private IDownloadManagerListener _listener = null;
    private Context _context = null;

    /**
     * Read by the stream-copy and line-reading helpers between chunks.
     */
    private boolean cancelled;

    public DownloadManager(Context context) {
        _context = context;
    }

    public DownloadManager(Context context, IDownloadManagerListener listener) {
        this(context);
        _listener = listener;
    }

    /**
     * Fetches the body as a String; the request is sent as POST when it has non-empty post
     * parameters and as GET otherwise.
     */
    public void download_volley(final DownloadRequestInfo request, final IDownloadManagerCallback downloadCallback) {

        if (_context == null) {
            Log.e("download", "no context");
        }
        Log.w("download", "downloading:" + request.getUrl());
        String downloadFilePath = request.getFileRequestPath();
        // Without a path of its own, the body goes to a cache file named "download_<millis>.temp",
        // so a file from a later call gets a different name.
        if (downloadFilePath == null || downloadFilePath.isEmpty())
            downloadFilePath = new File(_context.getCacheDir(), "download_" + (new Date()).getTime() + ".temp").getPath();
        final String finalDownloadFilePath = downloadFilePath;

        final RequestQueue requestQueue = Volley.newRequestQueue(_context);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest((request.getPostParameters() != null &&
                request.getPostParameters().size() > 0) ? Request.Method.POST : Request.Method.GET,
                request.getUrl().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int len = response.length();
                        DownloadResponseInfo result = null;
                        // In file mode the callback receives the file path, not the content.
                        if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.WriteTempFile) {
                            Log.w("download", "downloading to:" + finalDownloadFilePath);
                            // try-with-resources closes the file whether the write succeeds or
                            // throws.
                            try (FileOutputStream fout = new FileOutputStream(finalDownloadFilePath)) {
                                if (downloadStringToFile(response, fout, _context)) {
                                    result = new DownloadResponseInfo(request, null, finalDownloadFilePath);
                                } else {
                                    // downloadStringToFile returns false when the write fails.
                                    result = new DownloadResponseInfo(new Exception("Cancelled by user"));
                                }
                            } catch (Exception e) {
                                result = new DownloadResponseInfo(e);
                                Log.e("download", "Errore nel download:" + e.getMessage());
                            }
                        } else if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.GetTextFileContent) {
                            //read it from the server response
                            if (response != null)
                                result = new DownloadResponseInfo(request, response, null);
                            else {
                                result = new DownloadResponseInfo(new Exception("Cancelled by user"));
                            }
                        }
                        // The listener is notified only if a callback is present, and after it.
                        if (downloadCallback == null) {
                            Log.e("download", "downloadCallback is null!");
                        } else {
                            downloadCallback.onSuccess(result);
                            if (_listener != null) {
                                _listener.onDownloadCompleted(result);
                            }
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors go only to the callback; the listener is not told.
                if (downloadCallback != null)
                    downloadCallback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // With no headers of the request's own, none are added.
                if (request.getHeaders() != null && request.getHeaders().size() > 0)
                    return request.getHeaders();
                return java.util.Collections.emptyMap();
            }

            @Override
            protected Map<String, String> getParams() {

                if (request.getPostParameters() != null && request.getPostParameters().size() > 0)
                    return request.getPostParameters();
                return null;
            }
        };
        requestQueue.add(stringRequest);

    }

    /**
     * The same flow as download_volley, but FileRequest hands over raw bytes, so binary content is
     * written as it arrives without any charset conversion.
     */
    public void download_volley_file(final DownloadRequestInfo request, final IDownloadManagerCallback downloadCallback) {

        if (_context == null) {
            Log.e("download", "no context");
        }
        Log.w("download", "downloading:" + request.getUrl());
        String downloadFilePath = request.getFileRequestPath();
        if (downloadFilePath == null || downloadFilePath.isEmpty())
            downloadFilePath = new File(_context.getCacheDir(), "download_" + (new Date()).getTime() + ".temp").getPath();
        final String finalDownloadFilePath = downloadFilePath;

        final RequestQueue requestQueue = Volley.newRequestQueue(_context);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        FileRequest fileRequest = new FileRequest((request.getPostParameters() != null &&
                request.getPostParameters().size() > 0) ? Request.Method.POST : Request.Method.GET,
                request.getUrl().toString(),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        int len = response.length;
                        DownloadResponseInfo result = null;
                        if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.WriteTempFile) {
                            Log.w("download", "downloading to:" + finalDownloadFilePath);
                            try (FileOutputStream fout = new FileOutputStream(finalDownloadFilePath)) {
                                if (downloadToFile(response, fout)) {
                                    result = new DownloadResponseInfo(request, null, finalDownloadFilePath);
                                } else {
                                    result = new DownloadResponseInfo(new Exception("Cancelled by user"));
                                }
                            } catch (Exception e) {
                                result = new DownloadResponseInfo(e);
                                Log.e("download", "Errore nel download:" + e.getMessage());
                            }
                        } else if (request.getDownloadMode() == DownloadRequestInfo.DownloadFileMode.GetTextFileContent) {
                            // Byte responses cannot be returned as text, so this mode yields an
                            // error result, which still goes through onSuccess and not onError.
                            result = new DownloadResponseInfo(new Exception("File Download Must Have DownloadFileMode.WriteTempFile"));
                        }
                        if (downloadCallback != null) {
                            downloadCallback.onSuccess(result);
                            if (_listener != null) {
                                _listener.onDownloadCompleted(result);
                            }
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (downloadCallback != null)
                    downloadCallback.onError(error);
            }
        }) {};
        requestQueue.add(fileRequest);

    }

    /**
     * Copies in 4096-byte chunks and reports percent done when totalSize is known. For example,
     * 4096 of 8192 bytes gives 50. The product 100 * total is worked out in long before the cast,
     * so large files do not overflow int. On cancel the input is closed and false is returned
     * without flushing the buffer.
     */
    private boolean downloadToFile(InputStream inputStream, OutputStream outputStream, long totalSize) throws Exception {
        long total = 0;
        BufferedOutputStream bos = new BufferedOutputStream(outputStream);

        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            if (isCancelled()) {
                inputStream.close();
                return false;
            }
            total += bytesRead;
            if (totalSize > 0)
                publishProgress((int) ((100 * total) / totalSize));
            bos.write(buffer, 0, bytesRead);
        }
        bos.flush();
        Log.w("downloadToFile", "download complete");

        return true;
    }

    /**
     * Writes the whole array in one call; it returns true unless the write throws, and the
     * exception then reaches the caller's catch.
     */
    private boolean downloadToFile(byte[] input, OutputStream outputStream) throws Exception {
        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
        bos.write(input, 0, input.length);
        bos.flush();
        Log.w("downloadToFile", "download complete");
        return true;
    }

    /**
     * Converts the text with the platform default charset. A failed write is logged and returns
     * false.
     */
    private boolean downloadStringToFile(String input, OutputStream outputStream, Context context) {

        try {
            outputStream.write(input.getBytes());
            outputStream.flush();
            Log.w("downloadToFile", "download complete");
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Without a listener, progress is dropped.
     */
    private void publishProgress(int percent) {
        if (_listener != null)
            _listener.onDownloadProgress(percent);
    }

    /**
     * readLine removes line breaks and the lines are joined with nothing between them, so "a\nb"
     * becomes "ab". A cancel makes it return null.
     */
    private String getResponseFileText(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder textBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (isCancelled()) {
                inputStream.close();
                return null;
            }
            textBuilder.append(line);
        }
        reader.close();
        return textBuilder.toString();
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Set by the owner to stop a copy or read at its next chunk or line.
     */
    public void setCancelled(boolean cancelled) {

        this.cancelled = cancelled;

    }
}
