package com.bradavan.ar.recognition.data;

/**
 * Progress of a deep recognition model download.
 */
public interface IProgressListener {
    /**
     * modelId and modelCode name the DeepModel the event belongs to.
     */
    void onError(int modelId, String modelCode, String errorMessage);

    void onDownloadComplete(int modelId, String modelCode);

    void onProgressUpdate(int progressPercent, int modelId, String modelCode);
}
