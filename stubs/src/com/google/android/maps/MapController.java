/*
 * Stand-in for the Google Maps v1 add-on's MapController: sets the stand-in MapView's centre and
 * zoom. animateTo moves the centre at once.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoom(int zoomLevel) {
        mapView.zoom = zoomLevel;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
    }
}
