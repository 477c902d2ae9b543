package com.bradavan.ar.geo;

import android.location.Location;

import java.util.Objects;

/**
 * A point of interest shown as a marker in AR and on the map. Elements are equal when their ids
 * are, so a new list with the same ids keeps the markers already shown.
 */
public class GeoElement {

    private final String _id;
    private final String _name;
    private final Location _geoLocation;
    private final GeoElementVisibility _visibilityParam;

    /**
     * Element shown both in AR and on the map.
     */
    public GeoElement(String id, String name, Location geoLocation) {
        // Elements created without a visibility are shown everywhere.
        this(id, name, geoLocation, GeoElementVisibility.ON_ALL);
    }

    public GeoElement(String id, String name, Location geoLocation, GeoElementVisibility visibilityParam) {
        _id = id;
        _name = name;
        _geoLocation = geoLocation;
        _visibilityParam = visibilityParam;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public Location getGeoLocation() {
        return _geoLocation;
    }

    public GeoElementVisibility getVisibilityParam() {
        return _visibilityParam;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared; name, location and visibility are ignored. Two elements with
        // null ids are equal.
        return o instanceof GeoElement && Objects.equals(_id, ((GeoElement) o)._id);
    }

    @Override
    public int hashCode() {
        // This must stay consistent with equals, so it hashes the id alone.
        return Objects.hashCode(_id);
    }
}
