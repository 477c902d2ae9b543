/*
 * Holds a 2D position for a point identified by an internal integer ID; setPos moves the point and
 * setPublicID attaches a public string ID later.
 */
package com.bradavan.ar.recognition.items;

/**
 *
 * Interest Point: a position with
 *   a public ID
 *   an internal ID
 *
 */
public class InterestPoint {

    private String _public_id;
    private int _internal_id;
    private float _x;
    private float _y;

    /**
     * The public ID is not set here and stays null until setPublicID is called.
     */
    public InterestPoint(float x, float y, int internal_id) {
        _x=x;
        _y=y;
        _internal_id=internal_id;
    }

    public int getInternalID() {
        return _internal_id;
    }

    public void setPos(float x, float y)
    {
        _x = x;
        _y = y;
    }
    public String getPublicID() {
        return _public_id;
    }

    public void setPublicID(String public_id){_public_id = public_id;}

    public float getX() {
        return _x;
    }

    public float getY() {
        return _y;
    }

}
