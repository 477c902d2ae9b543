package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;

/**
 * Options of a recognition run: where the markers are searched, how scanning runs, and the cloud
 * service to use (may be null).
 */
public class RecognitionOptions {

    /**
     * The storage decides where markers are searched.
     */
    public enum RecognitionStorage { LOCAL, GLOBAL, DATABASE, PUREDATABASE, DISCOVER, DEEPRECOGNITION, CALIBRATION }

    public enum RecognitionMode { TAP_TO_SCAN, CONTINUOUS_SCAN }

    private RecognitionStorage _storage;
    private RecognitionMode _mode;
    private CloudRecognitionInfo _cloudInfo;

    /**
     * Values are stored as given, with no null checks. cloudInfo is null when no cloud service is
     * used.
     */
    public RecognitionOptions(RecognitionStorage storage, RecognitionMode mode, CloudRecognitionInfo cloudInfo) {
        _storage = storage;
        _mode = mode;
        _cloudInfo = cloudInfo;
    }

    public RecognitionStorage getStorage() {
        return _storage;
    }

    public RecognitionMode getMode() {
        return _mode;
    }

    public CloudRecognitionInfo getCloudInfo() {
        return _cloudInfo;
    }
}
