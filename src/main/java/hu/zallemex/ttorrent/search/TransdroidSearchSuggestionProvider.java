/*
 * Stores recent search queries for the search box; the activity uses the same authority and mode
 * when saving and clearing that history.
 */
package hu.zallemex.ttorrent.search;

import android.content.SearchRecentSuggestionsProvider;

public class TransdroidSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "hu.zallemex.ttorrent.search.TransdroidSearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public TransdroidSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
