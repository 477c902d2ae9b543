package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * A marker collection; cloud databases are the cloud-managed ones, whose markers are synced and
 * evicted from the local cache.
 */
public class MarkerDatabase {
    private String _id;
    private String _code;
    private String _customData;
    /**
     * Read from the answer's "cloud" flag; false when absent.
     */
    private boolean _cloud;
    private Date _updateDate;
    /**
     * When the local copy was fetched; getMarkerFromJSON gives it the same date as its marker.
     */
    private Date _downloadDate;

    public MarkerDatabase(String id, String code, String customData, boolean cloud, Date updateDate, Date downloadDate) {
        _id = id;
        _code = code;
        _customData = customData;
        _cloud = cloud;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
    }

    public String getId() {return _id;}
    public String getCode() {return _code;}
    public String getCustomData() {return _customData;}
    public boolean getCloud() {return _cloud;}
    public Date getUpdateDate() {return _updateDate;}
    public Date getDownloadDate() {return _downloadDate;}
}
