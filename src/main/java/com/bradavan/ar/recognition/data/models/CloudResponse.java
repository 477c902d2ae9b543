package com.bradavan.ar.recognition.data.models;

/**
 * Result of a cloud request: on success the object read from the answer's data (which may be
 * null), otherwise an error message.
 */
public class CloudResponse {
    private boolean _success;
    private Object _dataObject;
    private String _errorMessage;

    /**
     * Success with null data is valid, e.g. findMarker with no match; test isSuccess, not the
     * data.
     */
    public CloudResponse(boolean success, Object dataObject, String errorMessage) {
        _success = success;
        _dataObject = dataObject;
        _errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return _success;
    }

    /**
     * Cast to the type the request's doc names.
     */
    public Object getDataObject() {
        return _dataObject;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
