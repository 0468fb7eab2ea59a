package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for Google Play services' PlaceBuffer, which no package registry serves: the places a
 * lookup found, with its status.
 */
public class PlaceBuffer {

    private final Status status;
    private final List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = places;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * There is no getCount() or release() here, unlike Play services' buffer, which must be
     * released once read.
     */
    public Place get(int position) {
        return places.get(position);
    }
}
