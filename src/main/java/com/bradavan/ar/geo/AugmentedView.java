/*
 * Draws geo markers over the camera image and tracks which one is selected. updateUI compares the
 * incoming element set with the previous one. It creates AugmentedMarker objects for new elements,
 * removes dropped ones, then rebuilds every icon from the adapter's views, using a 1x1 bitmap for
 * elements not shown in AR. onLocationChanged recomputes marker positions, and onDraw sorts
 * markers by distance, paints them from far to near, and lights the left or right arrow when the
 * selected marker is off screen. Touches, selectMarker and deselectMarker swap the selected
 * marker's icon between the adapter's selected and normal views, and onDestroy sets a flag that
 * stops drawing.
 */
package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bradavan.ar.geo.ui.PaintableIcon;
import com.bradavan.geo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The view is its own touch listener, and onTouch always returns false, so the view's own touch
 * handling still runs after a hit test.
 */
public class AugmentedView extends View implements View.OnTouchListener {


	/**
	 * The guard is static, so it is shared by every instance; the scratch collections belong to
	 * each view, so onDestroy releases only this view's markers. compareAndSet in onDraw lets only
	 * one draw pass at a time fill _cache; a pass that loses the race skips marker drawing.
	 */
	private static final AtomicBoolean _drawing = new AtomicBoolean(false);
	private final List<AugmentedMarker> _cache = new ArrayList<AugmentedMarker>();
	private final Set<AugmentedMarker> _updated = new HashSet<AugmentedMarker>();

	/**
	 * Holds the live markers in the order onDraw last sorted them, nearest first. onTouch walks
	 * this list and stops at the first hit, so among overlapping markers the nearest one takes the
	 * click.
	 */
	private List<AugmentedMarker> _augmentedMarkers;

	/**
	 * Maps element id to marker so modifyAugmentedMarkerVisibility can find each element's marker.
	 * Only createGeoRecords writes it, and a repeated id replaces the earlier entry.
	 */
	private HashMap<String, AugmentedMarker> _markersHashMap;

	private Context _context;
	/**
	 * Holds the last location given to onLocationChanged and stays null until that first runs;
	 * createGeoRecords passes it to new markers as it is.
	 */
	private Location _location;

	private MarkerViewAdapter _markerViewAdapter;

	/**
	 * Holds the set from the last updateUI call, kept by reference, which is the baseline the next
	 * call compares against.
	 */
	private Set<GeoElement> _geoElements;
	/**
	 * onTouch resets this before testing hits, so afterwards it tells whether that touch landed on
	 * a marker.
	 */
	private boolean _thereIsAMarkerClicked = false;

	private IMarkerClickListener _markerClickListener;

	private ArrowView _arrowView;

	/**
	 * The selected marker, or null. Each path that changes it redraws the old marker with its
	 * normal view and the new one with its selected view, but only for elements shown in AR.
	 */
	private AugmentedMarker _markerClicked;
	private AugmentedMarker _markerBehind;
	private GeoElement _geoElementClicked;

	private PaintableIcon _testPaintableIcon;

	private DisplayMetrics _metrics;
	/**
	 * Screen width in pixels, read once at construction; onDraw measures the selected marker's X
	 * against 0 and against this width to choose an arrow side.
	 */
	private int _width;
	private int _height;

	private Comparator<AugmentedMarker> _distanceSorter;

	private boolean destroyed = false;

	/**
	 * Holds the marker being built in createGeoRecords; after that loop it refers to the last
	 * marker created.
	 */
	private AugmentedMarker _augmentedMarker;

