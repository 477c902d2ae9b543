package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.bradavan.ar.geo.math.Matrixf;
import com.bradavan.ar.geo.math.Point3F;
import com.bradavan.ar.geo.ui.PaintableIcon;

/**
 * One GeoElement drawn over the camera image. Its east/north/up offset from the user is turned
 * into screen pixels with the device orientation computed by the native geo engine; the icon is
 * drawn with its bottom centre on that point, which the location pointer marks.
 */
class AugmentedMarker {

    /**
     * Field of view of the camera image in degrees, over the long side of the screen.
     */
    private static final float FIELD_OF_VIEW = 60;

    /**
     * Orientation and scale of the marker as a 3D object. The flat icon drawn here ignores them.
     */
    float base_orientation_x, base_orientation_y, base_orientation_z;
    float base_scale_x, base_scale_y, base_scale_z;

    /**
     * When true the height difference between user and element is ignored.
     */
    boolean noAltitude;
    PaintableIcon gpsSymbol;
    /**
     * Vertical offset in pixels applied to the icon, not to the located point.
     */
    float shiftY;
    /**
     * Distance from the user in metres.
     */
    double distance;
    /**
     * True when the icon lies in front of the camera and at least partly on screen.
     */
    boolean isInView;

    private final GeoElement _geoElement;
    private final MarkerViewAdapter _adapter;
    private final Display _display;
    private final Matrixf _rotation = new Matrixf();
    private final Point3F _screenPosition = new Point3F();
    private final RectF _iconRect = new RectF();
    private Bitmap _locPointer;
    private float _east, _north, _up;
    private boolean _located = false;
    private boolean _hidden = false;

    /**
     * @param location the user location, or null while there is no fix yet
     */
    AugmentedMarker(Context context, GeoElement geoElement, MarkerViewAdapter adapter, Location location) {
        _geoElement = geoElement;
        _adapter = adapter;
        _display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The pointer bitmap is a quarter of the adapter width; for a width of 200 it is 50 px.
        // draw scales it again, so only its shape matters.
        int size = adapter.getWidth() / 4;
        _locPointer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        new Canvas(_locPointer).drawCircle(size / 2f, size / 2f, size / 2f, paint);

        // With a null location _located stays false, so isInView stays false until a later call
        // with a fix.
        calcRelativePosition(location);
    }

    GeoElement getGeoElement() {
        return _geoElement;
    }

    /**
     * X and Y in screen pixels, Z the depth in front of the camera (negative behind it).
     */
    Point3F getScreenPosition() {
        return _screenPosition;
    }

    /**
     * Computes distance and east/north/up offset of the element from the user; a null location
     * keeps the marker unplaced.
     */
    void calcRelativePosition(Location location) {
        if (location == null)
            return;
        Location target = _geoElement.getGeoLocation();
        distance = location.distanceTo(target);
        // bearingTo gives degrees clockwise from north. At 100 m and bearing 90 this gives east
        // 100 and north about 0.
        double bearing = Math.toRadians(location.bearingTo(target));
        _east = (float) (distance * Math.sin(bearing));
        _north = (float) (distance * Math.cos(bearing));
        // The altitude difference is kept even when noAltitude is set; update drops it on each
        // frame, so the flag can change later.
        _up = (float) (target.getAltitude() - location.getAltitude());
        _located = true;
    }

    /**
     * Projects the offset on the screen with the current device orientation and sets isInView.
     */
    void update(Canvas canvas, float addX, float addY) {
        // The matrix is read again on every frame. _rotation is reused, so no array is allocated
        // per frame.
        GeoNativeWrapper.GetRotationMatrix(_rotation.m);
        float[] r = _rotation.m;
        float up = noAltitude ? 0 : _up;
        // The matrix turns device coordinates into east/north/up; its transpose turns them back.
        float dx = r[0] * _east + r[3] * _north + r[6] * up;
        float dy = r[1] * _east + r[4] * _north + r[7] * up;
        float dz = r[2] * _east + r[5] * _north + r[8] * up;

        // Screen axes follow the display rotation: at ROTATION_90 the device is turned
        // counter-clockwise, so the screen's right is the device's -y and its up the device's x.
        float sx = dx, sy = dy;
        switch (_display.getRotation()) {
            case Surface.ROTATION_90: sx = -dy; sy = dx; break;
            case Surface.ROTATION_180: sx = -dx; sy = -dy; break;
            case Surface.ROTATION_270: sx = dy; sy = -dx; break;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // A 1920 px long side gives 960 / tan(30°), about 1663 px. The same focal is used on both
        // axes, so pixels stay square.
        float focal = Math.max(width, height) / 2f / (float) Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
        // The back camera looks along the device's -z.
        _screenPosition.Z = -dz;
        // When Z is 0 or negative, X and Y are unusable. The Z > 0 test below keeps such markers
        // out of view.
        _screenPosition.X = width / 2f + addX + focal * sx / _screenPosition.Z;
        // Screen Y grows downward, so up in the camera frame is subtracted.
        _screenPosition.Y = height / 2f + addY - focal * sy / _screenPosition.Z;

        // shiftY moves only the icon. The pointer stays on the located point.
        float bottom = _screenPosition.Y + shiftY;
        // gpsSymbol must be set before the first update; its size places the icon rectangle.
        _iconRect.set(_screenPosition.X - gpsSymbol.getWidth() / 2f, bottom - gpsSymbol.getHeight(),
                _screenPosition.X + gpsSymbol.getWidth() / 2f, bottom);
        // Hidden or unlocated markers are never in view, whatever the projection gives.
        isInView = _located && !_hidden && _screenPosition.Z > 0 && _iconRect.intersects(0, 0, width, height);
    }

    void draw(Canvas canvas, View view) {
        if (!isInView)
            return;
        gpsSymbol.paint(canvas, _iconRect.left, _iconRect.top);
        // The pointer is drawn at a quarter of the icon width, centred on the located point.
        float half = gpsSymbol.getWidth() / 8f;
        canvas.drawBitmap(_locPointer, null, new RectF(_screenPosition.X - half, _screenPosition.Y - half,
                _screenPosition.X + half, _screenPosition.Y + half), null);
    }

    boolean handleClick(float x, float y) {
        // The rectangle is the one from the last update, so taps are tested against the last drawn
        // frame.
        return isInView && _iconRect.contains(x, y);
    }

    /**
     * True when this icon overlaps the other one on screen.
     */
    boolean isGpsOnGps(AugmentedMarker other) {
        // Both rectangles come from each marker's last update.
        return RectF.intersects(_iconRect, other._iconRect);
    }

    /**
     * Replaces the icon with a bitmap drawn at the adapter's size.
     */
    void setIcon(Bitmap bitmap) {
        gpsSymbol = new PaintableIcon(bitmap, _adapter.getWidth(), _adapter.getHeight());
    }

    Bitmap getLocPointer() {
        return _locPointer;
    }

    void setLocPointer(Bitmap locPointer) {
        _locPointer = locPointer;
    }

    /**
     * Stops drawing the marker for good.
     */
    void hide() {
        _hidden = true;
        // isInView is cleared now so clicks and draws stop at once. Later updates keep it false
        // because _hidden is never reset.
        isInView = false;
    }
}
