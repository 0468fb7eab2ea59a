package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' LatLngBounds, which no package registry serves: the area
 * between two corners.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Nothing checks that southwest lies south of northeast, unlike Play services, which
        // throws IllegalArgumentException then.
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
