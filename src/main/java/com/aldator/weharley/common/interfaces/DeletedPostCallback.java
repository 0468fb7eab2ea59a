/*
 * Declares one no-argument callback method that implementers run when notified.
 */
package com.aldator.weharley.common.interfaces;

public interface DeletedPostCallback {
    void onDeletedPostCallback();
}
