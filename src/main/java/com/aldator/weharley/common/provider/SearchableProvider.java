/*
 * Keeps recent search queries as suggestions through the platform's
 * SearchRecentSuggestionsProvider, which the constructor configures with this authority and a
 * queries-only mode.
 */
package com.aldator.weharley.common.provider;

import android.content.SearchRecentSuggestionsProvider;

public class SearchableProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.aldator.weharley.common.provider.SearchableProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchableProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
