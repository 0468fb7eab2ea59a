package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, which no package registry serves. The
 * stand-in GoogleApiClient always connects, so none is ever handed out.
 */
public class ConnectionResult {
}
