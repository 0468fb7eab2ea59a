package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google Play services' place data service, which no package registry serves. It
 * holds a small list of cities: typed text is matched, ignoring case and accents, against each
 * city's address, and getPlaceById looks the id up in the same list. The bounds only bias the
 * real service's ranking and are not used; every place held is a city, so the cities filter keeps
 * them all.
 */
public class GeoDataApi {

    private static final Status NOT_CONNECTED = new Status(13, "GoogleApiClient is not connected");
    private static final Status NOT_FOUND = new Status(13, "No place has this id");

    private static final Locale BRAZIL = new Locale("pt", "BR");

    private final List<Place> places = Arrays.asList(
            new Place("br-sp-sao-paulo", "São Paulo", "SP", "Brasil", BRAZIL),
            new Place("br-rj-rio-de-janeiro", "Rio de Janeiro", "RJ", "Brasil", BRAZIL),
            new Place("br-mg-belo-horizonte", "Belo Horizonte", "MG", "Brasil", BRAZIL),
            new Place("br-pr-curitiba", "Curitiba", "PR", "Brasil", BRAZIL),
            new Place("br-rs-porto-alegre", "Porto Alegre", "RS", "Brasil", BRAZIL),
            new Place("br-df-brasilia", "Brasília", "DF", "Brasil", BRAZIL),
            new Place("br-ba-salvador", "Salvador", "BA", "Brasil", BRAZIL),
            new Place("us-wi-milwaukee", "Milwaukee", "WI", "EUA", Locale.US),
            new Place("us-fl-daytona-beach", "Daytona Beach", "FL", "EUA", Locale.US),
            new Place("us-ny-new-york", "Nova York", "NY", "EUA", Locale.US));

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        if (!client.isConnected()) {
            return new PendingResult<>(new AutocompletePredictionBuffer(NOT_CONNECTED,
                    Collections.<AutocompletePrediction>emptyList()));
        }
        String typed = normalize(query);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : places) {
            if (!typed.isEmpty() && normalize(place.getAddress()).contains(typed)) {
                predictions.add(new AutocompletePrediction(place.getId(), place.getAddress()));
            }
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(Status.SUCCESS, predictions));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String placeId) {
        if (!client.isConnected()) {
            return new PendingResult<>(new PlaceBuffer(NOT_CONNECTED, Collections.<Place>emptyList()));
        }
        for (Place place : places) {
            if (place.getId().equals(placeId)) {
                return new PendingResult<>(new PlaceBuffer(Status.SUCCESS, Collections.singletonList(place)));
            }
        }
        return new PendingResult<>(new PlaceBuffer(NOT_FOUND, Collections.<Place>emptyList()));
    }

    private static String normalize(CharSequence text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }
}
