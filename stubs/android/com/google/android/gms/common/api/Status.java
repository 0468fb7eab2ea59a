package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status, which no package registry serves: the outcome of a
 * call, 0 meaning success.
 */
public class Status {

    public static final Status SUCCESS = new Status(0, "SUCCESS");

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        // Play services also counts negative codes as success.
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
