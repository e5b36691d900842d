/*
 * Content provider over the post table only. A UriMatcher sorts incoming URIs into the whole
 * collection or a single numeric post id, and each method branches on that result. Queries build a
 * SQLiteQueryBuilder on the post table and register the returned cursor for change notification on
 * the request URI. Insert, update and delete call openToWrite on the shared QuasaraDatabase, run
 * the write through its insertPost, updatePost or deletePost, close it, and call notifyChange so
 * that registered cursors reload.
 */
package com.quasara.android.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Exposes only the post table; the other tables in QuasaraDatatables have no URIs here.
 */
public class QuasaraProvider extends ContentProvider {

	// database
	private QuasaraDatabase db;
	/**
	 * URIs built from this value reach this provider only if it is registered under the same
	 * authority.
	 */
	private static final String AUTHORITY = "com.quasara.android.data.QuasaraProvider";

	private static final String POSTS_BASE_PATH = "posts";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + POSTS_BASE_PATH);

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/post";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/post";

	// used for the UriMacher
	public static final int POSTS = 100;
	public static final int POST_ID = 110;

	/**
	 * A URI that fits neither pattern matches as NO_MATCH, which sends each method to its default
	 * branch.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, POSTS_BASE_PATH, POSTS);
		// The # pattern matches only numeric segments, so the last path segment that later methods
		// concatenate into SQL is made of digits.
		sURIMatcher.addURI(AUTHORITY, POSTS_BASE_PATH + "/#", POST_ID);
	}

	@Override
	public boolean onCreate() {
		// Returning true reports that the provider loaded; this one database object is shared by
		// every later call.
		db = new QuasaraDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		queryBuilder.setTables(QuasaraDatatables.PostTbl.TBL_NAME);

		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case POSTS:
			break;
		case POST_ID:
			// For .../posts/42 this adds _id=42, and the query builder ANDs it with any caller
			// selection.
			queryBuilder.appendWhere(QuasaraDatatables.PostTbl.ID + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		// No GROUP BY or HAVING is applied; the caller's projection, selection and sort order pass
		// through unchanged.
		Cursor cursor = queryBuilder.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;

	}

	@Override
	public String getType(Uri uri) {
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case POSTS:
			return CONTENT_TYPE;
		case POST_ID:
			return CONTENT_ITEM_TYPE;
		default:
			// Unknown URIs return null here instead of throwing, unlike the other methods.
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int uriType = sURIMatcher.match(uri);

		long id = 0;
		Uri itemUri;
		// Only the collection URI accepts inserts; an item URI such as .../posts/5 goes to the
		// IllegalArgumentException.
		if (uriType == POSTS) {
			db.openToWrite();

			try {				
				id = db.insertPost(values);
				// A positive id counts as success and becomes the returned item URI, as in id 7
				// giving .../posts/7.
				if (id > 0) {
					// notify all listeners of changes and return itemUri:
					itemUri = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver().notifyChange(uri, null);
					db.close();
				} else {
					db.close();
					// A plain SQLException is not a SQLiteConstraintException, so the catch below
					// skips it and it reaches the caller; the database is closed first.
					throw new SQLException("Failed to insert row into " + uri);
				}
			} catch (SQLiteConstraintException e) {
				// constraint violated, no row inserted
				db.close();
				// The caller gets null and no change notification is sent.
				itemUri = null;
			}

		} else {
			throw new IllegalArgumentException("Invalid URI for insert");
		}

		return itemUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);

		int rowsDeleted = 0;
		db.openToWrite();
		switch (uriType) {
		case POSTS:
			rowsDeleted = db.deletePost(QuasaraDatatables.PostTbl.TBL_NAME, selection, selectionArgs);
			break;
		case POST_ID:
			String postID = uri.getLastPathSegment();
			// An empty selection deletes by id alone; otherwise selection "favorite=?" with args
			// {"1"} on .../posts/42 becomes "favorite=? AND _id=42".
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = db.deletePost(QuasaraDatatables.PostTbl.TBL_NAME, QuasaraDatatables.PostTbl.ID + "=" + postID, null);
			} else {
				rowsDeleted = db.deletePost(QuasaraDatatables.PostTbl.TBL_NAME, selection + " AND " + QuasaraDatatables.PostTbl.ID + "=" + postID, selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		db.close();
		// Listeners are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsUpdated = 0;
		int uriType = sURIMatcher.match(uri);

		db.openToWrite();
		switch (uriType) {
		case POSTS:
			rowsUpdated = db.updatePost(values, selection, selectionArgs);
			break;
		case POST_ID:
			String id = uri.getLastPathSegment();
			// For .../posts/42 with selection "title=?" this builds "_id=42 AND title=?".
			StringBuilder modSelection = new StringBuilder(QuasaraDatatables.PostTbl.ID + "=" + id);

			if (!TextUtils.isEmpty(selection)) {
				modSelection.append(" AND " + selection);
			}

			// selectionArgs bind the ? placeholders of a caller selection on the single-post path
			// too.
			rowsUpdated = db.updatePost(values, modSelection.toString(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI");
		}
		// The notification fires whatever rowsUpdated is, including 0.
		getContext().getContentResolver().notifyChange(uri, null);
		db.close();
		return rowsUpdated;
	}
}
