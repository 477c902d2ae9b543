package com.bradavan.bradavan_ar_sdk_cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradavan.bradavan_ar_sdk_cms.models.Content;

/**
 * Top-level Gson model that groups the info, mediaActions and content objects for one marker.
 * Fields typed Object receive whatever JSON shape arrives, such as a Map, a List, a String or
 * null.
 */
public class MarkerData {

    @SerializedName("$type")
    @Expose
    private String type;
    @SerializedName("info")
    @Expose
    private Info info;
    @SerializedName("mediaActions")
    @Expose
    private MediaActions mediaActions;
    /**
     * Stored as an int, so an absent key gives 0.
     */
    @SerializedName("pattern")
    @Expose
    private int pattern;
    @SerializedName("brand")
    @Expose
    private Object brand;
    /**
     * Parsed with the Content model from the parent models package rather than one from this
     * package.
     */
    @SerializedName("content")
    @Expose
    private Content content;
    @SerializedName("skin")
    @Expose
    private Object skin;
    @SerializedName("group")
    @Expose
    private Object group;

    /**
     * No args constructor for use in serialization
     * 
     */
    public MarkerData() {
    }

    /**
     * 
     * @param content
     * @param mediaActions
     * @param skin
     * @param type
     * @param brand
     * @param group
     * @param info
     */
    public MarkerData(String type, Info info, MediaActions mediaActions, int pattern, Object brand, Content content, Object skin, Object group) {
        // Arguments are stored without copying, so the caller and this object share the same
        // nested instances.
        this.type = type;
        this.info = info;
        this.mediaActions = mediaActions;
        this.pattern = pattern;
        this.brand = brand;
        this.content = content;
        this.skin = skin;
        this.group = group;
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
     *     The info
     */
    public Info getInfo() {
        return info;
    }

    /**
     * 
     * @param info
     *     The info
     */
    public void setInfo(Info info) {
        this.info = info;
    }

    /**
     * 
     * @return
     *     The mediaActions
     */
    public MediaActions getMediaActions() {
        return mediaActions;
    }

    /**
     * 
     * @param mediaActions
     *     The mediaActions
     */
    public void setMediaActions(MediaActions mediaActions) {
        this.mediaActions = mediaActions;
    }

    /**
     * 
     * @return
     *     The pattern
     */
    public Object getPattern() {
        return pattern;
    }

    /**
     * 
     * @param pattern
     *     The pattern
     */
    public void setPattern(int pattern){
        this.pattern = pattern;
    }

    /**
     * 
     * @return
     *     The brand
     */
    public Object getBrand() {
        return brand;
    }

    /**
     * 
     * @param brand
     *     The brand
     */
    public void setBrand(Object brand) {
        this.brand = brand;
    }

    /**
     * 
     * @return
     *     The content
     */
    public Content getContent() {
        return content;
    }

    /**
     * 
     * @param content
     *     The content
     */
    public void setContent(Content content) {
        this.content = content;
    }

    /**
     * 
     * @return
     *     The skin
     */
    public Object getSkin() {
        return skin;
    }

    /**
     * 
     * @param skin
     *     The skin
     */
    public void setSkin(Object skin) {
        this.skin = skin;
    }

    /**
     * 
     * @return
     *     The group
     */
    public Object getGroup() {
        return group;
    }

    /**
     * 
     * @param group
     *     The group
     */
    public void setGroup(Object group) {
        this.group = group;
    }

}
