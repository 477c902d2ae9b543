package com.bradavan.ar.geo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bradavan.geo.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;

/**
 * This class implements GPS functionalities for GoogleMap, like getting user position.
 * It also wraps some methods to allow a basic interaction with GeoElements
 */

class GoogleMapManager implements OnMapReadyCallback {

    /**
     * Maps a map marker id to the id of the GeoElement it shows; each marker id appears once, and
     * the reverse lookup takes the first key whose value matches.
     */
    private HashMap<String, String> _geoElementChecker;
    private Set<Marker> _customMarkerList;
    private Marker _customMarker;
    private LatLng _markerLatLng;
    private Marker _lastPressedMarker;
    private String _lastPressedMarkerGeoId;
    private ProgressDialog _progress;
    private int _width, _height;
    private Context _context;
    private MapView _mapView;
    private GoogleMap _googleMap;
    private Set<GeoElement> _geoElements;
    private boolean _createdMap = false;

    private String TAG = "GoogleMapManager";

    /**
     * Stays at -1.0 until the first location update arrives; those values are not a real fix.
     */
    private Double _userLatitude = -1.0, _userLongitude = -1.0;
    private Location _userLocation = null;

    /**
     * _isFirstTime stays true until setGeoElements runs once; after that the checker map is never
     * replaced by it again.
     */
    private Boolean _gps_enabled, _network_enabled, _isFirstTime = true;

    private LocationManager _locationManager;

    private MapFragment _mapFragment = null;

    private boolean _thereIsAMarkerClicked = false;

    private SupportMapFragment _supportMapFragment;

    private long _minTime = 0;
    private float _minDistance = 0;
    private boolean _zoomed = false;
    private boolean _autoZoomOnUser = false;

    private boolean _isReady = false;
    private Timer _timer;

    public static final int REQUEST_CODE_LOCATION = 2;
    private IArMapListener _arMapListener;
    private MarkerViewAdapter _markerViewAdapter;

    GoogleMapManager(Context context, MarkerViewAdapter markerViewAdapter, IArMapListener listener) {

        _context = context;
        _arMapListener = listener;
        _markerViewAdapter = markerViewAdapter;
        _customMarkerList = new HashSet<>();
        _geoElementChecker = new HashMap<>();
        getDisplayDimensions();
        _isReady = false;
    }

    /**
     * This tells you if the map is ready or not. Use it when you want to check if you can do
     * things on the map.
     *
     * @return True if everything is ready, False otherwise.
     */
    public boolean isReady() {
        return _isReady;
    }


    private Context getContext() {
        return _context;
    }

    public Bitmap getBitmapFromCache(GeoElement geoElement, boolean isSelected) {

        View markerView = isSelected ? _markerViewAdapter.getSelectedView(geoElement) : _markerViewAdapter.getView(geoElement);
        return createBitmapFromView(_context, markerView);

    }

    /**
     * Use this method to create the map view. It is needed if you want to manage the map view yourself (maybe inside your Fragment).
     * The view is created only once; later calls return the same instance.
     *
     * @return your MapView
     */
    public MapView createMap() {

        // Only the first call builds the view and asks for the map; later calls return the same
        // MapView without registering the callback again.
        if (_mapView == null) {
            GoogleMapOptions opts = getGoogleMapOptions();

            _mapView = new MapView(_context, opts);
            _mapView.getMapAsync(this);

        }

        return _mapView;
    }

    MapFragment createMapFragment() {

        GoogleMapOptions opts = getGoogleMapOptions();
        _mapFragment = MapFragment.newInstance(opts);

        return _mapFragment;
    }

    /**
     * Clears the ready flag until onMapReady runs again. Needs createMapFragment to have been
     * called first, otherwise _mapFragment is null.
     */
    MapFragment getMapFragmentAsync() {
        _isReady = false;
        _mapFragment.getMapAsync(this);
        return _mapFragment;
    }

    /**
     * This is the SupportMapFragment alternative to the MapFragment methods.
     *
     * @return This method get you a SupportMapFragment you can insert in your layout
     */
    public SupportMapFragment createSupportMapFragment() {

        GoogleMapOptions opts = getGoogleMapOptions();
        _supportMapFragment = SupportMapFragment.newInstance(opts);

        return _supportMapFragment;
    }

