/*
 * Describes one recognition model with fields mirroring the RecognitionModels table columns: code,
 * local and server hashes, dates, download URL, quantization flag, input shape and class labels.
 * The class list can be given as a list or as one string. String input goes through the same
 * parsing in the third constructor and in setListClass(String). getListClassAsString joins the
 * list back with commas, which that parser reads back as the same list. The empty constructor
 * leaves every field at its default, with a null class list.
 */
package com.bradavan.ar.recognition.data.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DeepModel {

    private int _id;
    private String _code;
    private String _localHash;
    private String _serverHash;
    private Date _updateDate;
    private Date _downloadDate;
    private String _url;
    private boolean _isQuantized;

    int _height;
    int _width;
    int _channel;
    int _batch;
    List<String> _listClass;

    // Constructor 1
    public DeepModel() {

    }

    // Constructor 2
    public  DeepModel(int _id, String _code, String _localHash,
                      String _serverHash, Date _updateDate,
                      Date _downloadDate, String _url,
                      boolean _isQuantized, int height, int width, int channel,
                      int batch, List<String> list_classes) {
        // Keeps the caller's list object itself, so later changes to that list show through
        // getListClass.
        this._id = _id;
        this._code = _code;
        this._localHash = _localHash;
        this._serverHash = _serverHash;
        this._updateDate = _updateDate;
        this._downloadDate = _downloadDate;
        this._url = _url;
        this._isQuantized = _isQuantized;
        this._height = height;
        this._width = width;
        this._channel = channel;
        this._batch = batch;
        this._listClass = list_classes;
    }

    // Constructor 3: class list parsed from its string form
    public  DeepModel(int _id, String _code, String _localHash,
                      String _serverHash, Date _updateDate,
                      Date _downloadDate, String _url,
                      boolean _isQuantized, int height, int width, int channel,
                      int batch, String list_classes) {
        this._id = _id;
        this._code = _code;
        this._localHash = _localHash;
        this._serverHash = _serverHash;
        this._updateDate = _updateDate;
        this._downloadDate = _downloadDate;
        this._url = _url;
        this._isQuantized = _isQuantized;
        this._height = height;
        this._width = width;
        this._channel = channel;
        this._batch = batch;
        // Splits on each of the characters [ " , ] and space, so text such as ["cat", "dog"] gives
        // cat and dog among several empty strings. A label containing a space or comma is split
        // into pieces. list_classes must not be null.
        this._listClass = new ArrayList<String>(Arrays.asList(list_classes.split("[\\[\",\\] ]")));
        // Removes every empty token, not just the first, leaving [cat, dog] in the example above.
        this._listClass.removeAll(Arrays.asList(""));
    }

    // getter and setter
    public int getId() {return _id;}
    public void setId(int id) {_id = id;}

    public String getCode() {return _code;}
    public void setCode(String code) {_code = code;}

    public String getLocalHash() {return _localHash;}
    public void setLocalHash(String localhash) {_localHash = localhash;}

    public String getServerHash() {return _serverHash;}
    public void setServerHash(String serverhash) {_serverHash = serverhash;}

    public Date getUpdateDate() {return _updateDate;}
    public void setUpdateDate(Date updateDate) {_updateDate = updateDate;}

    public Date getDownloadDate() {return _downloadDate;}
    public void setDownloadDate(Date downloaddate) {_downloadDate = downloaddate;}

    public String getUrl() {return _url;}
    public void setUrl(String url) {_url = url;}

    public boolean getQuantized() {return _isQuantized;}
    public void setQuantized(boolean isQuantized) {_isQuantized = isQuantized;}

    public int getHeight() {return _height;}
    public void setHeight(int height) {_height = height;}

    public int getWidth() {return _width;}
    public void setWidth(int width) {_width = width;}

    public int getChannel() {return _channel;}
    public void setChannel(int channel) {_channel = channel;}

    public int getBatch() {return _batch;}
    public void setBatch(int batch) {_batch = batch;}

    public List<String> getListClass() {return _listClass;}
    /**
     * Example: the list [cat, dog] becomes cat,dog, with no brackets or quotes.
     */
    public String getListClassAsString() {
        return TextUtils.join(",", _listClass);
    }
    public void setListClass(List<String> list_classes) {_listClass = list_classes;}
    /**
     * Same parsing as the third constructor; it replaces the list with a new mutable one.
     */
    public void setListClass(String list_classes) {
        this._listClass = new ArrayList<String>(Arrays.asList(list_classes.split("[\\[\",\\] ]")));
        this._listClass.removeAll(Arrays.asList(""));
    }
}
