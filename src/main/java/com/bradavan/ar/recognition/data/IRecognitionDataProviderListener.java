package com.bradavan.ar.recognition.data;

import android.content.Context;

import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Receives the outcome of the data provider's requests.
 */
public interface IRecognitionDataProviderListener {
    /** foundMarker is null when the cloud found no marker. */
    void findMarkerCallback(Marker foundMarker);

    /**
     * result holds the ids of the similar markers, best first.
     */
    void findSimilarMarkerCallback(String[] result);

    /** markerInfo is null when the marker does not exist or is not published. */
    void getMarkerCallback(Marker markerInfo);

    /** Four camera parameters, all -1 when none are known. */
    void getCameraParamCallback(double[] param);

    /**
     * Lets the listener decide whether network requests may be made.
     */
    boolean isConnectionAvailable(Context context);
}
