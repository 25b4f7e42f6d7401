// Stand-in for the map SDK's location fix (com.amap.api.location.AMapLocation): a platform
// Location plus an error code (0 = a valid fix).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;
    // No fix is known to the platform location providers.
    public static final int ERROR_NO_FIX = 4;
    // The app holds neither location permission.
    public static final int ERROR_NO_PERMISSION = 12;

    private int mErrorCode = LOCATION_SUCCESS;

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }
}
