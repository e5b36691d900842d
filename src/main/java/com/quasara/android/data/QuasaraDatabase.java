/*
 * Caches posts, categories, authors and their image and video links in a local SQLite database,
 * and turns stored rows back into Post, Category and Author objects. Callers construct the helper,
 * call openToWrite or openToRead to bind the shared mDatabase connection, then use the insert,
 * update, query and delete methods, which all run on that one connection. Each public operation
 * wraps its work in a transaction, and the count and media helpers are called from inside other
 * queries, so those calls become nested transactions. The internal column splits rows into two
 * sets: the clean methods remove internal = 0 rows, and several readers filter on internal = 1 or
 * internal = 0. Any change to DB_VERSION drops every table and recreates an empty schema.
 */
package com.quasara.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.quasara.android.data.entities.Author;
import com.quasara.android.data.entities.Category;
import com.quasara.android.data.entities.Post;

import java.util.ArrayList;

/**
 * The helper is also the data-access object: every query method reads and writes the mDatabase
 * field, so one instance holds one open connection shared by all its callers.
 */
public class QuasaraDatabase extends SQLiteOpenHelper {
    /**
     * Name of the database file the framework opens for this helper.
     */
    private static final String DB_NAME = "db_com_quasara_android";
    /**
     * Raising this number makes the framework call onUpgrade on the next open, which wipes every
     * cached table and rebuilds them empty.
     */
    private static final int DB_VERSION = 2;

    /**
     * Stays null until openToWrite or openToRead succeeds; every data method dereferences it
     * without a check, so calling one before opening throws a NullPointerException.
     */
    private SQLiteDatabase mDatabase = null;

    /**
     * Only records the name and version; the database file is not opened or created until one of
     * the open methods calls getWritableDatabase or getReadableDatabase.
     */
    public QuasaraDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Returns this so calls can be chained after construction, or null when opening fails with
     * SQLException; callers must check for null before using the result. On success mDatabase
     * holds a writable connection.
     */
    public QuasaraDatabase openToWrite() throws android.database.SQLException {
        try {
            // Open, close and reopen to get a fresh connection
            mDatabase = getWritableDatabase();
            try {
                // Closing the cached instance makes the next getWritableDatabase call open a new
                // connection instead of handing back the same object; a failure while closing is
                // ignored so the reopen is still attempted.
                mDatabase.close();
            } catch (SQLException e) {
            }
            // This second open is the connection that all later calls use, and the first is
            // already closed, so only this one needs closing later.
            mDatabase = getWritableDatabase();
        } catch (SQLException e) {
            // Any SQLException from either open ends here; mDatabase may then refer to a closed
            // connection, and null tells the caller to stop.
            return null;
        }
        return this;
    }

    /**
     * Same open, close and reopen sequence as openToWrite but through getReadableDatabase, which
     * in the Android framework returns the same writable object unless the database can only be
     * opened read-only. Returns null on SQLException and this otherwise.
     */
    public QuasaraDatabase openToRead() throws android.database.SQLException {
        try {
            // Open, close and reopen to get a fresh connection
            mDatabase = getReadableDatabase();
            try {
                mDatabase.close();
            } catch (SQLException e) {
            }
            mDatabase = getReadableDatabase();
        } catch (SQLException e) {
            return null;
        }
        return this;
    }

