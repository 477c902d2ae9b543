package com.bradavan.ar.geo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.geo.R;

import java.util.List;

/**
 * Primary class you need to use to handle geo content in AR and on map in your app.
 * <p/>
 * A GeoFragment is a RecognitionFragment and therefore also manages recognition
 * and drawing of virtual augmentations on top of recognized entries.
 */
public class GeoFragment extends RecognitionFragment {

    /**
     * Created in onCreate and released in onDestroy. The setters below only forward to it while it
     * exists, but the stored fields are reapplied when it is created.
     */
    private GeoLocationManager _geoLocationManager = null;
    private IArGeoListener _geoListener = null;
    /**
     * Static, so the native geolocation is started once per process, not once per fragment.
     */
    private static boolean NativeWrapperInitialized = false;
    private List<GeoElement> _geoElements = null;

    private MarkerViewAdapter _customAugmentedMarkerViewAdapter = null;
    private MarkerViewAdapter _customMapMarkerViewAdapter = null;

    public GeoFragment() {
    }

    /**
     * Class constructor just passing the IArGeoListener.
     *
     * @param geoListener IArGeoListener, a class implementing IArGeoListener.
     */
    public GeoFragment(IArGeoListener geoListener) {
        _geoListener = geoListener;
    }

    /**
     * Class constructor passing IArGeoListener and the adapter objects that will be used
     * to create views to be drawn in AR view and as markers on the maps.
     *
     * @param geoListener IArGeoListener, a class implementing IArGeoListener.
     * @param customAugmentedMarkerViewAdapter MarkerViewAdapter, an adapter used to create views for AR markers.
     * @param customMapMarkerViewAdapter MarkerViewAdapter, an adapter used to create views for map markers.
     */
    public GeoFragment(IArGeoListener geoListener, MarkerViewAdapter customAugmentedMarkerViewAdapter, MarkerViewAdapter customMapMarkerViewAdapter) {
        _geoListener = geoListener;
        _customAugmentedMarkerViewAdapter = customAugmentedMarkerViewAdapter;
        _customMapMarkerViewAdapter = customMapMarkerViewAdapter;
    }

    /**
     * Class constructor passing IArGeoListener and the list of GeoElements that will be
     * passed to the geolocation manager.
     *
     * @param geoListener IArGeoListener, a class implementing IArGeoListener.
     * @param geoElements List<GeoElement>, list of initial GeoElements that will be passed to the geo manager.
     */
    public GeoFragment(IArGeoListener geoListener, List<GeoElement> geoElements) {
        // The element list is kept and handed to the manager in onStart, after init.
        this(geoListener);
        _geoElements = geoElements;
    }

    /**
     * Function to set the IArGeoListener.
     *
     * @param geoListener IArGeoListener, a class implementing IArGeoListener.
     */
    public void setGeoListener(IArGeoListener geoListener) {
        _geoListener = geoListener;
        if (_geoLocationManager != null) {
            _geoLocationManager.setGeoListener(geoListener);
        }
    }

    /**
     * Function to set the list of available GeoElements in the geo manager.
     *
     * @param geoElements List<GeoElement>, list of GeoElements that will be passed to the geo manager.
     */
    public void setGeoElements(List<GeoElement> geoElements) {
        // Stored even when the manager is absent, so onStart can reapply the list.
        _geoElements = geoElements;
        if (_geoLocationManager != null) {
            _geoLocationManager.setGeoElements(geoElements);
        }
    }

    /**
     * Function to set the adapters used to create AR and map marker views.
     *
     * @param customAugmentedMarkerViewAdapter MarkerViewAdapter, an adapter used to create views for AR markers.
     * @param customMapMarkerViewAdapter MarkerViewAdapter, an adapter used to create views for map markers.
     */
    public void setMarkerViewAdapters(MarkerViewAdapter customAugmentedMarkerViewAdapter, MarkerViewAdapter customMapMarkerViewAdapter) {
        // Adapters stored here take effect at the next onStart init. A live manager also gets them
        // now.
        _customAugmentedMarkerViewAdapter = customAugmentedMarkerViewAdapter;
        _customMapMarkerViewAdapter = customMapMarkerViewAdapter;
        if (_geoLocationManager != null) {
            _geoLocationManager.setMarkerViewAdapters(customAugmentedMarkerViewAdapter, customMapMarkerViewAdapter);
        }
    }

    /**
     * Function to set the minimum time and distance between location updates.
     *
     * @param minTime long, minimum time in milliseconds to monitor for significant location changes.
     * @param minDistance float, minimum distance in meters to monitor for significant location changes.
     */
    public void setLocationUpdateParameters(long minTime, float minDistance) {
        // Ignored when no manager exists; these values are not kept for later.
        if (_geoLocationManager != null) {
            _geoLocationManager.setLocationUpdateParameters(minTime, minDistance);
        }
    }

