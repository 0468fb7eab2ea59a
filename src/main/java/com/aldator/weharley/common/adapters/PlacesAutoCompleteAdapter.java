/*
 * The adapter serves place predictions to an autocomplete text field. The framework calls the
 * Filter's performFiltering on a worker thread, which queries the Places Geo Data API
 * synchronously through getAutocomplete. It then calls publishResults on the UI thread, which
 * swaps in the new mResultList and tells the view to redraw. getCount and getItem read only
 * mResultList, not the list held by ArrayAdapter itself. The one shared state is that list
 * reference, which is replaced whole and never changed in place, so the UI thread never sees a
 * half-built list.
 */
package com.aldator.weharley.common.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Suggests places for the text typed in an AutoCompleteTextView. The suggestions are asked for in
 * the background while the client is connected, and a last row with the place id
 * "poweredByGoogle" credits the source; it is no place.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<PlacesAutoCompleteAdapter.PlaceAutocomplete> {

    /**
     * Starts empty, so getCount is 0 until the first filter run publishes results.
     */
    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<>();
    private final GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;

    /**
     * resource goes to ArrayAdapter as the row layout; bounds and filter are passed unchanged to
     * every prediction query.
     */
    public PlacesAutoCompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                     LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    /**
     * Counts mResultList, so the view sizes itself by the latest published predictions.
     */
    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, as when the field is cleared, skips the query; the results
                // then keep count 0, which publishResults treats as an empty list.
                ArrayList<PlaceAutocomplete> list = constraint == null ? null : getAutocomplete(constraint);
                if (list != null) {
                    results.values = list;
                    results.count = list.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Count is 0 for a null constraint, a disconnected client, a failed query or no
                // predictions; each of these clears the list and invalidates the view instead of
                // showing stale rows.
                if (results.count > 0) {
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    mResultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Runs on the filter's background thread. Returns null while the client is not connected or
     * when the query fails.
     */
    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        if (!mGoogleApiClient.isConnected()) {
            return null;
        }
        // await blocks for up to 60 seconds, which is acceptable only because this runs on the
        // filter's worker thread.
        AutocompletePredictionBuffer predictions = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await(60, TimeUnit.SECONDS);
        if (!predictions.getStatus().isSuccess()) {
            return null;
        }
        ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
        for (AutocompletePrediction prediction : predictions) {
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getDescription()));
        }
        // The credit row is added only when there is at least one prediction, so 3 predictions
        // give 4 rows, and 0 give an empty list rather than a lone credit row.
        if (!resultList.isEmpty()) {
            resultList.add(new PlaceAutocomplete("poweredByGoogle", "powered by Google"));
        }
        return resultList;
    }

    public static class PlaceAutocomplete {

        public String placeId;
        public CharSequence description;

        PlaceAutocomplete(String placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        /**
         * The default Filter converts a picked row to text with toString, so choosing a row writes
         * its description into the field.
         */
        @Override
        public String toString() {
            return description.toString();
        }
    }
}
