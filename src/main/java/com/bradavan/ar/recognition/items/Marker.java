/*
 * Describes one recognition marker: its ID, internal ID, custom data, owning MarkerDatabase, width
 * and height. It also holds mutable state for whether it is tracking, its latest pattern code and
 * an AR logo flag, all changed through setters.
 */
package com.bradavan.ar.recognition.items;

public class Marker {

	// Marker's attributes
	private String _id;
	private int _internal_id;
	private String _customData;
	private MarkerDatabase _database;
    private boolean is_tracking;
    private float _width, _height;
    /**
     * Holds only the most recent value passed to setPatternCode.
     */
    private int _latestPatternCode;
	private boolean _arLogoEnabled;
	
	public boolean isArLogoEnabled() {
		return _arLogoEnabled;
	}

	public void setArLogoEnabled(boolean arLogoEnabled) {
		this._arLogoEnabled = arLogoEnabled;
	}

    public boolean isTracking() {
        return is_tracking;
    }

    public void setTracking(boolean is_tracking) {
        this.is_tracking = is_tracking;
    }

    /**
     * A new marker starts untracked, with pattern code -1 until setPatternCode stores another
     * value and the AR logo flag false. The ID and internal ID have no setters, so they stay as
     * given here.
     */
    public Marker(String id, int internal_id, String customData, MarkerDatabase database,
                  float width, float height) {
		_id=id;
        _internal_id = internal_id;
		_customData=customData;
		_database=database;
        _width = width;
        _height = height;
        is_tracking = false;
        setPatternCode(-1);
	}
	
	// Getters
	public String getId() {
		return _id;
	}

    public int getInternalId() {return _internal_id;}

	public String getCustomData() {
		return _customData;
	}

	public MarkerDatabase getDatabase()
	{
		return _database;
	}

    public float getWidth() { return _width;}

    public float getHeight() { return _height;}
	
	// Setters
	public void setCustomData(String customData) {
		_customData = customData;
	}

	public void setDatabase(MarkerDatabase database) {
		_database = database;
	}

    public int getPatternCode() {
        return _latestPatternCode;
    }

    public void setPatternCode(int latest_pattern_code) {
        this._latestPatternCode = latest_pattern_code;
    }
}
