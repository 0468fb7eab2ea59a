package com.google.android.gms.location.places.ui;

/**
 * Stand-in for Google Play services' PlacePicker, which no package registry serves. The code only
 * creates an IntentBuilder and never builds a picker from it.
 */
public class PlacePicker {

    /**
     * An empty class, unlike Play services' builder, which has build() and setLatLngBounds().
     */
    public static class IntentBuilder {
    }
}
