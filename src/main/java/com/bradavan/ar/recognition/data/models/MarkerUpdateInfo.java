package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * A marker the device should hold, with the cloud's update date of it.
 */
public class MarkerUpdateInfo {
    /**
     * Read from the markerId and updateDate of one markers/updates answer item.
     */
    private String _markerId;
    private Date _updateDate;

    public MarkerUpdateInfo(String markerId, Date updateDate) {
        _markerId = markerId;
        _updateDate = updateDate;
    }

    public String getMarkerId() {return _markerId;}
    public Date getUpdateDate() {return _updateDate;}
}
