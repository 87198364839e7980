package com.veldalin.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.veldalin.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Finds the current location (network provider first, else GPS) and the address of a location
 * (Geocoder, off the UI thread) for an activity that implements both callbacks. The activity
 * keeps the updater across a configuration change: detach() in onDestroy, attach() in the new
 * instance. Results that arrive while detached are dropped; an address lookup then still counts
 * as running (isUpdatingAddress), so the new instance can start it again.
 */
public class LocationUpdater {

    private static final String TAG = "LOCATION.UPDATER";

    public interface LocationUpdaterCallback {
        void onLocationUpdate(Location location);

        void onLocationUpdateError();

        /** No location provider is enabled. */
        void onSuggestLocationSettings();
    }

    public interface AddressUpdaterCallback {
        /** The address lines joined with ", "; empty when the geocoder knows no address. */
        void onAddressUpdate(String address);

        void onAddressUpdateError();
    }

    private final LocationManager mLocationManager;
    private final Context mAppContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The activity implementing both callbacks, null while detached. */
    private Context mContext;
    private Object mTag;
    private boolean mUpdatingAddress;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            removeUpdates();
            if (mContext != null) {
                ((LocationUpdaterCallback) mContext).onLocationUpdate(location);
            }
        }
    };

    public LocationUpdater(Context context) {
        mContext = context;
        mAppContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void attach(Context context) {
        mContext = context;
    }

    public void detach() {
        removeUpdates();
        mContext = null;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public boolean isUpdatingAddress() {
        return mUpdatingAddress;
    }

    /**
     * Asks for one location fix. Ends in onLocationUpdate, onLocationUpdateError or
     * onSuggestLocationSettings.
     */
    public void updateLocation() {
        removeUpdates();
        String provider = null;
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        if (provider == null) {
            ((LocationUpdaterCallback) mContext).onSuggestLocationSettings();
            return;
        }
        try {
            mLocationManager.requestLocationUpdates(provider, 0, 0, mListener);
        } catch (RuntimeException e) {
            // SecurityException without the location permission
            Utils.printStackTrace(e);
            ((LocationUpdaterCallback) mContext).onLocationUpdateError();
        }
    }

    public void removeUpdates() {
        mLocationManager.removeUpdates(mListener);
    }

    /**
     * Looks up the address of location. Ends in onAddressUpdate or onAddressUpdateError.
     */
    public void updateAddress(final Location location) {
        mUpdatingAddress = true;
        new Thread() {
            @Override
            public void run() {
                String address = null;
                try {
                    List<Address> addresses = new Geocoder(mAppContext).getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                    StringBuilder sb = new StringBuilder(64);
                    if (addresses != null && addresses.size() > 0) {
                        Address a = addresses.get(0);
                        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append(a.getAddressLine(i));
                        }
                    }
                    address = sb.toString();
                } catch (IOException e) {
                    Utils.printLogInfo(TAG, "geocoder failed: ", e.getMessage());
                }
                final String result = address;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mContext == null) {
                            return;
                        }
                        mUpdatingAddress = false;
                        if (result == null) {
                            ((AddressUpdaterCallback) mContext).onAddressUpdateError();
                        } else {
                            ((AddressUpdaterCallback) mContext).onAddressUpdate(result);
                        }
                    }
                });
            }
        }.start();
    }
}
