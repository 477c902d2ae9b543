package com.bradavan.ar.geo;

/**
 * Interface for listening what user clicks in aumented / map.
 */

public interface IMarkerClickListener {

    /**
     * It's called when user clicks on marker
     * The class selected is used for identifying marker origin type
     */
    void onAugmentedOrMapClickListener(GeoElement element, Class selectedOrginType);

    /**
     * It's called when user clicks on no marker but on map
     * The class selected is used for identifying where user clicks occured
     */
    void onAugmentedOrMapMarkerDeselected(Class selectedOrginType);


}
