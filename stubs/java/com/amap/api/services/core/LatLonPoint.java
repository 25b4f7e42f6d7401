// Stand-in for the map SDK's coordinate pair (com.amap.api.services.core.LatLonPoint).
package com.amap.api.services.core;

/**
 * Unlike the map SDK's class, this stub has no setters.
 */
public class LatLonPoint {

    private double mLatitude;
    private double mLongitude;

    public LatLonPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
