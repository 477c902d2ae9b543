/*
 * Stand-in for the Google Play services map renderer, which is not on this machine (a MapFragment
 * never calls onMapReady here). It builds a real GoogleMap over a proxied IGoogleMapDelegate and
 * sets the BitmapDescriptorFactory and CameraUpdateFactory delegates, then records what the map
 * receives: markers added (options and icons), icon changes, removals and camera moves. It delivers
 * map and marker taps to the listeners the code set, and refuses "my location" without a location
 * permission, as the real map does.
 */
package com.bradavan.stubs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MapStub {

    /** A marker the map received: its options, the icons it was given in order, and its removal. */
    public class StubMarker {
        public final String id = "m" + markers.size();
        public final MarkerOptions options;
        public final List<Bitmap> icons = new ArrayList<>();
        public boolean removed;
        final zzah delegate = proxy(zzah.class, this::call);

        StubMarker(MarkerOptions options) {
            this.options = options;
            if (options.getIcon() != null)
                icons.add(ObjectWrapper.unwrap(options.getIcon().zza()));
        }

        private Object call(String method, Object[] args) {
            switch (method) {
                case "zzk": return id;
                case "zzt": icons.add(args[0] == null ? null : ObjectWrapper.unwrap((IObjectWrapper) args[0])); return null;
                case "zzo": removed = true; return null;
                case "zzg": return id.hashCode();
                case "zzE": return args[0] == delegate;
                default: throw new UnsupportedOperationException("Marker." + method);
            }
        }
    }

    private interface Handler {
        Object call(String method, Object[] args);
    }

    public final List<StubMarker> markers = new ArrayList<>();
    public final List<CameraPosition> cameraMoves = new ArrayList<>();
    public boolean myLocationEnabled;
    public final GoogleMap map;

    private final Context _context;
    private zzan _mapClickListener;
    private zzav _markerClickListener;

    public MapStub(Context context) {
        _context = context;
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::call));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (method, args) -> {
            if (!method.equals("zzg")) throw new UnsupportedOperationException("BitmapDescriptorFactory." + method);
            return ObjectWrapper.wrap(args[0]);
        }));
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (method, args) -> {
            if (!method.equals("newCameraPosition")) throw new UnsupportedOperationException("CameraUpdateFactory." + method);
            return ObjectWrapper.wrap(args[0]);
        }));
    }

    /** Taps the map at latLng, as the map click listener set by the code sees it. */
    public void clickMap(LatLng latLng) throws RemoteException {
        _mapClickListener.zzb(latLng);
    }

    /** Taps the marker; returns whether the marker click listener consumed the tap. */
    public boolean clickMarker(StubMarker marker) throws RemoteException {
        return _markerClickListener.zzb(marker.delegate);
    }

    private Object call(String method, Object[] args) {
        switch (method) {
            case "addMarker":
                StubMarker marker = new StubMarker((MarkerOptions) args[0]);
                markers.add(marker);
                return marker.delegate;
            case "animateCamera":
                cameraMoves.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            case "clear":
                for (StubMarker m : markers) m.removed = true;
                return null;
            case "setMyLocationEnabled":
                if ((Boolean) args[0] && !granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION))
                    throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
                myLocationEnabled = (Boolean) args[0];
                return null;
            case "setOnMapClickListener": _mapClickListener = (zzan) args[0]; return null;
            case "setOnMarkerClickListener": _markerClickListener = (zzav) args[0]; return null;
            default: throw new UnsupportedOperationException("GoogleMap." + method);
        }
    }

    private boolean granted(String permission) {
        return _context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, args) -> {
            switch (m.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
                case "asBinder": return null;
                default: return handler.call(m.getName(), args);
            }
        });
    }
}
