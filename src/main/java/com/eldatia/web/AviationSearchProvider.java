/*
 * Sets up suggestion-query URI matching for the search provider when the class loads.
 */
package com.eldatia.web;

import android.app.SearchManager;
import android.content.UriMatcher;

public class AviationSearchProvider extends com.eldatia.core.AviationSearchProvider {
	public static final String AUTHORITY = "com.eldatia.core.search";
	public static final int 	SEARCH_SUGGEST = 0;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Suggestion queries map to SEARCH_SUGGEST (0); other URIs yield NO_MATCH.
		uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
	}
}