    /**
     * @return This method get you a SupportMapFragment you can insert in your layout, with the map requested
     * asynchronously
     */
    public SupportMapFragment getSupportMapFragmentAsync() {

        // Needs createSupportMapFragment to have been called first, otherwise _supportMapFragment
        // is null.
        _supportMapFragment.getMapAsync(this);

        return _supportMapFragment;
    }

    private GoogleMapOptions getGoogleMapOptions() {

        GoogleMapOptions opts = new GoogleMapOptions();
        opts.mapType(GoogleMap.MAP_TYPE_NORMAL);
        opts.compassEnabled(false);
        opts.rotateGesturesEnabled(true);
        opts.tiltGesturesEnabled(true);
        opts.zoomControlsEnabled(false);
        opts.useViewLifecycleInFragment(true);

        return opts;
    }

    /**
     * Use this to retrieve the GoogleMap instance so you can modify its functionality, like map type, or anything you'd like to!
     * N.B. The map be listened for marker callbacks and animations, because you can't override!
     *
     * @return The GoogleMap instance
     */
    public GoogleMap getGoogleMap() {
        return _googleMap;
    }

    /**
     * Stores the minimum time and distance for location updates.
     *
     * @param minTime
     * @param minDistance
     */
    public void setLocationUpdatesParameters(long minTime, float minDistance) {
        _minTime = minTime;
        _minDistance = minDistance;
    }

