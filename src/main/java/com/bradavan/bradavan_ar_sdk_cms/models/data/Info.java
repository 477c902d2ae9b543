package com.bradavan.bradavan_ar_sdk_cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the "info" object of MarkerData. Missing int, double and boolean keys read as 0,
 * 0.0 and false rather than null.
 */
public class Info {

    /**
     * Maps the "$type" key, which cannot be written as a Java identifier-friendly name without the
     * annotation.
     */
    @SerializedName("$type")
    @Expose
    private String type;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("ownerId")
    @Expose
    private int ownerId;
    @SerializedName("cntType")
    @Expose
    private int cntType;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    @SerializedName("parentCntId")
    @Expose
    private int parentCntId;
    /**
     * Kept as a String here, while Media declares a key of the same name as an int; a JSON value
     * of the wrong kind for either field makes Gson fail while parsing.
     */
    @SerializedName("crsId")
    @Expose
    private String crsId;
    @SerializedName("brandId")
    @Expose
    private int brandId;
    @SerializedName("cntId")
    @Expose
    private int cntId;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Date values are kept as raw strings, with no parsing or time zone handling in this class, so
     * any comparison has to parse them first.
     */
    @SerializedName("publishedFrom")
    @Expose
    private String publishedFrom;
    @SerializedName("publishedTo")
    @Expose
    private String publishedTo;
    @SerializedName("updateDate")
    @Expose
    private String updateDate;
    /**
     * A double, so both whole and fractional JSON numbers are accepted; an absent key gives 0.0.
     */
    @SerializedName("width")
    @Expose
    private double width;
    /**
     * A missing key gives false, so an absent flag acts the same as a disabled one.
     */
    @SerializedName("patternEnabled")
    @Expose
    private boolean patternEnabled;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Info() {
    }

    /**
     * 
     * @param id
     * @param publishedTo
     * @param imageUrl
     * @param name
     * @param type
     * @param brandId
     * @param updateDate
     * @param parentCntId
     * @param width
     * @param patternEnabled
     * @param publishedFrom
     * @param crsId
     * @param cntType
     * @param cntId
     * @param ownerId
     */
    public Info(String type, int id, int ownerId, int cntType, String imageUrl, int parentCntId, String crsId, int brandId, int cntId, String name, String publishedFrom, String publishedTo, String updateDate, double width, boolean patternEnabled) {
        // Fields are assigned as passed; no range or null checks are applied.
        this.type = type;
        this.id = id;
        this.ownerId = ownerId;
        this.cntType = cntType;
        this.imageUrl = imageUrl;
        this.parentCntId = parentCntId;
        this.crsId = crsId;
        this.brandId = brandId;
        this.cntId = cntId;
        this.name = name;
        this.publishedFrom = publishedFrom;
        this.publishedTo = publishedTo;
        this.updateDate = updateDate;
        this.width = width;
        this.patternEnabled = patternEnabled;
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
     *     The ownerId
     */
    public int getOwnerId() {
        return ownerId;
    }

    /**
     * 
     * @param ownerId
     *     The ownerId
     */
    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * 
     * @return
     *     The cntType
     */
    public int getCntType() {
        return cntType;
    }

    /**
     * 
     * @param cntType
     *     The cntType
     */
    public void setCntType(int cntType) {
        this.cntType = cntType;
    }

    /**
     * 
     * @return
     *     The imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * 
     * @param imageUrl
     *     The imageUrl
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * 
     * @return
     *     The parentCntId
     */
    public int getParentCntId() {
        return parentCntId;
    }

    /**
     * 
     * @param parentCntId
     *     The parentCntId
     */
    public void setParentCntId(int parentCntId) {
        this.parentCntId = parentCntId;
    }

    /**
     * 
     * @return
     *     The crsId
     */
    public String getCrsId() {
        return crsId;
    }

    /**
     * 
     * @param crsId
     *     The crsId
     */
    public void setCrsId(String crsId) {
        this.crsId = crsId;
    }

    /**
     * 
     * @return
     *     The brandId
     */
    public int getBrandId() {
        return brandId;
    }

    /**
     * 
     * @param brandId
     *     The brandId
     */
    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    /**
     * 
     * @return
     *     The cntId
     */
    public int getCntId() {
        return cntId;
    }

    /**
     * 
     * @param cntId
     *     The cntId
     */
    public void setCntId(int cntId) {
        this.cntId = cntId;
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
     *     The publishedFrom
     */
    public String getPublishedFrom() {
        return publishedFrom;
    }

    /**
     * 
     * @param publishedFrom
     *     The publishedFrom
     */
    public void setPublishedFrom(String publishedFrom) {
        this.publishedFrom = publishedFrom;
    }

    /**
     * 
     * @return
     *     The publishedTo
     */
    public String getPublishedTo() {
        return publishedTo;
    }

    /**
     * 
     * @param publishedTo
     *     The publishedTo
     */
    public void setPublishedTo(String publishedTo) {
        this.publishedTo = publishedTo;
    }

    /**
     * 
     * @return
     *     The updateDate
     */
    public String getUpdateDate() {
        return updateDate;
    }

    /**
     * 
     * @param updateDate
     *     The updateDate
     */
    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * 
     * @return
     *     The width
     */
    public double getWidth() {
        return width;
    }

    /**
     * 
     * @param width
     *     The width
     */
    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * 
     * @return
     *     The patternEnabled
     */
    public boolean isPatternEnabled() {
        return patternEnabled;
    }

    /**
     * 
     * @param patternEnabled
     *     The patternEnabled
     */
    public void setPatternEnabled(boolean patternEnabled) {
        this.patternEnabled = patternEnabled;
    }

}