	public AugmentedView(Context context, MarkerViewAdapter markerViewAdapter, ArrowView arrowView, IMarkerClickListener markerClickListener) {
		super(context);

		_context = context;
		_markerClickListener = markerClickListener;
		_markerViewAdapter = markerViewAdapter;
		_arrowView = arrowView;

		_augmentedMarkers = new ArrayList<AugmentedMarker>();
		_markersHashMap = new HashMap<>();

		_testPaintableIcon = new PaintableIcon(null, 0, 0);
		destroyed = false;

		_metrics = _context.getResources().getDisplayMetrics();
        _width = _metrics.widthPixels;
        _height = _metrics.heightPixels;
        
        //Animation for the arrows showing their presence.
        Animation blinkingAnimation = new AlphaAnimation(0, 1);
        // Each 500 ms pass fades from 0 to 1, and REVERSE with INFINITE repeat fades back again,
        // so one blink cycle takes one second.
        blinkingAnimation.setDuration(500);
        blinkingAnimation.setInterpolator(new LinearInterpolator());
        blinkingAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation indefinitely
        blinkingAnimation.setRepeatMode(Animation.REVERSE);
        // Both arrows share one Animation object, so they blink in step; whether an arrow shows at
        // all is decided by the setAlpha calls in onDraw, onTouch and deselectMarker.
        _arrowView._arrowLeft.startAnimation(blinkingAnimation);
        _arrowView._arrowRight.startAnimation(blinkingAnimation);

		// Orders by ascending distance. onDraw relies on this to paint far markers before near
		// ones, and onTouch relies on it to test near markers first.
		_distanceSorter = new Comparator<AugmentedMarker>() {
			public int compare(AugmentedMarker first, AugmentedMarker second) {
				return Double.compare(first.distance, second.distance);
			}
		};

		setOnTouchListener(this);
	}

	/**
	 * Each call asks the adapter for a fresh view, the selected view when clicked is true, and
	 * renders it through createBitmapFromView; this method stores no bitmap itself.
	 */
	public Bitmap getBitmapFromCache(GeoElement geoElement, boolean clicked) {

		View view;

		if(clicked) {
		    view = _markerViewAdapter.getSelectedView(geoElement);
        }else{
		    view = _markerViewAdapter.getView(geoElement);
        }

		return createBitmapFromView(_context, view);
	}

