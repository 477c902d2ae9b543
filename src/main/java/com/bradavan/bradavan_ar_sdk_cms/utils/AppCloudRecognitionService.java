/*
 * Wraps CloudRecognitionService so app code can call its callWsApi with only a URL and a callback.
 * The Context given at construction is kept and reused for every call.
 */
package com.bradavan.bradavan_ar_sdk_cms.utils;

import android.content.Context;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.net.IDownloadManagerCallback;

import java.net.URL;
import java.util.HashMap;

public class AppCloudRecognitionService extends CloudRecognitionService {

    /**
     * Stored separately because getWsApiResponse must pass a Context to callWsApi.
     */
    private Context _context;

    public AppCloudRecognitionService(Context context,CloudRecognitionInfo info) {
        // The superclass receives an empty string as its second argument, and the same context is
        // also kept locally.
        super(info, "", context);
        _context = context;
    }

    public void getWsApiResponse(java.net.URL url, final IDownloadManagerCallback callback) {
        try {
            // An empty, mutable HashMap is passed on every call. Any exception is printed, not
            // rethrown, so the caller gets nothing back from this method.
            callWsApi(_context, url, new HashMap<String, String>(), callback);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
