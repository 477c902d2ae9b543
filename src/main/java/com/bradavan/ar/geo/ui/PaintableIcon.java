package com.bradavan.ar.geo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A bitmap painted at a given size. deallocateBitmap only drops the reference: the bitmap may be
 * the one cached for a drawable resource, which must not be recycled.
 */
public class PaintableIcon {

    private Bitmap _bitmap;
    /**
     * This is the painted size, whatever the bitmap's own size is.
     */
    private final int _width, _height;

    public PaintableIcon(Bitmap bitmap, int width, int height) {
        _bitmap = bitmap;
        _width = width;
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Paints the bitmap with its top-left corner at (left, top); nothing once deallocated.
     */
    public void paint(Canvas canvas, float left, float top) {
        if (_bitmap != null)
            canvas.drawBitmap(_bitmap, null, new RectF(left, top, left + _width, top + _height), null);
    }

    public void deallocateBitmap() {
        // Later paint calls draw nothing. The bitmap itself is left as it is.
        _bitmap = null;
    }
}
