package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.items.Marker;

/**
 * Receives the recognition events. Calls may arrive on native, timer or network threads.
 */
public interface IRecognitionListener extends INetworkInfoProvider {

    /** A marker was recognised; an unknown one is reported once its server data has arrived. */
    void markerFound(Marker marker);

    /** A tap-to-scan search timed out. */
    void markerNotFound();

    /** The cloud search returned no marker. */
    void cloudMarkerNotFound();

    /** A cloud search request was just sent. */
    void executingCloudSearch();

    /** Nothing was found locally and a cloud search needs a connection that is not available. */
    void internetConnectionNeeded();

    /**
     * Tracking of the marker with this id stopped.
     */
    void markerTrackingLost(String markerId);

    /** The marker file needs a newer recognition engine. */
    void markerEngineToUpdate(String filename);

    /**
     * arlogoIndex is the logo index the engine reported for the target with databaseId.
     */
    void ARLogoFound(String databaseId, int arlogoIndex);
}