    /**
     * Called by the framework when the file has no schema yet and again from onUpgrade; it builds
     * six tables with no foreign keys, so links between posts, categories and media are kept only
     * by the ids the callers write.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first means onCreate always starts from an empty schema, even when onUpgrade
        // calls it over existing tables.
        deleteDatabaseStruct(db);
        try {
            // Categories keep a parent id and a p_count post count supplied by the caller; the
            // category readers sort on p_count, largest first.
            db.execSQL("CREATE TABLE IF NOT EXISTS category_tbl ( _id INTEGER PRIMARY KEY, title TEXT NOT NULL, parent INTEGER NOT NULL, p_count INTEGER NOT NULL, internal INTEGER NOT NULL);");
            // Authors hold only an id, a name and the internal flag; their post counts are worked
            // out when read by counting post_tbl rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS author_tbl ( _id INTEGER PRIMARY KEY, name TEXT NOT NULL, internal INTEGER NOT NULL);");
            // Every column is NOT NULL, so insertPost and updatePost must supply all of them or
            // the write fails. The date text must begin with a ten-character YYYY-MM-DD form,
            // because every reader slices its first ten characters.
            db.execSQL("CREATE TABLE IF NOT EXISTS post_tbl ( _id INTEGER PRIMARY KEY, slug TEXT NOT NULL, url TEXT NOT NULL, favorite INTEGER NOT NULL, internal INTEGER NOT NULL, title TEXT NOT NULL, excerpt TEXT NOT NULL, content TEXT NOT NULL, author TEXT NOT NULL, "
                    + "author_id INTEGER NOT NULL, date TEXT NOT NULL, thumb_url TEXT NOT NULL, n_comments INTEGER NOT NULL);");
            // The url alone is the primary key, so an image belongs to one post at a time;
            // video_tbl below follows the same rule.
            db.execSQL("CREATE TABLE IF NOT EXISTS image_tbl ( url TEXT NOT NULL, post_id INTEGER NOT NULL, PRIMARY KEY ( url ));");
            db.execSQL("CREATE TABLE IF NOT EXISTS video_tbl ( url TEXT NOT NULL, post_id INTEGER NOT NULL, PRIMARY KEY ( url ));");
            // The composite key lets a post sit in many categories while blocking duplicate post
            // and category pairs.
            db.execSQL("CREATE TABLE IF NOT EXISTS post_categories_tbl ( post_id INTEGER NOT NULL, category_id INTEGER NOT NULL, PRIMARY KEY (post_id, category_id));");
        } catch (Exception e) {
            // On any failure partway through, the tables already made are dropped again so no
            // half-built schema is left; the exception is not rethrown, so the open still succeeds
            // with no tables.
            deleteDatabaseStruct(db);
        }
    }

    /**
     * All cached data is thrown away on every version change, whatever the old and new numbers
     * are, and the schema is rebuilt from scratch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        deleteDatabaseStruct(db);
        onCreate(db);
    }

    /**
     * Drops the six tables in the reverse of their creation order. Returns false on the first
     * failure, leaving later tables in place; the three calls in this class ignore the result.
     */
    private boolean deleteDatabaseStruct(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS [post_categories_tbl];");
            db.execSQL("DROP TABLE IF EXISTS [video_tbl];");
            db.execSQL("DROP TABLE IF EXISTS [image_tbl];");
            db.execSQL("DROP TABLE IF EXISTS [post_tbl];");
            db.execSQL("DROP TABLE IF EXISTS [author_tbl];");
            db.execSQL("DROP TABLE IF EXISTS [category_tbl];");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the category rows with internal = 0 and returns how many were removed; rows with
     * internal = 1 stay.
     */
    public int cleanCategories() {
        int n = 0;
        mDatabase.beginTransaction();
        try {
            n = mDatabase.delete("category_tbl", "internal = 0", null);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return n;
    }

    /**
     * CONFLICT_REPLACE makes this an upsert: a row with the same _id is deleted and the new values
     * are inserted in its place. The result is the new row id, or -1 if the insert fails.
     */
    public long insertCategory(ContentValues values) {
        long id = 0;
        mDatabase.beginTransaction();
        try {
            id = mDatabase.insertWithOnConflict("category_tbl", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return id;
    }

    /**
     * Returns the number of rows changed, 0 when no row has that id. The id is a long, so
     * concatenating it into the WHERE text can only add a number.
     */
    public int updateCategory(ContentValues values, long id) {
        int n = 0;
        mDatabase.beginTransaction();
        try {
            n = mDatabase.updateWithOnConflict("category_tbl", values, "_id = " + id, null, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return n;
    }

    /**
     * Builds Category objects from the category rows marked internal = 1, sorted by p_count
     * descending. The stored count goes in as the online count and the number of
     * post_categories_tbl links goes in as the offline count. Returns an empty list when nothing
     * matches.
     */
    public ArrayList<Category> getOfflineCategories() {
        ArrayList<Category> results = new ArrayList<Category>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            // appendWhere adds the filter inside the builder, so the query call below needs no
            // selection of its own.
            qb.appendWhere("internal = 1");
            qb.setTables("category_tbl");
            String[] columns = {"_id", "title", "parent", "p_count"};
            String order = "p_count DESC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                // The moveToFirst check makes an empty table yield an empty list instead of
                // reading from an invalid row.
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Category o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        // Html.fromHtml removes tags and decodes entities, so a stored title of "A
                        // &amp; B" becomes "A & B".
                        SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                        long parent_ = cur.getLong(cur.getColumnIndex("parent"));
                        long p_countOnline = cur.getLong(cur.getColumnIndex("p_count"));
                        // getCategoryPostCount opens its own transaction while this one is still
                        // open, so it runs as a nested transaction on the same connection; it
                        // costs one extra query per category row.
                        long p_countOffline = getCategoryPostCount(id_);
                        o = new Category(id_, spanTitle.toString(), parent_, p_countOnline, p_countOffline);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                // The cursor is closed in finally so it is released even when reading a row
                // throws.
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            // Reached even after a swallowed exception, so the caller gets whatever rows were read
            // before the failure.
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Same row mapping and p_count DESC order as getOfflineCategories, but with no internal
     * filter, so every category row is returned whichever value its internal flag holds.
     */
    public ArrayList<Category> getOnlineCategories() {
        ArrayList<Category> results = new ArrayList<Category>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("category_tbl");
            String[] columns = {"_id", "title", "parent", "p_count"};
            String order = "p_count DESC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Category o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                        long parent_ = cur.getLong(cur.getColumnIndex("parent"));
                        long p_countOnline = cur.getLong(cur.getColumnIndex("p_count"));
                        long p_countOffline = getCategoryPostCount(id_);
                        o = new Category(id_, spanTitle.toString(), parent_, p_countOnline, p_countOffline);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Deletes the author rows with internal = 0 and returns how many were removed.
     */
    public int cleanAuthors() {
        int n = 0;
        mDatabase.beginTransaction();
        try {
            n = mDatabase.delete("author_tbl", "internal = 0", null);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return n;
    }

    /**
     * Upsert on _id through CONFLICT_REPLACE, as in insertCategory; returns the row id, or -1 on
     * failure.
     */
    public long insertAuthor(ContentValues values) {
        long id = 0;
        mDatabase.beginTransaction();
        try {
            id = mDatabase.insertWithOnConflict("author_tbl", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return id;
    }

    /**
     * Returns the number of author rows changed, 0 when no row has that id.
     */
    public int updateAuthor(ContentValues values, long id) {
        int n = 0;
        mDatabase.beginTransaction();
        try {
            n = mDatabase.updateWithOnConflict("author_tbl", values, "_id = " + id, null, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return n;
    }

    /**
     * Builds Author objects for rows marked internal = 1, sorted by name ascending. Each author's
     * count is the number of post_tbl rows with that author_id, counted in a nested transaction
     * per author.
     */
    public ArrayList<Author> getOfflineAuthors() {
        ArrayList<Author> results = new ArrayList<Author>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.appendWhere("internal = 1");
            qb.setTables("author_tbl");
            String[] columns = {"_id", "name"};
            // The sort uses the stored name text, which may still hold markup, so entities and
            // tags affect the order even though they are stripped from the returned names.
            String order = "name ASC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Author o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        SpannableStringBuilder spanName = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("name")));
                        // The count covers posts of both internal values, because
                        // getAuthorPostCount filters only on author_id.
                        long p_countOffline = getAuthorPostCount(id_);
                        o = new Author(id_, spanName.toString(), p_countOffline);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Same as getOfflineAuthors but without the internal filter, so every author row is returned.
     */
    public ArrayList<Author> getOnlineAuthors() {
        ArrayList<Author> results = new ArrayList<Author>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("author_tbl");
            String[] columns = {"_id", "name"};
            String order = "name ASC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Author o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        SpannableStringBuilder spanName = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("name")));
                        long p_countOffline = getAuthorPostCount(id_);
                        o = new Author(id_, spanName.toString(), p_countOffline);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Returns true when a post_tbl row has this _id. Errors during the query are swallowed and
     * yield false.
     */
    public boolean postExists(long id) {
        boolean result = false;
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            String[] columns = {"_id"};
            // The long id is concatenated into the WHERE text, so no selection arguments are
            // needed.
            String selection = "_id = " + id;
            try {
                cur = mDatabase.query("post_tbl", columns, selection, null, null, null, null);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    result = true;
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Upsert on _id: posting the same id again replaces the whole row, so columns left out of
     * values are not carried over from the old row and must be supplied because they are NOT NULL.
     */
    public long insertPost(ContentValues values) {
        long id = 0;
        mDatabase.beginTransaction();
        try {
            id = mDatabase.insertWithOnConflict("post_tbl", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return id;
    }

    /**
     * where and selArgs go straight to the update, so a null where changes every post row. Returns
     * the number of rows changed.
     */
    public int updatePost(ContentValues values, String where, String[] selArgs) {
        int n = 0;
        mDatabase.beginTransaction();
        try {
            n = mDatabase.updateWithOnConflict("post_tbl", values, where, selArgs, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return n;
    }

    /**
     * Merges the newest internal = 1 posts, at most maxPosts of them, into the caller's list
     * instead of returning a new one. A post already in the list gets only its favorite flag and
     * comment count refreshed; a new post is built and inserted at its position among the cursor
     * rows. Results arrive through the list argument.
     */
    public void getInternalPostList(ArrayList<Post> results, int maxPosts) {
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            qb.appendWhere("internal = 1");
            String[] columns = {"_id", "slug", "url", "favorite", "author_id", "author", "date", "title", "excerpt", "content", "thumb_url", "n_comments"};
            // The LIMIT is appended to the ORDER BY text, so SQLite caps the rows; with maxPosts =
            // 0 the query returns nothing and the list is left unchanged.
            String order = "date DESC LIMIT 0 , " + maxPosts;
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                // An empty result leaves the caller's list exactly as it was.
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    // Position of the current cursor row, counting from 0 in date DESC order; it
                    // also serves as the insertion index.
                    int colIdx = 0;
                    do {
                        // Refresh posts already in the list; insert missing ones at the current position
                        boolean found = false;
                        // A linear scan per row, so merging costs rows times list size
                        // comparisons. The loop does not break on a match, so every entry with
                        // this id is refreshed.
                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i).getId() == cur.getLong(cur.getColumnIndex("_id"))) {
                                // Only these two fields are refreshed on a match; title, content
                                // and the other fields of an entry already in the list keep their
                                // old values.
                                results.get(i).setFavorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
                                results.get(i).setComments(cur.getInt(cur.getColumnIndex("n_comments")));
                                found = true;
                            }
                        }
                        // Example: list [B, C], cursor rows A, B, C. A is missing and goes in at
                        // index 0, giving [A, B, C]; B and C are found and only refreshed.
                        if (!found) {
                            Post o;
                            long id_ = cur.getLong(cur.getColumnIndex("_id"));
                            SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                            SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                            boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                            long author_id = cur.getLong(cur.getColumnIndex("author_id"));
                            String author = cur.getString(cur.getColumnIndex("author"));
                            // The stored date must have at least ten characters; a shorter one
                            // throws, the catch below ends the loop, and the rows merged so far
                            // stay in the list.
                            String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                            // Reorders YYYY-MM-DD into DD/MM/YYYY by slicing the day (8..10),
                            // month (5..7) and year (0..4) characters; any time part after the
                            // tenth character is dropped.
                            date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                            SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                            SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                            String content = cur.getString(cur.getColumnIndex("content"));
                            String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                            int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                            o = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, author_id, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments);
                            // Every row handled so far is in the list and _id values are unique,
                            // so the list size is at least colIdx and this index is always in
                            // range.
                            results.add(colIdx, o);
                        }
                        // Advances for found rows too, so the next insertion lands after the
                        // entries matched so far. The loop condition also stops once maxPosts rows
                        // have been handled.
                        colIdx++;
                    } while (cur.moveToNext() && colIdx < maxPosts);
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Returns internal = 1 posts matching the caller's raw SQL condition, newest first, as fully
     * built Post objects without gallery or video data. The condition must be valid SQL for
     * post_tbl columns; a failing query returns an empty list.
     */
    public ArrayList<Post> getPostList(String whereClause) {
        ArrayList<Post> results = new ArrayList<Post>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            // The three chunks join into one WHERE text, "internal = 1 AND " followed by the
            // caller's clause, with no parentheses of its own around that clause. A clause
            // containing OR must therefore bring its own parentheses, or AND binds tighter and the
            // internal filter only applies to the first part.
            qb.appendWhere("internal = 1");
            qb.appendWhere(" AND ");
            qb.appendWhere(whereClause);
            qb.setTables("post_tbl");
            String[] columns = {"_id", "slug", "url", "favorite", "author_id", "author", "date", "title", "excerpt", "content", "thumb_url", "n_comments"};
            // Sorting on the date text puts newest first only because the stored format starts
            // with year, month and day.
            String order = "date DESC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Post o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                        SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                        boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                        long author_id = cur.getLong(cur.getColumnIndex("author_id"));
                        String author = cur.getString(cur.getColumnIndex("author"));
                        String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                        date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                        SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                        SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                        String content = cur.getString(cur.getColumnIndex("content"));
                        String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                        int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                        o = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, author_id, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Same as getPostList but for posts with internal = 0. The caller's clause is appended after
     * "internal = 0 AND " the same way, so it needs its own parentheses if it contains OR.
     */
    public ArrayList<Post> getImportedPostList(String whereClause) {
        ArrayList<Post> results = new ArrayList<Post>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            // The 0 flag marks the rows this method and getImportedPostListCount read;
            // cleanCategories and cleanAuthors delete rows with this flag from their own tables.
            qb.appendWhere("internal = 0");
            qb.appendWhere(" AND ");
            qb.appendWhere(whereClause);
            qb.setTables("post_tbl");
            String[] columns = {"_id", "slug", "url", "favorite", "author_id", "author", "date", "title", "excerpt", "content", "thumb_url", "n_comments"};
            String order = "date DESC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Post o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                        SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                        boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                        long author_id = cur.getLong(cur.getColumnIndex("author_id"));
                        String author = cur.getString(cur.getColumnIndex("author"));
                        String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                        date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                        SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                        SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                        String content = cur.getString(cur.getColumnIndex("content"));
                        String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                        int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                        o = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, author_id, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Returns every internal = 0 post, newest first, with the same date reformatting and HTML
     * decoding as the other list readers.
     */
    public ArrayList<Post> getImportedPostList() {
        ArrayList<Post> results = new ArrayList<Post>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            qb.appendWhere("internal = 0");
            String[] columns = {"_id", "slug", "url", "favorite", "author_id", "author", "date", "title", "excerpt", "content", "thumb_url", "n_comments"};
            String order = "date DESC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Post o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                        SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                        boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                        long author_id = cur.getLong(cur.getColumnIndex("author_id"));
                        String author = cur.getString(cur.getColumnIndex("author"));
                        String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                        date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                        SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                        SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                        String content = cur.getString(cur.getColumnIndex("content"));
                        String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                        int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                        o = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, author_id, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Counts every post row, whatever its internal or favorite flag, by building a cursor of ids
     * and taking its size; an empty table or a failed query gives 0.
     */
    public int getPostCount() {
        int result = 0;
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            String[] columns = {"_id"};
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, null);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    // getCount already holds the number of matching rows; moveToFirst only
                    // confirms there is one.
                    result = cur.getCount();
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Despite returning a boolean, this only reports whether at least one internal = 0 post
     * exists; it does not give a number.
     */
    public boolean getImportedPostListCount() {
        boolean result = false;
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            qb.appendWhere("internal = 0");
            String[] columns = {"_id"};
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, null);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    result = true;
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Returns all posts whose favorite column is 1, newest first, with no internal filter.
     */
    public ArrayList<Post> getFavoritesPostList() {
        ArrayList<Post> results = new ArrayList<Post>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            // Matches rows stored as 1, which is how setPostFavorite writes true through
            // ContentValues.
            qb.appendWhere("favorite = 1");
            String[] columns = {"_id", "slug", "url", "favorite", "author_id", "author", "date", "title", "excerpt", "content", "thumb_url", "n_comments"};
            String order = "date DESC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Post o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                        SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                        boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                        long author_id = cur.getLong(cur.getColumnIndex("author_id"));
                        String author = cur.getString(cur.getColumnIndex("author"));
                        String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                        date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                        SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                        SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                        String content = cur.getString(cur.getColumnIndex("content"));
                        String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                        int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                        o = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, author_id, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Merges up to maxPosts of the given author's newest posts into the caller's list, with the
     * same refresh-or-insert rules as getInternalPostList. There is no internal filter here, so
     * both kinds of post are merged.
     */
    public void getOfflineAuthorPosts(long authorId, ArrayList<Post> results, int maxPosts) {
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            // authorId is a long, so concatenating it cannot add anything but a number to the
            // filter.
            qb.appendWhere("author_id = " + authorId);
            String[] columns = {"_id", "slug", "url", "favorite", "author_id", "author", "date", "title", "excerpt", "content", "thumb_url", "n_comments"};
            // LIMIT is appended to the ORDER BY as in getInternalPostList; maxPosts = 0 leaves the
            // list unchanged.
            String order = "date DESC LIMIT 0 , " + maxPosts;
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    int colIdx = 0;
                    do {
                        // Refresh posts already in the list; insert missing ones at the current position
                        boolean found = false;
                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i).getId() == cur.getLong(cur.getColumnIndex("_id"))) {
                                results.get(i).setFavorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
                                results.get(i).setComments(cur.getInt(cur.getColumnIndex("n_comments")));
                                found = true;
                            }
                        }
                        if (!found) {
                            Post o;
                            long id_ = cur.getLong(cur.getColumnIndex("_id"));
                            SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                            SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                            boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                            long authorid = cur.getLong(cur.getColumnIndex("author_id"));
                            String author = cur.getString(cur.getColumnIndex("author"));
                            String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                            date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                            SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                            SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                            String content = cur.getString(cur.getColumnIndex("content"));
                            String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                            int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                            o = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, authorid, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments);
                            // Valid for the same reason as in getInternalPostList: every row
                            // handled so far is in the list, so its size is at least colIdx.
                            results.add(colIdx, o);
                        }
                        colIdx++;
                    } while (cur.moveToNext() && colIdx < maxPosts);
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Merges up to maxPosts of the newest posts linked to the given category into the caller's
     * list, using the same refresh-or-insert merge as getInternalPostList.
     */
    public void getOfflineCategoryPosts(long catId, ArrayList<Post> results, int maxPosts) {
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            // Category membership comes only from post_categories_tbl; posts with no link row for
            // this category never appear, even if another column mentions it.
            qb.appendWhere("_id IN (SELECT post_id FROM post_categories_tbl WHERE category_id = " + catId + ")");
            String[] columns = {"_id", "slug", "url", "favorite", "author_id", "author", "date", "title", "excerpt", "content", "thumb_url", "n_comments"};
            String order = "date DESC LIMIT 0 , " + maxPosts;
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    int colIdx = 0;
                    do {
                        // Refresh posts already in the list; insert missing ones at the current position
                        boolean found = false;
                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i).getId() == cur.getLong(cur.getColumnIndex("_id"))) {
                                results.get(i).setFavorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
                                results.get(i).setComments(cur.getInt(cur.getColumnIndex("n_comments")));
                                found = true;
                            }
                        }
                        if (!found) {
                            Post o;
                            long id_ = cur.getLong(cur.getColumnIndex("_id"));
                            SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                            SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                            boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                            long authorid = cur.getLong(cur.getColumnIndex("author_id"));
                            String author = cur.getString(cur.getColumnIndex("author"));
                            String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                            date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                            SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                            SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                            String content = cur.getString(cur.getColumnIndex("content"));
                            String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                            int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                            o = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, authorid, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments);
                            results.add(colIdx, o);
                        }
                        colIdx++;
                    } while (cur.moveToNext() && colIdx < maxPosts);
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Returns favorite posts that also match the caller's raw condition, newest first. The clause
     * follows "favorite = 1 AND " with no added parentheses, so an OR inside it must be
     * parenthesized by the caller.
     */
    public ArrayList<Post> getFavoritesPostList(String whereClause) {
        ArrayList<Post> results = new ArrayList<Post>();
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            qb.appendWhere("favorite = 1");
            qb.appendWhere(" AND ");
            qb.appendWhere(whereClause);
            String[] columns = {"_id", "slug", "url", "favorite", "author_id", "author", "date", "title", "excerpt", "content", "thumb_url", "n_comments"};
            String order = "date DESC";
            try {
                cur = qb.query(mDatabase, columns, null, null, null, null, order);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    Post o;
                    do {
                        long id_ = cur.getLong(cur.getColumnIndex("_id"));
                        SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                        SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                        boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                        long author_id = cur.getLong(cur.getColumnIndex("author_id"));
                        String author = cur.getString(cur.getColumnIndex("author"));
                        String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                        date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                        SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                        SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                        String content = cur.getString(cur.getColumnIndex("content"));
                        String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                        int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                        o = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, author_id, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments);
                        results.add(o);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Sets or clears the favorite flag of one post and returns the number of rows changed as a
     * long: 1 when the post exists, 0 when it does not.
     */
    public long setPostFavorite(long postId, boolean favorite) {
        long result = 0;
        mDatabase.beginTransaction();
        try {
            ContentValues initialValues = new ContentValues();
            // ContentValues stores the Boolean as 1 or 0, matching the == 1 test in every reader.
            initialValues.put("favorite", favorite);
            result = mDatabase.updateWithOnConflict("post_tbl", initialValues, "_id = " + postId, null, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Returns the first post matching the caller's raw condition, with its gallery and videos
     * loaded, or null when none matches or reading fails. With no ORDER BY, which row counts as
     * first when several match is not defined.
     */
    public Post getPost(String whereClause) {
        Post result = null;
        mDatabase.beginTransaction();
        Cursor cur = null;
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("post_tbl");
            qb.appendWhere(whereClause);
            try {
                // Null columns selects every column of post_tbl; the getColumnIndex calls below
                // then look each one up by name.
                cur = qb.query(mDatabase, null, null, null, null, null, null);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    long id_ = cur.getLong(cur.getColumnIndex("_id"));
                    SpannableStringBuilder spanSlug = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("slug")));
                    SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                    boolean favorite = (cur.getInt(cur.getColumnIndex("favorite")) == 1);
                    long author_id = cur.getLong(cur.getColumnIndex("author_id"));
                    String author = cur.getString(cur.getColumnIndex("author"));
                    String date = cur.getString(cur.getColumnIndex("date")).substring(0, 10);
                    date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
                    SpannableStringBuilder spanTitle = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("title")));
                    SpannableStringBuilder spanExcerpt = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("excerpt")));
                    String content = cur.getString(cur.getColumnIndex("content"));
                    String thumbUrl = cur.getString(cur.getColumnIndex("thumb_url"));
                    int comments = cur.getInt(cur.getColumnIndex("n_comments"));
                    // Both media lookups start nested transactions on the same connection while
                    // this one is still open, and both run before the Post is built, so the post
                    // and its media come from one connection state.
                    String[] gallery = getPostGallery(id_);
                    ArrayList<String> videos = getPostVideos(id_);
                    result = new Post(id_, spanSlug.toString(), spanURL.toString(), favorite, author_id, author, date, spanTitle.toString(), spanExcerpt.toString(), content, thumbUrl, comments, gallery, videos);
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Counts post_tbl rows with this author_id, whatever their internal flag; returns 0 when there
     * are none or the query fails.
     */
    private long getAuthorPostCount(long authorId) {
        long result = 0;
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            String[] columns = {"_id"};
            String selection = "author_id = " + authorId;
            try {
                cur = mDatabase.query("post_tbl", columns, selection, null, null, null, null);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    // The cursor's row count is the result; no row data is read.
                    result = cur.getCount();
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Counts link rows for the category in post_categories_tbl; since each pair is unique, this is
     * the number of distinct posts linked to it.
     */
    private long getCategoryPostCount(long categoryId) {
        long result = 0;
        mDatabase.beginTransaction();
        try {
            Cursor cur = null;
            String[] columns = {"post_id"};
            String selection = "category_id = " + categoryId;
            try {
                cur = mDatabase.query("post_categories_tbl", columns, selection, null, null, null, null);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    result = cur.getCount();
                }
            } catch (Exception e) {
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Links a post to a category. Inserting the same pair again replaces the existing row instead
     * of adding a duplicate, so repeated calls are harmless. Returns the row id, or -1 on failure.
     */
    public long insertPostCategories(long postId, long categoryId) {
        long id = 0;
        ContentValues initialValues = new ContentValues();
        initialValues.put("post_id", postId);
        initialValues.put("category_id", categoryId);
        mDatabase.beginTransaction();
        try {
            id = mDatabase.insertWithOnConflict("post_categories_tbl", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return id;
    }

    /**
     * Deletes rows from post_tbl matching where and selectionArgs and returns how many were
     * removed; a null where removes every post. Link, image and video rows for the deleted posts
     * are left in their tables.
     */
    public int deletePost(String tbl, String where, String[] selectionArgs) {
        int n = 0;
        mDatabase.beginTransaction();
        try {
            n = mDatabase.delete("post_tbl", where, selectionArgs);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return n;
    }

    /**
     * Empties the link, video, image, author and category tables in one transaction, so either all
     * five are cleared or none is; post_tbl itself is not touched.
     */
    public void deleteAllPostStuff() {
        mDatabase.beginTransaction();
        try {
            mDatabase.delete("post_categories_tbl", null, null);
            mDatabase.delete("video_tbl", null, null);
            mDatabase.delete("image_tbl", null, null);
            mDatabase.delete("author_tbl", null, null);
            mDatabase.delete("category_tbl", null, null);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Records an image url for a post. Because url is the primary key, storing a url already held
     * by another post moves it to this post. Returns the row id, or -1 on failure.
     */
    public long insertImage(String url, long postId) {
        long id = 0;
        ContentValues initialValues = new ContentValues();
        initialValues.put("url", url);
        initialValues.put("post_id", postId);
        mDatabase.beginTransaction();
        try {
            id = mDatabase.insertWithOnConflict("image_tbl", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return id;
    }

    /**
     * Returns the video urls stored for the post, HTML-decoded, in the order the query yields
     * them; an empty list when there are none. Unlike the list readers, exceptions here are not
     * caught and reach the caller after the transaction ends.
     */
    public ArrayList<String> getPostVideos(long postId) {
        ArrayList<String> results = new ArrayList<String>();
        mDatabase.beginTransaction();
        try {
            String selection = "post_id = " + postId;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("video_tbl");
            qb.appendWhere(selection);
            Cursor cur = qb.query(mDatabase, null, null, null, null, null, null);
            // Both early returns leave through the finally block, so the transaction is always
            // ended.
            if (cur == null) {
                return results;
            }
            if (!cur.moveToFirst()) {
                cur.close();
                return results;
            }
            do {
                // Decoding turns entities such as &amp; inside a stored url back into plain
                // characters.
                SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                results.add(spanURL.toString());
            } while (cur.moveToNext());
            cur.close();
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Same as insertImage but for video_tbl; a url already linked to another post is moved to this
     * one.
     */
    public long insertVideo(String url, long postId) {
        long id = 0;
        ContentValues initialValues = new ContentValues();
        initialValues.put("url", url);
        initialValues.put("post_id", postId);
        mDatabase.beginTransaction();
        try {
            id = mDatabase.insertWithOnConflict("video_tbl", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return id;
    }

    /**
     * Returns the post's image urls as an array sized exactly to the number of rows; a post with
     * no images gets a zero-length array, never null, because results starts empty.
     */
    public String[] getPostGallery(long postId) {
        mDatabase.beginTransaction();
        String[] results = new String[0];
        try {
            String selection = "post_id = " + postId;
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("image_tbl");
            qb.appendWhere(selection);
            Cursor cur = qb.query(mDatabase, null, null, null, null, null, null);
            if (cur == null) {
                return results;
            }
            if (!cur.moveToFirst()) {
                cur.close();
                return results;
            }
            // Sized from the cursor count, so cont can never run past the end while the loop walks
            // the same cursor.
            results = new String[cur.getCount()];
            int cont = 0;
            do {
                SpannableStringBuilder spanURL = (SpannableStringBuilder) Html.fromHtml(cur.getString(cur.getColumnIndex("url")));
                // Each url is HTML-decoded before it is stored, as in getPostVideos.
                results[cont++] = spanURL.toString();
            } while (cur.moveToNext());
            cur.close();
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return results;
    }

}
