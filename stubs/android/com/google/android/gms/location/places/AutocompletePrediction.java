package com.google.android.gms.location.places;

/**
 * Stand-in for Google Play services' AutocompletePrediction, which no package registry serves: a
 * place suggested for typed text, with the text to show for it.
 */
public class AutocompletePrediction {

    private final String placeId;
    private final CharSequence description;

    AutocompletePrediction(String placeId, CharSequence description) {
        this.placeId = placeId;
        this.description = description;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getDescription() {
        return description;
    }
}
