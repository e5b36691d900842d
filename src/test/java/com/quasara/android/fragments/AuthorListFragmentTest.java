/*
 * Drives the author list, the drawer section at index 3. Reading one article first stores its
 * author, so the list starts with one stored author. A pull grows the list to five rows from the
 * server, and tapping a row opens that author's articles in their own activity. A second test
 * shows that a pull answered without the author index raises the connection-error toast.
 */
package com.quasara.android.fragments;

import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.pick;
import static com.quasara.android.UiActions.pull;
import static com.quasara.android.UiActions.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.AuthorActivity;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthorListFragmentTest extends AppTest {

    @Test
    public void thePullLoadsTheAuthorIndexAndATapListsTheirArticles() {
        // Reading one article (cinema-101, by Rui) stores its author.
        Robolectric.buildActivity(PostActivity.class, new Intent(app, PostActivity.class)
                .setData(Uri.parse("http://news.example/ciencia/cinema-101/"))).setup().pause().stop().destroy();
        // The article activity above runs through its whole lifecycle and is destroyed before
        // this, so the main screen sees only what it stored.
        MainActivity main = startMain();
        pick(main, 3);
        ListView list = list(main);
        assertEquals(1, list.getCount());
        assertEquals("Rui", text(list.getChildAt(0), R.id.tv_item_title));
        assertEquals("1 Artigo(s) guardadas", text(list.getChildAt(0), R.id.tv_item_online));

        pull(list);
        // After the pull the first row is another author with no stored articles, so the rows now
        // come from the server index and not from the database alone.
        assertEquals(5, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Ana", text(row, R.id.tv_item_title));
        assertEquals("0 Artigo(s) guardadas", text(row, R.id.tv_item_online));

        // Clicking the row at position 0 opens that author in a new activity, which is titled with
        // the author's name and lists eight articles.
        list.performItemClick(row, 0, 0);
        AuthorActivity author = follow(main, AuthorActivity.class);
        assertEquals("Ana", author.getTitle());
        assertEquals(8, list(author).getCount());
    }

    @Test
    public void aPullAnsweredWithoutTheAuthorIndexShowsTheConnectionError() {
        MainActivity main = startMain();
        pick(main, 3);
        // The property is set only around the pull and cleared in finally, even when the pull
        // throws, because a system property would otherwise outlive this test.
        System.setProperty("newsserver.off", "get_author_index");
        try {
            pull(list(main));
        } finally {
            System.clearProperty("newsserver.off");
        }
        assertEquals(app.getString(R.string.error_connection), latestToast());
    }
}
