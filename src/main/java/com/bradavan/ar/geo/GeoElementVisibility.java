package com.bradavan.ar.geo;

/**
 * Where a GeoElement is shown. Every element gets a map marker; only ON_ALL and
 * ON_AUGMENTED_REALITY elements are drawn over the camera image.
 */
public enum GeoElementVisibility {
    ON_ALL,
    ON_AUGMENTED_REALITY,
    /**
     * Elements with ON_MAP get a map marker but are never drawn over the camera image.
     */
    ON_MAP
}
