package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play services' AutocompletePredictionBuffer, which no package registry
 * serves: the predictions for typed text, with the query's status.
 */
public class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {

    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = predictions;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * There is no release() here, unlike Play services' buffer, which must be released once read.
     */
    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }
}
