package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Outcome of the sync of one marker.
 */
public interface ISyncMarkerCallback {
    /**
     * One marker's outcome; a whole sync reports through ISyncMarkersCallback.
     */
    void onSyncMarkerSuccess(Marker marker);

    void onSyncMarkerError(String errorMessage);
}
