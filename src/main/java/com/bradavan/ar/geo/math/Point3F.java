package com.bradavan.ar.geo.math;

/**
 * A point or vector of three floats.
 */
public class Point3F {
    /**
     * The fields are mutable. AugmentedMarker rewrites one instance on every frame.
     */
    public float X, Y, Z;
}
