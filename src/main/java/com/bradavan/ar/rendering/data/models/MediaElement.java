package com.bradavan.ar.rendering.data.models;

import android.content.Context;

import com.bradavan.ar.rendering.RenderingManager;

import java.io.File;
import java.util.Date;

/**
 * Plain object storing basic information about a media element
 */
public class MediaElement {
    
    private String _fileUrl;
    public String getFileUrl() { return _fileUrl; }
    public void setFileUrl(String value) { _fileUrl = value; }
    
    private String _mediaId;
    public String getMediaId() { return _mediaId; }
    public void setMediaId(String value) { _mediaId = value; }
    
    private String _fileHash;
    public String getFileHash() { return _fileHash; }
    public void setFileHash(String value) { _fileHash = value; }
    
    private Date _updateDate;
    
    private Date _downloadDate;
    public Date getDownloadDate() { return _downloadDate; }
    
    /**
     * Constructor for a plain media element
     */
    public MediaElement(String mediaId, String fileUrl, String fileHash, Date updateDate, Date downloadDate) {
        _mediaId = mediaId;
        _fileUrl = fileUrl;
        _fileHash = fileHash;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
    }
    
    /**
     * Tells wether the local file of this media element exists
     * @param context can be a custom application context
     * @return {@code true} if the local file exists
     */
    public boolean localFileExists(Context context) {
        // The path is rebuilt from the media id; a null id yields a path ending in "null", which
        // is unlikely to exist, so this returns false.
        File file = new File(getLocalFilePath(context, getMediaId()));
        return file.exists();
    }
    
    /**
     * Tells wether a local file of a media element exists
     * @param context can be a custom application context
     * @param mediaId the media id
     * @return {@code true} if the local file exists
     */
    public static boolean localFileExists(Context context, String mediaId) {
        File file = new File(getLocalFilePath(context, mediaId));
        return file.exists();
    }
    
    /**
     * Check the "media" subfolder of the {@link RenderingManager} 
     * data path and, if necessary, creates it
     * @param context
     */
    public static void checkMediaFileDirectory(Context context) {
        // This appends "/media" while the path helpers append "media/"; whether they name the same
        // folder depends on how the data path ends. mkdir creates only the last level, so it fails
        // if the parent is missing.
        String dirPath = RenderingManager.getAppDataPath(context)+"/media";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }
    
    /**
     * Gets the complete local file path for this media element:
     * application data root folder + "media/" + the media id.
     * This is where files downloaded from the cloud are located
     * @param context can be a custom application context
     * @return the complete local file path
     */
    public String getLocalFilePath(Context context) {              
        String dirPath = RenderingManager.getAppDataPath(context)+"media/";
        // Returns null for a record with no id; callers passing this to new File would throw.
        if (this.getMediaId() != null) {
            return dirPath+this.getMediaId();
        }
        return null;
    }
    
    /**
     * Gets the complete local file path of a media element:
     * application data root folder + "media/" + the media id.
     * This is where files downloaded from the cloud are located
     * @param context can be a custom application context
     * @param mediaId the mediaId
     * @return the complete local file path
     */
    public static String getLocalFilePath(Context context, String mediaId) {
        
        // Unlike the instance method, a null id is not checked here and is concatenated as the
        // text "null".
        String dirPath = RenderingManager.getAppDataPath(context)+"media/";
        return dirPath+mediaId;                    
    }

    /**
     * @return the _updateDate
     */
    public Date getUpdateDate() {
        return _updateDate;
    }

    /**
     * @param _updateDate the _updateDate to set
     */
    public void setUpdateDate(Date _updateDate) {
        this._updateDate = _updateDate;
    }
}
