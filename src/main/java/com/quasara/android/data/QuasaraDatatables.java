/*
 * Column-name constants and SQL statements for six local SQLite tables, one nested holder per
 * table. Each holder gives the table name, its column names, a CREATE_TBL statement built from
 * those names and a DROP_TBL statement. CREATE uses IF NOT EXISTS and DROP uses IF EXISTS, so
 * either can run again without error whether or not the table is there. QuasaraProvider reads
 * PostTbl's names to build its queries and write selections.
 */
package com.quasara.android.data;

public final class QuasaraDatatables {

	public static class PostTbl {

		/**
		 * QuasaraProvider passes this name to its query builder and to every delete call, so
		 * renaming it changes the table those calls reach.
		 */
		public static final String TBL_NAME = "post_tbl";

		/**
		 * The column is named _id so cursors over this table fit Android adapters that expect that
		 * name; QuasaraProvider's single-post URIs match on it.
		 */
		public static final String ID = "_id";
		public static final String SLUG = "slug";
		public static final String URL = "url";
		/**
		 * SQLite has no boolean type, so this flag and INTERNAL are stored as INTEGER, while Post
		 * keeps favorite as a boolean.
		 */
		public static final String FAVORITE = "favorite";
		public static final String INTERNAL = "internal";
		public static final String TITLE = "title";
		public static final String EXCERPT = "excerpt";
		public static final String CONTENT = "content";
		public static final String AUTHOR = "author";
		public static final String AUTHOR_ID = "author_id";
		public static final String DATE = "date";
		public static final String THUMB_URL = "thumb_url";
		/**
		 * The constant's name and the column text differ; SQL and cursors must use the text
		 * n_comments, which is what this constant holds.
		 */
		public static final String COMMENTS = "n_comments";

		/**
		 * Every column is NOT NULL, so an insert missing any value fails with a constraint error;
		 * QuasaraProvider.insert catches that error and returns null.
		 */
		public static final String CREATE_TBL = "CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME + " ( " + ID + " INTEGER PRIMARY KEY, " + SLUG
				+ " TEXT NOT NULL, " + URL + " TEXT NOT NULL, " + FAVORITE
				+ " INTEGER NOT NULL, " + INTERNAL + " INTEGER NOT NULL, "
				+ TITLE + " TEXT NOT NULL, " + EXCERPT + " TEXT NOT NULL, "
				+ CONTENT + " TEXT NOT NULL, " + AUTHOR + " TEXT NOT NULL, "
				+ AUTHOR_ID + " INTEGER NOT NULL, " + DATE + " TEXT NOT NULL, "
				+ THUMB_URL + " TEXT NOT NULL, " + COMMENTS
				+ " INTEGER NOT NULL);";

		/**
		 * Square brackets quote the table name as an identifier in SQLite.
		 */
		public static final String DROP_TBL = "DROP TABLE IF EXISTS ["
				+ TBL_NAME + "];";

	}

	public static final class CategoryTbl {

		public static final String TBL_NAME = "category_tbl";

		public static final String ID = "_id";
		public static final String TITLE = "title";
		public static final String PARENT = "parent";
		/**
		 * The schema keeps one count column, while Category carries separate online and offline
		 * counts.
		 */
		public static final String POST_COUNT = "p_count";
		public static final String INTERNAL = "internal";

		/**
		 * Because PARENT is NOT NULL, every category row needs some parent value, including
		 * categories at the top level.
		 */
		public static final String CREATE_TBL = "CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME + " ( " + ID + " INTEGER PRIMARY KEY, " + TITLE
				+ " TEXT NOT NULL, " + PARENT + " INTEGER NOT NULL, "

				+ POST_COUNT + " INTEGER NOT NULL, " + INTERNAL
				+ " INTEGER NOT NULL);";

		public static final String DROP_TBL = "DROP TABLE IF EXISTS ["
				+ TBL_NAME + "];";

	}

	public static final class AuthorTbl {

		public static final String TBL_NAME = "author_tbl";

		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String INTERNAL = "internal";

		public static final String CREATE_TBL = "CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME + " ( " + ID + " INTEGER PRIMARY KEY, " + NAME
				+ " TEXT NOT NULL, " + INTERNAL + " INTEGER NOT NULL);";

		public static final String DROP_TBL = "DROP TABLE IF EXISTS ["
				+ TBL_NAME + "];";

	}

	public static class ImageTbl {

		public static final String TBL_NAME = "image_tbl";

		public static final String URL = "url";
		public static final String POST_ID = "post_id";

		/**
		 * URL alone is the primary key, so a URL can be stored only once; a second insert of the
		 * same URL for another post_id breaks the key.
		 */
		public static final String CREATE_TBL = "CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME + " ( " + URL + " TEXT NOT NULL, " + POST_ID
				+ " INTEGER NOT NULL, " + "PRIMARY KEY ( " + URL + " ));";

		public static final String DROP_TBL = "DROP TABLE IF EXISTS ["
				+ TBL_NAME + "];";

	}

	public static class VideoTbl {

		public static final String TBL_NAME = "video_tbl";

		public static final String URL = "url";
		public static final String POST_ID = "post_id";

		public static final String CREATE_TBL = "CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME + " ( " + URL + " TEXT NOT NULL, " + POST_ID
				+ " INTEGER NOT NULL, " + "PRIMARY KEY ( " + URL + " ));";

		public static final String DROP_TBL = "DROP TABLE IF EXISTS ["
				+ TBL_NAME + "];";

	}

	public static class PostCategoriesTbl {

		public static final String TBL_NAME = "post_categories_tbl";

		public static final String POST_ID = "post_id";
		public static final String CATEGORY_ID = "category_id";

		/**
		 * The key is the pair, so a post can link to many categories and a category to many posts,
		 * but each pair is stored once.
		 */
		public static final String CREATE_TBL = "CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME + " ( " + POST_ID + " INTEGER NOT NULL, "
				+ CATEGORY_ID + " INTEGER NOT NULL, " + "PRIMARY KEY ("
				+ POST_ID + ", " + CATEGORY_ID + "));";

		public static final String DROP_TBL = "DROP TABLE IF EXISTS ["
				+ TBL_NAME + "];";

	}

}
