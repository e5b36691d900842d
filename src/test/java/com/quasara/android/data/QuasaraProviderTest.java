/*
 * Exercises the post content provider through the application's ContentResolver: insert, query,
 * update and delete on the list URI and on single-post URIs, plus refusal of a URI the provider
 * does not match. Rows are built with every column set and an explicit _id, so the item URI of
 * each row is known in advance.
 */
package com.quasara.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuasaraProviderTest {

    /**
     * Builds a complete post row whose _id, slug and url all follow from the id (id 2 gives slug
     * post-2); the title is passed in so that an update can be seen.
     */
    private static ContentValues post(long id, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("slug", "post-" + id);
        values.put("url", "http://news.example/c/post-" + id + "/");
        values.put("favorite", 0);
        values.put("internal", 1);
        values.put("title", title);
        values.put("excerpt", "");
        values.put("content", "");
        values.put("author", "Ana");
        values.put("author_id", 1);
        values.put("date", "2013-04-05 09:07:00");
        values.put("thumb_url", "");
        values.put("n_comments", 0);
        return values;
    }

    @Test
    public void postsAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = resolver.insert(QuasaraProvider.CONTENT_URI, post(1, "Um"));
        resolver.insert(QuasaraProvider.CONTENT_URI, post(2, "Dois"));
        // The returned URI carries the row's explicit _id, so later calls can address that row by
        // it.
        assertEquals(ContentUris.withAppendedId(QuasaraProvider.CONTENT_URI, 1), first);

        Cursor all = resolver.query(QuasaraProvider.CONTENT_URI, null, null, null, null);
        assertEquals(2, all.getCount());
        all.close();

        ContentValues change = new ContentValues();
        change.put("title", "Um novo");
        // The result is the number of rows changed; the item URI limits the change to row 1 even
        // though no selection is given.
        assertEquals(1, resolver.update(first, change, null, null));
        // Projecting only title makes it column 0 of the cursor.
        Cursor one = resolver.query(first, new String[] {"title"}, null, null, null);
        assertTrue(one.moveToFirst());
        assertEquals("Um novo", one.getString(0));
        one.close();

        // Deleting row 1 leaves only row 2, so the list query drops from 2 rows to 1.
        assertEquals(1, resolver.delete(first, null, null));
        Cursor rest = resolver.query(QuasaraProvider.CONTENT_URI, null, null, null, null);
        assertEquals(1, rest.getCount());
        rest.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownUriIsRefused() {
        // The authors path sits under the provider's authority but matches none of its URIs, so
        // the query has to throw IllegalArgumentException.
        RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.quasara.android.data.QuasaraProvider/authors"), null, null, null, null);
    }

    @Test
    public void aSinglePostUpdateBindsItsSelectionArguments() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = resolver.insert(QuasaraProvider.CONTENT_URI, post(1, "Um"));
        ContentValues change = new ContentValues();
        change.put("title", "Um novo");
        // An item URI combined with a selection holding a ? placeholder must still change exactly
        // one row; the bound value is the title the row was inserted with.
        assertEquals(1, resolver.update(first, change, "title = ?", new String[] {"Um"}));
    }
}