    /**
     * Function that passes the camera TextureView to the geo manager.
     * @param textureView the view showing the camera stream
     */
    public void setCameraTextureView(View textureView) {
        if (_geoLocationManager != null) {
            _geoLocationManager.SetCameraTextureView(textureView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_geoLocationManager == null) {
            _geoLocationManager = new GeoLocationManager();
        }

        if (_geoListener != null) {
            _geoLocationManager.setGeoListener(_geoListener);
        }

        if(!NativeWrapperInitialized) {
            GeoNativeWrapper.StartGeolocation();
            NativeWrapperInitialized = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_geo, container, false);
        _fragmentView.setOnTouchListener(this);
        return _fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_geoLocationManager != null) {
            // The custom adapters are used only when both are set. With one missing, init falls
            // back to the defaults.
            if(_customAugmentedMarkerViewAdapter != null && _customMapMarkerViewAdapter != null)
                _geoLocationManager.init(getActivity(),_customAugmentedMarkerViewAdapter, _customMapMarkerViewAdapter, (ViewGroup) _fragmentView);
            else
                _geoLocationManager.init(getActivity(), (ViewGroup) _fragmentView);
            // Elements are set after init, so the manager is ready to receive them.
            if (_geoElements != null) {
                _geoLocationManager.setGeoElements(_geoElements);
            }
        }
    }

    public void refreshGeoElements() {
        if (_geoLocationManager != null)
            _geoLocationManager.refreshGeoElements();
    }

    public void deselectMarkers() {
        if (_geoLocationManager != null) {
            _geoLocationManager.deselectMarkers();
            // deselectMarkers is called twice in a row.
            _geoLocationManager.deselectMarkers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_geoLocationManager != null) {
            _geoLocationManager.onResume();
        }
        // Lets the host bring its own interface above the geo views on every resume.
        if (_geoListener != null) {
            _geoListener.onGeoBringInterfaceOnTop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_geoLocationManager != null) {
            _geoLocationManager.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The manager is dropped so the setters and the Enable/Disable methods below become no-ops,
        // and the Is methods return false.
        if (_geoLocationManager != null) {
            _geoLocationManager.onDestroy();
            _geoLocationManager = null;
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (_recognitionManager != null)
            return _recognitionManager.onTouch(view, motionEvent);
        // Without a recognition manager the touch is reported as consumed.
        return true;
    }

    /**
     * Function that disables geo augmentation.
     * Markers won't be visible until EnableGeoAR is called.
     */
    public void DisableGeoAR() { if (_geoLocationManager != null) _geoLocationManager.DisableGeoAR(); }

    /**
     * Function that enables geo augmentation.
     * Markers will appear near the user position as long as the function DisableGeoAR is not called.
     */
    public void EnableGeoAR(){
        if (_geoLocationManager != null)
            _geoLocationManager.EnableGeoAR();
    }

    /**
     * Function that returns if geo augmentations are enabled or not.
     * If geo ar is active, then it return true. False otherwise.
     */
    public boolean IsGeoAREnabled() { return _geoLocationManager != null && _geoLocationManager.IsGeoAREnabled(); }

    /**
     * Function that disables the map view.
     * Map won't be visible until EnableGeoMap is called.
     */
    public void DisableGeoMap() { if (_geoLocationManager != null) _geoLocationManager.DisableGeoMap(); }

    /**
     * Function that enables the map view.
     * Map will be active until DisableGeoMap is called.
     */
    public void EnableGeoMap(){ if (_geoLocationManager != null) _geoLocationManager.EnableGeoMap(); }

    /**
     * Function that returns if map is enabled or not.
     * If the map is active, then it return true. False otherwise.
     */
    public boolean IsGeoMapEnabled() { return _geoLocationManager != null && _geoLocationManager.IsGeoMapEnabled(); }

    /**
     * Function that sets the autoZoomOnUser attribute for the map.
     * If the autoZoomOnUser is enabled, the map is going to re-center automatically every time
     * the user moves.
     * @param autoZoomOnUser boolean that enables or disables the autoZoomOnUser on the map
     */
    public void setAutoZoomOnUser(boolean autoZoomOnUser){
        if (_geoLocationManager != null)
            _geoLocationManager.setAutoZoomOnUser(autoZoomOnUser);
    }

    /**
     * Function that gets if the autoZoomOnUser is enabled or disabled in the map.
     * @return boolean that indicates if the autoZoomOnUser is enabled in the map
     */
    public boolean isAutoZoomOnUser(){
        if (_geoLocationManager != null)
            return _geoLocationManager.isAutoZoomOnUser();
        return false;

    }
}
