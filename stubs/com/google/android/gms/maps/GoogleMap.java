// Stand-in for Play services maps' GoogleMap (the Play services app is not on these machines): a
// camera, markers and listeners over a plain view (MapFragment's), with a real Web Mercator
// projection. Camera moves made by the app happen at once and are reported to the
// OnCameraMoveStartedListener with REASON_DEVELOPER_ANIMATION; a drag on the view pans the camera
// and is reported with REASON_GESTURE; a tap on a marker goes to the OnMarkerClickListener, any
// other tap to the OnMapClickListener. No tiles are drawn.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat background with markers drawn as bitmaps or circles, where touches become camera pans,
 * marker clicks and map clicks, all placed through the Projection that getProjection builds from
 * the current camera and view size.
 */
public class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int BACKGROUND_COLOR = 0xFFE8E4D8;
    private static final int MARKER_COLOR = 0xFFD93025;
    private static final float MARKER_RADIUS_DP = 8f;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        /**
         * Google Maps also defines REASON_API_ANIMATION (2), for camera moves the map makes itself
         * in answer to a user action; this stub has no such constant and never reports that
         * reason.
         */
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final MapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;

    private float touchX;
    private float touchY;
    private boolean dragging;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
        markerPaint.setColor(MARKER_COLOR);
    }

    /**
     * There are no tiles to load: the callback comes next on the main thread.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The stand-in map draws no location dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        moveCameraTo(new CameraPosition(update.target, zoom), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * Moves at once, as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The projection of the camera as it is now, over the view's size (the display's before the
     * view is laid out).
     */
    public Projection getProjection() {
        View view = fragment.getView();
        DisplayMetrics metrics = displayMetrics();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(cameraPosition.target, cameraPosition.zoom, width, height, metrics.density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        invalidate();
    }

    private void moveCameraTo(CameraPosition position, int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        cameraPosition = position;
        invalidate();
    }

    private DisplayMetrics displayMetrics() {
        View view = fragment.getView();
        if (view != null) {
            return view.getResources().getDisplayMetrics();
        }
        if (fragment.getActivity() != null) {
            return fragment.getActivity().getResources().getDisplayMetrics();
        }
        return Resources.getSystem().getDisplayMetrics();
    }

    private void invalidate() {
        View view = fragment.getView();
        if (view != null) {
            view.invalidate();
        }
    }

    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = getProjection();
        float radius = MARKER_RADIUS_DP * displayMetrics().density;
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (icon != null) {
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight(), null);
            } else {
                canvas.drawCircle(point.x, point.y, radius, markerPaint);
            }
        }
    }

    boolean onTouchEvent(MotionEvent event, int touchSlop) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = x;
                touchY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - touchX, y - touchY) < touchSlop) {
                    return true;
                }
                dragging = true;
                Projection projection = getProjection();
                Point center = projection.toScreenLocation(cameraPosition.target);
                LatLng target = projection.fromScreenLocation(center.x - (x - touchX), center.y - (y - touchY));
                touchX = x;
                touchY = y;
                moveCameraTo(new CameraPosition(target, cameraPosition.zoom), OnCameraMoveStartedListener.REASON_GESTURE);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    tap(x, y);
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        Projection projection = getProjection();
        float radius = MARKER_RADIUS_DP * displayMetrics().density;
        // The marker drawn last is on top.
        for (int index = markers.size() - 1; index >= 0; index--) {
            Marker marker = markers.get(index);
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            boolean hit = icon != null
                    ? Math.abs(x - point.x) <= icon.getWidth() / 2f && y <= point.y && y >= point.y - icon.getHeight()
                    : Math.hypot(x - point.x, y - point.y) <= radius;
            if (hit) {
                if (onMarkerClickListener != null) {
                    // The returned boolean is ignored here. In Google Maps, false lets the map do
                    // its default, centring the camera on the marker and opening its info window;
                    // this stub never does either, whatever the listener returns.
                    onMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }
}
