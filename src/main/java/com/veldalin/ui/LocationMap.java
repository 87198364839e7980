/*
 * Displays one location on a map as a pin, with a speech bubble showing its address when the pin
 * is tapped. onCreate reads a {latitude, longitude} array in degrees, plus an optional address,
 * from the intent. It converts them to the microdegree GeoPoint, adds a single OverlayItem to
 * MarkerItemizedOverlay and centres the map there. Without the point extra, the map opens at zoom
 * 16 with no marker. The overlay keeps its item list, a Projection taken at construction and one
 * bubble view, which it adds to and removes from the MapView as taps arrive.
 */
package com.veldalin.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.veldalin.R;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * class for displaying the location in a small map
 * 
 */
public class LocationMap extends MapActivity {

    /**
     * An optional String that becomes the marker title, and so the bubble text.
     */
    public static final String EXTRAS_ADDRESS = "com.veldalin.ui.locationmap.address";
    /**
     * Expected to be a double[] with latitude at index 0 and longitude at index 1, in degrees.
     */
    public static final String EXTRAS_POINT = "com.veldalin.ui.locationmap.point";
    private static final String TAG = "TWITTER/LOCATION_MAP";

    private Drawable drawable;
    private MarkerItemizedOverlay itemizedoverlay;
    private List<Overlay> mapOverlays;
    private MapView mapView;

    /**
     * MapActivity requires this; false because no route is drawn.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Asks for a 32-bit window with dithering for the map tiles.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());
        setContentView(R.layout.tweet_map);

        if (icicle == null) {
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.getController().setZoom(16);

        mapOverlays = mapView.getOverlays();
        drawable = this.getResources().getDrawable(R.drawable.ic_pinpoint);
        itemizedoverlay = new MarkerItemizedOverlay(drawable);

        Intent intent = getIntent();
        GeoPoint geopoint;
        if (intent.hasExtra(EXTRAS_POINT)) {
            double[] point = intent.getDoubleArrayExtra(EXTRAS_POINT);
            // GeoPoint takes integer microdegrees, e.g. 48.8566 becomes 48856600.0, and intValue
            // then truncates toward zero.
            Double geoLat = point[0] * 1E6;
            Double geoLong = point[1] * 1E6;
            geopoint = new GeoPoint(geoLat.intValue(), geoLong.intValue());

            String address = null;
            if (intent.hasExtra(EXTRAS_ADDRESS)) {
                address = intent.getStringExtra(EXTRAS_ADDRESS);
            }

            // A null address makes onTap ignore every tap, so no bubble can appear.
            OverlayItem overlayitem = new OverlayItem(geopoint, address, null);
            itemizedoverlay.addOverlay(overlayitem);
            mapOverlays.add(itemizedoverlay);

            mapView.getController().setCenter(geopoint);
        }
    }

    /**
     * Implements the pinpointed tweet icon and tap-behaviour
     */
    private class MarkerItemizedOverlay extends ItemizedOverlay<OverlayItem> {
        /**
         * Half-width in screen pixels of the square hit box around the pin, giving 61x61 pixels.
         */
        private static final int TOLERANCE = 30;
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
        private Projection projection;
        private View bubble;
        private TextView bubbleText;

        private MarkerItemizedOverlay(Drawable ballon) {
            // boundCenterBottom sets the drawable bounds so that the bottom centre of the pin
            // image sits on the point.
            super(boundCenterBottom(ballon));
            projection = mapView.getProjection();

            LayoutInflater inflater = getLayoutInflater();
            // Inflated against mapView for layout params but not attached; onTap adds and removes
            // it.
            bubble = inflater.inflate(R.layout.bubble_marker, mapView, false);
            bubbleText = (TextView) bubble.findViewById(R.id.bubble_text);
            bubbleText.setTextColor(getResources().getColor(R.color.tweet_text));
            // The text's visibility doubles as the flag that tells whether the bubble is currently
            // on the map.
            bubbleText.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
            boolean finished = false;
            // Only the first item is checked, since onCreate adds at most one.
            OverlayItem item = mOverlays.get(0);
            if (item != null) {
                String title = item.getTitle();
                if (title != null) {
                    GeoPoint itemPoint = item.getPoint();
                    Point point = new Point();
                    Point tapPoint = new Point();
                    
                    projection.toPixels(itemPoint, point);
                    projection.toPixels(p, tapPoint);

                    // firstly check if the point is in the tolerance area around pin
                    if ((tapPoint.x >= point.x - TOLERANCE) && (tapPoint.x <= point.x + TOLERANCE)
                            && (tapPoint.y >= point.y - TOLERANCE) && (tapPoint.y <= point.y + TOLERANCE)) {
                        
                        // place speech bubble above the pin
                        if (bubbleText.getVisibility() != View.VISIBLE) {
                            bubbleText.setText(title);
                            // BOTTOM_CENTER anchors the bubble's bottom centre on the pin's point,
                            // so the bubble sits above it.
                            MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, itemPoint, MapView.LayoutParams.BOTTOM_CENTER);
                            bubbleText.setVisibility(View.VISIBLE);
                            mapView.addView(bubble, params);
                            mapView.getController().animateTo(itemPoint);
                        }
                    } else {
                        // A tap outside the box closes the bubble.
                        bubbleText.setVisibility(View.INVISIBLE);
                        mapView.removeView(bubble);
                    }
                    // With a titled item, taps are consumed whether they land inside or outside
                    // the box.
                    finished = true;
                }
            }
            return finished;
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            // populate must follow every change to mOverlays so that ItemizedOverlay re-reads size
            // and createItem.
            populate();
        }
    }
}
