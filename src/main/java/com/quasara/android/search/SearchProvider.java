/*
 * A read-only provider. Both URI kinds, search and suggestion, call SearchDatabase.getMatches with
 * the query from selectionArgs[0] and differ only in the columns asked for. Insert, delete and
 * update always throw.
 */
package com.quasara.android.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Searches the stored posts for SearchActivity and gives the search dialog its suggestions. The
 * query is selectionArgs[0]; a picked suggestion's data ends in the post slug.
 */
public class SearchProvider extends ContentProvider {
	public static final String AUTHORITY = "com.quasara.android.search.SearchProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/search");

	private static final int SEARCH = 0;
	private static final int SUGGEST = 1;
	/**
	 * Matches three patterns: "search", the bare suggestion path, and the suggestion path followed
	 * by one segment.
	 */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sMatcher.addURI(AUTHORITY, "search", SEARCH);
		sMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGEST);
		sMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGEST);
	}

	private SearchDatabase mDatabase;

	@Override
	public boolean onCreate() {
		mDatabase = new SearchDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sMatcher.match(uri)) {
		case SEARCH:
			// The projection, selection and sortOrder arguments are ignored. Rows come back
			// ordered by title, or as null when nothing matches.
			return mDatabase.getMatches(selectionArgs[0], new String[] { "_id", "guid" });
		case SUGGEST:
			// Exposes the columns under the names the search dialog reads. The guid alias puts the
			// slug in the intent data id column of each suggestion.
			return mDatabase.getMatches(selectionArgs[0], new String[] { "_id",
					SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
					"guid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID });
		default:
			// A URI matching none of the patterns reaches here as NO_MATCH.
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case SEARCH:
			return "vnd.android.cursor.dir/search";
		case SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
