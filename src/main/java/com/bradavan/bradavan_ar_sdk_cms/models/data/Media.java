package com.bradavan.bradavan_ar_sdk_cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the media object nested in a $value entry.
 */
public class Media {

    @SerializedName("$type")
    @Expose
    private String type;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("previewImageUrl")
    @Expose
    private String previewImageUrl;
    @SerializedName("previewVerticalImageUrl")
    @Expose
    private String previewVerticalImageUrl;
    @SerializedName("fileUrl")
    @Expose
    private String fileUrl;
    /**
     * An int here, unlike the String crsId in Info; the JSON must send a number for this key or
     * parsing fails.
     */
    @SerializedName("crsId")
    @Expose
    private int crsId;
    /**
     * Held as an opaque string; this class does not check it against the file.
     */
    @SerializedName("fileHash")
    @Expose
    private String fileHash;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * An absent key gives 0, so 0 cannot be told apart from a missing typeCode.
     */
    @SerializedName("typeCode")
    @Expose
    private int typeCode;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Media() {
    }

    /**
     * 
     * @param id
     * @param previewImageUrl
     * @param fileHash
     * @param type
     * @param fileUrl
     * @param typeCode
     * @param name
     * @param previewVerticalImageUrl
     * @param crsId
     */
    public Media(String type, int id, String previewImageUrl, String previewVerticalImageUrl, String fileUrl, int crsId, String fileHash, String name, int typeCode) {
        // Every argument is stored as passed, with no validation.
        this.type = type;
        this.id = id;
        this.previewImageUrl = previewImageUrl;
        this.previewVerticalImageUrl = previewVerticalImageUrl;
        this.fileUrl = fileUrl;
        this.crsId = crsId;
        this.fileHash = fileHash;
        this.name = name;
        this.typeCode = typeCode;
    }

    /**
     * 
     * @return
     *     The type
     */
    public String get$type() {
        return type;
    }

    /**
     * 
     * @param type
     *     The $type
     */
    public void set$type(String type) {
        this.type = type;
    }

    /**
     * 
     * @return
     *     The id
     */
    public int getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The previewImageUrl
     */
    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    /**
     * 
     * @param previewImageUrl
     *     The previewImageUrl
     */
    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    /**
     * 
     * @return
     *     The previewVerticalImageUrl
     */
    public String getPreviewVerticalImageUrl() {
        return previewVerticalImageUrl;
    }

    /**
     * 
     * @param previewVerticalImageUrl
     *     The previewVerticalImageUrl
     */
    public void setPreviewVerticalImageUrl(String previewVerticalImageUrl) {
        this.previewVerticalImageUrl = previewVerticalImageUrl;
    }

    /**
     * 
     * @return
     *     The fileUrl
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * 
     * @param fileUrl
     *     The fileUrl
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * 
     * @return
     *     The crsId
     */
    public int getCrsId() {
        return crsId;
    }

    /**
     * 
     * @param crsId
     *     The crsId
     */
    public void setCrsId(int crsId) {
        this.crsId = crsId;
    }

    /**
     * 
     * @return
     *     The fileHash
     */
    public String getFileHash() {
        return fileHash;
    }

    /**
     * 
     * @param fileHash
     *     The fileHash
     */
    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The typeCode
     */
    public int getTypeCode() {
        return typeCode;
    }

    /**
     * 
     * @param typeCode
     *     The typeCode
     */
    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

}
