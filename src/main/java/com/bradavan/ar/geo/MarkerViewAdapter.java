package com.bradavan.ar.geo;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bradavan.geo.R;

/**
 * To give a nice view to markers instead of default red google balloon, you may create your ones here.
 * In the XML you may want to set your wanted width and height or MATCH_PARENT.
 * The same view is reused for every marker; use setMarkerView to replace it.
 */
public class MarkerViewAdapter {

    /**
     * When true, getView and getSelectedView set the red or blue marker drawable on the shared
     * view. When false, the view is returned unchanged.
     */
    public boolean isDefaultMarker = true;

    View _markerView;
    private int _width, _height;
    private Context _context;

    public MarkerViewAdapter(Context context, int markerWidth, int markerHeight){

        _width = markerWidth;
        _height = markerHeight;
        _context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _markerView = inflater.inflate(R.layout.custom_marker, null);
    }

    public void setMarkerView(View markerView){

        _markerView = markerView;
    }

    protected View getMarkerView(){
        return _markerView;
    }

    /**
     * Returns the same shared view instance every time. The caller has to turn it into a bitmap
     * before it asks for the next view.
     */
    public View getView(GeoElement geoElement){

        if(isDefaultMarker)
        {
            ImageView iv = (ImageView) getMarkerView().findViewById(R.id.image); // get your imageview from layout
            iv.setImageResource(R.drawable.map_marker_red);
        }

        return getMarkerView();
    }

    public View getSelectedView(GeoElement geoElement){

        if(isDefaultMarker)
        {
            ImageView iv = (ImageView) getMarkerView().findViewById(R.id.image); // get your imageview from layout
            iv.setImageResource(R.drawable.map_marker_blue);
        }

        return getMarkerView();
    }

    /**
     * The size is stored in dp and converted on each call, so it follows the current screen
     * density.
     */
    public int getWidth(){

        return (int) convertDpToPixel(_width, _context);
    }

    public int getHeight(){

        return (int) convertDpToPixel(_height, _context);
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline. For example, 48 dp at 480 dpi gives 48 × 3 = 144 px.
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * After this call, getView and getSelectedView throw until setMarkerView sets a new view.
     */
    public void destroy(){
        _markerView = null;
    }
}
