package com.google.android.gms.location.places;

/**
 * Stand-in for Google Play services' AutocompleteFilter, which no package registry serves. Every
 * place the stand-in GeoDataApi holds is a city, so the cities filter the code asks for keeps them
 * all and the filter carries nothing.
 */
public class AutocompleteFilter {

    public static final int TYPE_FILTER_CITIES = 5;

    public static class Builder {

        /**
         * The type is ignored and build() gives an empty filter, unlike Play services, whose
         * filter keeps that type and the service applies it.
         */
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
