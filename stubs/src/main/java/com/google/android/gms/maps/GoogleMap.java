// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): the Maps SDK is a renderer that needs
// Google Play services. This map draws nothing: it keeps its markers, lines, areas, circles, tile
// overlays, camera and settings in memory, applies camera moves at once and calls its listeners.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A SupportMapFragment's map. Tests read what a screen drew with getMarkers(), getPolylines(),
 * getPolygons(), getCircles(), getTileOverlays() and infoWindowOf, and act as the user with
 * performMarkerClick, performInfoWindowClick, performMapClick, performPolygonClick and moveCameraByGesture.
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2;
    /**
     * getMaxZoomLevel returns this fixed 21, whereas in Google Maps the maximum depends on the map
     * type and on the place the camera shows.
     */
    private static final float MAX_ZOOM = 21;

    private final SupportMapFragment fragment;
    private final Set<Object> shapes = new LinkedHashSet<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = 1;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;
    private boolean loaded;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnPolygonClickListener polygonClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(options, shapes));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(options, shapes));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(options, shapes));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(options, shapes));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(options, shapes));
    }

    /** Removes every marker, line, area, circle and tile overlay. */
    public void clear() {
        shapes.clear();
    }

    public List<Marker> getMarkers() {
        return shapesOf(Marker.class);
    }

    public List<Polyline> getPolylines() {
        return shapesOf(Polyline.class);
    }

    public List<Polygon> getPolygons() {
        return shapesOf(Polygon.class);
    }

    public List<Circle> getCircles() {
        return shapesOf(Circle.class);
    }

    public List<TileOverlay> getTileOverlays() {
        return shapesOf(TileOverlay.class);
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    /** Moves at once, whatever the duration, and then tells the callback it finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // onCancel is never called in this stub, since a move cannot be interrupted; Google Maps
        // calls it when another camera move cuts an animation short.
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /** The camera move that a user's drag or pinch makes. */
    public void moveCameraByGesture(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_GESTURE, null);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        // Tilt and bearing are ignored, so the visible region is always a north-up rectangle,
        // whereas Google Maps turns and tilts it with the camera.
        return new Projection(camera.target, camera.zoom, width(), height(), metrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, whereas Google Maps throws a SecurityException
        // when my-location is turned on without one.
        myLocationEnabled = enabled;
    }

    /** The pixels kept free at each edge: bounds are fitted inside them. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The view shown above the marker while its info window is open: the adapter's window, else its contents. */
    public View infoWindowOf(Marker marker) {
        // Without an adapter this gives null, whereas Google Maps draws its default window from
        // the marker's title and snippet.
        if (!marker.isInfoWindowShown() || infoWindowAdapter == null) {
            return null;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }

    /** A tap on the marker's open info window. */
    public void performInfoWindowClick(Marker marker) {
        if (marker.isInfoWindowShown() && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Called once the map has loaded: at once if it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = loaded ? null : callback;
        if (loaded && callback != null) {
            callback.onMapLoaded();
        }
    }

    /** A tap on the marker: true when the listener consumed it; else the marker's info window opens. */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            // Only the window opens here, whereas Google Maps by default also moves the camera to
            // the marker.
            marker.showInfoWindow();
        }
        return consumed;
    }

    /** A tap on the map where no marker or clickable area is. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A tap on the area; only a clickable one tells the listener. */
    public void performPolygonClick(Polygon polygon) {
        if (polygon.isClickable() && polygonClickListener != null) {
            polygonClickListener.onPolygonClick(polygon);
        }
    }

    public boolean performMyLocationButtonClick() {
        // When the listener is missing or returns false, nothing happens here, whereas Google Maps
        // by default moves the camera to the user's location.
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }

    /** The first load: the camera settles and the map-loaded callback runs. */
    void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    CameraPosition fit(LatLngBounds bounds, int boundsPadding) {
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360 / 360;
        double spanY = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
        double zoomX = zoomToFit(width() - padding[0] - padding[2] - 2 * boundsPadding, spanX);
        double zoomY = zoomToFit(height() - padding[1] - padding[3] - 2 * boundsPadding, spanY);
        return new CameraPosition(bounds.getCenter(), (float) Math.min(zoomX, zoomY), 0, 0);
    }

    private double zoomToFit(int pixels, double worldFraction) {
        return Math.log(Math.max(pixels, 1) / (Projection.worldSize(0, metrics().density) * worldFraction)) / Math.log(2);
    }

    private void move(CameraUpdate update, int reason, CancelableCallback callback) {
        CameraPosition to = update.move.positionOn(this);
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        camera = new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom)), to.tilt, to.bearing);
        if (callback != null) {
            callback.onFinish();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private <T> T add(T shape) {
        shapes.add(shape);
        return shape;
    }

    private <T> List<T> shapesOf(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object shape : shapes) {
            if (type.isInstance(shape)) {
                list.add(type.cast(shape));
            }
        }
        return list;
    }

    /** The map view's size in pixels; before it is laid out, the screen's. */
    private int width() {
        View view = fragment.getView();
        // Falling back to the screen size lets newLatLngBounds work before layout, whereas Google
        // Maps throws an IllegalStateException for that update until the map has been laid out.
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        View view = fragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        View view = fragment.getView();
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Taken by maps-utils' MarkerManager, which routes these to its marker collections. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
