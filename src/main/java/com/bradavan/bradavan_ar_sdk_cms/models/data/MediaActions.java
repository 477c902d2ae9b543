package com.bradavan.bradavan_ar_sdk_cms.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a list wrapper whose entries sit under the "$values" key next to a "$type" key.
 */
public class MediaActions {

    /**
     * Starts as null, and stays null when the key is missing from the JSON, so callers must check
     * for null before iterating. Gson builds a new list on parsing.
     */
    @SerializedName("$values")
    @Expose
    private java.util.List<$value> values = null;
    @SerializedName("$type")
    @Expose
    private String type;

    /**
     * No args constructor for use in serialization
     * 
     */
    public MediaActions() {
    }

    /**
     * 
     * @param values
     * @param type
     */
    public MediaActions(String type, java.util.List<$value> values) {
        this.type = type;
        // The list reference is kept as given, so later changes to the caller's list show up here
        // too.
        this.values = values;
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
     *     The values
     */
    public java.util.List<$value> get$values() {
        return values;
    }

    /**
     * 
     * @param values
     *     The values
     */
    public void set$values(java.util.List<$value> values) {
        this.values = values;
    }

}
