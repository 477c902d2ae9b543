package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * What the device tells the cloud about one local marker when asking which markers to sync.
 */
public class MarkerSyncRequestData {
    /**
     * Sent as updateDate, lastAccessDate and isGeolocalized under the marker's id in the sync
     * request's markers field.
     */
    private Date _updateDate;
    private Date _lastAccessDate;
    private boolean _geolocalized;

    public MarkerSyncRequestData(Date updateDate, Date lastAccessDate, boolean geolocalized) {
        _updateDate = updateDate;
        _lastAccessDate = lastAccessDate;
        _geolocalized = geolocalized;
    }

    public Date getUpdateDate() {return _updateDate;}
    public Date getLastAccessDate() {return _lastAccessDate;}
    public boolean isGeolocalized() {return _geolocalized;}
}
