package com.quasara.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The search rows behind SearchProvider, one per post slug: guid (slug), suggest_text_1 (title)
 * and suggest_text_2 (excerpt). Each write opens and closes its own connection.
 */
public class SearchDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "db_com_quasara_android_search";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "search_tbl";

	public SearchDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// guid is UNIQUE, so a slug has at most one search row.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT NOT NULL UNIQUE, suggest_text_1 TEXT NOT NULL, suggest_text_2 TEXT NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every search row.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE + ";");
		onCreate(db);
	}

	public boolean havePost(String slug) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE, new String[] { "guid" }, "guid = ?", new String[] { slug }, null, null, null);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		db.close();
		return exists;
	}

	public long insertPostSearch(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// Inserting a slug already present replaces its row, so storing a post again refreshes its
		// title and excerpt.
		long id = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
		return id;
	}

	public void deleteAllSearch() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, null, null);
		db.close();
	}

	/**
	 * The rows whose title or excerpt holds every word of the query (words split on spaces or
	 * '+'), or null when none does. The cursor stays open for its reader.
	 */
	Cursor getMatches(String query, String[] columns) {
		// Starting with "1" lets each word simply append " AND ...".
		StringBuilder selection = new StringBuilder("1");
		// Splits on whitespace or a literal '+': "red+car  blue" gives red, car, blue. A blank
		// query gives one empty word, whose "%%" matches every row.
		String[] words = query.trim().split("[\\s+]+");
		String[] args = new String[words.length * 2];
		for (int i = 0; i < words.length; i++) {
			selection.append(" AND (suggest_text_1 LIKE ? OR suggest_text_2 LIKE ?)");
			// Word i fills both of its placeholders, args 2i and 2i+1, with the same pattern.
			args[2 * i] = args[2 * i + 1] = "%" + words[i] + "%";
		}
		// Results are sorted by title.
		Cursor cursor = getReadableDatabase().query(TABLE, columns, selection.toString(), args, null, null, "suggest_text_1");
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}
}