	/** *SELECT ACTIONS **/

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Touches are ignored while there are no markers. Otherwise the first marker, in sorted
		// order, whose handleClick accepts the touch point becomes the selection.
		if(!_augmentedMarkers.isEmpty()){
			_thereIsAMarkerClicked = false;
			for (AugmentedMarker augmentedMarker : _augmentedMarkers) {
				if (augmentedMarker.handleClick(event.getX(), event.getY())) {

					// Tapping the marker that is already selected skips the icon swap but still
					// notifies the listener below.
					if(_markerClicked != augmentedMarker) {
						if(_markerClicked != null){
						    // Only elements shown in AR get their icon redrawn; the others keep
						    // the 1x1 symbol set by modifyAugmentedMarkerVisibility.
						    if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY){
								_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
							}
						}

						_markerClicked = augmentedMarker;

						if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY){
							_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), true));
						}

						_geoElementClicked = _markerClicked.getGeoElement();
					}

					// The listener receives the element and this class, so it can tell an AR click
					// from a map click; it is called on every hit, including repeat taps.
					_markerClickListener.onAugmentedOrMapClickListener(_geoElementClicked, this.getClass());
					_thereIsAMarkerClicked = true;
					break;
				}
			}
			// A touch that hits nothing clears any selection and hides both arrows, and the
			// listener hears of a deselect even when nothing was selected.
			if (!_thereIsAMarkerClicked) {
				if(_markerClicked != null){
                    if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY){
						_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
					}
					_markerClicked = null;
					_geoElementClicked = null;
					_arrowView._arrowRight.setAlpha(0);
					_arrowView._arrowLeft.setAlpha(0);
				}
				_markerClickListener.onAugmentedOrMapMarkerDeselected(this.getClass());
			}
		}
		return false;
	}

	/**
	 * Works like a touch hit, but matches by element equality and never notifies the click
	 * listener. If no marker matches, the current selection stays as it was.
	 */
	public void selectMarker(GeoElement geoElement){
		for (AugmentedMarker augmentedMarker : _augmentedMarkers) {

			if(augmentedMarker.getGeoElement().equals(geoElement)){

				if(_markerClicked != augmentedMarker) {
					if (_markerClicked != null) {
						if (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY)
							_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
					}

					_markerClicked = augmentedMarker;

					if (_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY) {
						_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), true));
					}

					_geoElementClicked = _markerClicked.getGeoElement();
				}
				_thereIsAMarkerClicked = true;
				break;
			}
		}
	}

	/**
	 * After the marker list has been rebuilt, points the selection at the new marker with the same
	 * id and redraws its selected icon when the element is shown in AR.
	 */
	public void resetSelected(){
		if(_markerClicked != null){
			for (AugmentedMarker augmentedMarker : _augmentedMarkers) {
				// Compares elements with equals because the selected marker object itself may no
				// longer be in the rebuilt list.
				if(augmentedMarker.getGeoElement().equals(_markerClicked.getGeoElement())){
					_markerClicked = augmentedMarker;
					_geoElementClicked = _markerClicked.getGeoElement();
					if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY){
						_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), true));
					}
					_thereIsAMarkerClicked = true;
				}
			}
		}
	}

	/**
	 * Restores the normal icon, clears the selection and hides both arrows, and does so even when
	 * nothing is selected. Unlike a touch miss, it does not call the listener's deselect method.
	 */
	public void deselectMarker(){

		if(_markerClicked != null) {
			if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY){
				_markerClicked.setIcon(getBitmapFromCache(_markerClicked.getGeoElement(), false));
			}
			_markerClicked = null;
			_geoElementClicked = null;
		}
		_thereIsAMarkerClicked = false;
		_arrowView._arrowRight.setAlpha(0);
		_arrowView._arrowLeft.setAlpha(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// After onDestroy _augmentedMarkers is null, so this return must come before the sort.
		if(destroyed){
			return;
		}
		// The list is sorted every frame, even while augmentation is off, so onTouch's hit order
		// tracks the latest distances.
		Collections.sort(_augmentedMarkers, _distanceSorter);

		// When this static GeoLocationManager flag is false nothing is painted and the arrows keep
		// the alpha they last had.
		if(GeoLocationManager._GeoLocAugmentationActive) {
			if (_drawing.compareAndSet(false, true)) {
				final List<AugmentedMarker> augmentedMarkers = _augmentedMarkers;
				_cache.clear();
				for (AugmentedMarker augmentedMarker : augmentedMarkers) {
					// Every marker is updated and copied to _cache in a first pass, and painting
					// starts only after that, so the paint loop works on a list filled in this
					// same pass.
					augmentedMarker.shiftY = 0;
					augmentedMarker.update(canvas, 0, 0);
					_cache.add(augmentedMarker);
				}
				// Draw farthest markers first so nearer ones end up on top
				for (final ListIterator<AugmentedMarker> iter = _cache.listIterator(_cache.size()); iter.hasPrevious();) {
					final AugmentedMarker augmentedMarker = iter.previous();
					augmentedMarker.draw(canvas, this);
				}
				// Releasing the guard here lets the next draw pass fill _cache again.
				_drawing.set(false);
			}

			// With Z above 0, an off-screen marker gets the arrow on the side of the screen edge
			// its X is nearer; with Z at or below 0 the comparison is reversed.
			if (_markerClicked != null) {
				if (_markerClicked.getScreenPosition().Z > 0) {
					if (_markerClicked.isInView) {
						_arrowView._arrowLeft.setAlpha(0);
						_arrowView._arrowRight.setAlpha(0);
					} else {
						// Compares distance to the left edge (0) with distance to the right edge
						// (_width). With _width 1080 and X -200, 200 < 1280, so the left arrow
						// lights.
						if (Math.abs(_markerClicked.getScreenPosition().X) < Math.abs(_markerClicked.getScreenPosition().X - _width)) {
							// Only elements shown in AR light an arrow, but the opposite arrow is
							// hidden either way.
							if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY) {
								_arrowView._arrowLeft.setAlpha(1);
							}
							_arrowView._arrowRight.setAlpha(0);
						} else {
							_arrowView._arrowLeft.setAlpha(0);
							if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY) {
								_arrowView._arrowRight.setAlpha(1);
							}
						}
					}
				} else {
					// Here the comparison is reversed: with _width 1080 and X -200, 200 > 1280 is
					// false, so the right arrow lights instead.
					if (Math.abs(_markerClicked.getScreenPosition().X) > Math.abs(_markerClicked.getScreenPosition().X - _width)) {
						if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY) {
							_arrowView._arrowLeft.setAlpha(1);
						}
						_arrowView._arrowRight.setAlpha(0);
					} else {
						_arrowView._arrowLeft.setAlpha(0);
						if(_markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_ALL || _markerClicked.getGeoElement().getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY) {
							_arrowView._arrowRight.setAlpha(1);
						}
					}
				}

				// Raises the arrow overlay above its siblings after each frame so markers and
				// other views don't cover it.
				_arrowView.bringToFront();
			}
		}
	}

	/**
	 * Changes only visibility, leaving the arrow alpha values that onDraw sets, so showArrowView
	 * brings back the last arrow state.
	 */
	public void hideArrowView(){
		if(_arrowView != null){
			_arrowView.setVisibility(GONE);
		}
	}

	public void showArrowView(){
		if(_arrowView != null){
			_arrowView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Fills the _updated set while walking the markers and records a marker lying
	 * on top of another one in _markerBehind. Currently not called.
	 * @param canvas 
	 * @param cache 
	 *
	 */
	@SuppressWarnings("unused")
	private void adjustForCollisions(Canvas canvas, List<AugmentedMarker> cache) {
		// Each marker is visited once as marker1. Markers that are out of view or already handled
		// are added to _updated and skipped. For every remaining pair that isGpsOnGps reports as
		// overlapping, the marker later in cache order is stored, and any later overlap overwrites
		// it.
		_updated.clear();
		for (int i = 0; i < cache.size(); ++i) {
			AugmentedMarker marker1 = cache.get(i);
			if (_updated.contains(marker1))
				continue;

			if (!marker1.isInView) {
				_updated.add(marker1);
				continue;
			}

			for (int j = i + 1; j < cache.size(); ++j) {
				AugmentedMarker marker2 = cache.get(j);
				if (_updated.contains(marker2))
					continue;

				if (!marker2.isInView) {
					_updated.add(marker2);
					continue;
				}

				// A marker equal to marker1 is marked handled without an overlap test.
				if (marker1.equals(marker2)) {
					_updated.add(marker2);
					continue;
				}

				if (marker1.isGpsOnGps(marker2)) {
					_markerBehind = marker2;
				}
			}
			_updated.add(marker1);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * A null set is ignored. The new set is compared with the old one through GeoElement equality:
	 * for old {A,B} and new {B,C}, A's marker is removed and C's is created, then the icons of B
	 * and C are rebuilt.
	 */
	public void updateUI(Set<GeoElement> geoElements){

		if(geoElements == null){
			return;
		}

		if(_geoElements != null){

			//deletion of markers that are currently visible but no longer should be
			Set<GeoElement> disjunctGeoElements = new HashSet<>(_geoElements);
			disjunctGeoElements.removeAll(geoElements);
			removeGeoRecords(disjunctGeoElements);


			//adding of markers that should be visible but currently are not
			disjunctGeoElements = new HashSet<GeoElement>(geoElements);
			disjunctGeoElements.removeAll(_geoElements);
			createGeoRecords(disjunctGeoElements, _location);
		}else{
			//first creation, always create elements
			createGeoRecords(geoElements, _location);
		}
		// The caller's set becomes the baseline for the next comparison, and onDestroy later
		// clears this same set object.
		_geoElements = geoElements;
		modifyAugmentedMarkerVisibility(_geoElements);
	}

	/**
	 * Builds one marker per element with fixed base orientation and scale, and registers it in
	 * both the list and the id map. Elements not shown in AR get no symbol here;
	 * modifyAugmentedMarkerVisibility, which updateUI calls next, gives them one.
	 */
	private void createGeoRecords(Set<GeoElement> geoElements, Location location){

		if(geoElements == null){
			return;
		}

		for (GeoElement geoElement : geoElements) {

			_augmentedMarker = new AugmentedMarker(getContext(), geoElement, _markerViewAdapter, location);
            _augmentedMarker.base_orientation_x = 90;
            _augmentedMarker.base_orientation_y = 0;
            _augmentedMarker.base_orientation_z = 0;
            _augmentedMarker.base_scale_x = 50;
            _augmentedMarker.base_scale_y = 50;
            _augmentedMarker.base_scale_z = 50;
			_augmentedMarker.noAltitude = true;

			if(geoElement.getVisibilityParam() == GeoElementVisibility.ON_ALL || geoElement.getVisibilityParam() == GeoElementVisibility.ON_AUGMENTED_REALITY){
				_augmentedMarker.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoElement, false), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());

			}

			_augmentedMarkers.add(_augmentedMarker);
			// A second element with the same id replaces the map entry, while both markers stay in
			// the list.
			_markersHashMap.put(geoElement.getId(), _augmentedMarker);

		}
	}

	/**
	 * Looks each element up by id, so createGeoRecords must already have made its marker. Elements
	 * hidden from AR get a 1x1 symbol, and the others get a full-size icon from the adapter.
	 */
	private void modifyAugmentedMarkerVisibility(Set<GeoElement> geoElements){

		if(geoElements == null){
			return;
		}

		for(GeoElement geoElement: geoElements){
			AugmentedMarker augmentedMarker = _markersHashMap.get(geoElement.getId());
			if(geoElement.getVisibilityParam() != GeoElementVisibility.ON_ALL  && geoElement.getVisibilityParam() != GeoElementVisibility.ON_AUGMENTED_REALITY){
				Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				augmentedMarker.gpsSymbol = new PaintableIcon(bitmap, 1, 1);
			}else{
				// If this element is the selected one, the selection moves to this marker and is
				// drawn with the selected view, so a rebuilt icon keeps its selected look.
				if(_markerClicked != null && augmentedMarker.getGeoElement().equals(_markerClicked.getGeoElement())){
					_markerClicked = augmentedMarker;
					_geoElementClicked = _markerClicked.getGeoElement();
					_thereIsAMarkerClicked = true;
					augmentedMarker.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoElement, true), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
				}else{
					augmentedMarker.gpsSymbol = new PaintableIcon(getBitmapFromCache(geoElement, false), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
				}

			}
		}
	}

	/**
	 * Removes markers from the list and from the native side, but _markersHashMap keeps its entry
	 * for the id. A removed marker that is selected is deselected first.
	 */
	private void removeGeoRecords(Set<GeoElement> disjunctGeoElements){

		// The native delete runs for every element passed in, whether or not a marker was found in
		// the list.
		for (GeoElement geoElement : disjunctGeoElements) {

			for(int i = 0; i < _augmentedMarkers.size(); i++){
				if(geoElement.equals(_augmentedMarkers.get(i).getGeoElement())){
					// Deselecting first restores the icon and hides the arrows before the marker
					// leaves the list.
					if(_augmentedMarkers.get(i) == _markerClicked) deselectMarker();
					_augmentedMarkers.remove(_augmentedMarkers.get(i));
				}
			}

			GeoNativeWrapper.DeleteAugmentedMarker(geoElement.getId());
		}
	}

	private Bitmap createBitmapFromView(Context context, View viewToCache) {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);


		//Pre-measure the view so that height and width don't remain zero.
		viewToCache.measure(viewToCache.getWidth(), viewToCache.getHeight());

		//Assign a size and position to the view.
		viewToCache.layout(0, 0, viewToCache.getWidth(),
				viewToCache.getHeight());

		// Uses the adapter's image child scaled to the adapter's size when the view has a measured
		// size. Otherwise it falls back to the drawing cache, and without one to the view drawn at
		// the adapter's size.
		if(viewToCache.getMeasuredWidth() > 0 && viewToCache.getMeasuredHeight() > 0){

			// Requires the adapter's view to hold an ImageView with id image whose drawable is a
			// BitmapDrawable, or the casts throw ClassCastException; scaling is done without
			// filtering.
			return Bitmap.createScaledBitmap(((BitmapDrawable)((ImageView)viewToCache.findViewById(R.id.image)).getDrawable()).getBitmap(), _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);

		} else {

			Bitmap bitmap = viewToCache.getDrawingCache();
			if (bitmap == null) {
				// The fallback bitmap takes the adapter's size, and the view is laid out to that
				// size before drawing, so both branches give adapter-sized results.
				bitmap = Bitmap.createBitmap(_markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), Bitmap.Config.ARGB_8888);
				viewToCache.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
				viewToCache.draw(new Canvas(bitmap));
			}
			return bitmap;
		}
	}

	/**
	 * The stored location is used for markers created later. Each existing marker recomputes its
	 * relative position, but nothing is invalidated here, so the change appears on the next draw.
	 */
	public void onLocationChanged(Location location) {

		_location = location;

		for (AugmentedMarker augmentedMarker : _augmentedMarkers) {
			augmentedMarker.calcRelativePosition(location);
		}
	}

	/**
	 * Releases every marker bitmap, hides all markers and sets destroyed so onDraw returns early.
	 * This view's _cache and _updated are cleared too.
	 */
	public void onDestroy() {

		if(_geoElements != null){
			_geoElements.clear();
			_geoElements = null;
		}
		if(_augmentedMarkers != null) {
			for (AugmentedMarker augmentedMarker : _augmentedMarkers) {
				// Each location pointer is swapped for a copy whose longer side is 2 pixels, made
				// through getResizedBitmap, before the symbol's bitmap is released.
				augmentedMarker.setLocPointer(getResizedBitmap(augmentedMarker.getLocPointer(), 2));
				augmentedMarker.gpsSymbol.deallocateBitmap();
				augmentedMarker.hide();
			}

			_augmentedMarkers.clear();
			_augmentedMarkers = null;
		}
		if(_cache != null) {
			for (AugmentedMarker augmentedMarker : _cache) {
				if(augmentedMarker.gpsSymbol != null) {
					augmentedMarker.gpsSymbol.deallocateBitmap();
				}
				augmentedMarker.hide();
			}
			_cache.clear();
		}
		if(_updated != null) {
			for (AugmentedMarker augmentedMarker : _updated) {
				if(augmentedMarker.gpsSymbol != null) {
					augmentedMarker.gpsSymbol.deallocateBitmap();
				}
				augmentedMarker.hide();
			}
			_updated.clear();
		}
		if(_markerViewAdapter != null) {
			_markerViewAdapter.destroy();
		}
		// From here on getBitmapFromCache cannot be used, since it needs the adapter.
		_markerViewAdapter = null;
		destroyed = true;
	}

	/**
	 * Fits the bitmap inside reqWidth by reqHeight, keeps its aspect ratio, and uses filtering.
	 * For example, 400x200 into 100x100 gives scales 0.25 and 0.5, so the result is 100x50.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, final int reqWidth, final int reqHeight)
	{
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();

		final float scaleW = reqWidth / (float) width;
		final float scaleH = reqHeight / (float) height;

		final float scale = Math.min(scaleW, scaleH);

		int newWidth = (int) (width * scale);
		int newHeight = (int) (height * scale);

		// Never create a target with 0 in any dimension
		if (newWidth <= 0)
			newWidth = 1;
		if (newHeight <= 0)
			newHeight = 1;

		final Bitmap result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		final Canvas canvas = new Canvas(result);

		return result;
	}

	/**
	 * Scales the longer side to newSize and keeps the ratio. For example, 300x100 with newSize 2
	 * gives 2x1: each side is at least 1, as createScaledBitmap rejects a zero size.
	 */
	public Bitmap getResizedBitmap(Bitmap bitmap, int newSize) {
		float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
		int height;
		int width;

		// A ratio of exactly 1 takes the else branch, so a square becomes newSize by newSize.
		if(ratio > 1){
			width = newSize;
			height = Math.max(1, (int)(newSize/ratio));
		}else{
			height = newSize;
			width = Math.max(1, (int)(newSize*ratio));
		}

		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
