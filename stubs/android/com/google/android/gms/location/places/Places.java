package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Places entry point, which no package registry serves: the
 * Api tokens a GoogleApiClient is built with, and the in-process GeoDataApi.
 */
public class Places {

    public static final Api GEO_DATA_API = new Api();
    public static final Api PLACE_DETECTION_API = new Api();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
