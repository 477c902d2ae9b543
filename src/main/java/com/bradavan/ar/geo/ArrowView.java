package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Full-screen overlay with an arrow at each side, vertically centred, pointing to a selected
 * marker that is off screen. Both arrows start transparent; AugmentedView sets their alpha.
 */
class ArrowView extends RelativeLayout {

    View _arrowLeft;
    View _arrowRight;

    ArrowView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The triangle points right, so turning it 180 degrees makes the left arrow point to the
        // left edge.
        _arrowLeft = addArrow(context, ALIGN_PARENT_LEFT, 180);
        _arrowRight = addArrow(context, ALIGN_PARENT_RIGHT, 0);
    }

    /**
     * Adds a white triangle pointing right, turned by rotation degrees, at the given side.
     */
    private View addArrow(Context context, int side, float rotation) {
        // The path is drawn in a 1x1 box, and PathShape scales it to the view's size.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(1, 0.5f);
        path.lineTo(0, 1);
        path.close();
        // The standard width and height of 1 match the path box, so the triangle fills the 48dp
        // square.
        ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, 1, 1));
        triangle.getPaint().setColor(Color.WHITE);

        View arrow = new View(context);
        arrow.setBackground(triangle);
        arrow.setRotation(rotation);
        arrow.setAlpha(0);
        int size = (int) MarkerViewAdapter.convertDpToPixel(48, context);
        LayoutParams params = new LayoutParams(size, size);
        // side is a RelativeLayout rule, ALIGN_PARENT_LEFT or ALIGN_PARENT_RIGHT.
        params.addRule(side);
        params.addRule(CENTER_VERTICAL);
        addView(arrow, params);
        return arrow;
    }
}