    /**
     * Matches the element to a marker by looking up the marker id through the checker map. If no
     * marker matches, nothing changes and no marker is flagged as clicked.
     */
    void selectMarker(GeoElement geoElement) {
        for (Marker marker : _customMarkerList) {
            if (marker.getId().equals(getKeyFromValue(_geoElementChecker, geoElement.getId()))) {

                // Selecting the marker that is already selected skips the icon swap, so no bitmaps
                // are rebuilt for it.
                if (_lastPressedMarker != marker) {
                    if (_lastPressedMarker != null) {
                        // The old selection gets its normal icon back before the new one takes the
                        // selected icon, so only one marker looks selected.
                        Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }

                    _lastPressedMarker = marker;
                    Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), true);
                    _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    _lastPressedMarkerGeoId = geoElement.getId();
                }

                _thereIsAMarkerClicked = true;

                break;
            }
        }

    }

    /**
     * Re-applies the selected icon to the marker that belongs to the last selected element.
     */
    public void resetSelected() {
        // Does nothing until a marker has been selected at least once.
        if (_lastPressedMarker != null)

            for (Marker marker : _customMarkerList) {
                // Compares the string ids by value, so a rebuilt marker for the same id matches.
                if (Objects.equals(_geoElementChecker.get(marker.getId()), _lastPressedMarkerGeoId)) {
                    _lastPressedMarker = marker;
                    Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), true);
                    _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    _thereIsAMarkerClicked = true;
                }
            }
    }

    void deselectMarker() {

        if (_lastPressedMarker != null) {
            Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
            _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            _lastPressedMarker = null;
            _lastPressedMarkerGeoId = "";
        }

        _thereIsAMarkerClicked = false;

    }


    /**
     * Adds a marker only when the map is already present. Elements passed before onMapReady get no
     * marker here; onMapReady creates them later from _geoElements.
     */
    private void createMarkers(Set<GeoElement> retrieveGeoElements) {

        if (retrieveGeoElements != null)
            for (GeoElement geoElement : retrieveGeoElements) {

                Bitmap bitmap = getBitmapFromCache(geoElement, false);

                _markerLatLng = new LatLng(geoElement.getGeoLocation().getLatitude(), geoElement.getGeoLocation().getLongitude());

                if (_googleMap != null) {

                    _customMarker = _googleMap.addMarker(new MarkerOptions()
                                    .position(_markerLatLng)
                                    .title(geoElement.getName())
                    );

                    _customMarkerList.add(_customMarker);
                    _geoElementChecker.put(_customMarker.getId(), geoElement.getId());
                    // The marker is registered in both collections before its icon is set, so the
                    // lookups in getGeoElementFromHashMap can already find it.
                    _customMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                }
            }
    }


    /**
     * Removes the id entry first, then the marker from the map and from the set. The break stops
     * the loop at once after the set is changed, which avoids a ConcurrentModificationException.
     * A removed marker that is selected stops being the selection.
     */
    private void removeMarkers(Set<GeoElement> outdatedElements) {

        if (outdatedElements != null) {

            for (GeoElement outdatedElement : outdatedElements) {
                String markerId = (String) getKeyFromValue(_geoElementChecker, outdatedElement.getId());
                _geoElementChecker.remove(markerId);

                for (Marker m : _customMarkerList)

                    if (m.getId().equals(markerId)) {
                        if (m.equals(_lastPressedMarker)) _lastPressedMarker = null;
                        m.remove();
                        _customMarkerList.remove(m);
                        break;
                    }

            }

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        _googleMap = googleMap;
        // A tap on empty map space clears the selection and tells the listener.
        _googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                deselectMarker();
                _arMapListener.onAugmentedOrMapMarkerDeselected(this.getClass());
            }
        });

        _progress = new ProgressDialog(_context);
        Window window = _progress.getWindow();
        // FLAG_NOT_TOUCH_MODAL together with no dim lets the map keep taking touches while the
        // bottom progress dialog is showing.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        _progress.setIndeterminate(true);
        _progress.setMessage(_context.getResources().getString(R.string.searching_for_position));

        _progress.show();
        _progress.onStart();

        _locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        _gps_enabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        _network_enabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Without location permission, setMyLocationEnabled throws SecurityException. The dialog
        // then offers the location settings screen instead of crashing.
        try {
            _googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {

            _progress.dismiss();

            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(_context.getResources().getString(R.string.location_disabled));
            dialog.setMessage(_context.getResources().getString(R.string.activate_location));
            dialog.setPositiveButton(_context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {

                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    _context.startActivity(myIntent);
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
        }

        // When both providers are off, no fix can arrive to dismiss the progress dialog, so it is
        // dismissed here and the user is sent to settings.
        if (!_gps_enabled && !_network_enabled) {

            _progress.dismiss();

            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(_context.getResources().getString(R.string.provider_disabled));
            dialog.setMessage(_context.getResources().getString(R.string.activate_provider));
            dialog.setPositiveButton(_context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {

                    Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
                    _context.startActivity(myIntent);
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
        }


        _googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                if (_lastPressedMarker != marker) {
                    if (_lastPressedMarker != null) {
                        Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), false);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }
                    _lastPressedMarker = marker;
                    if (_lastPressedMarker != null) {
                        Bitmap bitmap = getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker), true);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }
                }

                _thereIsAMarkerClicked = true;

                _arMapListener.onAugmentedOrMapClickListener(getGeoElementFromHashMap(marker), this.getClass());

                // Returning true consumes the click, so the map's default marker behaviour does
                // not run.
                return true;
            }
        });

        // The map counts as ready only after both listeners are attached. A location stored before
        // this point is applied now, so the camera can move.
        _isReady = true;

        if (_userLocation != null)
            onLocationChanged(_userLocation);

        // An empty checker means no markers exist yet, so every element stored so far gets its
        // marker here.
        if (_geoElementChecker != null)
            if (_geoElementChecker.size() == 0)
                createMarkers(_geoElements);

        _arMapListener.onMapReady(_googleMap);
    }


    /**
     * Retrieves first instance of key in HashMap with associated value.
     *
     * @param map   HashMap structure to search in
     * @param value Value object input
     * @return Associated key to retrieve read value
     */
    public static Object getKeyFromValue(Map map, Object value) {
        // This is a linear scan over all entries, and it returns null when no value matches. A
        // null value in the map would throw when equals is called on it.
        for (Object o : map.keySet()) {
            if (map.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private Location convertLatLngToLocation(LatLng latLng) {
        Location loc = new Location("");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    /**
     * Use this if you want to translate view to be centered on User (when it moves too)
     * WARNING: this auto-zoom on user
     *
     * @param enabled If you want also automatic zoom on user when it's changing
     */
    public void setAutomaticZoomOnUser(boolean enabled) {
        _autoZoomOnUser = enabled;
    }


    /**
     * Use this so see if google is tracking user position and zooming
     *
     * @return True if it is trackign, False otherwise
     */
    public boolean isAutomaticZoomOnUser() {
        return _autoZoomOnUser;
    }

    public void onLocationChanged(Location loc) {

        _userLatitude = loc.getLatitude();
        _userLongitude = loc.getLongitude();
        _userLocation = loc;

        // With auto zoom on, every update moves the camera to zoom 15. Without it, only the first
        // update does, and only once the map exists.
        if (_autoZoomOnUser) {
            if (_progress != null)
                _progress.dismiss();

            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(_userLatitude, _userLongitude)).zoom(15).build();

            if (_googleMap != null)
                _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {

            if (!_zoomed) {

                if (_progress != null)
                    _progress.dismiss();

                CameraPosition cameraPosition = new CameraPosition.Builder().target(
                        new LatLng(_userLatitude, _userLongitude)).zoom(15).build();

                if (_googleMap != null) {
                    _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // The flag is set only once the camera has actually moved. Updates that arrive
                    // before the map exists do not use up the first zoom.
                    _zoomed = true;
                }
            }

        }
    }

    public void onProviderDisabled(String s) {
        if (_progress != null)
            _progress.dismiss();


    }

    public void onProviderEnabled(String s) {

        if (_progress != null)
            _progress.dismiss();

    }

    /**
     * Returns a placeholder GeoElement made with null fields when no stored element has the
     * marker's id. It throws if the marker is unknown to the checker or _geoElements is null.
     */
    public GeoElement getGeoElementFromHashMap(Marker marker) {

        String geoElementId = _geoElementChecker.get(marker.getId());
        GeoElement ge = new GeoElement(null, null, null);
        for (GeoElement g : _geoElements)

            if (geoElementId.equals(g.getId()))
                ge = g;

        return ge;
    }

    public void setGeoElements(Set<GeoElement> geoElements) {

        this._geoElements = geoElements;

        // The checker map is allocated only on the first call, sized to that first set. Later
        // calls just swap the element set.
        if (_isFirstTime) {

            _geoElementChecker = new HashMap<>(_geoElements.size());
            _isFirstTime = false;
        }
    }

    /**
     * Updates the markers on the map: markers of elements no longer present are removed and
     * markers are created only for the new elements, reusing the ones already shown.
     *
     * @param actualQuery retrieved elements list
     */
    public void updateUI(Set<GeoElement> actualQuery) {

        // A null query is ignored and keeps the current markers. A first call with no stored set
        // adds every element.
        if (actualQuery != null) {
            if (_geoElements == null) {

                createMarkers(actualQuery);

            } else {

                // Set difference: the stored elements minus the new query gives the markers to
                // remove. The new query minus the stored elements gives the markers to create.
                // Elements in both keep their markers.
                Set<GeoElement> outdatedElements = new HashSet<>(_geoElements);
                outdatedElements.removeAll(actualQuery);

                removeMarkers(outdatedElements);

                Set<GeoElement> newElements = new HashSet<>(actualQuery);
                newElements.removeAll(_geoElements);

                createMarkers(newElements);
            }

            _geoElements = actualQuery;
        }
    }


    private void getDisplayDimensions() {
        Resources resources = _context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        _height = displayMetrics.heightPixels;
        _width = displayMetrics.widthPixels;
    }


    /**
     * Works with any Context: the display is read through the window service.
     */
    private Bitmap createBitmapFromView(Context context, View view) {

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // A view that has not been laid out measures as 0 wide or high. In that case the drawing
        // cache is used, and without one the view drawn at the adapter's size. Otherwise the
        // bitmap comes from the ImageView with id image, scaled to the adapter's size in pixels.
        view.measure(view.getWidth(), view.getHeight());
        view.layout(0, 0, view.getWidth(), view.getHeight());

        Bitmap bitmap;

        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {

            bitmap = view.getDrawingCache();
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(_markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), Bitmap.Config.ARGB_8888);
                view.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
                view.draw(new Canvas(bitmap));
            }

        } else {
            bitmap = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);

        }

        return bitmap;
    }

    public void setVisibility(int visibility) {
        _mapView.setVisibility(visibility);
    }

    public void bringToFront() {

        if (_mapView != null) {

            _mapView.bringToFront();
        }
    }

    /**
     * After this call the manager cannot be used again, because the collections and the adapter
     * are nulled and later calls would throw.
     */
    public void onDestroy() {

        _isReady = false;

        if (_geoElements != null) {
            _geoElements.clear();
            _geoElements = null;
        }

        if (_customMarkerList != null) {
            _customMarkerList.clear();
            _customMarkerList = null;
        }

        if (_geoElementChecker != null) {
            _geoElementChecker.clear();
            _geoElementChecker = null;
        }

        if (_googleMap != null) {
            _googleMap.clear();
            _googleMap = null;
        }

        if (_markerViewAdapter != null) {
            _markerViewAdapter.destroy();
            _markerViewAdapter = null;
        }

        _arMapListener = null;

    }

    public void onPause() {
        if(_progress != null && _progress.isShowing())
        _progress.dismiss();
    }
}
