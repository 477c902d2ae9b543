package com.bradavan.bradavan_ar_sdk_cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of the "$values" list in MediaActions. Only fields marked with Expose
 * are read or written when Gson is built with excludeFieldsWithoutExposeAnnotation; without that
 * setting every field is mapped anyway.
 */
public class $value {

    /**
     * The JSON key starts with a dollar sign, so SerializedName is needed to map it onto a plain
     * Java field; the getter and setter keep the dollar sign in their names instead.
     */
    @SerializedName("$type")
    @Expose
    private String type;
    /**
     * Primitive int fields fall back to 0 when the key is missing or null in the JSON, so 0 cannot
     * be told apart from an absent value.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("markerId")
    @Expose
    private int markerId;
    @SerializedName("crsSceneElementId")
    @Expose
    private int crsSceneElementId;
    @SerializedName("patternCode")
    @Expose
    private int patternCode;
    @SerializedName("mediaId")
    @Expose
    private int mediaId;
    /**
     * Nested object parsed with the Media model; it stays null when the key is absent, whatever
     * mediaId holds.
     */
    @SerializedName("media")
    @Expose
    private Media media;
    @SerializedName("actionType")
    @Expose
    private int actionType;
    @SerializedName("actionParameter")
    @Expose
    private String actionParameter;
    /**
     * Declared as Object, so Gson fills it with whatever JSON shape arrives: null, a String, a
     * Double for numbers, or a Map or List for nested values. Callers must check the runtime type
     * before casting.
     */
    @SerializedName("app_iosScheme")
    @Expose
    private Object appIosScheme;
    @SerializedName("app_iosUrlStore")
    @Expose
    private Object appIosUrlStore;
    @SerializedName("app_androidDeepLink")
    @Expose
    private Object appAndroidDeepLink;
    @SerializedName("app_androidPackname")
    @Expose
    private Object appAndroidPackname;

    /**
     * No args constructor for use in serialization
     * 
     */
    public $value() {
    }

    /**
     * 
     * @param id
     * @param appAndroidPackname
     * @param mediaId
     * @param media
     * @param type
     * @param actionType
     * @param appAndroidDeepLink
     * @param appIosUrlStore
     * @param actionParameter
     * @param patternCode
     * @param appIosScheme
     * @param markerId
     * @param crsSceneElementId
     */
    public $value(String type, int id, int markerId, int crsSceneElementId, int patternCode, int mediaId, Media media, int actionType, String actionParameter, Object appIosScheme, Object appIosUrlStore, Object appAndroidDeepLink, Object appAndroidPackname) {
        // Every argument is stored as given, with no copying or checks, so null strings and
        // objects pass straight through.
        this.type = type;
        this.id = id;
        this.markerId = markerId;
        this.crsSceneElementId = crsSceneElementId;
        this.patternCode = patternCode;
        this.mediaId = mediaId;
        this.media = media;
        this.actionType = actionType;
        this.actionParameter = actionParameter;
        this.appIosScheme = appIosScheme;
        this.appIosUrlStore = appIosUrlStore;
        this.appAndroidDeepLink = appAndroidDeepLink;
        this.appAndroidPackname = appAndroidPackname;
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
     *     The markerId
     */
    public int getMarkerId() {
        return markerId;
    }

    /**
     * 
     * @param markerId
     *     The markerId
     */
    public void setMarkerId(int markerId) {
        this.markerId = markerId;
    }

    /**
     * 
     * @return
     *     The crsSceneElementId
     */
    public int getCrsSceneElementId() {
        return crsSceneElementId;
    }

    /**
     * 
     * @param crsSceneElementId
     *     The crsSceneElementId
     */
    public void setCrsSceneElementId(int crsSceneElementId) {
        this.crsSceneElementId = crsSceneElementId;
    }

    /**
     * 
     * @return
     *     The patternCode
     */
    public int getPatternCode() {
        return patternCode;
    }

    /**
     * 
     * @param patternCode
     *     The patternCode
     */
    public void setPatternCode(int patternCode) {
        this.patternCode = patternCode;
    }

    /**
     * 
     * @return
     *     The mediaId
     */
    public int getMediaId() {
        return mediaId;
    }

    /**
     * 
     * @param mediaId
     *     The mediaId
     */
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * 
     * @return
     *     The media
     */
    public Media getMedia() {
        return media;
    }

    /**
     * 
     * @param media
     *     The media
     */
    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * 
     * @return
     *     The actionType
     */
    public int getActionType() {
        return actionType;
    }

    /**
     * 
     * @param actionType
     *     The actionType
     */
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * 
     * @return
     *     The actionParameter
     */
    public String getActionParameter() {
        return actionParameter;
    }

    /**
     * 
     * @param actionParameter
     *     The actionParameter
     */
    public void setActionParameter(String actionParameter) {
        this.actionParameter = actionParameter;
    }

    /**
     * 
     * @return
     *     The appIosScheme
     */
    public Object getAppIosScheme() {
        return appIosScheme;
    }

    /**
     * 
     * @param appIosScheme
     *     The app_iosScheme
     */
    public void setAppIosScheme(Object appIosScheme) {
        this.appIosScheme = appIosScheme;
    }

    /**
     * 
     * @return
     *     The appIosUrlStore
     */
    public Object getAppIosUrlStore() {
        return appIosUrlStore;
    }

    /**
     * 
     * @param appIosUrlStore
     *     The app_iosUrlStore
     */
    public void setAppIosUrlStore(Object appIosUrlStore) {
        this.appIosUrlStore = appIosUrlStore;
    }

    /**
     * 
     * @return
     *     The appAndroidDeepLink
     */
    public Object getAppAndroidDeepLink() {
        return appAndroidDeepLink;
    }

    /**
     * 
     * @param appAndroidDeepLink
     *     The app_androidDeepLink
     */
    public void setAppAndroidDeepLink(Object appAndroidDeepLink) {
        this.appAndroidDeepLink = appAndroidDeepLink;
    }

    /**
     * 
     * @return
     *     The appAndroidPackname
     */
    public Object getAppAndroidPackname() {
        return appAndroidPackname;
    }

    /**
     * 
     * @param appAndroidPackname
     *     The app_androidPackname
     */
    public void setAppAndroidPackname(Object appAndroidPackname) {
        this.appAndroidPackname = appAndroidPackname;
    }

}
