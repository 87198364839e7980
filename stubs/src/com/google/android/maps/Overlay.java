/*
 * Stand-in for the Google Maps v1 add-on's Overlay: something kept in a MapView's overlay list.
 * The stand-in MapView draws nothing and passes no taps on; onTap is only called directly.
 */
package com.google.android.maps;

public abstract class Overlay {

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
