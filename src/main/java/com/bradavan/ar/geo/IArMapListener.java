package com.bradavan.ar.geo;

import com.google.android.gms.maps.GoogleMap;

/**
 * Interface for listening what user does in the map.
 */

public interface IArMapListener extends IMarkerClickListener{

    /**
     * Called when the map is ready.
     *
     * @param googleMap the ready GoogleMap instance.
     */
    void onMapReady(GoogleMap googleMap);
    
}
