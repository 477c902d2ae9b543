package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * A marker as the cloud service and the local cache describe it: its descriptor (base64, empty
 * when not loaded), custom data, publishing window, cache flags and its marker database.
 */
public class Marker {
    private String _markerId;
    private boolean _arLogoEnabled;
    private String _markerDescriptor;
    private String _customData;
    private Date _publishedFrom;
    private Date _publishedTo;
    private boolean _cacheEnabled;
    private Date _updateDate;
    private Date _downloadDate;
    private MarkerDatabase _database;
    private boolean _geolocalized;

    /**
     * downloadDate is when this copy was fetched; getMarkerFromJSON sets it to the time of
     * reading.
     */
    public Marker(String markerId, boolean arLogoEnabled, String markerDescriptor, String customData,
                  Date publishedFrom, Date publishedTo, boolean cacheEnabled, Date updateDate,
                  Date downloadDate, MarkerDatabase database, boolean geolocalized) {
        _markerId = markerId;
        _arLogoEnabled = arLogoEnabled;
        _markerDescriptor = markerDescriptor;
        _customData = customData;
        _publishedFrom = publishedFrom;
        _publishedTo = publishedTo;
        _cacheEnabled = cacheEnabled;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _database = database;
        _geolocalized = geolocalized;
    }

    public String getMarkerId() {return _markerId;}
    public boolean isArLogoEnabled() {return _arLogoEnabled;}
    public String getMarkerDescriptor() {return _markerDescriptor;}
    public String getCustomData() {return _customData;}
    public Date getPublishedFrom() {return _publishedFrom;}
    public Date getPublishedTo() {return _publishedTo;}
    public boolean isCacheEnabled() {return _cacheEnabled;}
    public Date getUpdateDate() {return _updateDate;}
    public Date getDownloadDate() {return _downloadDate;}
    public boolean isGeolocalized() {return _geolocalized;}

    public MarkerDatabase getDatabase() {return _database;}
    /**
     * The only setter, so a marker can be rebound to another database object.
     */
    public void setDatabase(MarkerDatabase database) {_database = database;}

    /**
     * True when now lies in the publishing window; a missing bound leaves that side open.
     */
    public boolean isPublished() {
        Date now = new Date();
        // Both bounds are inclusive: now equal to publishedFrom or publishedTo counts as
        // published; with both null a marker is always published.
        return (_publishedFrom == null || !now.before(_publishedFrom)) && (_publishedTo == null || !now.after(_publishedTo));
    }

    /**
     * A local copy is asked from the cloud again when it may not be cached or is out of its
     * publishing window.
     */
    public boolean needToSync() {
        // E.g. a cached marker whose publishedTo has passed is asked for again; a marker with
        // caching off always is.
        return !_cacheEnabled || !isPublished();
    }
}
