package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Progress of a marker download loop. Setting stop.Value to true in onProgressError aborts it.
 */
public interface IMarkerProgressListener {
    /** marker is null when its download failed. */
    void onProgressChange(double percentComplete, Marker marker);

    /**
     * Set stop.Value rather than replacing stop; the caller keeps its own reference.
     */
    void onProgressError(String errorMessage, Ref<Boolean> stop);

    /** message is null on success. */
    void onComplete(boolean success, String message);

    /**
     * A value the listener can change for the caller.
     */
    class Ref<T> {
        /**
         * Public and mutable so a callback can hand a result back through a parameter.
         */
        public T Value;

        public Ref(T value) {
            Value = value;
        }
    }
}
