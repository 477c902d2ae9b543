package com.bradavan.ar.rendering.data.models;

import java.util.Date;

/**
 * Plain object storing the scene of a marker (or of one pattern code of an AR logo, -1 for plain
 * markers) as the scene JSON received from the cloud.
 */
public class MarkerScene {

    private String _markerId;
    public String getMarkerId() { return _markerId; }

    /**
     * -1 for plain markers, otherwise one pattern code of an AR logo.
     */
    private int _patternCode;
    public int getPatternCode() { return _patternCode; }

    private String _sceneId;
    public String getSceneId() { return _sceneId; }

    /**
     * The serialized scene object as received, including its "id".
     */
    private String _sceneJSON;
    public String getSceneJSON() { return _sceneJSON; }

    private boolean _cacheEnabled;
    public boolean isCacheEnabled() { return _cacheEnabled; }

    private Date _updateDate;
    public Date getUpdateDate() { return _updateDate; }

    private Date _downloadDate;
    public Date getDownloadDate() { return _downloadDate; }

    /**
     * Values are stored as given, with no checks; downloadDate may be null.
     */
    public MarkerScene(String markerId, int patternCode, String sceneId, String sceneJSON, boolean cacheEnabled, Date updateDate, Date downloadDate) {
        _markerId = markerId;
        _patternCode = patternCode;
        _sceneId = sceneId;
        _sceneJSON = sceneJSON;
        _cacheEnabled = cacheEnabled;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
    }

    /**
     * A scene that may not be cached, or was never downloaded, must be asked for again.
     */
    public boolean isObsolete() {
        // Ignores the update date. For example, a cacheable scene with a download date is never
        // obsolete, however old it is.
        return !_cacheEnabled || _downloadDate == null;
    }
}
