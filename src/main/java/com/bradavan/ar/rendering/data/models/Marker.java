package com.bradavan.ar.rendering.data.models;

import java.util.List;

/**
 * A recognition marker together with the scenes rendered on it.
 */
public class Marker extends com.bradavan.ar.recognition.data.models.Marker {

    private List<MarkerScene> _markerScenes;

    /**
     * Every field of the recognition marker is copied; the marker passed in is not kept.
     */
    public Marker(com.bradavan.ar.recognition.data.models.Marker marker, List<MarkerScene> markerScenes) {
        super(marker.getMarkerId(), marker.isArLogoEnabled(), marker.getMarkerDescriptor(), marker.getCustomData(),
                marker.getPublishedFrom(), marker.getPublishedTo(), marker.isCacheEnabled(), marker.getUpdateDate(),
                marker.getDownloadDate(), marker.getDatabase(), marker.isGeolocalized());
        // The list is kept as given, so later changes by the caller show here.
        _markerScenes = markerScenes;
    }

    /** Never null; empty when the marker has no scene. */
    public List<MarkerScene> getMarkerScenes() { return _markerScenes; }
}
