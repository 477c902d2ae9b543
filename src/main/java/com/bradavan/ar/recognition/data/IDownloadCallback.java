package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.CloudResponse;

/**
 * Completion callback of one cloud request; it is called exactly once, failures included.
 */
public interface IDownloadCallback {
    /**
     * Called on success and failure alike; check isSuccess before reading the data.
     */
    void onRensponse(CloudResponse cloudResponse);
}
