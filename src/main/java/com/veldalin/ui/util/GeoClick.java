/*
 * Builds a click listener that opens a map at a fixed latitude and longitude. newInstance checks
 * whether the map view library class can be loaded. If it can, the listener starts the in-app
 * LocationMap activity; otherwise it sends a geo: view intent and falls back to a web map URL.
 * Each call replaces the shared static instance and returns it, and each listener object keeps its
 * own coordinates.
 */
package com.veldalin.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.veldalin.ui.LocationMap;
import com.veldalin.util.Utils;

public abstract class GeoClick implements View.OnClickListener {

    @Override
    public abstract void onClick(View v);

    private static GeoClick instance;
    
    public static GeoClick newInstance(Context ctx, double latitude, double longitude) {

        try {
            // Only the presence of this class decides which listener type is built; the
            // coordinates are handed to either one unchanged.
            Class.forName("com.google.android.maps.MapView");
            instance = new FullOnClick(ctx, latitude, longitude);
        } catch (ClassNotFoundException e) {
            instance = new OldOnClick(ctx, latitude, longitude);
        }

        return instance;
    }
    
    
    private static class OldOnClick extends GeoClick {

        private double latitude = 0;
        private double longitude = 0;
        private Context context;
        
        public OldOnClick(Context ctx, double latitude, double longitude) {
            context = ctx;
            this.latitude = latitude;
            this.longitude = longitude;
        }
        
        
        @Override
        public void onClick(View v) {
            Utils.printLogInfo("OLD GEO CLICK", "geopoint:" + latitude + "," + longitude);
            
            // Zoom level 18 goes in as a query parameter, so 52.5, 13.4 gives geo:52.5,13.4?z=18.
            Uri locationUri = Uri.parse("geo:"+latitude+","+longitude+"?z=18");
            Intent gmapsIntent = new Intent(android.content.Intent.ACTION_VIEW,locationUri);
            
            try {
                context.startActivity(gmapsIntent);
            } catch (Exception e) {
                // Any exception from starting the geo: intent, such as no app handling it, leads
                // to a second view intent for a web map URL with the same point and zoom. A
                // failure there is not caught.
                locationUri = Uri.parse("http://maps.google.com/maps?ll="+latitude+","+longitude+"&z=18");
                gmapsIntent = new Intent(android.content.Intent.ACTION_VIEW,locationUri);
                context.startActivity(gmapsIntent);
            }
        }
    }
    
    private static class FullOnClick extends GeoClick {

        private double latitude = 0;
        private double longitude = 0;
        private Context context;
        
        public FullOnClick(Context ctx, double latitude, double longitude) {
            context = ctx;
            this.latitude = latitude;
            this.longitude = longitude;
        }
        
        
        @Override
        public void onClick(View v) {
            Utils.printLogInfo("FULL GEO CLICK", "geopoint:" + latitude + "," + longitude);

            Intent tweetmapIntent = new Intent(context, LocationMap.class);
            tweetmapIntent.putExtra("com.veldalin.ui.locationmap.point", new double[]{latitude, longitude});

            // When the view's tag is set it must be a String, and it becomes the address extra.
            // The point extra always carries {latitude, longitude} in that order.
            Object tag = v.getTag();
            if (tag != null) {
                tweetmapIntent.putExtra("com.veldalin.ui.locationmap.address", (String) tag);
            }
            
            context.startActivity(tweetmapIntent);            
        }
    }
}
