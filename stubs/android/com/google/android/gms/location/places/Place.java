package com.google.android.gms.location.places;

import java.util.Locale;

/**
 * Stand-in for Google Play services' Place, which no package registry serves: a city held by the
 * stand-in GeoDataApi, its address formatted as "City - State, Country".
 */
public class Place {

    private final String id;
    private final String name;
    private final String state;
    private final String country;
    private final Locale locale;

    Place(String id, String name, String state, String country, Locale locale) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.country = country;
        this.locale = locale;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    /**
     * The address is built here, e.g. "Curitiba - PR, Brasil", while Play services returns the
     * address its place service gives.
     */
    public CharSequence getAddress() {
        return name + " - " + state + ", " + country;
    }

    public Locale getLocale() {
        return locale;
    }
}
