// Stand-in for the Baidu location SDK (com.baidu.location, not served): one fix, made from an Android Location.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final Location location;

    public BDLocation(Location location) {
        this.location = location;
    }

    public float getRadius() {
        return location.getAccuracy();
    }

    public float getDirection() {
        return location.getBearing();
    }

    /**
     * Returns the Android fix's latitude unconverted, whereas the Baidu SDK gives coordinates in
     * the type chosen through setCoorType.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
