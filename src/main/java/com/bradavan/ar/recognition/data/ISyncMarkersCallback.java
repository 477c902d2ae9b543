package com.bradavan.ar.recognition.data;

/**
 * Outcome of a sync of the local markers with the cloud.
 */
public interface ISyncMarkersCallback {
    void onSyncMarkersSuccess();

    void onSyncMarkersError(String errorMessage);

    /**
     * One marker failed to download, named by its id; the overall sync reports separately.
     */
    void onSyncMarkerDownloadError(String markerId, String errorMessage);

    /** progress goes from 0 to 100. */
    void onSyncMarkersProgress(float progress);
}
