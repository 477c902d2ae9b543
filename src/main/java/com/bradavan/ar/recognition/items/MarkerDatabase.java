package com.bradavan.ar.recognition.items;

/**
 * Items: a marker database identified by its code, with its custom data.
 *
 */
public class MarkerDatabase {

    private String _code;
    private String _customData;
    
    /**
     * Both values are fixed once the object is built, since the class has no setters.
     */
    public MarkerDatabase(String code, String customData) {
    	_code=code;
    	_customData=customData;
    }
    
    public String getCode() {return _code;}

    public String getCustomData() {
        return _customData;
    }

}
