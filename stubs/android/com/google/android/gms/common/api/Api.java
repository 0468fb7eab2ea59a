package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api, which no package registry serves: a token naming a
 * service that a GoogleApiClient is built with.
 */
public final class Api {
}
