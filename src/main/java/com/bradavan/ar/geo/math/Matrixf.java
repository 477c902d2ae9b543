package com.bradavan.ar.geo.math;

/**
 * A 3x3 float matrix, row-major, identity until filled.
 */
public class Matrixf {
    /**
     * Callers fill this array in place; the reference itself never changes.
     */
    public final float[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
}
