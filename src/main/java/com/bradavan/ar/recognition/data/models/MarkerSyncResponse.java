/*
 * Carries three arrays of marker IDs produced by a sync: those to delete, download and update. The
 * constructor turns any null array into an empty one, so none of the getters returns null.
 */
package com.bradavan.ar.recognition.data.models;

/**
 * Markers to delete, download and update after a sync.
 */
public class MarkerSyncResponse {
    private String[] _markersToDelete;
    private String[] _markersToDownload;
    private String[] _markersToUpdate;

    public String[] getMarkersToDelete() {
        return _markersToDelete;
    }
    public String[] getMarkersToDownload() {
        return _markersToDownload;
    }
    public String[] getMarkersToUpdate() {
        return _markersToUpdate;
    }
    /**
     * The argument order is delete, update, download, which differs from the field and getter
     * order.
     */
    public MarkerSyncResponse(String[] markersToDelete, String[] markersToUpdate, String[] markersToDownload) {
        _markersToDelete = markersToDelete;
        if (_markersToDelete == null)
            _markersToDelete = new String[0];
        _markersToDownload = markersToDownload;
        if (_markersToDownload == null)
            _markersToDownload = new String[0];
        _markersToUpdate = markersToUpdate;
        if (_markersToUpdate == null)
            _markersToUpdate = new String[0];
    }
}
